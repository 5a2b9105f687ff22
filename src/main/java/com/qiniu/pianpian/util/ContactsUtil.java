package com.qiniu.pianpian.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;

/**
 * Looks numbers up in the system's contacts and adds cards to them.
 */
public class ContactsUtil {

    /** The name of the contact holding the mobile number, else the telephone number; null when none does. */
    public static String getContactNameByPhoneNumber(Context context, String mobile, String telephone) {
        String name = findName(resolver(context), mobile);
        return name != null ? name : findName(resolver(context), telephone);
    }

    /** Adds a contact with the card's name, numbers, e-mail and company. */
    public static void saveContact(Context context, Card card) {
        ContentResolver resolver = resolver(context);
        Uri rawContact = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        if (rawContact == null)
            return;
        long id = ContentUris.parseId(rawContact);
        insertData(resolver, id, StructuredName.CONTENT_ITEM_TYPE, card.getName(), 0);
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, card.getMobile1(), Phone.TYPE_MOBILE);
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, card.getMobile2(), Phone.TYPE_MOBILE);
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, card.getTel1(), Phone.TYPE_WORK);
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, card.getTel2(), Phone.TYPE_WORK);
        insertData(resolver, id, Email.CONTENT_ITEM_TYPE, card.getEmail(), Email.TYPE_WORK);
        insertData(resolver, id, Organization.CONTENT_ITEM_TYPE, card.getCname(), Organization.TYPE_WORK);
    }

    private static String findName(ContentResolver resolver, String number) {
        if (TextUtils.isEmpty(number))
            return null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** One data row (the value in DATA1, its type in DATA2 unless 0); an empty value adds none. */
    private static void insertData(ContentResolver resolver, long rawContactId, String mimeType, String value, int type) {
        if (TextUtils.isEmpty(value))
            return;
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        if (type != 0)
            values.put(Data.DATA2, type);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The fragment that calls from a worker thread may have lost its activity: the application then. */
    private static ContentResolver resolver(Context context) {
        return (context != null ? context : MyApplication.getInstance()).getContentResolver();
    }
}
