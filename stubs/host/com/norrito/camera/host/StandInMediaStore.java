// Stand-in for the system's media store (MediaProvider), which this host (Robolectric) lacks.
package com.norrito.camera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small file-backed provider for MediaStore's authority: an insert into a collection such as
 * content://media/external/images/media makes an entry whose file lies under relative_path and
 * display_name in this app's files; update, delete, query and openFile act on what it holds.
 */
public class StandInMediaStore extends ContentProvider {
    private final Map<Long, ContentValues> entries = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        if (collection.getLastPathSegment() == null || !collection.getLastPathSegment().equals("media")) {
            throw new IllegalArgumentException("Not a media collection: " + collection);
        }
        long id = nextId++;
        ContentValues entry = new ContentValues(values);
        entry.put(MediaStore.MediaColumns._ID, id);
        entry.put("collection", collection.toString());
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The file goes under this app's files, not shared storage, and a second insert with the
        // same folder and name gets the same file, where MediaProvider would make the name unique.
        File file = new File(new File(getContext().getFilesDir(), "media/" + (folder == null ? "" : folder)), name == null ? id + "" : name);
        entry.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        entries.put(id, entry);
        return ContentUris.withAppendedId(collection, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) return 0;
        // Values are merged as given and selection is ignored: a new DISPLAY_NAME or RELATIVE_PATH
        // does not move the file, as MediaProvider does.
        entry.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection is ignored here too, so only the id in the Uri chooses what is deleted.
        ContentValues entry = entries.remove(ContentUris.parseId(uri));
        if (entry == null) return 0;
        new File(entry.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    /** One row for an entry's Uri, every entry for a collection's Uri; selection is not supported. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (selection != null) throw new UnsupportedOperationException("The stand-in media store takes no selection");
        List<ContentValues> rows = new ArrayList<>();
        if ("media".equals(uri.getLastPathSegment())) {
            for (ContentValues entry : entries.values()) {
                if (uri.toString().equals(entry.getAsString("collection"))) rows.add(entry);
            }
        } else {
            ContentValues entry = entries.get(ContentUris.parseId(uri));
            if (entry != null) rows.add(entry);
        }
        String[] columns = projection != null ? projection : new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] cells = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) cells[i] = row.get(columns[i]);
            cursor.addRow(cells);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        return entry == null ? null : entry.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) throw new FileNotFoundException("No media entry " + uri);
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
