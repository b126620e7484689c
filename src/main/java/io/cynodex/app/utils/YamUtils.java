/*
 * Static helpers that shift a date by days, convert dp to pixels, run a callback after a delay,
 * and turn a document, content or file Uri into a filesystem path. getUriPath uses the three
 * authority checks at the end to decide how to rewrite a document Uri. It then falls through to a
 * single ContentResolver query for the data column.
 */
package io.cynodex.app.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;

import io.cynodex.app.App;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

public class YamUtils {
    /**
     * Uses a Calendar in the default time zone, so the month rolls over: Jan 30 plus 3 gives Feb
     * 2, and a negative count moves back.
     */
    public static Date addDays(Date date, int days){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE,days);
        return cal.getTime();
    }
    public interface DelayCallback{
        void afterDelay();
    }
    /**
     * Scales by the display density and then truncates: at density 1.5, 15 dp gives 22.5, which
     * becomes 22 px.
     */
    public static int dp2px(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getAppContext().getResources().getDisplayMetrics());
    }
    /**
     * The Handler is bound to the calling thread's Looper, so the callback runs on that thread
     * after delayInSeconds * 1000 ms (3 gives 3000).
     */
    public static void delay(int delayInSeconds, final DelayCallback delayCallback){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayCallback.afterDelay();
            }
        }, delayInSeconds * 1000);
    }

    /**
     * Returns a path or null; selection and selectionArgs stay null except for media documents.
     */
    public static String getUriPath(final Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        // Document Uris are resolved to a queryable content Uri first.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The part before the colon in the document id is dropped, so
                // "primary:Download/a.pdf" becomes the external storage directory plus
                // "/Download/a.pdf".
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a long and appended to the public downloads Uri,
                // which is then resolved by the content query below.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The prefix picks the MediaStore table; an unknown prefix leaves uri as the
                // document Uri while the id filter is still applied.
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // "image:42" queries the Images table for the row with _id 42.
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        // Reads the data column from the first row only; any exception, or an empty cursor, ends
        // at the null return.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // file Uris need no lookup; their path is returned as is.
            return uri.getPath();
        }
        return null;
    }


    /**
     * Matches on the Uri authority alone, so a null authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
