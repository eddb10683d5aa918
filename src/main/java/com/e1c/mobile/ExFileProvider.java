/*
 * Serves local files to other apps through content URIs. toShareableUri turns a file path or file
 * URI inside the app's files, cache or exchange directory into a content URI and records the file
 * in a static map. Every provider call then looks the URI up in that map and refuses any URI that
 * was not recorded. Because the map lives only in memory, URIs made before the process restarted
 * are refused. Inserts and updates throw, while query, getType, openFile and delete act on the
 * mapped file.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class ExFileProvider extends ContentProvider {

    /**
     * Columns returned when a query passes no projection.
     */
    private final static String [] defaultProjection =
            {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private static HashMap<Uri, File> uriToFileMap = new HashMap();

	@Override
	public boolean onCreate() {
		return true;
	}

    /**
     * Throws at attach time unless the manifest declares the provider as not exported and with
     * grantUriPermissions enabled.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {

        super.attachInfo(context, info);

        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }

        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
    }

    /**
     * Returns a content URI for a path in the files directory, the cache directory or, from API
     * 24, the exchange directory. An existing file elsewhere becomes a file URI, and anything
     * else, such as an http URL or a missing file outside those directories, comes back as parsed.
     * With files directory /d/files, the path /d/files/a/b.txt maps to path files/a/b.txt under
     * the authority made of the package name plus .fileprovider.
     */
    public static Uri toShareableUri(Context ctx, String pathOrUrl) {

        String schemeLowerCase = "";
        Uri uri = Uri.parse(pathOrUrl);

        if (uri.isAbsolute()) {
            String scheme = uri.getScheme();
            // Schemes are normalized to lowercase, so FILE:/x is handled like file:/x.
            schemeLowerCase = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals(schemeLowerCase)) {
                uri = uri.buildUpon().scheme(schemeLowerCase).build();
            }
        }

        // A string starting with / has no scheme and also counts as a file path.
        if ("file".compareToIgnoreCase(schemeLowerCase) == 0
                || pathOrUrl.startsWith("/")) {

            String path = uri.getPath();
            String authority = ctx.getPackageName() + ".fileprovider";

            try {

                // Canonical paths resolve symbolic links and .. on both sides, so
                // /d/files/../other becomes /d/other and no longer starts with the files
                // directory.
                String dataDir = ctx.getFilesDir().getCanonicalPath();
                String cacheDir = ctx.getCacheDir().getCanonicalPath();
                String docsDir = Utils.getExchangeDirectory();

                File file = new File(path);
                path = file.getCanonicalPath();

                String newPath = null;
                if (path.startsWith(dataDir)) {
                    path = path.substring(dataDir.length());
                    newPath = "files" + path;
                } else if (path.startsWith(cacheDir)) {
                    path = path.substring(cacheDir.length());
                    newPath = "cache" + path;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && docsDir != null && path.startsWith(docsDir)) {
                    path = path.substring(docsDir.length());
                    newPath = "docs" + path;
                }

                if (newPath != null) {
                    uri = (new Uri.Builder()).scheme("content").authority(authority).encodedPath(newPath).build();
                    // Building the same URI again overwrites its entry with the latest file;
                    // entries are never removed.
                    uriToFileMap.put(uri, file);
                } else if (file.isFile() || file.isDirectory()) {
                    uri = Uri.fromFile(file);
                }

            } catch (IOException e) {
                // Rethrown as an unchecked exception naming the path before canonicalization.
                throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
            }
        }

        return uri;
    }

    /**
     * Only URIs recorded by toShareableUri resolve; any other URI throws SecurityException.
     */
    private File getFileForUri(Uri uri) {

        File resolvedFile = uriToFileMap.get(uri);
        if (resolvedFile == null)
            throw new SecurityException("Resolved path jumped beyond configured area");

        return resolvedFile;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        File file = getFileForUri(uri);

        // Create the default projection
        if (projection == null) {
            projection = defaultProjection;
        }

        // Unknown columns are skipped and i counts the columns kept, so the projection
        // DISPLAY_NAME, an unknown name, SIZE gives two columns and one row holding the file name
        // and its length.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }

        MatrixCursor cursor = new MatrixCursor(truncateArray(cols, i), 1);
        cursor.addRow(copyOf(values, i));

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = getFileForUri(uri);
        // Returns 1 when the mapped file was removed and 0 otherwise; the map entry stays.
        return file.delete() ? 1 : 0;
    }

    /**
     * Returns the text after the last dot: report.tar.gz gives gz, .profile gives profile, and a
     * name with no dot gives null.
     */
    static String getFileExtension(File f) {
        String ret = null;
        if (f != null) {
            int dotIndex = f.getName().lastIndexOf('.');
            if (dotIndex >= 0) {
                ret = f.getName().substring(dotIndex + 1);
            }
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);

        String type = null;
        String extension = getFileExtension(file);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null)
                return type;
        }

        // Used when there is no extension or the platform MIME map does not know it.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        File file = getFileForUri(uri);

        // Only the five mode strings below are accepted, each mapped to the flags that
        // ParcelFileDescriptor.open needs; w and wt both truncate, and any other string throws.
        int fileMode = 0;

        if ("r".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * size must not exceed source.length, or arraycopy throws; copyOf makes the same copy for the
     * value row in query.
     */
    private static String[] truncateArray(String[] source, int size) {
        String[] result = new String[size];
        System.arraycopy(source, 0, result, 0, size);
        return result;
    }

    private static Object[] copyOf(Object[] source, int size) {
        Object[] result = new Object[size];
        System.arraycopy(source, 0, result, 0, size);
        return result;
    }

}
