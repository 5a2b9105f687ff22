/*
 * Static wrappers that save, delete all, or list in a given order the MyCard records held in the
 * shared SQLiteUtils.db instance.
 */
package com.qiniu.pianpian.db.dao;

import com.qiniu.pianpian.db.SQLiteUtils;
import com.qiniu.pianpian.entity.MyCard;

import java.util.List;

public class MyCardDAO {

    public static void save(MyCard card) {
        SQLiteUtils.db.save(card);
    }

    public static void deleteAll() {
        SQLiteUtils.db.deleteAll(MyCard.class);
    }

    public static List<MyCard> findAll(String orderBy) {
        return SQLiteUtils.db.findAll(MyCard.class, orderBy);
    }
}
