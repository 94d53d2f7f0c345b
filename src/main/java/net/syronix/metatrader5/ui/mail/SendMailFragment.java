/*
 * Compose-and-send screen for internal terminal mail, optionally a reply to the message whose id
 * comes in the ParentId argument. onCreateView loads that source message, and onViewCreated binds
 * the subject, body and recipient spinner and prefills a reply subject and recipient. Text edits
 * and attachment changes invalidate the options menu, so the attach and send items are rebuilt
 * from current state. Attachments come from a document-open intent and are kept in a list mirrored
 * by child views of the attachments container. On send, the body is converted to CRLF lines and
 * escaped into an HTML PRE block.
 */
package net.syronix.metatrader5.ui.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.syronix.common.ui.MetaTraderSpinner;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalMail;
import net.syronix.metatrader5.types.MailAddress;
import net.syronix.metatrader5.types.MailAttachment;
import net.syronix.metatrader5.types.MailMessage;
import net.syronix.metatrader5.ui.common.BaseFragment;
import net.syronix.metatrader5_plus.R;
import net.syronix.tools.Journal;

import unnamed.DeviceInfo;
import unnamed.IconTinter;

public class SendMailFragment
        extends BaseFragment
        implements TextWatcher, AttachView.AttachmentListener {
    /**
     * Id of the message being replied to; stays 0 without a ParentId argument and is passed to
     * mailSend as is.
     */
    private long parentId = 0;
    private MetaTraderSpinner sendToSpinner;
    private EditText subjectEdit = null;
    private EditText textEdit = null;
    /**
     * Attachments in the order added; their indexes are used as child indexes of
     * attachmentsContainer when one is removed.
     */
    private ArrayList<MailAttachment> attachments = new ArrayList<>();
    /**
     * Message found by parentId; null when terminal mail is unavailable or gives none, and then no
     * reply subject or fixed recipient is set.
     */
    private MailMessage sourceMessage;
    private ViewGroup attachmentsContainer = null;

    /**
     * Add attachment
     */
    private void addAttachment(final Uri uri) {
        // Without an activity there is no context to read the attachment, so the call returns
        // before touching the list or the menu.
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        try {
            // Any failure while building or adding the attachment, not only an oversize one, is
            // journaled and shown as the size-limit toast.
            final MailAttachment attachment = new MailAttachment(context, uri);
            attachments.add(attachment);
            if (attachmentsContainer != null) {
                attachmentsContainer.addView(createAttachView(attachment));
            }
        } catch (final Throwable e) {
            Journal.add("Mail", "unable to attach: " + e.getMessage());

            // 8 MB is the size reported to the user as the limit
            final Toast toast = Toast.makeText(context,
                    context.getString(R.string.mail_attachment_too_large,
                            Formatter.formatShortFileSize(context, MailAttachment.MAX_SIZE)),
                    Toast.LENGTH_LONG);

            if (toast != null) {
                toast.show();
            }
        }
        // Runs after both success and failure so the attach item's five-attachment limit is
        // checked again.
        invalidateMenu();
    }

    /**
     * Create a view to display attachment
     */
    private View createAttachView(final MailAttachment attachment) {
        final AttachView view = new AttachView(getActivity());
        // If setAttachment rejects the attachment, the bare view is returned without edit mode or
        // this fragment as its callback.
        if (!view.setAttachment(attachment)) {
            return view;
        }

        view.setMode(AttachView.MODE_EDITABLE);
        // This fragment receives the view's attachment callbacks, including removal.
        view.setOnSaveCallback(this);
        view.refresh();

        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Needed for the attach and send items built in onCreateOptionsMenu.
        this.setHasOptionsMenu(true);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            parentId = arguments.getLong("ParentId", 0);
        }
        // Try to obtain original message for parent
        TerminalMail mail = Terminal.getMail();
        if (mail != null) {
            // Loaded here, before onViewCreated, which uses it for the reply subject and the
            // recipient.
            sourceMessage = mail.mailGetById(parentId);
        }

        return inflater.inflate(R.layout.fragment_send_mail, container, false);
    }

    /**
     * Returns null for a missing view or null text; sendMail's isEmpty check treats both as empty.
     */
    private String getEditText(EditText editText) {
        if (editText == null) {
            return null;
        }
        final Editable chars = editText.getText();
        if (chars == null) {
            return null;
        }
        return chars.toString();
    }

    private boolean hasText(EditText editText) {
        if (editText == null) {
            return false;
        }
        final CharSequence chars = editText.getText();
        if (chars == null) {
            return false;
        }
        return chars.length() > 0;
    }

    @Override
    public void onAttachmentOpened(final MailAttachment attachment) {
    }

    @Override
    public void onAttachmentRemoved(final MailAttachment attachment) {
        // Matches by identity and removes the same index from the container, so list order and
        // child view order must agree.
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i) == attachment) {
                attachments.remove(i);
                invalidateMenu();

                if (attachmentsContainer != null) {
                    attachmentsContainer.removeViewAt(i);
                }
                break;
            }
        }
    }

    @Override
    public void onAttachmentSaved(final MailAttachment attachment) {
    }

    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();
        setTitle(R.string.menu_mail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adapters
        final FragmentActivity activity = getActivity();
        // The adapter reads the address count now, so the spinner lists the addresses known when
        // the view is created.
        final MailAddressAdapter addressAdapter = new MailAddressAdapter(activity);
        // Controls
        textEdit = view.findViewById(R.id.param_text);
        subjectEdit = view.findViewById(R.id.param_subject);
        sendToSpinner = view.findViewById(R.id.param_send_to);

        // Listeners
        if (subjectEdit != null) {
            subjectEdit.addTextChangedListener(this);
        }
        if (textEdit != null) {
            textEdit.addTextChangedListener(this);
        }

        // Setup send_to
        if (sendToSpinner != null) {
            sendToSpinner.setAdapter(addressAdapter);
            // Must follow setAdapter, since the recipient is selected by adapter position.
            selectRecipient(sendToSpinner, addressAdapter);
        }

        // Setup title
        if (subjectEdit != null && sourceMessage != null && sourceMessage.subject != null) {
            // Reply numbering, e.g. "Re:Hi" becomes "Re[1]:Hi" and a plain "Hi" becomes "Re: Hi".
            if (sourceMessage.subject.startsWith("Re:")) {
                subjectEdit.setText("Re[1]:" + sourceMessage.subject.substring(3));
            } else if (sourceMessage.subject.startsWith("Re[")) {
                // Parses the number after "Re[" digit by digit, e.g. "Re[2]: Hi" gives index 2
                // with pos 4 on ']', then "Re[3]: Hi"; if no ']' follows the digits the subject
                // field is left empty.
                int pos = 3;
                long index = 0;
                while (pos < sourceMessage.subject.length() && Character.isDigit(sourceMessage.subject.charAt(pos))) {
                    long digit = Character.getNumericValue(sourceMessage.subject.charAt(pos));
                    index = index * 10 + digit;
                    ++pos;
                }
                if (pos < sourceMessage.subject.length() && sourceMessage.subject.charAt(pos) == ']') {
                    index++;
                    subjectEdit.setText("Re[" + index + sourceMessage.subject.substring(pos));
                }
            } else {
                subjectEdit.setText("Re: " + sourceMessage.subject);
            }
        }

        // Allow to set focus for empty space at the bottom of scroll view
        final View scrollView = view.findViewById(R.id.main_scrollview);
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textEdit.requestFocus();
                InputMethodManager imeManager = (InputMethodManager)
                        textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imeManager != null) {
                    imeManager.showSoftInput(textEdit, 0);
                }
            }
        });

        attachmentsContainer = view.findViewById(R.id.attachments);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(Menu.NONE, R.id.menu_mail_attach, Menu.NONE, R.string.mail_attach);
        item.setIcon(new IconTinter(getContext()).tint(R.drawable.ic_attachment));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Attaching is enabled only below five attachments; each menu invalidation rebuilds both
        // items from current state.
        item.setEnabled(attachments.size() < 5);

        item = menu.add(Menu.NONE, R.id.menu_mail_send, Menu.NONE, R.string.mail_send);
        item.setIcon(new IconTinter(getContext()).tint(R.drawable.ic_send_mail));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Send is enabled only when both body and subject are non-empty; afterTextChanged
        // invalidates the menu to keep this current.
        item.setEnabled(hasText(textEdit) && hasText(subjectEdit));
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // R.id.main is the request code used by openAttachmentPicker, so only that picker's
        // successful results add an attachment.
        if (requestCode == R.id.main && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                final Uri uri = resultData.getData();
                Journal.debug("%1$s", "Attach uri: " + uri.toString());
                addAttachment(uri);
            }
        }
    }

    public boolean openAttachmentPicker() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            // Returns false when no app can handle the document picker, so the menu item is
            // reported as not handled.
            startActivityForResult(intent, R.id.main);
            return true;
        } catch (final ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_mail_send) {
            return sendMail();
        } else if (itemId == R.id.menu_mail_attach) {
            return openAttachmentPicker();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean sendMail() {
        // Returns false for missing views or empty input, moving focus to the empty field; once
        // input is valid it returns true even if nothing is sent.
        if (subjectEdit == null ||
                textEdit == null ||
                sendToSpinner == null) {
            return false;
        }

        final String text = getEditText(textEdit);
        final String subject = getEditText(subjectEdit);

        if (TextUtils.isEmpty(text)) {
            textEdit.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(subject)) {
            subjectEdit.requestFocus();
            return false;
        }

        // Replace single newline "\n" with pair "\r\n" for internal mail
        final String textCrLf = text.replace("\n", "\r\n");

        final StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<HTML><BODY><PRE style=\"white-space:pre-wrap;\">");
        // The escaper turns every '\r' and '\n' into "&#13;" and "&#10;" inside the PRE block.
        appendEscapedHtml(htmlBuilder, textCrLf, 0, textCrLf.length());
        htmlBuilder.append("</PRE></BODY></HTML>");
        String html = htmlBuilder.toString();

        final MailAddress sendTo = (MailAddress) sendToSpinner.getSelectedItem();

        final TerminalMail mail = Terminal.getMail();

        // With no terminal mail or no selected recipient, sending stops and the fields keep their
        // text.
        if (mail == null || sendTo == null) {
            return true;
        }

        // Sends to the selected address id, with the escaped HTML, its char count and the current
        // attachment list.
        final boolean sent = mail.mailSend(parentId,
                sendTo.id,
                subject,
                html,
                html.length(),
                attachments);

        if (sent) {
            textEdit.setText(null);
            subjectEdit.setText(null);
            // After success, a tablet replaces the right pane with the mail view (same arguments)
            // for a reply, or the chart otherwise; a phone goes back.
            if (DeviceInfo.isTablet()) {
                if (sourceMessage != null) {
                    navigator.navigate(R.id.content_right, R.id.nav_view_mail, getArguments());
                } else {
                    navigator.navigate(R.id.content_right, R.id.nav_chart, null);
                }
            } else {
                navigator.back(this);
            }
        } else {
            // On failure the fields keep their text, so the user can send again.
            Log.e("Mail", getString(R.string.mail_send_error));

            final Toast toast = Toast.makeText(getActivity(), R.string.mail_send_error, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }

        return true;
    }

    /**
     * Select an account name by default in the spinner
     */
    private void selectRecipient(MetaTraderSpinner spinner, MailAddressAdapter adapter) {
        // A reply goes to the sender if that is a known address, else to the original recipient,
        // and a match locks the spinner; with a source message but no match the spinner state is
        // left unchanged.
        if (sourceMessage != null) {
            // Try to find source of email
            for (int i = 0; i < adapter.getCount(); i++) {
                MailAddress address = (MailAddress) adapter.getItem(i);
                if (address != null && address.id == sourceMessage.fromId) {
                    spinner.setSelection(i);
                    spinner.setEnabled(false);
                    return;
                }
            }
            // Try to find destination of email
            for (int i = 0; i < adapter.getCount(); i++) {
                MailAddress address = (MailAddress) adapter.getItem(i);
                if (address != null && address.id == sourceMessage.toId) {
                    spinner.setSelection(i);
                    spinner.setEnabled(false);
                    return;
                }
            }
        } else {
            spinner.setEnabled(true);
        }
    }

    private void updateState() {
        invalidateMenu();
    }

    /**
     * Escapes text from start to end (exclusive) into out for use inside the HTML PRE body.
     */
    private static void appendEscapedHtml(StringBuilder out, CharSequence text, int start, int end) {
        int i = start;
        while (i < end) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE) {
                // A high surrogate followed by a low one becomes one code point; an unpaired high
                // surrogate, or a low surrogate on its own, appends nothing.
                if (c < Character.MIN_LOW_SURROGATE && i + 1 < end) {
                    char c2 = text.charAt(i + 1);
                    if (c2 >= Character.MIN_LOW_SURROGATE && c2 <= Character.MAX_LOW_SURROGATE) {
                        // The pair's code point, e.g. D83D DE00 gives 0x1F600, written
                        // "&#128512;".
                        out.append("&#").append(Character.toCodePoint(c, c2)).append(";");
                        ++i;
                    }
                }
            } else if (c <= '~' && c >= ' ') {
                // Printable ASCII other than '<', '>' and '&' is copied as is, with runs of spaces
                // handled specially.
                if (c == ' ') {
                    // Keeps runs of spaces visible: n spaces become n-1 "&nbsp;" and one plain
                    // space, e.g. three spaces give "&nbsp;&nbsp; ".
                    while (i + 1 < end && text.charAt(i + 1) == ' ') {
                        out.append("&nbsp;");
                        ++i;
                    }
                    out.append(' ');
                } else {
                    out.append(c);
                }
            } else {
                // Control and non-ASCII BMP chars are escaped by code, e.g. 'é' becomes "&#233;".
                out.append("&#").append((int)c).append(";");
            }
            ++i;
        }
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Any edit to the subject or body rebuilds the menu, so the send item's enabled state
        // follows the text.
        updateState();
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence,
                                  final int start,
                                  final int count,
                                  final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence charSequence,
                              final int start,
                              final int before,
                              final int count) {
    }

    /**
     * Adapter listing the terminal's mail addresses
     */
    private class MailAddressAdapter extends BaseAdapter {
        final Context context;
        /**
         * Cached at construction and refreshed only by notifyDataSetChanged, while getItem asks
         * the terminal on every call.
         */
        private int count = 0;

        public MailAddressAdapter(final Context context) {
            final TerminalMail mail = Terminal.getMail();
            this.context = context;
            count = mail != null ? mail.mailAddressTotal() : 0;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public Object getItem(final int position) {
            final TerminalMail mail = Terminal.getMail();
            // Returns null when terminal mail is unavailable; the views then show no name.
            return mail == null ? null : mail.mailAddressGet(position);
        }

        @Override
        public void notifyDataSetChanged() {
            final TerminalMail mail = Terminal.getMail();
            count = mail == null ? 0 : mail.mailAddressTotal();
            super.notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(final int position,
                                    View view,
                                    final ViewGroup parent) {
            if (view == null) {
                // A recycled view is reused; inflation happens only when none is given.
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions
                view = inflater.inflate(
                        R.layout.record_param_spinner_dropdown,
                        parent,
                        false);
            }
            final TextView title = view.findViewById(R.id.param_title);
            if (title != null) {
                final MailAddress address = (MailAddress) this.getItem(position);
                title.setText(address == null ? null : address.name);
            }
            return view;
        }

        @Override
        public View getView(final int position,
                            View view,
                            final ViewGroup parent) {
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions
                view = inflater.inflate(
                        R.layout.record_param_spinner,
                        parent,
                        false);
            }
            final TextView hint = view.findViewById(R.id.param_hint);
            if (hint != null) {
                hint.setText(R.string.mail_send_to_hint);
            }
            final TextView title = view.findViewById(R.id.param_title);
            if (title != null) {
                final MailAddress address = (MailAddress) this.getItem(position);
                title.setText(address == null ? null : address.name);
            }
            return view;
        }
    }
}
