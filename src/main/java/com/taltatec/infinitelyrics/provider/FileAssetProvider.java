/*
 * Maps each content URI to an asset by dropping the path's leading slash, opens it as a file
 * descriptor, and guesses its MIME type from the file extension. query answers null and every
 * write throws.
 */
package com.taltatec.infinitelyrics.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Read-only access to the app's assets for other apps: content://&lt;authority&gt;/&lt;asset
 * path&gt; opens that asset.
 */
public class FileAssetProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private static String assetPath(Uri uri) {
        // "/Gallery/photo2.jpg" becomes "Gallery/photo2.jpg", the name AssetManager expects.
        return uri.getPath().substring(1);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // openFd works only on assets stored uncompressed; a compressed one ends in the
            // FileNotFoundException below.
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            // Rethrown as FileNotFoundException, the only checked exception this override may
            // declare.
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // "photo2.jpg" gives "image/jpeg"; an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(assetPath(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
