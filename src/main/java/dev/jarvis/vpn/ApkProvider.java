/*
 * Serves one downloaded update package to the system installer through a content URI. file() names
 * where the package lives in the app's private files directory, and uri() builds the matching
 * content address. openFile opens that same file read-only for any URI it is asked for. The query
 * and write methods return null or zero, so nothing else is exposed.
 */
package dev.jarvis.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Отдаёт системному установщику скачанный apk обновления (только чтение). */
public final class ApkProvider extends ContentProvider {

    private static final String AUTHORITY = "dev.jarvis.vpn.apk";
    private static final String NAME = "update.apk";

    /** Куда Updater кладёт apk: собственные файлы приложения. */
    public static File file(Context ctx) {
        return new File(ctx.getFilesDir(), NAME);
    }

    public static Uri uri() {
        return Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI and mode are ignored. If the package has not been downloaded, open throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
