/*
 * Lists the account's mail or shows one message, depending on whether a non-zero "ParentId"
 * argument was given. onCreate looks the message up by that id, and the result decides everything
 * after it. onViewCreated either fills the message panel or builds the list. onCreateMenu picks
 * the menu item to offer, and onOptionsItemSelected picks where a tap navigates. A tap on a list
 * row opens this same screen again, with the row's id as "ParentId", which is how the list leads
 * into the message view.
 */
package net.syronix.metatrader5.ui.mail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.syronix.metatrader5.types.MailAttachment;
import net.syronix.metatrader5.types.MailMessage;
import net.syronix.metatrader5_plus.R;

import unnamed.Formats;
import unnamed.MailFragmentDeps;

/**
 * The mailbox: the account's messages, the newest first, with New; given a "ParentId" argument it
 * shows that message, with Reply.
 */
public class MailFragment extends InjectingFragment {
    @Inject
    MailFragmentDeps deps;
    /**
     * Kept as a field so the row adapter and the click listener read the same list object that
     * mailGet was given.
     */
    private final List<MailMessage> messages = new ArrayList<>();
    /**
     * Null means list mode, and non-null means message mode; the view setup and both menu methods
     * branch on it.
     */
    private MailMessage message;

    public MailFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing bundle or a missing key both give 0, and 0 is read as "no message", so no
        // lookup is made.
        long id = arguments == null ? 0 : arguments.getLong("ParentId", 0);
        message = id == 0 ? null : deps.mail.mailGetById(id);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = view.findViewById(R.id.mail_list);
        // Message mode hides the list and fills the message panel instead.
        if (message != null) {
            list.setVisibility(View.GONE);
            view.findViewById(R.id.mail_message).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.mail_subject)).setText(message.subject);
            ((TextView) view.findViewById(R.id.mail_from)).setText(message.from + ", " + Formats.formatTime(message.time));
            ViewGroup attachments = view.findViewById(R.id.attachments);
            // Each attachment gets its own AttachView, which must have its attachment set before
            // refresh() so that it draws that attachment.
            for (MailAttachment attachment : message.attachments) {
                AttachView attachView = new AttachView(requireContext());
                attachView.setAttachment(attachment);
                attachView.refresh();
                attachments.addView(attachView);
            }
            ((WebView) view.findViewById(R.id.mail_body)).loadDataWithBaseURL(null, message.body, "text/html", "utf-8", null);
            // Returning here keeps message mode from also loading and wiring the list below.
            return;
        }
        // The adapter below is built over this same list, so it shows whatever this call leaves in
        // it.
        deps.mail.mailGet(messages);
        list.setAdapter(new ArrayAdapter<MailMessage>(requireContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, messages) {
            @NonNull
            @Override
            public View getView(int position, View row, @NonNull ViewGroup parent) {
                // The superclass inflates or reuses the two-line row, and both of its text views
                // are then overwritten with the subject and the sender plus time.
                row = super.getView(position, row, parent);
                MailMessage item = messages.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.subject);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.from + ", " + Formats.formatTime(item.time));
                return row;
            }
        });
        // The empty-content mark stands in for the list whenever the adapter reports no rows.
        list.setEmptyView(view.findViewById(R.id.empty_content_mark));
        list.setOnItemClickListener((parent, row, position, rowId) -> {
            Bundle args = new Bundle();
            // Passing the tapped message's id as "ParentId" makes the opened screen start in
            // message mode.
            args.putLong("ParentId", messages.get(position).id);
            navigator.navigate(R.id.content_right, R.id.nav_view_mail, args);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setTitle(R.string.menu_mail);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        // List mode offers New and message mode offers Reply, so only one of the two ids can reach
        // onOptionsItemSelected.
        if (message == null) {
            menu.add(Menu.NONE, R.id.menu_mail_new, Menu.NONE, R.string.mail_new);
        } else {
            menu.add(Menu.NONE, R.id.menu_mail_reply, Menu.NONE, R.string.mail_reply);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_mail_new) {
            navigator.navigate(R.id.content_right, R.id.nav_send_mail, null);
            return true;
        } else if (item.getItemId() == R.id.menu_mail_reply && message != null) {
            // The current arguments, which still hold "ParentId", go on to the send screen so it
            // knows which message is being answered.
            navigator.navigate(R.id.content_right, R.id.nav_send_mail, getArguments());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
