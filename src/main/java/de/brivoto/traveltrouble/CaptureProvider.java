/*
 * Serves one fixed cache file, capture/beleg.jpg, to a camera app through a content URI so the app
 * can write the photo there; Bridge reads that file after capture and deletes it. Every URI maps
 * to the same file, and only openFile and getType do real work.
 */
package de.brivoto.traveltrouble;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stellt der Kamera-App eine Zieldatei im eigenen Cache bereit, in die sie das
 * Belegfoto schreibt.
 */
public class CaptureProvider extends ContentProvider {

    /** Authority des Providers. */
    static final String AUTH = "de.brivoto.traveltrouble.capture";

    /**
     * Creates the capture folder on demand; mkdirs simply returns false when the folder already
     * exists.
     */
    static File file(Context c) {
        File dir = new File(c.getCacheDir(), "capture");
        dir.mkdirs();
        return new File(dir, "beleg.jpg");
    }

    static Uri uri() {
        return Uri.parse("content://" + AUTH + "/beleg.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing w, such as w or rwt, opens the file for writing, creating and
        // truncating it; other modes open it read-only.
        boolean write = mode.contains("w");
        return ParcelFileDescriptor.open(file(getContext()),
                write ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                      : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
