/*
 * Tries three routes in order: a file uri gives its path directly, a media-provider document is
 * mapped to a MediaStore row by its id, and any other content uri is queried for its DATA column.
 * getDataColumn runs that single-column query and always closes the cursor.
 */
package www.comradesoftware.emaibao_library.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of a file:// or content:// uri, MediaStore documents (KitKat's picker) included.
 * Returns null when the uri names no file.
 */
public class GetPathFromUri4kitkat {

    public static String getPath(Context context, Uri uri) {
        // Checked before the document test, so plain file uris never reach a ContentResolver.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // document id "image:12" is row 12 of MediaStore's files table
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // The part after the colon is matched against _id in the external files collection,
            // which spans images, video and audio.
            return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{split[1]});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Queries the uri itself with no selection; a provider that returns no row yields
            // null.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            // Only the first row is read; a null cursor or an empty result falls through to return
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            // The finally block closes the cursor both after the early return and when the query
            // throws.
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
