/*
 * Tests CardParser straight from JSON: which elements of an array become cards, the defaults used
 * for missing keys, and how the sign key sets the updated flag.
 */
package com.qiniu.pianpian.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.parser.CardParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class CardParserTest extends AppTestCase {

    @Test
    public void listSkipsNonObjectsAndMissingKeysGetDefaults() throws Exception {
        // A null array gives null, not an empty list.
        assertNull(CardParser.parseList(null));
        List<Card> cards = CardParser.parseList(new JSONArray(
                "[5, \"x\", null, [], {\"id\": 7, \"name\": \"张三\", \"temp\": 3, \"updateFlag\": true}, {}]"));
        assertEquals(2, cards.size());
        Card full = cards.get(0);
        assertEquals(7, full.getCardId());
        assertEquals("张三", full.getName());
        // temp maps to the template id, and updateFlag true makes the card editable.
        assertEquals(3, full.getTemplateId());
        assertTrue(full.isEditable());
        Card empty = cards.get(1);
        // An empty object gives id 0, empty strings and false flags.
        assertEquals(0, empty.getCardId());
        assertEquals("", empty.getName());
        assertEquals("", empty.getMobile1());
        assertEquals("", empty.getRemark());
        assertFalse(empty.isUpdate());
        assertFalse(empty.isEditable());
    }

    @Test
    public void onlySignOneMarksTheCardUpdated() throws Exception {
        // Only the value 1 marks the card updated; 0, 2 and a missing sign do not.
        assertTrue(CardParser.parseCard(new JSONObject("{\"sign\": 1}")).isUpdate());
        assertFalse(CardParser.parseCard(new JSONObject("{\"sign\": 0}")).isUpdate());
        assertFalse(CardParser.parseCard(new JSONObject("{\"sign\": 2}")).isUpdate());
        assertFalse(CardParser.parseCard(new JSONObject("{}")).isUpdate());
    }
}
