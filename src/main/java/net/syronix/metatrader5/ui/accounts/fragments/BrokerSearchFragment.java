/*
 * Lists the known servers, filtered by the chosen account kind. A tap records the registration
 * mode and navigates to the personal-data screen with that server. The list is rebuilt from
 * ServersBase once when the view is created and on every change of the radio group, so it follows
 * the current choice without extra state. Rows use the platform's two-line layout, with the server
 * name in the first line and the company in the second.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.metatrader5.terminal.ServersBase;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.PersonalDataArgs;
import unnamed.Registration;

/**
 * "Open an account": a demo or real account and the brokers' servers that open it; a server
 * opens the personal-data form.
 */
public class BrokerSearchFragment extends BaseFragment {
    private RadioGroup kind;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_broker_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        kind = view.findViewById(R.id.account_kind);
        list = view.findViewById(R.id.broker_servers);
        // Every check change, including a switch back, rebuilds the whole adapter.
        kind.setOnCheckedChangeListener((group, id) -> showServers());
        list.setOnItemClickListener((parent, row, position, id) ->
                openServer((ServerRecord) parent.getItemAtPosition(position)));
        showServers();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setTitle(R.string.open_account);
    }

    private boolean isDemo() {
        // Any checked id other than the demo button, including none, counts as a real account.
        return kind.getCheckedRadioButtonId() == R.id.account_demo;
    }

    /** Each server as its name over its broker; a demo account only on a server that opens them. */
    private void showServers() {
        List<ServerRecord> servers = new ArrayList<>();
        for (ServerRecord server : ServersBase.getInstance().getServers()) {
            // A real account keeps every server; a demo account keeps only servers with
            // demoEnable. E.g. a server with demoEnable false appears under real only.
            if (server.demoEnable || !isDemo()) {
                servers.add(server);
            }
        }
        list.setAdapter(new ArrayAdapter<ServerRecord>(requireContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, servers) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).company);
                return row;
            }
        });
    }

    private void openServer(ServerRecord server) {
        // The mode goes into the Registration singleton before navigating, taken from the kind
        // that is checked at tap time.
        Registration.getInstance().setMode(isDemo()
                ? Registration.Mode.DEMO_REGISTRATION : Registration.Mode.REAL_REGISTRATION);
        // isDemo is read again from the same radio group, so the mode and the arguments agree.
        PersonalDataArgs args = new PersonalDataArgs(server.company, server, isDemo(), true);
        NavHostFragment.findNavController(this).navigate(R.id.nav_account_personal_data, args.toBundle());
    }
}
