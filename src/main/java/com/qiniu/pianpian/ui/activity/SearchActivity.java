/*
 * Searches the logged-in user's related cards by name and keeps a history of up to ten keywords.
 * Tapping search hides the keyboard and records the keyword twice: in an in-memory list that backs
 * the input's drop-down suggestions, and in a comma-joined preference string. It then requests the
 * first page, and the list view's load callback asks for later pages. Replies replace or extend
 * mCardsList, which the card adapter displays, and tapping a card opens its detail screen with the
 * card as a serializable extra.
 */
package com.qiniu.pianpian.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.activity.search.CardsSortAdapter;
import com.qiniu.pianpian.ui.view.searchlistview.AutoListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener,AutoListView.OnLoadListener{
    private static final String TAG = SearchActivity.class.getSimpleName();
    private static final String PREFRENCE_NAME_SEARCH_HISTORY = "prefrence_name_search_history";
    private static final String PREFRENCE_KEY_SEARCH_HISTORY = "prefrence_key_search_history";
    private static final String PREFRENCE_SEPARATOR_SEARCH_HISTORY = ",";
    /**
     * Cap shared by both copies of the history: the in-memory list and the stored string.
     */
    private static final int PREFRENCE_KEEP_NUM_SEARCH_HISTORY = 10;

    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * Newest keyword first; this same list object backs the suggestion adapter.
     */
    private LinkedList<String> mSearchHistoryStrsList = new LinkedList<String>();
    private SearchHistoryAdapter mSearchHistoryAdapter;
    private AutoListView mListView;
    private CardsSortAdapter mAdapter;
    private Button mSearchBtn;
    private ImageView mSearchInputClearBtn;
    private View mEmptyView;
    private List<Card> mCardsList = new ArrayList<>();
    /**
     * Index of the next page to request. It is reset to 0 for a new search and advanced only when
     * a page brings cards.
     */
    private int mCurrentPageNum = 0;
    /**
     * Keyword of the latest search, reused by onLoad so that later pages match it.
     */
    private String mCurrentKeyWord;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        // Order matters here. initView finds the list before setAdapter attaches to it.
        // initAutoCompleteView finds the input and buttons before the history adapter and the
        // listeners use them. The history is read from preferences before its adapter is built, so
        // earlier keywords are offered at once.
        initView();
        setAdapter();
        initAutoCompleteData();
        initAutoCompleteView();
        setSearchHistoryAdapter();
        initListener();
    }

    private void initAutoCompleteData(){
        //初始化搜索历史自动补全数据
        SharedPreferences sp = getSharedPreferences(PREFRENCE_NAME_SEARCH_HISTORY,MODE_PRIVATE);
        // The stored form has a comma after each keyword, so "b,a," splits into ["b","a"]. An
        // empty preference gives one empty string, which is skipped below.
        String[] historyStrs = sp.getString(PREFRENCE_KEY_SEARCH_HISTORY,"").split(PREFRENCE_SEPARATOR_SEARCH_HISTORY);
        for(String str : historyStrs){
            if (!str.isEmpty())
                mSearchHistoryStrsList.add(str);
        }
    }

    private void initAutoCompleteView(){
        mSearchInputClearBtn = (ImageView) findViewById(R.id.search_input_clear_btn);
        mSearchBtn = (Button) findViewById(R.id.search_btn);
        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_input_box);
        // Suggestions appear from the first typed character.
        mAutoCompleteTextView.setThreshold(1);
        mAutoCompleteTextView.setDropDownVerticalOffset(12);//设置y轴偏移，小的话弹出盒子会覆盖掉输入框
        // 设置点击输入框也可弹出提示文字
        mAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                // A tap shows the history list when it is hidden and closes it when it is open.
                if (!view.isPopupShowing()) {
                    view.showDropDown();
                } else {
                    view.dismissDropDown();
                }
            }
        });
    }

    private void initView(){
        mListView = (AutoListView) findViewById(R.id.listView);
        mEmptyView = findViewById(R.id.empty);
    }

    private void initListener(){
        mSearchBtn.setOnClickListener(this);
        mSearchInputClearBtn.setOnClickListener(this);
        mListView.setOnLoadListener(this);
        // Matches the 10000-row page size that getSearchDataByPageNum requests.
        mListView.setPageSize(10000);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions at or past the end of the loaded cards open nothing.
                if (position<mCardsList.size()) {
                    Card card = mCardsList.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CARD_ITEM",card);
                    Intent it = new Intent(SearchActivity.this, CardDetailActivity.class);
                    it.putExtras(bundle);
                    Log.d(TAG,"card.getMobile1():"+card.getMobile1());
                    startActivity(it);
                }
            }

        });
        mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = mAutoCompleteTextView.getText().toString();
                // 若有内容则显示，没有内容则隐藏
                if (TextUtils.isEmpty(content)) {
                    mSearchInputClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    mSearchInputClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setAdapter(){
        // The first call creates the adapter over mCardsList. Later calls only notify it, because
        // mCardsList is cleared and appended but never replaced.
        if (mAdapter == null) {
            mAdapter = new CardsSortAdapter(this, mCardsList);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setSearchHistoryAdapter(){
        // Wraps the history list in a SearchHistoryAdapter and sets it on the input, so saved
        // keywords become suggestions.
        if (mSearchHistoryAdapter == null) {
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, R.layout.search_item_layout, mSearchHistoryStrsList);
            mAutoCompleteTextView.setAdapter(adapter);
        } else {
            mSearchHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.search_btn:
                // History is saved before the request, so a keyword is kept even if the search
                // fails. A search started here always begins at page 0.
                hideKeyBoard();
                saveSearchHistory();
                mCurrentKeyWord = mAutoCompleteTextView.getText().toString();
                getSearchDataByPageNum(mCurrentKeyWord,true);
                break;
            case R.id.search_input_clear_btn:
                mAutoCompleteTextView.setText("");
                break;
            default:
                break;
        }
    }

    private void saveSearchHistory(){
        //保存搜索历史
        String keyWord = mAutoCompleteTextView.getText().toString();
        if (!TextUtils.isEmpty(keyWord)){
            saveToMemory(keyWord);
            saveToHistory(keyWord);
        }
    }

    private void saveToMemory(String keyWord){
        // A keyword already present stays where it is and is not moved to the front. Otherwise,
        // when ten entries exist, the oldest one at the end is dropped and the new one goes in at
        // index 0.
        if(!mSearchHistoryStrsList.contains(keyWord)){
            //如果历史纪录个数达到存储个数
            if (mSearchHistoryStrsList.size() >= PREFRENCE_KEEP_NUM_SEARCH_HISTORY) {
                mSearchHistoryStrsList.removeLast();// 移除最早的一个，保证其始终使用最新的几条搜索信息
            }
            mSearchHistoryStrsList.add(0,keyWord);
            setSearchHistoryAdapter();
        }
    }

    private void saveToHistory(String keyWord){
        if(!TextUtils.isEmpty(keyWord)){
            SharedPreferences sp = getSharedPreferences(PREFRENCE_NAME_SEARCH_HISTORY,MODE_PRIVATE);
            String oldSearchStr = sp.getString(PREFRENCE_KEY_SEARCH_HISTORY,"");
            // The leading comma lets the first entry match too. With "a,b," stored, "a" is looked
            // up as ",a," inside ",a,b," and found, so nothing is written. "ab" is looked up as
            // ",ab," and does not match.
            if(!(PREFRENCE_SEPARATOR_SEARCH_HISTORY + oldSearchStr).contains(PREFRENCE_SEPARATOR_SEARCH_HISTORY + keyWord + PREFRENCE_SEPARATOR_SEARCH_HISTORY)){
                StringBuilder stringBuilder = new StringBuilder(oldSearchStr);
                // Prepends the keyword, so the stored order is newest first, like the in-memory
                // list.
                stringBuilder.insert(0,keyWord+ PREFRENCE_SEPARATOR_SEARCH_HISTORY);
                String resultStr = stringBuilder.toString();
                String[] searchHistoryArr = stringBuilder.toString().split(PREFRENCE_SEPARATOR_SEARCH_HISTORY);
                // split drops the trailing empty string, so eleven keywords give length 11. The
                // first ten are joined again, each with a trailing comma, and the oldest one is
                // lost.
                if(searchHistoryArr.length> PREFRENCE_KEEP_NUM_SEARCH_HISTORY){
                    stringBuilder = new StringBuilder();
                    for(int i=0;i<PREFRENCE_KEEP_NUM_SEARCH_HISTORY;i++){
                        stringBuilder.append(searchHistoryArr[i]+PREFRENCE_SEPARATOR_SEARCH_HISTORY);
                    }
                    resultStr = stringBuilder.toString();
                }
                // commit writes the preference synchronously on this thread.
                sp.edit().putString(PREFRENCE_KEY_SEARCH_HISTORY,resultStr).commit();
            }
        }
    }

    private void getSearchDataByPageNum(String keyWord, boolean isFirstPage){
        //确认请求页码
        if(isFirstPage){
            mCurrentPageNum = 0;
        }
        //根据输入进行请求
        if(!TextUtils.isEmpty(keyWord)){
            // The offset is the page number times 10000, so page 1 starts at row 10000.
            // getLoginUser must return a user here, because its id is read directly and sent as
            // custId.
            sendSearchRequest(MyApplication.getLoginUser().getId(),keyWord,(mCurrentPageNum)*10000,10000);
        }
    }

    private void sendSearchRequest(String custId, String keyWord,int start,int size){
        if(!TextUtils.isEmpty(custId)&&!TextUtils.isEmpty(keyWord)) {
            try {
                // Encodes the keyword so that spaces and non-ASCII characters survive in the
                // query; a space becomes "+". If encoding fails, the raw keyword is used.
                keyWord = URLEncoder.encode(keyWord,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"URL:"+"http://203.0.113.10/p-api/card/search/relCards"+ "?custId=" + custId + "&name=" + keyWord+"&start="+String.valueOf(start)+"&size="+String.valueOf(size));
            JsonObjectRequest searchRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    "http://203.0.113.10/p-api/card/search/relCards" + "?custId=" + custId + "&name=" + keyWord+"&start="+String.valueOf(start)+"&size="+String.valueOf(size),
                    (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissLoadingDialog();
                            // Every answer ends a load, as an error does; a page of cards sets its own size below.
                            mListView.onLoadComplete();
                            mListView.setResultSize(0);
                            Log.d(TAG, "response:" + response);
                            try {
                                if (response!=null) {
                                    int code = response.getInt("code");
                                    if (code == 0) {
                                        // The data array is read as text, parsed again as a
                                        // JSONArray, and turned into cards by CardParser.
                                        String dataStr = response.getString("data");
                                        if(!TextUtils.isEmpty(dataStr)){
                                            JSONArray jsonArray = new JSONArray(dataStr);
                                            List<Card> cardsList = CardParser.parseList(jsonArray);
                                            if(cardsList!=null&&cardsList.size()>0){
                                                // Page 0 replaces the old results; later pages are
                                                // appended.
                                                if(mCurrentPageNum == 0){
                                                    mCardsList.clear();
                                                }else{
                                                    mListView.onLoadComplete();
                                                }
                                                // Because the page number advances only here, an
                                                // empty or failed load leaves the next onLoad asking
                                                // for the same offset.
                                                mCurrentPageNum++;
                                                mCardsList.addAll(cardsList);
                                                mListView.setResultSize(cardsList.size());
                                                setAdapter();
                                                mListView.addFooterView();
                                            }else{
                                                // An empty first page clears the old results and
                                                // shows mEmptyView; an empty later page keeps what
                                                // was already loaded.
                                                if(mCurrentPageNum == 0){
                                                    mCardsList.clear();
                                                }
                                                mListView.setResultSize(cardsList.size());
                                                setAdapter();
                                                mListView.setEmptyView(mEmptyView);
                                                Log.d(TAG, "response data is empty");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error ends the load the same way a reply does, but keeps the current
                    // cards.
                    dismissLoadingDialog();
                    mListView.onLoadComplete();
                    mListView.setResultSize(0);
                    Log.e(TAG, error.getMessage(), error);
                }
            });
            MyApplication.getRequestQueue().add(searchRequest);
        }
    }

    @Override
    public void onLoad() {
        // Continues the last search from mCurrentPageNum rather than from page 0.
        getSearchDataByPageNum(mCurrentKeyWord,false);
    }

    /**
     * @ClassName: SearchHistoryAdapter
     * @Description: 点击输入框后弹出自动提示的ListView的适配器
     **/
    class SearchHistoryAdapter extends ArrayAdapter<String> {

        /**
         * Layout inflated for each suggestion row; it must contain a TextView with the id name.
         */
        private int mResourceId;

        public SearchHistoryAdapter(Context context, int textViewResourceId,
                                    LinkedList<String> searchHistoryStrs) {
            super(context, textViewResourceId, searchHistoryStrs);
            mResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String string = getItem(position);
            LayoutInflater inflater = getLayoutInflater();
            View view;

            // Inflates a new row on every call; convertView is not reused.
            view = inflater.inflate(mResourceId, null);
            TextView nameText = (TextView) view.findViewById(R.id.name);
            nameText.setText(string);
            return view;
        }

    }

    /**
     * Hides the soft keyboard using the focused view's window token, so some view must hold focus
     * when this runs.
     */
    private void hideKeyBoard(){
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
