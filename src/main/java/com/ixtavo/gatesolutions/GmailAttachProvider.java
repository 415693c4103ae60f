/*
 * Lets other apps read files in this app's cache directory through content URIs, taking the file
 * name from the URI's last path segment. It only supports reading: query and insert return null,
 * and delete and update change nothing and return 0.
 */
package com.ixtavo.gatesolutions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the summary report cached by LocalServer.createCachedFile to the mail app, read only:
 * content://com.ixtavo.gatesolutions.gmailattach.provider/fileName is the file in the cache folder.
 */
public class GmailAttachProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file is always opened read only. A name that is not
        // in the cache directory makes open throw FileNotFoundException.
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Reports text/html for every URI, whatever file it names.
        return "text/html";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
