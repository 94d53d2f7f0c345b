package net.syronix.metatrader5.types;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file attached to a mail message: its name and its bytes, read from a document. */
public class MailAttachment {
    /** The largest file that can be attached, 8 MB. */
    public static final int MAX_SIZE = 8388608;
    public final String name;
    public final byte[] data;

    /** Reads the document; throws when it cannot be read or is larger than {@link #MAX_SIZE}. */
    public MailAttachment(Context context, Uri uri) throws IOException {
        String displayName = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
        }
        name = displayName != null ? displayName : uri.getLastPathSegment();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_SIZE) {
                    throw new IOException(name + " is larger than " + MAX_SIZE + " bytes");
                }
            }
            data = out.toByteArray();
        }
    }
}
