/*
 * Defines the content-provider contract for a cards table: the authority string, the content URIs
 * built from it, the MIME types for a list of cards and for one card, and the column names with
 * the kind of value each stores. Both classes have private constructors, so they are never
 * instantiated and only hold static constants for code that builds queries or matches URIs against
 * this table.
 */
package com.qiniu.pianpian.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CardData {

    /**
     * Host part of every URI below; a content URI resolves to the provider registered under this
     * exact authority.
     */
    public static final String AUTHORITY = "com.qiniu.pianpian.CardData";

    private CardData() {
    }
    /**
     * 名片表
     * <p/>
     * URI: content://com.qiniu.pianpian.CardData/cards
     */
    public static final class Cards implements BaseColumns {

        public static final String TABLE_NAME = "cards";

        /**
         * Sorts on the modified column, newest first; the name must stay equal to
         * COLUMN_NAME_MODIFICATION_DATE.
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        private static final String SCHEME = "content://";
        private static final String PATH_CARDS = "/cards";
        private static final String PATH_CARD_ID = "/cards/";
        /**
         * Index into the URI path segments of a single-card URI: for a path of /cards/5 the
         * segments are cards and 5, so position 1 yields the id 5.
         */
        public static final int CARD_ID_PATH_POSITION = 1;
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + PATH_CARDS);
        /**
         * Base for per-card URIs; an id is appended to it, for example with
         * ContentUris.withAppendedId, to address one row.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://"
                + AUTHORITY + PATH_CARD_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://"
                + AUTHORITY + PATH_CARD_ID + "/#");

        /**
         * The dir type describes a URI naming many cards, and the item type below a URI naming one
         * card.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.qiniu.pianpian";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.qiniu.pianpian";

        /**
         * Same value as the inherited BaseColumns._ID; the trailing comments give the Java kind of
         * each column's value.
         */
        public static final String _ID = "_id"; // int
        public static final String COLUMN_NAME_UID = "uid"; //String
        public static final String COLUMN_NAME_CARD_URL = "card_url";//String
        public static final String COLUMN_NAME_NAME = "name";//String
        public static final String COLUMN_NAME_SEX = "sex"; //String
        public static final String COLUMN_NAME_COMPANY_NAME = "company_name";//String
        public static final String COLUMN_NAME_POSITION = "position";//String
        public static final String COLUMN_NAME_PHONE0 = "phone0";//String
        public static final String COLUMN_NAME_PHONE1 = "phone1";//String
        public static final String COLUMN_NAME_TELEPHONE = "telephone";//String
        public static final String COLUMN_NAME_FAX = "fax";//String
        public static final String COLUMN_NAME_EMAIL = "email";//String
        public static final String COLUMN_NAME_ADDRESS = "address";//String
        public static final String COLUMN_NAME_WEBSITE = "website";//String
        public static final String COLUMN_NAME_WEIXIN = "weixin";//String
        public static final String COLUMN_NAME_NOTE = "note";//String
        /**
         * Created and modified hold long timestamps, and modified is the key used by
         * DEFAULT_SORT_ORDER.
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created"; //long
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified"; // long
        public static final String COLUMN_NAME_ICON_URL = "icon_url";//String

        private Cards() {
        }
    }
}
