/*
 * Stand-in for afinal's FinalDb (net.tsz.afinal): objects kept in the app's SQLite database, a table
 * per class made on first use, a column per simple-typed field; an int field "id" is the auto-increment key.
 */
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {

    private static final String DB_NAME = "afinal.db";

    private final Context context;
    private final Set<String> tables = new HashSet<String>();

    private FinalDb(Context context) {
        this.context = context;
    }

    public static FinalDb create(Context context) {
        return new FinalDb(context.getApplicationContext());
    }

    /** Inserts the object as a new row; an id of 0 lets the database choose it. */
    public void save(Object entity) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        try {
            for (Field field : fieldsOf(entity.getClass())) {
                Object value = field.get(entity);
                if (isKey(field) && ((Integer) value) == 0)
                    continue;
                columns.append(columns.length() == 0 ? "" : ",").append('"').append(field.getName()).append('"');
                marks.append(marks.length() == 0 ? "?" : ",?");
                args.add(value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Each call opens the database file and closes it before returning, unlike afinal, which
        // keeps one open database for the FinalDb's life.
        SQLiteDatabase db = open();
        try {
            db.execSQL("INSERT INTO \"" + checkTable(db, entity.getClass()) + "\" (" + columns + ") VALUES (" + marks + ")",
                    args.toArray());
        } finally {
            db.close();
        }
    }

    public void deleteAll(Class<?> clazz) {
        SQLiteDatabase db = open();
        try {
            db.execSQL("DELETE FROM \"" + checkTable(db, clazz) + "\"");
        } finally {
            db.close();
        }
    }

    /** All rows of the class's table, orderBy being an ORDER BY clause such as "modtime DESC". */
    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        SQLiteDatabase db = open();
        String sql = "SELECT * FROM \"" + checkTable(db, clazz) + "\"";
        if (orderBy != null && orderBy.length() > 0)
            sql += " ORDER BY " + orderBy;
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = fieldsOf(clazz);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : fields)
                    field.set(entity, read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field.getType()));
                list.add(entity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
            db.close();
        }
        return list;
    }

    private SQLiteDatabase open() {
        return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    private synchronized String checkTable(SQLiteDatabase db, Class<?> clazz) {
        String table = clazz.getName().replace('.', '_');
        if (!tables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
            List<Field> fields = fieldsOf(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Class<?> type = field.getType();
                sql.append(i == 0 ? "" : ", ").append('"').append(field.getName()).append("\" ")
                        .append(type == String.class ? "TEXT" : "INTEGER")
                        .append(isKey(field) ? " PRIMARY KEY AUTOINCREMENT" : "");
            }
            db.execSQL(sql.append(")").toString());
            tables.add(table);
        }
        return table;
    }

    private static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                // Only String, int, long and boolean fields become columns and any other field is
                // skipped; afinal also stores types such as double, float and java.util.Date.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || !(type == String.class || type == int.class || type == long.class
                        || type == boolean.class))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isKey(Field field) {
        // Only an int field named id is the key here; afinal also takes a field named _id or one
        // marked with its @Id annotation.
        return field.getName().equals("id") && field.getType() == int.class;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class)
            return cursor.getString(index);
        if (type == int.class)
            return cursor.getInt(index);
        if (type == long.class)
            return cursor.getLong(index);
        return cursor.getInt(index) != 0;
    }
}
