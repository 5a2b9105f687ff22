/*
 * Stands in for Android's contacts provider (authority ContactsContract.AUTHORITY), which Robolectric
 * does not have; only what the app uses: phone rows of Phone.CONTENT_URI (display_name, data1, sort_key
 * = the display name), PhoneLookup by exact number, and inserts into RawContacts and Data. Held in an
 * in-memory SQLite database. In tests:
 *   ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
 *   ... p.shutdown();   (closes the database; Robolectric itself does not)
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, PHONE_LOOKUP = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT)");
        // A phone row with its contact's name: display_name and sort_key are the name, number is data1.
        db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.raw_contact_id AS raw_contact_id,"
                + " p.data1 AS data1, p.data2 AS data2, p.data1 AS number, n.data1 AS display_name, n.data1 AS sort_key"
                + " FROM data p LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id"
                + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
                + " WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case PHONES:
                // Only the view's columns _id, raw_contact_id, data1, data2, number, display_name
                // and sort_key can be asked for; a projection naming others, such as contact_id,
                // makes SQLite fail, where Android's provider answers them.
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return db.query("phones", projection, "number = ?", new String[]{uri.getLastPathSegment()},
                        null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA)
            throw new IllegalArgumentException("Unknown URI " + uri);
        // Keys that are not columns of these tables make insertOrThrow throw, and a raw contact
        // gets no contact row; Android's provider accepts many more columns and aggregates raw
        // contacts into contacts.
        long id = match == RAW_CONTACTS
                ? db.insertOrThrow("raw_contacts", "account_name", values)
                : db.insertOrThrow("data", "data1", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case PHONE_LOOKUP:
                return ContactsContract.PhoneLookup.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not update contacts: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not delete contacts: " + uri);
    }
}
