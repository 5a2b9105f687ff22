/*
 * Static wrappers that save, delete all, or list in a given order the Card records held in the
 * shared SQLiteUtils.db instance.
 */
package com.qiniu.pianpian.db.dao;

import com.qiniu.pianpian.db.SQLiteUtils;
import com.qiniu.pianpian.entity.Card;

import java.util.List;

public class CardDAO {
    public static void save(Card card) {
        SQLiteUtils.db.save(card);
    }

    public static void deleteAll() {
        SQLiteUtils.db.deleteAll(Card.class);
    }

    public static List<Card> findAll(String orderBy) {
        return SQLiteUtils.db.findAll(Card.class,orderBy);
    }
}
