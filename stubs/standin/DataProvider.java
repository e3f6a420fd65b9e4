// Stand-in for other apps' content providers that the host lacks (the internet radio stations of
// the music player, and later the phone's data): a small working provider that keeps the rows a
// caller inserts, one table per URI path, and answers queries on them with SQL. The start command
// and the tests register it for those authorities, as the host's part.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DataProvider extends ContentProvider {
    private static final String PHONE_LOOKUP = "phone_lookup";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    /** content://authority/a/b keeps its rows in table a_b; a trailing number selects one row. */
    private static String table(Uri uri) {
        return TextUtils.join("_", idOf(uri) >= 0 ? uri.getPathSegments().subList(0, uri.getPathSegments().size() - 1)
            : uri.getPathSegments());
    }

    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? Long.parseLong(last) : -1;
    }

    private static String where(Uri uri, String selection) {
        String byId = idOf(uri) >= 0 ? "_id = ?" : null;
        if (TextUtils.isEmpty(selection)) {
            return byId;
        }
        return byId == null ? selection : byId + " AND (" + selection + ")";
    }

    /** The row id of the URI, when it names one, goes before the caller's arguments. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (idOf(uri) < 0) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = String.valueOf(idOf(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    /**
     * Any path gets a table and any key a TEXT column, whereas the real providers keep fixed
     * schemas and refuse URIs they do not know.
     */
    private void ensureTable(String table, ContentValues values) {
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<String>();
        try (Cursor c = mDb.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        for (String column : values.keySet()) {
            if (columns.add(column.toLowerCase(Locale.ROOT))) {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ensureTable(table, values);
        long id = mDb.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        if (PHONE_LOOKUP.equals(uri.getPathSegments().get(0))) {
            return lookUp(uri.getLastPathSegment(), projection);
        }
        String table = table(uri);
        ensureTable(table, new ContentValues());
        try {
            return mDb.query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        } catch (SQLiteException e) {
            // A column that no inserted row has yet holds nothing, so no row can match.
            if (projection == null || !String.valueOf(e.getMessage()).contains("no such column")) {
                throw e;
            }
            return new MatrixCursor(projection);
        }
    }

    /**
     * The contacts that have a phone number equal to the given one (as the phone compares
     * numbers), with that number and its type: phone rows are kept under data/phones.
     */
    private Cursor lookUp(String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[] {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID, PhoneLookup.TYPE,
            PhoneLookup.LAST_TIME_CONTACTED, PhoneLookup.NUMBER };
        MatrixCursor result = new MatrixCursor(columns);
        ensureTable("data_phones", new ContentValues());
        ensureTable("contacts", new ContentValues());
        try (Cursor phones = mDb.rawQuery("SELECT * FROM data_phones", null)) {
            while (phones.moveToNext()) {
                int numberColumn = phones.getColumnIndex(Phone.NUMBER);
                if (numberColumn < 0 || !PhoneNumberUtils.compare(number, phones.getString(numberColumn))) {
                    continue;
                }
                String contactId = phones.getString(phones.getColumnIndex(Phone.CONTACT_ID));
                try (Cursor contact = mDb.query("contacts", null, "_id = ?", new String[] { contactId },
                    null, null, null)) {
                    if (!contact.moveToFirst()) {
                        continue;
                    }
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        Cursor from = PhoneLookup.NUMBER.equals(columns[i]) || PhoneLookup.TYPE.equals(columns[i])
                            ? phones : contact;
                        String column = PhoneLookup.NUMBER.equals(columns[i]) ? Phone.NUMBER
                            : PhoneLookup.TYPE.equals(columns[i]) ? Phone.TYPE : columns[i];
                        int index = from.getColumnIndex(column);
                        row[i] = index < 0 ? null : from.getString(index);
                    }
                    result.addRow(row);
                }
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureTable(table, values);
        int count = mDb.update(table, values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureTable(table, new ContentValues());
        int count = mDb.delete(table, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the contacts provider names a MIME type for
        // its URIs.
        return null;
    }
}
