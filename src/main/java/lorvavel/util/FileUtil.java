/*
 * One static lookup that tries the kinds of URI the system pickers return, from the most specific
 * provider down to plain content and file schemes, and hands every database read to
 * Util.queryColumn.
 */
package lorvavel.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The last resort for turning a picked audio URI into a file path.
 */
public class FileUtil {

    /**
     * Knows the documents of external storage, downloads and media, then any content URI with a
     * DATA column and file URIs; null when none gives a path.
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Ids look like primary:Music/a.mp3; the limit of 2 keeps any later colons inside
                // the path, and that id maps to the external storage directory plus /Music/a.mp3.
                // Ids of other volumes fall through to null.
                String[] split = documentId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A raw: id already carries the path after its four-character prefix.
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                // Any other downloads id must be numeric, since Long.parseLong throws otherwise.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                return Util.queryColumn(context, contentUri, MediaStore.MediaColumns.DATA, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // An id such as audio:42 selects row 42 of the audio table; an id without a colon
                // is used whole.
                String[] split = documentId.split(":", 2);
                return Util.queryColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA,
                        "_id=?", new String[]{split[split.length - 1]});
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return Util.queryColumn(context, uri, MediaStore.MediaColumns.DATA, null, null);
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
}
