// Media store stand-in for the Robolectric host, which has no media scanner or media provider (a
// system service, not rebuilt). Scanning a file registers it in the images table (path, date
// taken, mime type) and calls back with its content URI; queries of the images table return
// those rows, newest first; inserting an image gives it a file in Pictures that the resolver's
// streams read and write (as they do a registered provider's files, such as the SD card's
// documents), and a stored image's bitmap is decoded from its file. Only what the app calls.
package com.renredex.ninecam.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class MediaStoreStandIn extends ShadowContentResolver {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final List<ContentValues> rows = new ArrayList<>();

    /** Registers a file in the images table and gives its content URI. */
    public static synchronized Uri add(String path, String mimeType) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        row.put(MediaStore.Images.Media.DATA, path);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(path).getParentFile().getName());
        // Later rows count as newer even within the same millisecond.
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() * 1000 + rows.size());
        row.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        rows.add(row);
        return ContentUris.withAppendedId(IMAGES, rows.size());
    }

    private static synchronized ContentValues row(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        return rows.get((int) id - 1);
    }

    private static boolean isImages(Uri uri) {
        return uri.toString().startsWith(IMAGES.toString());
    }

    @Implementation
    @Override
    protected synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        if (provider != null) {
            // As the framework's resolver does: the query goes to the provider as a bundle.
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
        if (!isImages(uri)) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (projection == null) projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(projection);
        List<ContentValues> found = new ArrayList<>();
        if (uri.equals(IMAGES)) {
            found.addAll(rows);
            found.sort((a, b) -> Long.compare(b.getAsLong(MediaStore.Images.Media.DATE_TAKEN), a.getAsLong(MediaStore.Images.Media.DATE_TAKEN)));
        } else {
            try {
                found.add(row(uri));
            } catch (FileNotFoundException e) {
                return cursor;
            }
        }
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Implementation
    @Override
    protected Uri insert(Uri uri, ContentValues values) {
        if (!isImages(uri)) return super.insert(uri, values);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "insert_" + System.nanoTime() + ".jpg");
        return add(file.getPath(), values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Implementation
    @Override
    protected OutputStream openOutputStream(Uri uri) throws FileNotFoundException {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        if (provider != null) return new FileOutputStream(provider.openAssetFile(uri, "w").getFileDescriptor());
        if (!isImages(uri)) return super.openOutputStream(uri);
        return new FileOutputStream(row(uri).getAsString(MediaStore.Images.Media.DATA));
    }

    @Implementation
    @Override
    protected OutputStream openOutputStream(Uri uri, String mode) throws FileNotFoundException {
        return openOutputStream(uri);
    }

    @Implementation
    @Override
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        if (provider != null) return new FileInputStream(provider.openAssetFile(uri, "r").getFileDescriptor());
        if (!isImages(uri)) return super.openInputStream(uri);
        return new FileInputStream(row(uri).getAsString(MediaStore.Images.Media.DATA));
    }

    /** Empties the store; Robolectric calls no resetter of a shadow named in the properties. */
    public static synchronized void reset() {
        rows.clear();
        ShadowContentResolver.reset();
    }

    /** Reading a stored image's bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class Images {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The scanner: registers each file and reports its URI, as the system's scanner does. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = add(path, path.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }
}
