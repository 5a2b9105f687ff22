/*
 * Tests the search screen over the signed-in customer's folder: keyword results and the history
 * that the input box offers as completions. open() builds a fresh SearchActivity and sets search
 * and box, so history has to survive from one activity to the next. search() focuses the box,
 * types a word and presses the search button. history() reads the offered words straight from the
 * box's adapter.
 */
package com.qiniu.pianpian.folder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends FolderTestCase {

    private SearchActivity search;
    private AutoCompleteTextView box;

    @Test
    public void keywordFindsFolderCardsAndIsOfferedLater() throws Exception {
        signInWithMobile();
        folderCard("name", "张三", "cname", "七牛");
        folderCard("name", "李四", "cname", "阿里");
        open();
        search("七牛");
        ListView list = (ListView) search.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() > 0);
        // Footers are left out of the count; only 张三's company matches 七牛.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("张三", ((TextView) list.getChildAt(0).findViewById(R.id.card_name)).getText().toString());

        open();
        box.requestFocus();
        box.setText("七");
        // In a new activity, typing 七 offers the keyword 七牛 searched earlier.
        waitFor(() -> box.getAdapter().getCount() == 1);
        assertEquals("七牛", box.getAdapter().getItem(0));
    }

    @Test
    public void historyKeepsTheTenNewestNewestFirst() throws Exception {
        signInWithMobile();
        open();
        assertEquals(Arrays.asList(), history());
        List<String> expected = new ArrayList<String>();
        // Eleven words go in; expected is built newest first.
        for (String word : new String[] {"cab", "ab", "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9"}) {
            search(word);
            expected.add(0, word);
        }
        // The eleventh search pushes the oldest word, cab, out of the ten kept.
        expected.remove("cab");
        open();
        assertEquals(expected, history());
    }

    private void open() {
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        box = (AutoCompleteTextView) search.findViewById(R.id.search_input_box);
    }

    private void search(String word) {
        box.requestFocus();
        shadowOf(search).setCurrentFocus(box); // the shadow does not follow requestFocus
        box.setText(word);
        search.findViewById(R.id.search_btn).performClick();
    }

    private List<String> history() {
        ListAdapter adapter = box.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add((String) adapter.getItem(i));
        }
        return out;
    }
}
