/*
 * Runs the personal-data step of opening a demo or real account. It fills the form from saved
 * Registration values and the navigation arguments, then lists the broker's servers and the
 * selected server's account groups, split into hedge and standard lists and filtered by country.
 * Choosing a group sets the currency, agreements, leverage and deposit, and the main button's
 * label. The buttons register a demo account directly, open the preliminary data screen, or, for
 * confirmation groups, request verification through a VerifyCallback subscribed to event 49.
 * Events on code 1028 received while started reapply the server from the arguments.
 */
package net.syronix.metatrader5.ui.accounts.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.syronix.common.ui.MaterialCheckedView;
import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.common.ui.RobotoTextView;
import net.syronix.common.ui.StackedWidget;
import net.syronix.common.ui.TextInput;
import net.syronix.metatrader5.PhoneValidator;
import net.syronix.metatrader5.terminal.ServersBase;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.types.ServerLabelInfo;
import net.syronix.metatrader5.types.ServerRecord;
import net.syronix.metatrader5.types.VerifyInfo;
import net.syronix.metatrader5.ui.accounts.controls.AgreementsList;
import net.syronix.metatrader5.ui.accounts.controls.BrokerServerView;
import net.syronix.metatrader5.ui.accounts.controls.ValueField;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Journal;
import net.syronix.tools.Settings;
import net.syronix.ui.Publisher;

import unnamed.PreliminaryDataArgs;
import unnamed.LinkOpener;
import unnamed.PublisherCallback;
import unnamed.Formats;
import unnamed.Registration;
import unnamed.Leverage;
import unnamed.LocaleUtils;
import unnamed.DateDialog;
import unnamed.AccountParams;
import unnamed.LanguageItem;
import unnamed.PersonalData;
import unnamed.AccountData;
import unnamed.AllocationResultArgs;
import unnamed.DataValidator;
import unnamed.PersonalDataArgs;
import unnamed.DepositAdapter;

public class PersonalDataFragment extends BaseFragment {

    /**
     * Static, so the split lists are shared by every instance of this fragment; showGroups clears
     * and refills them, and refreshGroupSpinner reads the one matching hedgeOnly.
     */
    private static final Vector<ServerLabelInfo.Group> hedgeGroups = new Vector<>();
    private static final Vector<ServerLabelInfo.Group> standardGroups = new Vector<>();

    private final View.OnClickListener onAgreementsClickListener = this::onLinkClick;
    private final View.OnClickListener onAgreementsCheckedListener = this::onAgreementsChecked;

    // Personal data
    private TextInput firstNameInput, middleNameInput, lastNameInput;
    private ValueField languageField, countryField;
    private ValueField birthDateField;
    private Spinner genderSpinner;
    /**
     * Package-private because the email and phone watchers read these inputs to hash the typed
     * contact together with the confirmation code.
     */
    TextInput emailInput, phoneInput;


    RobotoTextView confirmationHint;
    private StackedWidget accountDetailsWidget;
    private MaterialCheckedView hedgeCheckBox;

    // Server
    private BrokerServerView brokerView;
    private Spinner serverSpinner;

    private AgreementsList agreementsList;
    private View loaderView;
    private View subPageView;
    /**
     * Package-private because VerifyCallback shows, hides and disables these views while codes are
     * being confirmed.
     */
    View confirmationBlock;
    RobotoTextView confirmationSentHint;
    View allocDemoButton, allocNextButton;
    private MetaTraderSpinner.Adapter<ServerLabelInfo.Group> groupAdapter;
    private Spinner groupSpinner;
    private Spinner leverageSpinner;
    ScrollView scrollView;
    private Spinner depositSpinner;
    private DepositAdapter depositAdapter;

    /**
     * Default currency, used by findSelectedGroup to pick a group when no group name is known.
     */
    private String currencyCode;
    /**
     * Created on the first submitAccount and reused, so repeated requests subscribe the same
     * handler.
     */
    private PublisherCallback verifyCallback = null;
    /**
     * Cleared before each verification request and filled by VerifyCallback from a successful
     * reply; the watchers compare against its hashes.
     */
    VerifyInfo verifyInfo = null;
    private ServerRecord selectedServer;
    /**
     * Null until selectGroup accepts a group. While it is null the demo button stays disabled and
     * submitOrPreliminary stops with only a journal entry.
     */
    ServerLabelInfo.Group selectedGroup;
    /**
     * Position in the broker's server list for the next retry after a failed verification reply;
     * starting at 1 makes the first retry take the second server.
     */
    int verifyRetryIndex = 1;
    private boolean demoMode = false;
    /**
     * A value of 0 or below means no date is chosen yet; updateBirthDate then loads the saved date
     * or falls back to DataValidator.maxBirthDate().
     */
    private long birthDate = -1;
    private boolean hedgeOnly = true;
    private String countryName = null;
    private Locale locale = null;
    /**
     * Set by updateNextButton from the selected group; decides whether the buttons request
     * verification before moving on.
     */
    private boolean confirmationFlow;
    LinkOpener linkOpener = new LinkOpener();
    /**
     * Applies a server's groups to the form. In demo mode, null groups from Registration.getGroups
     * put the details widget on page 0, an empty array shows the no-groups page, and otherwise the
     * groups are shown; leverage, deposit and currency then follow the server. In real mode the
     * groups come from getServerGroups and go straight to showGroups, which ignores null or empty
     * arrays.
     */
    private void applyServerRecord(ServerRecord server, boolean isDemo) {
        if (server == null) return;
        final Registration settings = Registration.getInstance();
        if (isDemo) {
            ServerLabelInfo.Group[] groups = Registration.getInstance().getGroups(server.hash, true);
            if (groups == null) {
                accountDetailsWidget.setCurrentPage(0);
            } else if (groups.length == 0) {
                showNoGroups();
            } else {
                showGroups(groups, true);
            }

            populateLeverage(server);
            restoreDeposit();
            updateCurrencyFromGroup(server);
        } else {
            ServerLabelInfo.Group[] groups = settings.getServerGroups(server);
            showGroups(groups, false);
        }
    }

    /**
     * Rebuilds the leverage spinner. The label info's list is the base, but a selected group
     * overrides it: a positive defaultLeverage becomes the only choice, otherwise the group's own
     * nonempty list is used. Example: label info {100, 200, 500} with a group defaultLeverage of
     * 100 gives just 100. The loop below does not break, so the last entry equal to the saved
     * leverage is selected.
     */
    private void populateLeverage(ServerRecord server) {
        if (server == null) return;

        final ServerLabelInfo labelInfo = ServersBase.getInstance().getLabelInfo(server.hash);
        final MetaTraderSpinner.Adapter<Leverage> leverageAdapter = new MetaTraderSpinner.Adapter<>(getActivity(),
                R.layout.record_register_spinner, R.id.param_title);
        leverageAdapter.setDropDownViewResource(R.layout.record_dropdown);
        leverageAdapter.setTitle(R.string.leverage);

        int[] leverages = (labelInfo == null) ? new int[0] : labelInfo.leverages;
        if (selectedGroup != null) {
            if (selectedGroup.defaultLeverage > 0)
                leverages = new int[]{selectedGroup.defaultLeverage};
            else if (selectedGroup.leverages != null && selectedGroup.leverages.length > 0)
                leverages = selectedGroup.leverages;
        }
        for (int l : leverages)
            leverageAdapter.add(new Leverage(l));
        leverageSpinner.setAdapter(leverageAdapter);
        int leverage = Registration.getInstance().getLeverage();
        for (int i = 0; i < leverageAdapter.getCount(); i++) {
            if (leverageAdapter.getItem(i).value == leverage) {
                leverageSpinner.setSelection(i);
            }
        }
    }

    /**
     * The adapter is set even when null. The first entry whose name matches the given server is
     * selected; with no match or a null server, no selection is made.
     */
    private void selectServer(Spinner spinner, MetaTraderSpinner.Adapter<ServerRecord> adapter, ServerRecord server) {
        spinner.setAdapter(adapter);
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            ServerRecord record = adapter.getItem(i);
            if (record != null && server != null && TextUtils.equals(record.name, server.name)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Demo mode shows the server, leverage and deposit controls and hides the country field; real
     * mode does the reverse. Demo mode also fills the leverage and currency and selects the saved
     * deposit, where a saved value of 0 or below counts as none.
     */
    private void setupAccountMode(ServerRecord server, boolean isDemo) {
        if (isDemo) {
            showView(serverSpinner);
            hideView(countryField); // Hide/show different parts of UI for demo/real accounts
            showView(leverageSpinner);
            showView(depositSpinner);

            populateLeverage(server); // Fill leverages spinner
            updateCurrencyFromGroup(server); // set currency
            int deposit = Registration.getInstance().getDeposit();
            if (deposit <= 0)
                deposit = 100000; // default when no deposit is saved
            setDeposit(deposit);
        } else {
            hideView(serverSpinner);
            showView(countryField); // Hide/show different parts of UI for demo/real accounts
            hideView(leverageSpinner);
            hideView(depositSpinner);
        }
    }

    /**
     * Demo mode drops the underline background. An empty email falls back to the first Google
     * account on the device; if there is none, the field is left untouched.
     */
    private void setEmail(final String email) {
        if (emailInput == null)
            return;

        if (demoMode) {
            emailInput.setBackgroundResource(0);
        } else {
            emailInput.setBackgroundResource(R.drawable.underline_gray);
        }
        String emailText = email;

        if (TextUtils.isEmpty(emailText)) {
            Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
            if (accounts.length == 0)
                return;

            emailText = accounts[0].name;
        }

        emailInput.setText(emailText);
    }

    /**
     * An empty phone falls back to the device number from Registration; if that is empty too, the
     * field is left as is. The result always gets a leading plus, so 44123 becomes +44123.
     */
    private void setPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            phone = Registration.getDevicePhone(getActivity(), "");
            if (TextUtils.isEmpty(phone))
                return;
        }

        if (!phone.startsWith("+"))
            phone = "+" + phone;


        phoneInput.setText(phone);
    }

    /**
     * In demo mode the list is shown and filled with the group's agreements; outside demo mode it
     * ends up hidden whatever the flags. The button is refreshed afterwards because its enabled
     * state depends on every agreement being checked.
     */
    private void setupAgreements(ServerLabelInfo.Agreement[] groupAgreements, int groupFlags) {
        boolean showDemoFlag = ((groupFlags & 1) != 0);
        if (showDemoFlag && !demoMode)
            agreementsList.setVisibility(View.GONE);
        else {
            agreementsList.setVisibility(demoMode ? View.VISIBLE : View.GONE);
            if (demoMode)
                agreementsList.setupAgreements(groupAgreements);
        }
        updateNextButton();
    }

    /**
     * Keeps a positive birthDate. Otherwise it loads the saved one and, if that is not positive
     * either, uses DataValidator.maxBirthDate(); the value is formatted for the field's context.
     */
    private void updateBirthDate() {
        if (birthDateField == null)
            return;

        if (birthDate <= 0) {
            birthDate = Registration.getInstance().getBirthDate();
            if (birthDate <= 0)
                birthDate = DataValidator.maxBirthDate();
        }

        String dateText = Formats.formatDate(new Date(birthDate), birthDateField.getContext());
        birthDateField.setText(dateText);
    }

    /**
     * Resolves the country name in order: the name already chosen, then the saved country, then
     * the default locale's country in English as normalised by Terminal. The group list is then
     * refiltered and the field shows the name.
     */
    private void updateCountry() {
        if (countryField == null)
            return;

        final Registration settings = Registration.getInstance();
        final String savedCountry = settings.getCountry();

        if (TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(savedCountry)) {
            countryName = savedCountry;
        }

        if (TextUtils.isEmpty(countryName)) {
            countryName = LocaleUtils.getDefaultLocale().getDisplayCountry(Locale.ENGLISH);
            countryName = Terminal.normalizeCountry(countryName);
        }

        // The country is saved only when nothing was saved before. refreshGroupSpinner reads the
        // saved country rather than countryName, so this save must come before the refresh.
        if (!TextUtils.isEmpty(countryName) && TextUtils.isEmpty(savedCountry))
            settings.setCountry(countryName);

        refreshGroupSpinner();

        countryField.setText(countryName);
    }

    /**
     * Registers a demo account; real accounts and unchecked agreements return silently. Personal
     * data and account params are validated in that order, and the first error is shown as a
     * toast. A failed setServer also stops without a message. When allocation starts, it navigates
     * to the result screen, popping back stack entries up to and including the broker search
     * screen.
     */
    final void submitRegistration(ServerRecord server, boolean isDemo) {
        if (!isDemo)
            return;

        if (!agreementsList.isAllChecked())
            return;

        PersonalData personalData = buildPersonalData();
        AccountParams accountParams = buildAccountParams();
        DataValidator validator = new DataValidator();
        String error = validator.checkPersonalData(requireContext(), personalData);
        if (error != null) {
            showToast(requireContext(), error);
            return;
        }

        error = validator.checkAccountParams(accountParams);
        if (error != null) {
            showToast(requireContext(), error);
            return;
        }

        AccountData accountData = new AccountData();
        accountData.setPersonalData(personalData);
        accountData.setAccountParams(accountParams);
        final Registration settings = Registration.getInstance();

        if (!settings.setServer(server))
            return;

        settings.setAgreementsMask(agreementsList.getMandatoryFlagCheckedMask());

        if (settings.startAllocation()) {
            NavOptions.Builder builder = new NavOptions.Builder();
            builder.setPopUpTo(R.id.nav_broker_search, true);
            AllocationResultArgs resultArgs = new AllocationResultArgs(server, true);
            NavHostFragment.findNavController(PersonalDataFragment.this)
                    .navigate(R.id.nav_account_allocation_result, resultArgs.toBundle(), builder.build());
        }
    }

    /**
     * Uses the currency of the first group in the server's label info; the currency is left
     * unchanged if the label info is missing or has no groups.
     */
    private void updateCurrencyFromGroup(ServerRecord server) {
        if (server == null)
            return;

        ServerLabelInfo labelInfo = ServersBase.getInstance().getLabelInfo(server.hash);
        if (labelInfo != null && labelInfo.groups != null && labelInfo.groups.length > 0) {
            setCurrency(labelInfo.groups[0].currency);
        }
    }

    /**
     * Picks the group to show from the adapter: by the current group's name, else by the saved
     * group name, else by the default currency code. When nothing matches, the first entry is
     * used; an empty or absent adapter gives null.
     */
    private ServerLabelInfo.Group findSelectedGroup() {
        if (groupAdapter == null)
            return null;

        final Registration settings = Registration.getInstance();

        String groupName = selectedGroup == null ? settings.getGroupName() :
                selectedGroup.name;

        if (groupName == null) {
            //restore previous group by currency
            for (int i = 0; i < groupAdapter.getCount(); i++)
                if (TextUtils.equals(currencyCode, groupAdapter.getItem(i).currency))
                    return groupAdapter.getItem(i);
        } else {
            for (int i = 0; i < groupAdapter.getCount(); i++)
                if (TextUtils.equals(groupName, groupAdapter.getItem(i).name))
                    return groupAdapter.getItem(i);
        }

        // select first item if not found
        if (groupAdapter.getCount() > 0)
            return groupAdapter.getItem(0);

        return null;
    }

    /**
     * Keeps a locale already chosen. Otherwise it parses the saved language and, failing that,
     * keeps only the language part of the default locale, so a default of en_GB becomes en; the
     * field shows its English display name.
     */
    private void updateLanguage() {
        if (languageField == null)
            return;

        final Registration settings = Registration.getInstance();

        if (locale == null) {
            String languageString = settings.getLanguage();
            locale = LocaleUtils.fromString(languageString);
            if (locale == null) {
                locale = LocaleUtils.getDefaultLocale();
                locale = new Locale(locale.getLanguage());
            }
        }

        String localeName = LocaleUtils.getDisplayName(locale, Locale.ENGLISH);

        languageField.setText(localeName);
    }

    private LinkedList<ServerLabelInfo.Group> filterGroups(Vector<ServerLabelInfo.Group> aGroups, String aCountry) {
        return filterGroupsByCountry(aGroups, aCountry);
    }

    final void showView(View v) {
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a group when no country is given, when the group lists no countries, or when its list
     * contains the country. Example: with code DE, a group listing only FR is dropped and a group
     * listing nothing is kept.
     */
    private LinkedList<ServerLabelInfo.Group> filterGroupsByCountry(Vector<ServerLabelInfo.Group> aGroups, String aCountry) {
        LinkedList<ServerLabelInfo.Group> result = new LinkedList<>();
        for (ServerLabelInfo.Group group : aGroups) {
            List<String> countries = group.getCountries();
            boolean filter = !TextUtils.isEmpty(aCountry) && !countries.isEmpty();
            boolean include = !(filter && !countries.contains(aCountry));
            if (include)
                result.add(group);
        }
        return result;
    }

    private void showToast(Context context, String aError) {
        if (!TextUtils.isEmpty(aError))
            Toast.makeText(context, aError, Toast.LENGTH_SHORT).show();
    }

    final List<ServerRecord> findServers(String broker) {
        return ServersBase.getInstance().getServers(broker);
    }

    final void setProgressVisible(boolean visible) {
        if (loaderView != null)
            loaderView.setVisibility(visible
                    ? View.VISIBLE
                    : View.GONE);
    }

    private String toCountryCode(String countryName) {
        return LocaleUtils.getCountryCode(countryName);
    }

    /**
     * Validates only the personal data, showing the first error as a toast, then navigates to the
     * preliminary data screen with the server and group as arguments.
     */
    final void openPreliminaryData(ServerRecord serverRecord, ServerLabelInfo.Group group) {
        PersonalData personalData = buildPersonalData();
        String error = new DataValidator().checkPersonalData(requireContext(), personalData);
        if (error != null) {
            showToast(requireContext(), error);
            return;
        }

        AccountData accountData = new AccountData();
        accountData.setPersonalData(personalData);

        PreliminaryDataArgs args = new PreliminaryDataArgs(serverRecord, group);
        NavHostFragment.findNavController(this).navigate(R.id.nav_account_preliminary_data, args.toBundle());
    }

    /**
     * Reads the spinners' current selections. The casts expect the adapters to hold Group,
     * Leverage and Integer items; an empty spinner yields null.
     */
    private AccountParams buildAccountParams() {
        return new AccountParams(
                (ServerLabelInfo.Group) groupSpinner.getSelectedItem(),
                (Leverage) leverageSpinner.getSelectedItem(),
                (Integer) depositSpinner.getSelectedItem(),
                demoMode);
    }

    /**
     * Gender is passed as the spinner position, which follows the order unknown, male, female used
     * by setupGender.
     */
    private PersonalData buildPersonalData() {
        return new PersonalData(firstNameInput.getText().toString(),
                lastNameInput.getText().toString(),
                middleNameInput.getText().toString(),
                genderSpinner.getSelectedItemPosition(),
                emailInput.getText().toString(),
                phoneInput.getText().toString(),
                birthDate, locale, countryName);
    }

    /**
     * Falls back to the literal name preliminary when the group spinner has no selection.
     */
    private String selectedGroupName() {
        ServerLabelInfo.Group group = (ServerLabelInfo.Group) groupSpinner.getSelectedItem();
        return group != null ? group.name : "preliminary";
    }

    final void hideView(View v) {
        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * The broker's servers are listed; a null broker leaves the spinner unchanged. Demo skips
     * servers whose demoEnable is false. brokerView ends up showing the last server added.
     */
    private void populateServers(String broker, ServerRecord selectedServer, boolean isDemo) {
        if (broker == null)
            return;
        final MetaTraderSpinner.Adapter<ServerRecord> adapter = new MetaTraderSpinner.Adapter<>(getActivity(),
                R.layout.record_register_spinner, R.id.param_title);
        final List<ServerRecord> servers = findServers(broker);
        for (int i = 0; i < servers.size(); i++) {
            ServerRecord server = servers.get(i);
            if (!server.demoEnable && isDemo)
                continue;

            if (brokerView != null)
                brokerView.setBroker(server);

            adapter.add(server);
        }

        adapter.setDropDownViewResource(R.layout.record_dropdown);
        adapter.setTitle(R.string.server);

        selectServer(serverSpinner, adapter, selectedServer);
    }

    /**
     * Only views tagged with a String open a link; the tag itself is the link.
     */
    private void onLinkClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof String)
            openTermsLink((String) tag);
    }

    private void onAgreementsChecked(View v) {
        updateNextButton();
    }

    /**
     * A date of 0 or below is ignored, so the current date stays.
     */
    private void onBirthDateSelected(final long newDate) {
        if (newDate <= 0) return;

        birthDate = newDate;
        updateBirthDate();
    }

    /**
     * The event's code, hash and data are ignored; the server and mode are reread from the
     * arguments each time.
     */
    private void onLabelInfoEvent(final int aCode, final int aHash, Object aDataObject) {
        final PersonalDataArgs args = new PersonalDataArgs(getArguments());
        applyServerRecord(args.getServer(), args.isDemo());
    }

    /**
     * which indexes the same array the dialog's names were built from.
     */
    private void onCountryChosen(final LocaleUtils.Country[] countries, final DialogInterface dialog, final int which) {
        dialog.dismiss();
        countryName = countries[which].name;
        updateCountry();
    }

    /**
     * The saved-state value is cast to LanguageItem.
     */
    private void onLanguageResult(Object state) {
        final LanguageItem localeInfo = (LanguageItem) state;
        locale = localeInfo.getLocale();
        updateLanguage();
    }

    private void onHedgeClick(View v) {
        onHedgeToggle();
    }

    private void onBirthDateClick(View v) {
        openBirthDatePicker();
    }

    private void onCountryClick(View v) {
        openCountryPicker();
    }

    private void onLanguageClick(View v) {
        openLanguageList();
    }

    private void onWebsiteFallbackClick(View v) {
        openWebsite();
    }

    private void onAllocDemoClick(PersonalDataArgs args, View v) {
        submitOrConfirm(args.getBroker(), args.getServer(), args.isDemo());
    }

    private void onAllocNextClick(PersonalDataArgs args, View v) {
        submitOrPreliminary(args.getBroker(), args.getServer(), args.isDemo());
    }

    /**
     * With no group, the demo button is disabled. Otherwise it is enabled only when every
     * agreement is checked, and the group decides confirmationFlow and the label: Next for
     * confirmation groups, Register otherwise. Nothing changes when the button or the list is
     * missing.
     */
    private void updateNextButton() {
        if (allocDemoButton != null && agreementsList != null) {
            if (selectedGroup == null) {
                allocDemoButton.setEnabled(false);
            } else {
                boolean allChecked = agreementsList.isAllChecked();
                allocDemoButton.setEnabled(allChecked);
                confirmationFlow = selectedGroup.isConfirmationGroup();
                if (confirmationFlow) {
                    ((Button) allocDemoButton).setText(R.string.next);
                } else {
                    ((Button) allocDemoButton).setText(R.string.register);
                }
            }
        }
    }

    /**
     * Confirmation groups request verification first; other groups register at once.
     */
    private void submitOrConfirm(String brokerName, ServerRecord serverRecord, boolean isDemo) {
        if (confirmationFlow) {
            submitAccount(brokerName, serverRecord, isDemo);
        } else {
            submitRegistration(serverRecord, isDemo);
        }
    }

    /**
     * Without a group it only writes a journal entry naming the broker and server, using Unknown
     * when the server is null. Confirmation groups request verification; other groups go to the
     * preliminary data screen.
     */
    private void submitOrPreliminary(String brokerName, ServerRecord serverRecord, boolean isDemo) {
        if (selectedGroup == null) {
            String server = serverRecord != null ? serverRecord.name : "Unknown";
            String error = String.format("Group not defined: Broker: [%s], Server [%s]", brokerName, server);
            Journal.add("Account Registration", error);
            return;
        }
        if (confirmationFlow) {
            submitAccount(brokerName, serverRecord, isDemo);
        } else {
            openPreliminaryData(serverRecord, selectedGroup);
        }
    }

    /**
     * Opens the date dialog at the current birthDate, capped at DataValidator.maxBirthDate(),
     * through dialogManager so that onPause can dismiss it.
     */
    private void openBirthDatePicker() {
        DateDialog datePicker = DateDialog.newInstance(R.string.birth_date,
                new Date(birthDate), false);
        datePicker.setListener(birthDateListener);
        datePicker.setMaxDate(new Date(DataValidator.maxBirthDate()));
        dialogManager.show(datePicker);
    }

    /**
     * Lists every known country and preselects the current name. With no match, index 0 is
     * preselected; with duplicate names, the last match wins. Choosing an entry goes to
     * onCountryChosen, while Cancel just closes the dialog.
     */
    private void openCountryPicker() {
        FragmentActivity activity = getActivity();

        final LocaleUtils.Country[] countries = LocaleUtils.getCountries();
        final String[] names = new String[countries.length];
        for (int i = 0; i < names.length; i++)
            names[i] = countries[i].name;

        // create select country dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int selectedCountry = 0;
        for (int i = 0; i < countries.length; i++) {
            if (TextUtils.equals(countryName, countries[i].name)) {
                selectedCountry = i;
            }
        }
        builder.setSingleChoiceItems(names, selectedCountry, (dialog, which) -> onCountryChosen(countries, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void onHedgeToggle() {
        if (hedgeCheckBox != null) {
            setHedgeMode(hedgeCheckBox.isChecked());
        }
    }

    /**
     * The mode is stored before the refresh because refreshGroupSpinner picks hedgeGroups or
     * standardGroups from hedgeOnly.
     */
    private void setHedgeMode(boolean isHedge) {
        hedgeOnly = isHedge;
        refreshGroupSpinner();
    }

    /**
     * Nothing opens if controller.getCurrentDestination() returns null. The locale string, or null, goes under
     * INITIAL_LANGUAGE.
     */
    private void openLanguageList() {
        final NavController controller = NavHostFragment.findNavController(this);
        final NavDestination entry = controller.getCurrentDestination();
        if (entry == null)
            return;
        final Bundle args = new Bundle();
        args.putString("INITIAL_LANGUAGE", locale == null ? null : locale.toString());
        args.putInt("BACK_STACK_ENTRY", entry.getId());
        controller.navigate(R.id.nav_language_list, args);
    }

    /**
     * Switches the details widget to page 2 and hides the demo button, so nothing can be submitted
     * for a server without groups.
     */
    private void showNoGroups() {
        if (accountDetailsWidget != null) {
            accountDetailsWidget.setCurrentPage(2);
        }
        if (allocDemoButton != null) {
            allocDemoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty arrays change nothing. Otherwise the groups, skipping null entries, are split
     * by isHedge into the shared static lists, page 1 is shown and the mode is chosen;
     * setHedgeMode then refills the group spinner.
     */
    private void showGroups(ServerLabelInfo.Group[] groups, boolean demo) {
        if (groups == null || groups.length == 0) {
            return;
        }

        if (allocNextButton != null) {
            allocNextButton.setEnabled(true);
        }

        hedgeGroups.clear();
        standardGroups.clear();

        for (ServerLabelInfo.Group group : groups) {
            if (group == null) {
                continue;
            }

            if (group.isHedge()) {
                hedgeGroups.add(group);
            } else {
                standardGroups.add(group);
            }
        }

        if (accountDetailsWidget != null) {
            accountDetailsWidget.setCurrentPage(1);
        }

        if (allocDemoButton != null && agreementsList != null) {
            boolean allChecked = agreementsList.isAllChecked();
            // Uses the group selected so far; the refresh at the end may select a new one and
            // update the button again through setupAgreements.
            allocDemoButton.setEnabled(allChecked && selectedGroup != null);
        }

        if (subPageView != null) {
            subPageView.setVisibility(View.VISIBLE);
        }

        // The hedge checkbox is shown only when both kinds exist. Hedge mode stays on only if the
        // box is checked and hedge groups exist, so a server with only standard groups forces
        // standard mode, and one with only hedge groups forces hedge mode.
        hedgeCheckBox.setVisibility(hedgeGroups.size() > 0 && standardGroups.size() > 0 ? View.VISIBLE : View.GONE);

        boolean isHedge = (hedgeCheckBox.isChecked() || standardGroups.isEmpty()) && hedgeGroups.size() > 0;
        setHedgeMode(isHedge);
    }

    /**
     * Refills one shared adapter, created on first use, with the list for the current mode
     * filtered by country. The country code comes from the Settings key Country.Code, else from
     * the saved country name. Binding the spinner and selecting a group are skipped when the hedge
     * box or the group spinner is missing.
     */
    private void refreshGroupSpinner() {
        if (groupAdapter == null)
            groupAdapter = new MetaTraderSpinner.Adapter<>(getActivity(),
                    R.layout.record_register_spinner, R.id.param_title);

        groupAdapter.setDropDownViewResource(R.layout.record_dropdown);
        groupAdapter.setTitle(R.string.account_type);
        groupAdapter.clear();

        Vector<ServerLabelInfo.Group> groups = hedgeOnly ? hedgeGroups : standardGroups;
        String countryCode = Settings.getString("Country.Code", null);
        if (TextUtils.isEmpty(countryCode))
            countryCode = toCountryCode(Registration.getInstance().getCountry());
        LinkedList<ServerLabelInfo.Group> groupsForCountry = filterGroups(groups, countryCode);

        groupAdapter.addAll(groupsForCountry);
        groupAdapter.notifyDataSetChanged();
        if (hedgeCheckBox == null || groupSpinner == null) {
            return;
        }
        // The adapter is set only once, so later refreshes keep the spinner bound and rely on
        // notifyDataSetChanged.
        if (groupSpinner.getAdapter() != groupAdapter) {
            groupSpinner.setAdapter(groupAdapter);
        }
        hedgeCheckBox.setChecked(hedgeOnly);
        // selectGroup ignores the group already selected, so a refresh that finds the same group
        // does not redo the leverage or deposit.
        selectGroup(findSelectedGroup(), selectedServer);
    }

    /**
     * The link is localised against the listed language codes before it opens.
     */
    private void openTermsLink(String link) {
        String formatLink = LocaleUtils.localizeUrl(link, "en|ru|es|pt|zh|ar|cs|fr|it|de|el|id|jp|pl|tr");
        linkOpener.open(getContext(), formatLink, true);
    }

    private void openWebsite() {
        if (selectedServer != null && !TextUtils.isEmpty(selectedServer.website)) {
            String url = selectedServer.website;
            if (!selectedServer.website.startsWith("http://")
                    && !selectedServer.website.startsWith("https://"))
                url = "http://" + selectedServer.website;
            linkOpener.open(getContext(), url, true);
        }
    }

    /**
     * Saves the server, group name, first name, email and the phone formatted by PhoneValidator,
     * shows the loader and asks Registration to send codes. The reply comes to VerifyCallback on
     * event 49, and subscribing is skipped if the handler is already registered, so it is never
     * added twice. If the request is not sent, the subscription is removed again.
     */
    final void submitAccount(String broker, ServerRecord server, boolean demo) {
        Registration settings = Registration.getInstance();
        settings.setServer(server);
        settings.setGroupName(selectedGroupName());
        settings.setFirstName(firstNameInput.getText().toString());
        settings.setEmail(emailInput.getText().toString());
        String phone = phoneInput.getText().toString();
        settings.setPhone(new PhoneValidator().format(phone));

        setProgressVisible(true);
        // Cleared here; VerifyCallback fills it again from a successful reply.
        verifyInfo = null;
        if (verifyCallback == null)
            verifyCallback = new VerifyCallback(this, broker, demo, settings, server);
        if (!Publisher.hasHandler(49, verifyCallback))
            Publisher.subscribe(49, verifyCallback);
        boolean sent = settings.requestVerification();
        if (!sent) {
            Publisher.unsubscribe(49, verifyCallback);
            verifyInfo = null;
        }
    }

    /**
     * The adapter always gets the currency. The selected deposit view, if one is drawn, is updated
     * directly so that the visible item shows it without rebuilding the spinner.
     */
    private void setCurrency(String currency) {
        depositAdapter.setCurrency(currency);
        if (depositSpinner == null)
            return;

        final View view = depositSpinner.getSelectedView();
        if (view == null) return;

        TextView currencyText = view.findViewById(R.id.deposit_currency);
        if (currencyText != null)
            currencyText.setText(currency);
    }

    /**
     * A deposit already chosen in the spinner takes priority over the saved one, so rebuilding for
     * a new group keeps the user's choice when the new list contains it.
     */
    private void restoreDeposit() {
        Registration settings = Registration.getInstance();
        int deposit = settings.getDeposit();

        Object selectedDeposit = depositSpinner.getSelectedItem();
        if (selectedDeposit instanceof Integer)
            deposit = (Integer) selectedDeposit;

        setDeposit(deposit);
    }

    /**
     * Rebuilds the deposit list for the current group: a positive defaultDeposit is set on the
     * adapter, otherwise the default list is restored. The first entry equal to the deposit is
     * then selected; with no match, nothing is selected.
     */
    private void setDeposit(int deposit) {
        if (depositSpinner == null)
            return;

        if (selectedGroup != null && selectedGroup.defaultDeposit > 0)
            depositAdapter.setDefaultDeposit(selectedGroup.defaultDeposit);
        else
            depositAdapter.resetDeposits();

        depositSpinner.setAdapter(depositAdapter);
        int count = depositAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (depositAdapter.getItem(i) == deposit) {
                depositSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Hidden in demo mode. Otherwise it adds the three options in the order whose position
     * buildPersonalData sends, and selects the saved gender by that position.
     */
    private void setupGender() {
        if (demoMode) {
            genderSpinner.setVisibility(View.GONE);
            return;
        }
        final Context context = getActivity();
        if (context == null) return;
        final MetaTraderSpinner.Adapter<String> adapter =
                new MetaTraderSpinner.Adapter<>(context, R.layout.record_register_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_dropdown);
        adapter.setTitle(R.string.gender);

        adapter.add(context.getString(R.string.gender_unknown));
        adapter.add(context.getString(R.string.gender_male));
        adapter.add(context.getString(R.string.gender_female));

        genderSpinner.setAdapter(adapter);
        genderSpinner.setSelection(Registration.getInstance().getGender());
        genderSpinner.setVisibility(View.VISIBLE);
    }

    // Restore selected group
    private void selectGroup(ServerLabelInfo.Group group, ServerRecord server) {
        // Ignores null and the group already selected, so picking the same object again does no
        // work.
        if (group == null || group == selectedGroup) return;

        selectedGroup = group;

        // A new group hides any earlier code entry block and sent hint. Confirmation groups then
        // show a hint naming what will be confirmed: phone only, email only, or both.
        hideView(confirmationBlock);
        hideView(confirmationSentHint);

        if (group.isConfirmationGroup()) {
            showView(confirmationHint);
            final int stringId;
            if (!group.needConfirmEmail())
                stringId = R.string.confirmation_hint_phone;
            else if (!group.needConfirmPhone())
                stringId = R.string.confirmation_hint_email;
            else
                stringId = R.string.confirmation_hint;
            confirmationHint.setText(stringId);
        } else {
            hideView(confirmationHint);
        }
        // selectedGroup is already set here, which setupAgreements needs to update the button and
        // which populateLeverage and restoreDeposit read for the group's defaults.
        setCurrency(group.currency);
        setupAgreements(group.agreements, group.flags);
        populateLeverage(server);
        restoreDeposit();

        if (groupAdapter == null || groupSpinner == null) {
            return;
        }
        // The spinner moves first to the same object and, failing that, to an entry with equal
        // name and display name; it is left alone when it is already there.
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            if (selectedGroup == groupAdapter.getItem(i)) {
                if (groupSpinner.getSelectedItemPosition() != i) {
                    groupSpinner.setSelection(i);
                    return;
                }
            }
        }
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            if (TextUtils.equals(selectedGroup.name,
                    groupAdapter.getItem(i).name) &&
                    TextUtils.equals(selectedGroup.displayName,
                            groupAdapter.getItem(i).displayName)) {
                if (groupSpinner.getSelectedItemPosition() != i) {
                    groupSpinner.setSelection(i);
                    return;
                }
            }
        }
    }

    private final DateDialog.Listener birthDateListener = this::onBirthDateSelected;

    /**
     * Subscribes to 1028 here. onStop removes it along with any verification callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        Publisher.subscribe(1028, labelInfoListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe(1028, labelInfoListener);
        if (Publisher.hasHandler(49, verifyCallback))
            Publisher.unsubscribe(49, verifyCallback);
    }

    private final PublisherCallback labelInfoListener = (code, hash, data) -> onLabelInfoEvent(code, hash, data);

    /**
     * Binds the views, reads the navigation arguments and saved Registration data, and wires the
     * listeners. It then builds the form in order: servers, group spinner, hedge mode, visibility
     * by mode, phone, email, gender, birth date, language, country, and finally the argument
     * server's groups.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        currencyCode = Registration.getDefaultCurrency();
        // UI controls
        scrollView = v.findViewById(R.id.scroll_view);
        brokerView = v.findViewById(R.id.server_info);
        firstNameInput = v.findViewById(R.id.first_name);
        lastNameInput = v.findViewById(R.id.last_name);
        middleNameInput = v.findViewById(R.id.middle_name);
        languageField = v.findViewById(R.id.language);
        birthDateField = v.findViewById(R.id.birth_date);
        phoneInput = v.findViewById(R.id.phone);
        emailInput = v.findViewById(R.id.email);
        genderSpinner = v.findViewById(R.id.gender);
        confirmationHint = v.findViewById(R.id.confirmation_hint);
        confirmationBlock = v.findViewById(R.id.confirmation_block);
        loaderView = v.findViewById(R.id.loader);
        confirmationSentHint = v.findViewById(R.id.confirmation_sent_hint);
        View pdHint = v.findViewById(R.id.personal_data_hint);

        subPageView = v.findViewById(R.id.sub_page_account_params);
        accountDetailsWidget = v.findViewById(R.id.account_details);
        hedgeCheckBox = v.findViewById(R.id.is_hedge);
        groupSpinner = v.findViewById(R.id.group);
        countryField = v.findViewById(R.id.country);
        leverageSpinner = v.findViewById(R.id.leverage);
        depositSpinner = v.findViewById(R.id.deposit);
        View websiteFallbackButton = v.findViewById(R.id.web_site_fallback);

        // Common UI
        agreementsList = v.findViewById(R.id.agreements_demo);
        allocDemoButton = v.findViewById(R.id.alloc_demo);
        allocNextButton = v.findViewById(R.id.alloc_next);

        depositAdapter = new DepositAdapter(v.getContext());

        // A stored birth_date in Settings replaces the current value only when one is present.
        birthDate = Settings.getLong("birth_date", birthDate);

        if (firstNameInput != null)
            firstNameInput.setRightHint(getString(R.string.text_length_hint, 2));
        if (lastNameInput != null)
            lastNameInput.setRightHint(getString(R.string.text_length_hint, 2));

        final PersonalDataArgs accountInfo = new PersonalDataArgs(getArguments());
        demoMode = accountInfo.isDemo();
        ServerRecord server = accountInfo.getServer();
        selectedServer = server;
        if (brokerView != null)
            brokerView.setBroker(server);
        Registration settings = Registration.getInstance();
        if (firstNameInput != null) firstNameInput.setText(settings.getFirstName());
        if (lastNameInput != null) lastNameInput.setText(settings.getLastName());
        if (middleNameInput != null) {
            middleNameInput.setText(settings.getMiddleName());
            middleNameInput.setVisibility(accountInfo.isDemo() ? View.GONE : View.VISIBLE);
        }

        serverSpinner = v.findViewById(R.id.server_register);
        if (serverSpinner != null) {
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                    // Each server choice reapplies its groups, leverage and deposit in the
                    // argument's mode.
                    final ServerRecord server = (ServerRecord) parent.getItemAtPosition(position);
                    applyServerRecord(server, accountInfo.isDemo());
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        if (groupSpinner != null) {
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (groupAdapter != null) {
                        ServerLabelInfo.Group group = groupAdapter.getItem(position);
                        selectGroup(group, selectedServer);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        if (hedgeCheckBox != null) {
            hedgeCheckBox.setOnClickListener(this::onHedgeClick);
        }
        if (birthDateField != null) {
            birthDateField.setOnClickListener(this::onBirthDateClick);
        }
        if (countryField != null) {
            countryField.setOnClickListener(this::onCountryClick);
        }
        if (languageField != null) {
            languageField.setOnClickListener(this::onLanguageClick);
        }
        if (websiteFallbackButton != null) {
            websiteFallbackButton.setOnClickListener(this::onWebsiteFallbackClick);
        }
        if (agreementsList != null) {
            agreementsList.setOnClickListener(onAgreementsClickListener);
            agreementsList.setOnChecked(onAgreementsCheckedListener);
        }
        if (allocDemoButton != null) {
            allocDemoButton.setOnClickListener(view -> onAllocDemoClick(accountInfo, view));
        }
        if (allocNextButton != null) {
            allocNextButton.setOnClickListener(view -> onAllocNextClick(accountInfo, view));
        }

        if (allocDemoButton != null)
            allocDemoButton.setEnabled(false);
        // Cleared so that the first group found during setup is not skipped by selectGroup's
        // same-group check.
        selectedGroup = null;
        populateServers(accountInfo.getBroker(), server, accountInfo.isDemo());
        refreshGroupSpinner();
        setHedgeMode(accountInfo.isHedge());

        if (accountInfo.isDemo()) {
            birthDateField.setVisibility(View.GONE);
            languageField.setVisibility(View.GONE);
            pdHint.setVisibility(View.GONE);
        } else {
            birthDateField.setVisibility(View.VISIBLE);
            languageField.setVisibility(View.VISIBLE);
            pdHint.setVisibility(View.VISIBLE);
        }
        updateBirthDate();

        if (accountInfo.isDemo()) {
            showView(allocDemoButton);
            hideView(allocNextButton);
        } else {
            hideView(allocDemoButton);
            showView(allocNextButton);
        }

        setupAccountMode(server, accountInfo.isDemo());
        setPhone(settings.getPhone());
        setEmail(settings.getEmail());
        setupGender();
        updateBirthDate();
        updateLanguage();
        updateCountry();
        applyServerRecord(accountInfo.getServer(), accountInfo.isDemo());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_register_personal, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogManager.dismiss(DateDialog.class);
    }

    /**
     * Sets the title by mode and observes the language key on this destination's saved state; each
     * value goes to onLanguageResult while the view lifecycle is active.
     */
    @Override
    public void onResume() {
        super.onResume();
        PersonalDataArgs args = new PersonalDataArgs(getArguments());
        int titleId = args.isDemo() ? R.string.open_demo_account_title : R.string.open_real_account_title;
        setTitle(titleId);
        setSubtitle(getString(R.string.personal_info));
        NavHostFragment.findNavController(this)
                .getBackStackEntry(R.id.nav_account_personal_data)
                .getSavedStateHandle()
                .getLiveData("language")
                .observe(getViewLifecycleOwner(), this::onLanguageResult);
    }
}
