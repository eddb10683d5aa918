/*
 * Serves sound files from the app's assets through a read-only content provider: only
 * openAssetFile does any work, and the query, insert, update, delete and type methods return null
 * or 0. A URI whose path is exactly two segments, the first being "sounds" in any letter case,
 * maps to the asset "sounds/<name>", and ".mp3" is appended when the name has no dot. For example,
 * ".../sounds/beep" opens "sounds/beep.mp3", while ".../sounds/beep.wav" opens "sounds/beep.wav"
 * unchanged.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SoundAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @NonNull
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Any mode other than "r" (letter case ignored) is refused, so the provider can only be
        // read from.
        if (mode == null || mode.compareToIgnoreCase("r") != 0) {
            throw new FileNotFoundException("Invalid mode: " + mode);
        }
        List<String> segs = uri.getPathSegments();
        if (segs != null && segs.size() == 2 && segs.get(0).compareToIgnoreCase("sounds") == 0) {
            // The first segment is used as written, so ".../Sounds/x" passes the check but asks
            // for "Sounds/x.mp3".
            String path = segs.get(0) + "/" + segs.get(1);
            if (segs.get(1).indexOf('.') < 0)
                path += ".mp3";

            try {
                return getContext().getAssets().openFd(path);
            } catch (IOException e) {
                // The IOException is rethrown as the checked type this method is allowed to
                // declare.
                throw new FileNotFoundException("Cannot open asset: " + path);
            }
        } else {
            throw new FileNotFoundException("Invalid Uri: " + uri);
        }
    }
}
