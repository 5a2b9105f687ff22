/*
 * Both tests call MyCardParser.parseList and then check either the returned list or the cards
 * stored through MyCardDAO.
 */
package com.qiniu.pianpian.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.db.dao.MyCardDAO;
import com.qiniu.pianpian.entity.MyCard;
import com.qiniu.pianpian.net.parser.MyCardParser;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

/** MyCardParser: what it makes of missing keys and odd elements, and how it replaces the stored own cards. */
public class MyCardParserTest extends AppTestCase {

    @Test
    public void missingKeysAndNonObjectElements() throws Exception {
        // Only the two objects become cards; the number, string, null and array are skipped.
        List<MyCard> cards = MyCardParser.parseList(new JSONArray("[1, \"x\", null, [],"
                + " {\"id\": 7}, {\"id\": 8, \"name\": \"王芳\", \"sign\": 1, \"temp\": 4, \"updateFlag\": true}]"));
        assertEquals(2, cards.size());
        MyCard bare = cards.get(0);
        assertEquals(7, bare.getCardId());
        // The five fields joined give an empty string, so each one defaults to empty and not to
        // null, which would show up as text.
        assertEquals("", bare.getName() + bare.getDuty() + bare.getCname() + bare.getMobile1() + bare.getImg1());
        assertEquals(0, bare.getTemplateId());
        assertFalse(bare.isUpdate() || bare.isEditable());
        MyCard full = cards.get(1);
        assertEquals("王芳 4", full.getName() + " " + full.getTemplateId());
        // sign 1 marks the card updated, and updateFlag true makes it editable.
        assertTrue(full.isUpdate() && full.isEditable());
    }

    @Test
    public void parsingReplacesTheStoredCards() throws Exception {
        MyCardParser.parseList(new JSONArray("[{\"id\": 1, \"modtime\": 1}, {\"id\": 2, \"modtime\": 2}]"));
        assertEquals(2, MyCardDAO.findAll("modtime DESC").size());
        // The second parse drops cards 1 and 2 instead of adding card 3 to them.
        MyCardParser.parseList(new JSONArray("[{\"id\": 3, \"name\": \"李雷\"}]"));
        List<MyCard> stored = MyCardDAO.findAll("modtime DESC");
        assertEquals(1, stored.size());
        assertEquals("3 李雷", stored.get(0).getCardId() + " " + stored.get(0).getName());
        // Parsing null returns null and leaves the stored card in place.
        assertNull(MyCardParser.parseList(null));
        assertEquals(1, MyCardDAO.findAll(null).size());
        // An empty array returns an empty list and clears the store.
        assertTrue(MyCardParser.parseList(new JSONArray()).isEmpty());
        assertTrue(MyCardDAO.findAll(null).isEmpty());
    }
}
