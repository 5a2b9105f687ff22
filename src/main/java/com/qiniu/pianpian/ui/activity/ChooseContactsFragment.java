/*
 * Lets the user pick phone contacts from a list sorted by pinyin, with a side bar of letters for
 * jumping through it. onCreateView runs initData, initView and initListener in that order.
 * initData starts a background thread that queries the contacts provider's phone rows, and
 * initView binds the adapter to an empty list. For each row with a number, the thread builds a
 * SortModel with an index letter and a SortToken of initials and full spelling. It then posts the
 * list to the UI thread, which sorts it and hands it to the adapter. Taps toggle a row's check,
 * and getSelectedContacts reads the checked rows from the adapter.
 */
package com.qiniu.pianpian.ui.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.activity.search.CharacterParser;
import com.qiniu.pianpian.ui.activity.search.PinyinComparator;
import com.qiniu.pianpian.ui.activity.search.SortModel;
import com.qiniu.pianpian.ui.activity.sendcards.SideBar;
import com.qiniu.pianpian.ui.activity.sendcards.SortToken;
import com.qiniu.pianpian.ui.adapter.ContactsSortAdapter;
import com.qiniu.pianpian.util.UPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 类说明:选择联系人
 */
public class ChooseContactsFragment extends Fragment {

	/** 显示中部字母 View */
	private TextView mDialog;

	/** 显示联系人的列表 View */
	private ListView mListView;

	/** 右侧快速滚动拼音字母的 View */
	private SideBar mSideBar;

	private ContactsSortAdapter mAdapter;

	/** 联系人链表 */
	private List<SortModel> mContactsList;

	/** 汉字转拼音的工具类 */
	private CharacterParser characterParser;

	private PinyinComparator pinyinComparator;
	
	/**
	 * Matches runs of CJK ideographs in U+4E00 to U+9FA5, so splitting a sort key on it keeps only
	 * the pinyin between Chinese characters.
	 */
	String chReg = "[\\u4E00-\\u9FA5]+";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.choose_contacts_fragment_layout, container, false);
		initData();
		initView(view);
		initListener();
		return view;
	}
	
	/**
	 * loadContacts runs last: its thread uses the parser and builds a new list, which the UI thread
	 * later assigns and passes to the adapter. The list built here is the empty one the adapter starts with.
	 */
	private void initData() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		mContactsList = new ArrayList<SortModel>();

		pinyinComparator = new PinyinComparator();

		Collections.sort(mContactsList, pinyinComparator);
		loadContacts();
	}

	private void initView(View view) {
		mListView = (ListView) view.findViewById(R.id.contacts_listview);
		mSideBar = (SideBar) view.findViewById(R.id.sidrbar);
		mDialog = (TextView) view.findViewById(R.id.dialog);
		mSideBar.setTextView(mDialog);
		// 为 ListView 填充数据
		mAdapter = new ContactsSortAdapter(getActivity(),mContactsList);
		mListView.setAdapter(mAdapter);

	}

	private void initListener() {
		// 点击列表项切换选中状态
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view must carry the adapter's ViewHolder as its tag, or this cast fails;
				// both the checkbox click and toggleChecked run on each tap.
				ContactsSortAdapter.ViewHolder viewHolder = (ContactsSortAdapter.ViewHolder) view.getTag();
				viewHolder.cbChecked.performClick();
				mAdapter.toggleChecked(position);
			}
		});
		
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}

			}
		});

	}

	/**
	 * 加载联系人
	 */
	private void loadContacts() {
		new Thread(new Runnable() {
			public void run() {
				Cursor phoneCursor = null;
				try {
					ContentResolver resolver = getActivity().getApplicationContext()
							.getContentResolver();
					 String[] projection = { 
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						"sort_key"};
					// Querying the phone-number table returns one row per number, so a contact
					// with two numbers appears twice. Rows come ordered by sort_key under
					// localized collation.
					phoneCursor = resolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						projection, null, null, 
						"sort_key COLLATE LOCALIZED ASC");
					// A null cursor and a cursor with no rows both lead to the toast. An exception
					// thrown by the query, such as one for a missing permission, goes to the catch
					// and is only logged.
					if (phoneCursor != null && phoneCursor.getCount() != 0) {
						int PHONES_NUMBER_INDEX = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						int PHONES_DISPLAY_NAME_INDEX = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						int SORT_KEY_INDEX = phoneCursor.getColumnIndex("sort_key");

						final List<SortModel> contactsList = new ArrayList<SortModel>();
						if (phoneCursor.getCount() > 0) {
							while (phoneCursor.moveToNext()) {
								String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
								// Rows without a number are left out of the list.
								if (TextUtils.isEmpty(phoneNumber)) {
									continue;
								};
								String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
								String sortKey = phoneCursor.getString(SORT_KEY_INDEX);
								SortModel sortModel = new SortModel(name, phoneNumber, sortKey);
								// A key of "zhang 张" gives "Z". A key starting with a digit gives
								// "#", which falls back to the name's spelling. A null or blank
								// key gives null, which skips the fallback and leaves sortLetters
								// null.
								String sortString = getSortLetterBySortKey(sortKey);
								if("#".equals(sortString)){
									sortString = getSortLetter(name);
								}
								sortModel.sortLetters = sortString;
								SortToken token = parseSortKey(sortKey);
								
								sortModel.sortToken = token;
								contactsList.add(sortModel);

							}
						}
						// The posted runnable runs on the UI thread only after the current
						// onCreateView has returned, so mAdapter is already set when it runs.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The field is replaced rather than merged, and the adapter
								// receives this same list reference.
								mContactsList = contactsList;
								Collections.sort(mContactsList, pinyinComparator);
								mAdapter.updateListView(mContactsList);
							}
						});
					} else {
						// Toast 需在主线程显示
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity().getApplicationContext(), "未获得读取联系人权限 或 未获得联系人数据", Toast.LENGTH_SHORT).show();
							}
						});
					}

				} catch (Exception e) {
					// A failure during the query or the loop is only logged, and the list shown
					// stays as it was.
					UPLog.e(e.getLocalizedMessage());
				} finally {
					// Closing in finally frees the cursor on success, on the empty branch and
					// after an exception.
					if (phoneCursor != null) {
						phoneCursor.close();
					}
				}

			}
		}).start();
	}

	
	/**
	 * 转换成拼音
	 * @param input
	 * @return
	 */
	private String getSortLetter(String input) {
		// A name whose spelling starts with "l" gives "L"; a spelling that starts with a digit or
		// symbol keeps "#".
		String letter = "#";
		if (input != null) {
			String sortString = characterParser.getSpelling(input).substring(0, 1).toUpperCase(Locale.CHINESE);
			if (sortString.matches("[A-Z]")) {
				letter = sortString.toUpperCase(Locale.CHINESE);
			}
		}
		return letter;
	}
	
	/**
	 * 截取首字母
	 * @param sortKey
	 * @return
	 */
	private String getSortLetterBySortKey(String sortKey) {
		// Returns null rather than "#" for a null or blank key; loadContacts relies on this value
		// to decide whether to use the name instead.
		if (sortKey == null || "".equals(sortKey.trim())) {
			return null;
		}
		String sortString = "#";
	
		sortString = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
		if (sortString.matches("[A-Z]")) {
			sortString = sortString.toUpperCase(Locale.CHINESE);
		}else{
			sortString = "#";
		}
		
		return sortString;
	}	
	
	/**
	 * 解析sort_key,封装简拼、全拼
	 * @param sortKey
	 * @return
	 */
	public SortToken parseSortKey(String sortKey) {
		SortToken token = new SortToken();
		if (sortKey != null && sortKey.length() > 0) {
			// Example: "li 李 ming 明" becomes "li李ming明" and splits into "li" and "ming", giving
			// initials "lm" and full spelling "liming". A leading Chinese character makes an empty
			// first element, which the length check skips.
			String[] enStrs = sortKey.replace(" ", "").split(chReg);
			for (int i = 0, length = enStrs.length; i < length; i++) {
				if (enStrs[i].length() > 0) {
					// 截取所有拼音的首字母作为简拼
					token.simpleSpell += enStrs[i].charAt(0);
					// 拼接所有拼音作为全拼
					token.wholeSpell += enStrs[i];
				}
			}
		}
		return token;
	}	

	/**
	 * 返回选中的联系人
	 * @return
	 */
	public List<SortModel> getSelectedContacts() {
		// mAdapter is created in initView, so this works only once the view has been created.
		return mAdapter.getSelectedList();
	}

}
