// Removable SD card stand-in for the Robolectric host (a device, not rebuilt), which has one
// storage volume and no documents provider: a card put in with insert() is a local folder that
// shows up as a second volume, after the primary one, and that its documents provider serves to
// the folder picker's tree URI (treeUri()).
package com.renredex.ninecam.host;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SdCardStandIn extends ShadowContextImpl {

    public static final String AUTHORITY = "com.renredex.ninecam.host.sdcard";
    private static File card;

    /** Puts a card in and gives its root folder. */
    public static File insert() throws IOException {
        card = Files.createTempDirectory("sdcard").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Documents documents = new Documents();
        documents.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, documents);
        return card;
    }

    /** What the folder picker hands back when the card's root is chosen. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, card.getPath());
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] primary = super.getExternalFilesDirs(type);
        if (card == null) return primary;
        File onCard = new File(card, "Android/data/com.renredex.ninecam/files");
        onCard.mkdirs();
        File[] dirs = Arrays.copyOf(primary, primary.length + 1);
        dirs[primary.length] = onCard;
        return dirs;
    }

    /** Takes the card out; Robolectric calls no resetter of a shadow named in the properties. */
    public static void reset() {
        card = null;
    }

    /** The card's documents: a document's id is its file's path. */
    public static class Documents extends DocumentsProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Throws rather than listing the card as a root, so the provider is reached only
            // through a URI such as treeUri().
            throw new UnsupportedOperationException("the app lists no roots");
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            File file = new File(documentId);
            if (!file.exists()) throw new FileNotFoundException(documentId);
            MatrixCursor cursor = new MatrixCursor(projection);
            addRow(cursor, file);
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] children = new File(parentDocumentId).listFiles();
            if (children != null) for (File child : children) addRow(cursor, child);
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, File file) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, file.getPath());
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            // Every file that is not a folder is reported as image/jpeg whatever its name, whereas
            // Android's own storage provider takes the type from the file's extension.
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg");
            row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            row.add(Document.COLUMN_SIZE, file.length());
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE);
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            File file = new File(parentDocumentId, displayName);
            try {
                // An existing name makes this fail, and the MIME type adds no extension, whereas
                // Android's storage provider picks a unique name and appends the matching
                // extension.
                boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
                if (!made) throw new FileNotFoundException("exists: " + file);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return file.getPath();
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return documentId.startsWith(parentDocumentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
