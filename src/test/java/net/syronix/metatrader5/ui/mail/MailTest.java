/*
 * Robolectric tests that drive the mail screens through the activity's options menu, as a user
 * would: open the mailbox, open a message, reply or compose, attach files, then send. Every helper
 * rebuilds the options menu, so an item's enabled state reflects the fragment on screen at that
 * moment. Each action is followed by Screens.idle, so navigation and posted UI work finish before
 * the checks run. Delivery is checked in the TradeServer stub's mailbox. Button colours are
 * checked by drawing the whole window into a bitmap.
 */
package net.syronix.metatrader5.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.navigation.fragment.NavHostFragment;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.types.MailAddress;
import net.syronix.metatrader5.types.MailAttachment;
import net.syronix.metatrader5.types.MailMessage;
import net.syronix.metatrader5.ui.common.MetaTraderBaseActivity;
import net.syronix.metatrader5_plus.R;
import net.syronix.stubs.TradeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Set fresh by start before each test and used by every helper below.
     */
    private MetaTraderBaseActivity activity;

    @Before
    public void start() {
        activity = Screens.start();
    }

    /** The tablet's right pane holds a chart: closing stops its drawing. */
    @After
    public void close() {
        Screens.close();
    }

    /** The options menu as the action bar builds it, with the shown screen's items. */
    private MenuItem item(int id) {
        // A new MenuBuilder is filled on each call instead of reusing a cached menu, so the items
        // and their enabled states belong to the current fragment.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare runs after create because items whose state depends on the screen, such as send,
        // are updated only in the prepare pass.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id);
    }

    private void select(int id) {
        // The activity must report the item as handled. Idling then lets the navigation it starts
        // commit before the caller looks up views.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(id)));
        Screens.idle();
    }

    private ListView openMailbox() {
        select(R.id.nav_view_mail);
        MailFragment mail = (MailFragment) Screens.current(activity);
        // The cast fails unless the menu led to MailFragment. The check on deps confirms the
        // fragment's deps field was filled.
        assertNotNull(mail.deps);
        // A ListView creates its row views only during layout, so without this getChildAt would
        // return null.
        return Screens.layOut(activity.findViewById(R.id.mail_list));
    }

    private void openMessage(ListView list, int row) {
        // The row is passed as both position and id, so callers address messages by their place in
        // the laid-out list.
        list.performItemClick(list.getChildAt(row), row, row);
        Screens.idle();
    }

    /**
     * Creates or resizes a cache file to exactly size bytes. setLength leaves the contents
     * unspecified, so only the length matters: for example, MAX_SIZE + 1 gives a file one byte
     * over the limit. A size of 0 gives an empty file that the caller can fill.
     */
    private Uri document(String name, long size) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return Uri.fromFile(file);
    }

    private void attach(Uri uri) {
        select(R.id.menu_mail_attach);
        // Taking the next started intent consumes it, so each call expects the fragment to launch
        // a new picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with RESULT_OK and the URI, as if the user had chosen that document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.idle();
    }

    private void write(String subject, String text) {
        ((EditText) activity.findViewById(R.id.param_subject)).setText(subject);
        ((EditText) activity.findViewById(R.id.param_text)).setText(text);
        // Idling lets work triggered by the text change finish before the checks run; one test
        // relies on this to see send become enabled after writing.
        Screens.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mailboxListsTheMessagesAndOpensOne() {
        ListView list = openMailbox();
        assertEquals("Mail", activity.getSupportActionBar().getTitle().toString());
        // The stub mailbox starts with two messages. Row 0 is the reply thread and row 1 is the
        // welcome message.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Re: Margin level", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        openMessage(list, 1);
        assertEquals("Welcome", text(R.id.mail_subject));
        assertTrue(text(R.id.mail_from).startsWith("Support, 2024.02.01"));
        WebView body = activity.findViewById(R.id.mail_body);
        // The body reaches the WebView through loadDataWithBaseURL, and the shadow keeps the last
        // data passed to it.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Welcome to your demo account."));
        assertNotNull(item(R.id.menu_mail_reply));
    }

    @Test
    public void replyGoesToTheSenderWithANumberedSubject() {
        openMessage(openMailbox(), 0);
        select(R.id.menu_mail_reply);
        assertTrue(Screens.current(activity) instanceof SendMailFragment);
        // Replying to "Re: Margin level" gives "Re[1]: Margin level": the plain prefix is replaced
        // by a numbered one rather than stacked.
        assertEquals("Re[1]: Margin level", text(R.id.param_subject));
        MetaTraderSpinner to = activity.findViewById(R.id.param_send_to);
        assertEquals("Risk Manager", ((MailAddress) to.getSelectedItem()).name);
        // The recipient is fixed to the sender, so the spinner is disabled.
        assertFalse(to.isEnabled());
        // Send stays disabled until the message has text.
        assertFalse(item(R.id.menu_mail_send).isEnabled());
        write("Re[1]: Margin level", "Thanks");
        select(R.id.menu_mail_send);
        assertTrue(Screens.current(activity) instanceof MailFragment);
        // The reply lands in mailbox 2 of the stub, as its only message.
        List<MailMessage> box = TradeServer.get().mail.mailbox(2);
        assertEquals(1, box.size());
        assertEquals("Demo Trader", box.get(0).from);
        // The typed text is stored at the end of an HTML body inside a PRE block.
        assertTrue(box.get(0).body.endsWith("Thanks</PRE></BODY></HTML>"));
    }

    @Test
    public void newMailWithAnAttachmentIsDeliveredAndListed() throws Exception {
        openMailbox();
        select(R.id.menu_mail_new);
        Uri report = document("report.txt", 0);
        // The empty file is filled with six bytes, so the check can compare the attachment's
        // contents as well as its name.
        Files.write(new File(report.getPath()).toPath(), "profit".getBytes());
        attach(report);
        // The text mixes a double space, a newline, an accented letter, an emoji, a
        // supplementary-plane ideograph and angle brackets to exercise every escaping path.
        write("Report", "a  b\né 😀 𠀀 <x>");
        assertTrue(item(R.id.menu_mail_send).isEnabled());
        select(R.id.menu_mail_send);
        ListView list = Screens.layOut(activity.findViewById(R.id.mail_list));
        // The sent message joins the two seeded ones and is listed first.
        assertEquals(3, list.getAdapter().getCount());
        MailMessage sent = (MailMessage) list.getAdapter().getItem(0);
        assertEquals("Report", sent.subject);
        // The first of two spaces becomes &nbsp;, and the newline becomes CR LF. é, 😀 and 𠀀 become
        // their code points 233, 128512 and 131072, each as one reference rather than as UTF-16
        // halves. The brackets become entities.
        assertTrue(sent.body.startsWith("<HTML><BODY><PRE style=\"white-space:pre-wrap;\">"
                + "a&nbsp; b&#13;&#10;&#233; &#128512; &#131072; &lt;x&gt;</PRE>"));
        assertEquals("report.txt", sent.attachments.get(0).name);
        assertEquals("profit", new String(sent.attachments.get(0).data));
    }

    @Test
    public void attachmentsAreLimitedInSizeAndNumberAndRemovable() throws Exception {
        openMailbox();
        select(R.id.menu_mail_new);
        // A file of exactly MAX_SIZE is accepted. The next file, one byte larger, is refused with
        // a toast that names the limit as a short file size.
        attach(document("limit.bin", MailAttachment.MAX_SIZE));
        attach(document("over.bin", MailAttachment.MAX_SIZE + 1));
        assertEquals(activity.getString(R.string.mail_attachment_too_large,
                Formatter.formatShortFileSize(activity, MailAttachment.MAX_SIZE)), ShadowToast.getTextOfLatestToast());
        ViewGroup attachments = activity.findViewById(R.id.attachments);
        // Only the accepted file is shown.
        assertEquals(1, attachments.getChildCount());
        for (int i = 0; i < 4; i++) {
            attach(document("file" + i, 10));
        }
        // Four more attachments make five, and the attach item is then disabled.
        assertEquals(5, attachments.getChildCount());
        assertFalse(item(R.id.menu_mail_attach).isEnabled());
        // The first row's button removes limit.bin. The next row moves to the front and attach
        // becomes available again.
        Screens.find(attachments.getChildAt(0), Button.class).performClick();
        assertEquals(4, attachments.getChildCount());
        // startsWith is used because the row label continues after the name and a space.
        assertTrue(Screens.find(attachments.getChildAt(0), TextView.class).getText().toString().startsWith("file0 "));
        assertTrue(item(R.id.menu_mail_attach).isEnabled());
    }

    @Test
    public void failedSendKeepsTheTextAndShowsTheError() {
        openMailbox();
        select(R.id.menu_mail_new);
        ((MetaTraderSpinner) activity.findViewById(R.id.param_send_to)).setSelection(1);
        write("Question", "Hello");
        // Deleting address id 1 from the stub after it was chosen makes the send fail, as the
        // toast below confirms.
        TradeServer.get().mail.addresses.removeIf(address -> address.id == 1);
        select(R.id.menu_mail_send);
        assertEquals("The message was not sent", ShadowToast.getTextOfLatestToast());
        // On failure the compose screen stays open with the subject and text untouched.
        assertTrue(Screens.current(activity) instanceof SendMailFragment);
        assertEquals("Hello", text(R.id.param_text));
        assertEquals("Question", text(R.id.param_subject));
    }

    /** The colour the action bar shows near the top of the item's icon, above its word. */
    private int shown(int id) {
        // The window is measured at exactly 1080×1920 and laid out, so every view has a size and a
        // position before it is drawn into a bitmap of the same size.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        ViewGroup bar = Screens.find(screen, ActionMenuView.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuItemView
                    && ((ActionMenuItemView) bar.getChildAt(i)).getItemData().getItemId() == id) {
                ActionMenuItemView view = (ActionMenuItemView) bar.getChildAt(i);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The item's icon is its first compound drawable. Only its bounds height is used,
                // to place the sample point.
                int iconHeight = view.getCompoundDrawables()[0].getBounds().height();
                // Samples at the item's horizontal centre, 2/5 of the icon height above its
                // vertical centre. For example, a 48-pixel icon in a view centred at y=84 samples
                // y=84-19=65, because integer division makes 96/5 equal 19.
                return picture.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 - iconHeight * 2 / 5);
            }
        }
        // Reached when the item is not shown as an action button, such as when it sits in the
        // overflow.
        throw new AssertionError("no action item " + id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void composeButtonsShowTheirOwnColoursAndSendLightsUpOnceWritten() {
        openMailbox();
        select(R.id.menu_mail_new);
        int attach = shown(R.id.menu_mail_attach);
        int send = shown(R.id.menu_mail_send);
        assertNotEquals(Color.WHITE, attach);
        assertNotEquals(attach, send);
        write("Question", "Hello");
        int lit = shown(R.id.menu_mail_send);
        // Once subject and text are written, send's sampled colour must be brighter by more than
        // 0.1 luminance.
        assertTrue(Color.luminance(lit) > Color.luminance(send) + 0.1f);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletASentReplyOpensInTheRightPane() {
        NavHostFragment right = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_right);
        // The right pane starts on the chart.
        assertEquals(R.id.nav_chart, right.getNavController().getCurrentDestination().getId());
        openMessage(openMailbox(), 0);
        select(R.id.menu_mail_reply);
        write("Re[1]: Margin level", "Thanks");
        select(R.id.menu_mail_send);
        // After the reply is sent, the right pane shows the mail view rather than the chart.
        assertEquals(R.id.nav_view_mail, right.getNavController().getCurrentDestination().getId());
    }
}
