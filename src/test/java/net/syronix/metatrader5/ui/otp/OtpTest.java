/*
 * Tests for the one-time-password screen: setting a first code, checking it, changing it, and the
 * AccountsBase calls beneath the screen. Codes are entered by clicking on-screen digit keys that
 * are found by resource name. After each code, the header and notice texts show which step the
 * screen is on. The activity controller is kept so a test can take the activity through pause,
 * stop, restart and resume. Codes set directly on AccountsBase.getInstance are the ones the screen
 * checks against.
 */
package net.syronix.metatrader5.ui.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.terminal.AccountsBase;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {
    private ActivityController<MetaTraderBaseActivity> controller;
    private MetaTraderBaseActivity activity;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume. The controller is kept for the
        // lifecycle round trip in a later test.
        controller = Robolectric.buildActivity(MetaTraderBaseActivity.class).setup();
        activity = controller.get();
        Screens.idle();
    }

    private void openFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.nav_otp_password);
        Screens.idle();
    }

    private void type(String code) {
        for (char digit : code.toCharArray()) {
            activity.findViewById(digitKey(digit)).performClick();
        }
        Screens.idle();
    }

    private int digitKey(char digit) {
        // The digit key's id is looked up by name, so '7' finds number_7.
        return activity.getResources().getIdentifier("number_" + digit, "id", activity.getPackageName());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int previousDestination() {
        // The entry below the current one on the back stack shows which screen the OTP screen
        // returns to.
        return activity.getNavController().getPreviousBackStackEntry().getDestination().getId();
    }

    @Test
    public void firstCodeIsSetThenChecked() {
        openFromMenu();
        // With no code set, the screen opens as "Change password" and asks for a new code twice.
        assertEquals("Change password", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("Enter a new code", text(R.id.header));
        type("123456");
        assertEquals("Repeat the new code", text(R.id.header));
        type("123456");
        assertTrue(Screens.current(activity) instanceof OTPFragment);
        // Two equal entries store the code, and the screen stays on OTPFragment.
        assertTrue(AccountsBase.getInstance().accountsOTPCheck("123456".toCharArray()));
        activity.getOnBackPressedDispatcher().onBackPressed();

        openFromMenu();
        // Once a code exists, opening the screen asks for authorization first.
        assertEquals("Authorization", activity.getSupportActionBar().getSubtitle().toString());
        type("654321");
        assertEquals("Incorrect code", text(R.id.notice));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A wrong code shows a notice and vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        type("123456");
        assertTrue(Screens.current(activity) instanceof OTPFragment);
        // The correct code keeps the OTP screen open above quotes.
        assertEquals(R.id.nav_quotes, previousDestination());
    }

    @Test
    public void changeChecksTheCurrentCodeAndTakesTheNewOneTwice() {
        // A null old code is accepted because no code is set yet.
        assertTrue(AccountsBase.getInstance().accountsOTPPassword(null, "123456".toCharArray()));
        openFromMenu();
        type("123456");
        activity.findViewById(R.id.otp_change).performClick();
        Screens.idle();
        // The change button asks for the current code before taking a new one.
        assertEquals("Enter the code", text(R.id.header));
        type("123456");
        assertEquals("Enter a new code", text(R.id.header));
        // After this lifecycle round trip the flow starts over and asks for the current code
        // again, even though it had already been accepted.
        controller.pause().stop().restart().resume();
        Screens.idle();
        assertEquals("Enter the code", text(R.id.header));
        type("111111");
        assertEquals("Incorrect code", text(R.id.notice));
        type("123456");
        assertEquals("Enter a new code", text(R.id.header));
        type("222222");
        type("333333");
        // Two different new codes are refused, and the flow asks for the new code again.
        assertEquals("The codes do not match", text(R.id.notice));
        type("222222");
        type("222222");
        assertTrue(Screens.current(activity) instanceof OTPFragment);
        assertEquals(R.id.nav_quotes, previousDestination());
        // Only the pair of equal entries becomes the stored code.
        assertTrue(AccountsBase.getInstance().accountsOTPCheck("222222".toCharArray()));
    }

    @Test
    public void codeChangeNeedsTheCurrentCode() {
        AccountsBase accounts = AccountsBase.getInstance();
        assertFalse(accounts.accountsOTPIsSet());
        assertFalse(accounts.accountsOTPCheck("123456".toCharArray()));
        assertTrue(accounts.accountsOTPPassword(null, "123456".toCharArray()));
        // A wrong old code cannot replace a stored one.
        assertFalse(accounts.accountsOTPPassword("000000".toCharArray(), "222222".toCharArray()));
        // Once a code is set, a null old code is refused too. The original code still checks true
        // afterwards.
        assertFalse(accounts.accountsOTPPassword(null, "222222".toCharArray()));
        assertTrue(accounts.accountsOTPCheck("123456".toCharArray()));
    }
}
