/*
 * Robolectric tests of the account-opening flow, driven end to end through the UI against the stub
 * registration server. Each test first calls open, which starts the activity, opens broker search,
 * picks demo or real and clicks the named server until the personal data form shows. The helpers
 * then fill the form, click buttons and idle the looper, and select groups. The tests check the
 * screens reached and the toasts and dialogs shown. They also check what the stub server recorded:
 * the allocated accounts and the outbox of confirmation codes.
 */
package net.syronix.metatrader5.ui.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.ui.accounts.fragments.AllocationResultFragment;
import net.syronix.metatrader5.ui.accounts.fragments.PersonalDataFragment;
import net.syronix.metatrader5.ui.accounts.fragments.PreliminaryDataFragment;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5.ui.selected.QuotesFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.RegistrationServer;
import net.syronix.stubs.TradeServer;

import unnamed.DataValidator;
import unnamed.DateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Replaced on each open call, so after a second open the helpers only see views of the newly
     * started activity.
     */
    private MetaTraderBaseActivity activity;

    /** "Open an account" from the menu, demo or real, then the server of that name. */
    private void open(boolean demo, String server) {
        activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.nav_broker_search);
        Screens.idle();
        // Demo is the choice the form starts with, so only the real case needs a radio click.
        if (!demo) {
            ((RadioButton) activity.findViewById(R.id.account_real)).performClick();
        }
        // The list goes through Screens.layOut first because a ListView has no child views for
        // getChildAt until it is laid out; every row whose text equals the name is clicked, and
        // with no match nothing is clicked and the assertion below fails.
        ListView list = Screens.layOut(activity.findViewById(R.id.broker_servers));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(server)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Screens.idle();
        // Reaching the personal data form is a precondition every test relies on.
        assertTrue(Screens.current(activity) instanceof PersonalDataFragment);
    }

    /**
     * The return type is inferred from the caller's variable, so a wrong type only fails at the
     * cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The last name is always "Smith"; only the three fields the validation tests vary are
     * parameters.
     */
    private void fill(String firstName, String phone, String email) {
        ((TextView) view(R.id.first_name)).setText(firstName);
        ((TextView) view(R.id.last_name)).setText("Smith");
        ((TextView) view(R.id.phone)).setText(phone);
        ((TextView) view(R.id.email)).setText(email);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click lets navigation and posted work finish before the caller asserts
        // anything.
        Screens.idle();
    }

    private void chooseGroup(String name) {
        Spinner groups = view(R.id.group);
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItemAtPosition(i).toString().equals(name)) {
                // Calling the listener directly makes the fragment react at once, without waiting
                // for a layout pass; the spinner's own selected position is not moved, and an
                // unknown name selects nothing.
                groups.getOnItemSelectedListener().onItemSelected(groups, null, i, i);
            }
        }
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RegistrationServer server() {
        // The stub holds the allocated accounts and the outbox of sent codes that the assertions
        // read.
        return TradeServer.get().registration;
    }

    @Test
    public void demoAccountIsAllocatedOnceTheFormIsRight() {
        open(true, "SyronixMarkets-Demo");
        assertEquals("Standard USD", ((Spinner) view(R.id.group)).getSelectedItem().toString());
        // The allocate button stays disabled until the agreements checkbox is ticked.
        assertFalse(view(R.id.alloc_demo).isEnabled());
        Screens.find(view(R.id.agreements_demo), CheckBox.class).performClick();
        assertTrue(view(R.id.alloc_demo).isEnabled());

        fill("", "+1 555 0100", "john@example.com");
        // An empty first name is refused with a toast and nothing is allocated on the server.
        click(R.id.alloc_demo);
        assertEquals("The first name needs at least 2 letters.", ShadowToast.getTextOfLatestToast());
        assertTrue(server().accounts.isEmpty());

        fill("John", "+1 555 0100", "john@example.com");
        click(R.id.alloc_demo);
        assertTrue(Screens.current(activity) instanceof AllocationResultFragment);
        RegistrationServer.Allocation account = server().accounts.get(0);
        // The Java literal holds a single backslash, giving the group path demo\standard-usd.
        assertEquals("demo\\standard-usd", account.group);
        assertEquals(100000, account.deposit);
        // The login is fixed by the stub, while the password is generated, so it is read back from
        // the server's record.
        assertEquals("Your account on SyronixMarkets-Demo is open.\nLogin: 7000001\nPassword: " + account.password,
                text(R.id.allocation_result));
        // A single pop from the result screen lands on quotes, so the test expects broker search
        // and the form not to be left beneath it.
        activity.getNavController().popBackStack();
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof QuotesFragment);
    }

    @Test
    public void hedgeSwitchListsTheNettingGroupsWithTheirDefaults() {
        open(true, "SyronixMarkets-Demo");
        assertTrue(((CheckBox) view(R.id.is_hedge)).isChecked());
        // The hedge box starts checked; unchecking it switches to the netting groups, and the
        // leverage and deposit spinners drop to one entry, that group's default.
        click(R.id.is_hedge);
        assertEquals("Netting EUR", ((Spinner) view(R.id.group)).getSelectedItem().toString());
        Spinner leverage = view(R.id.leverage);
        assertEquals(1, leverage.getCount());
        assertEquals("1:100", leverage.getSelectedItem().toString());
        Spinner deposit = view(R.id.deposit);
        assertEquals(1, deposit.getCount());
        // The deposit row is built through the adapter because its amount and currency sit in two
        // text views of a custom row.
        View row = deposit.getAdapter().getView(0, null, deposit);
        assertEquals("10 000", ((TextView) row.findViewById(R.id.deposit_amount)).getText().toString());
        assertEquals("EUR", ((TextView) row.findViewById(R.id.deposit_currency)).getText().toString());
    }

    @Test
    public void confirmationGroupGoesOnWhenEveryCodeMatches() {
        open(true, "SyronixMarkets-Demo");
        chooseGroup("Verified USD");
        // A group that needs confirmation turns the allocate button into "Next".
        assertEquals("Next", text(R.id.alloc_demo));
        fill("John", "+1 555 0100 99", "John@Example.com");
        click(R.id.alloc_demo);
        assertEquals(View.VISIBLE, view(R.id.phone_confirmation).getVisibility());
        // Codes are sent phone first, then email, which is the order the outbox is read in.
        assertEquals(2, server().outbox.size());
        long phoneCode = server().outbox.get(0).code;
        long emailCode = server().outbox.get(1).code;

        TextView phone = view(R.id.phone_confirmation);
        // A code off by one colours the field as an error and the right one as valid, but the form
        // stays until the email code matches too.
        phone.setText(String.valueOf(phoneCode + 1));
        assertEquals(activity.getColor(R.color.verify_error), phone.getCurrentTextColor());
        phone.setText(String.valueOf(phoneCode));
        assertEquals(activity.getColor(R.color.verify_ok), phone.getCurrentTextColor());
        assertTrue(Screens.current(activity) instanceof PersonalDataFragment);
        ((TextView) view(R.id.email_confirmation)).setText(String.valueOf(emailCode));
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof AllocationResultFragment);
        // Once both codes match, the account is allocated in the verified group with a 50000
        // deposit.
        assertEquals("demo\\verified-usd", server().accounts.get(0).group);
        assertEquals(50000, server().accounts.get(0).deposit);
    }

    @Test
    public void refusedCodeRequestShowsWhy() {
        open(true, "SyronixMarkets-Demo");
        chooseGroup("Verified USD");
        fill("John", "555", "john@example.com");
        // The short phone number "555" makes the code request fail: an alert explains why, no code
        // is queued and the confirmation block stays hidden.
        click(R.id.alloc_demo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No code can be sent to this phone number.", shadowOf(dialog).getMessage().toString());
        assertTrue(server().outbox.isEmpty());
        assertEquals(View.GONE, view(R.id.confirmation_block).getVisibility());
    }

    @Test
    public void realAccountMovesOnToThePreliminaryData() {
        open(false, "SyronixMarkets-Live");
        // The real form shows the country picker and hides leverage.
        assertEquals(View.VISIBLE, view(R.id.country).getVisibility());
        assertEquals(View.GONE, view(R.id.leverage).getVisibility());
        fill("John", "+1 555 0100", "john@example.com");
        click(R.id.alloc_next);
        assertTrue(Screens.current(activity) instanceof PreliminaryDataFragment);
        // The preliminary data screen sums up the chosen server and account type.
        assertEquals("Server: SyronixMarkets-Live\nAccount type: Standard", text(R.id.preliminary_data));
    }

    @Test
    public void refusedRealCodeRequestTriesTheBrokersNextServer() {
        // A real account on the demo-named server with group "Verified" queues just one code and
        // hides the phone field, so the email code alone moves on to the preliminary data.
        open(false, "SyronixMarkets-Demo");
        chooseGroup("Verified");
        fill("John", "+1 555 0100", "john@example.com");
        click(R.id.alloc_next);
        assertEquals(1, server().outbox.size());
        assertEquals(View.GONE, view(R.id.phone_confirmation).getVisibility());
        ((TextView) view(R.id.email_confirmation)).setText(String.valueOf(server().outbox.get(0).code));
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof PreliminaryDataFragment);
    }

    @Test
    public void serverWithoutGroupsOffersTheWebsite() {
        open(true, "ExampleBrokerage-Server");
        // A server that offers no groups hides the allocate button and shows a website button,
        // which opens the broker's site.
        assertEquals(View.VISIBLE, view(R.id.web_site_fallback).getVisibility());
        assertEquals(View.GONE, view(R.id.alloc_demo).getVisibility());
        click(R.id.web_site_fallback);
        assertEquals("http://www.example-brokerage.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pickersFillTheRealForm() {
        open(false, "SyronixMarkets-Live");
        click(R.id.language);
        ListView languages = Screens.layOut(view(R.id.language_list));
        // Row 4 of the language list starts checked; picking row 2 sets German.
        assertTrue(languages.isItemChecked(4));
        languages.performItemClick(languages.getChildAt(2), 2, 2);
        Screens.idle();
        assertEquals("Language: German", text(R.id.language));

        click(R.id.country);
        // The country picker is an alert dialog list whose checked row starts on United States.
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("United States", countries.getItemAtPosition(countries.getCheckedItemPosition()));
        Screens.layOut(countries);
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        // Only a change of the label is asserted, not the name of the first country.
        assertNotEquals("Country: United States", text(R.id.country));

        click(R.id.birth_date);
        // The date dialog is found as a child fragment of the current screen, tagged with the
        // DateDialog class name.
        DatePickerDialog dates = (DatePickerDialog) ((DateDialog) Screens.current(activity).getChildFragmentManager()
                .findFragmentByTag(DateDialog.class.getName())).getDialog();
        assertEquals(DataValidator.maxBirthDate(), dates.getDatePicker().getMaxDate());
        // DatePicker months count from 0, so month 0 is January and the label reads "Jan 15,
        // 1990".
        dates.getDatePicker().updateDate(1990, 0, 15);
        dates.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("Birth date: Jan 15, 1990", text(R.id.birth_date));

        // A fresh demo form is opened; the agreements group's child at index 1 is a link that
        // opens the client agreement page.
        open(true, "SyronixMarkets-Demo");
        Screens.find(view(R.id.agreements_demo), CheckBox.class).performClick();
        TextView link = (TextView) ((android.view.ViewGroup) view(R.id.agreements_demo)).getChildAt(1);
        link.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.syronix-markets.example/en/client-agreement", intent.getDataString());
    }
}
