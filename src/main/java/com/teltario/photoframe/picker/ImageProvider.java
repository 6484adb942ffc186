/*
 * A read-only provider that serves files from a hidden ".PhotoWidget" folder on external storage.
 * openFile tries the URI path under that folder and then the text after BASE_URI. Each candidate
 * must exist and lie canonically inside the folder, otherwise FileNotFoundException is thrown.
 * getType maps known extensions, and every write or query operation throws.
 */
package com.teltario.photoframe.picker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class ImageProvider extends ContentProvider {
    /**
     * Computed once at class load.
     */
    private static final String photoWidgetDir = Environment.getExternalStorageDirectory() + "/.PhotoWidget/";
    private static final HashMap mimeTypes = new HashMap();
    public static final Uri BASE_URI = Uri.parse("content://com.teltario.photoframe/");

    static {
        // Only ".jpg" is mapped, and getType tests the end of the whole URI string, so a URI
        // ending in a query or fragment gets null.
        mimeTypes.put(".jpg", "image/jpeg");
    }

    public int delete(Uri paramUri, String paramString, String[] paramArrayOfString) {
        throw new RuntimeException("Operation not supported");
    }

    public String getType(Uri paramUri) {
        String str = paramUri.toString();
        for (String extension : (Set<String>) mimeTypes.keySet()) {
            if (str.endsWith(extension)) {
                return (String) mimeTypes.get(extension);
            }
        }
        return null;
    }

    public Uri insert(Uri paramUri, ContentValues paramContentValues) {
        throw new RuntimeException("Operation not supported");
    }

    public boolean onCreate() {
        return true;
    }

    public ParcelFileDescriptor openFile(Uri paramUri, String paramString) throws FileNotFoundException {
        ParcelFileDescriptor localParcelFileDescriptor;
        File localFile = new File(photoWidgetDir, paramUri.getPath());
        /**
         * If the file path does not exist, resolve the part of the URI
         * that follows BASE_URI instead.
         */
        if (isInPhotoWidgetDir(localFile) && localFile.exists()) {
            // The descriptor is opened read-only, whatever mode string the caller passed.
            localParcelFileDescriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            // Drops as many leading characters as BASE_URI has, so for a URI under BASE_URI the
            // rest, including any query text, becomes the relative path.
            String PATH = paramUri.toString().substring(
                    BASE_URI.toString().length(), paramUri.toString().length());
            localFile = new File(photoWidgetDir, PATH);
            if (isInPhotoWidgetDir(localFile) && localFile.exists()) {
                localParcelFileDescriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                throw new FileNotFoundException(paramUri.getPath());
            }
        }
        return localParcelFileDescriptor;

    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a path that climbs out of the folder
     * fails the prefix test. The appended separator keeps a sibling such as ".PhotoWidgetX" from
     * matching, and an IOException counts as outside.
     */
    private static boolean isInPhotoWidgetDir(File file) {
        try {
            String base = new File(photoWidgetDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
        throw new RuntimeException("Operation not supported");
    }

    public int update(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString) {
        throw new RuntimeException("Operation not supported");
    }
}
