/*
 * Small replacement for the support library's file provider, which no registry serves under this
 * name. Shares the app's own files, in its data folder or its external files folder, as
 * content://<authority>/<root>/<path> to apps that were granted the URI, read only.
 */
package files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BaseFileProvider extends ContentProvider {

    private static final String[] ROOT_NAMES = {"data", "external"};

    private static File root(Context context, String name) throws IOException {
        File folder = "data".equals(name) ? context.getFilesDir().getParentFile() : "external".equals(name) ? context.getExternalFilesDir(null) : null;
        return folder == null ? null : folder.getCanonicalFile();
    }

    /**
     * The content URI of a file in the app's own storage; a file elsewhere gets none.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : ROOT_NAMES) {
                File root = root(context, name);
                if (root != null && path.startsWith(root.getPath() + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority).appendPath(name).appendEncodedPath(Uri.encode(path.substring(root.getPath().length() + 1), "/")).build();
                }
            }
        } catch (IOException e) {
        }

        throw new IllegalArgumentException("Not in the app's own storage: " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = root(getContext(), uri.getPathSegments().get(0));
            File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2)).getCanonicalFile();
            if (file.getPath().startsWith(root.getPath() + "/")) {
                return file;
            }
        } catch (IOException | RuntimeException e) {
        }

        throw new FileNotFoundException("No shared file at " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file always opens read only, whatever mode is asked for, unlike the support
        // library's FileProvider, which opens it in the requested mode.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both columns come back whatever projection is given, whereas the support library's
        // provider returns only the requested ones.
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, while the support library's provider deletes the
        // file and returns 1, or 0 on failure.
        throw new UnsupportedOperationException("Read only");
    }
}
