/*
 * Shows the logged-in user's business cards in a swipe-to-delete list, backed by a local table
 * that copies the server's list. On creation it reads the cached cards on a worker thread and
 * requests the full list from the server. Each successful answer wipes the table, saves the new
 * cards, may copy them into the phone contacts, and then rereads the table in the current sort
 * order; the result reaches the list through handler. Camera pictures are uploaded on a worker
 * thread and reported through uploadHandler. The UUIDs returned by uploads go into
 * recognizingCardUUIDList, and while isNeedCheck is set, pollHandler asks the server every three
 * seconds until all of them are reported done.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.db.dao.CardDAO;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.entity.User;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.file.FormFile;
import com.qiniu.pianpian.net.file.FormFileUploader;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.activity.camera.CameraActivity;
import com.qiniu.pianpian.ui.activity.search.CardsSortAdapter;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;
import com.qiniu.pianpian.ui.view.mylistview.SwipeMenu;
import com.qiniu.pianpian.ui.view.mylistview.SwipeMenuCreator;
import com.qiniu.pianpian.ui.view.mylistview.SwipeMenuItem;
import com.qiniu.pianpian.ui.view.mylistview.SwipeMenuListView;
import com.qiniu.pianpian.util.AppUtils;
import com.qiniu.pianpian.util.ContactsUtil;
import com.qiniu.pianpian.util.DensityUtil;
import com.qiniu.pianpian.util.SettingsUtils;
import com.qiniu.pianpian.util.UPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, and as the list's pull-to-refresh and load-more listener.
 */
public class CardsFolderFragment extends Fragment implements View.OnClickListener, SwipeMenuListView.OnRefreshListener,SwipeMenuListView.OnLoadListener {

	/**
	 * Request codes for CameraActivity and CardDetailActivity; onActivityResult handles only the
	 * camera code.
	 */
	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_DETAIL = 1;

	/**
	 * Order strings handed to CardDAO.findAll. Each sort tab compares its string with
	 * mCurrentSortByStr to tell whether the order changes.
	 */
	private static final String SORT_BY_TIME_STR = "modtime DESC";
	private static final String SORT_BY_NAME_STR = "namePy";
	private static final String SORT_BY_CNAME_STR = "cnamePy";

	/**
	 * UUIDs of uploaded cards that the server is still recognising. When the list becomes empty,
	 * polling stops.
	 */
	private List<String> recognizingCardUUIDList = new ArrayList<String>();
	private EditText mSearchInputBox;
	private ImageView mCameraBtn;
	private Button mSortTabLeft, mSortTabMid, mSortTabRight;
	private SwipeMenuListView mListView;
	private View mEmptyView;
	private CardsSortAdapter mAdapter;
	private List<Card> mCardsList = new ArrayList<Card>();
	private UILoadingDialog mLoadingDialog; //加载弹框
	private String mCurrentSortByStr = SORT_BY_TIME_STR;//当前排序方式
	/**
	 * Number of successful list answers since the last refresh. At 0, the next answer ends a
	 * pull-to-refresh; otherwise it ends a load-more.
	 */
	private int mCurrentPageNum = 0;
	private View cardRecognitionBar;

	//是否需要轮询识别结果
	private boolean isNeedCheck = false;

	/**
	 * Created on the thread that builds the fragment, so the list that getCardsFromSQLite reads on
	 * its worker thread is applied to the views here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The list read from the table replaces mCardsList, so row clicks and deletes index
			// the same list the new adapter shows.
			mCardsList = (List<Card>) msg.obj;
			if (mCardsList != null && mCardsList.isEmpty()) {
				showLoadingDialog();
			}
			setAdapter();
		}
	};

	/**
	 * Message 0 is one poll tick. The flag is checked again because a tick can still be queued
	 * after recognition has finished.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//轮询是否有新卡片需要更新
			if (isNeedCheck) {
				hasNewCard();
			}
		}
	};

	/**
	 * Views and listeners must exist before either load starts. The cached cards fill the list at
	 * once, and the server answer later replaces them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cards_folder_fragment_layout, container, false);
		initView(view);
		initListener();
		getCardsFromSQLite(SORT_BY_TIME_STR);
		sendGetCardsRequest();
		return view;
	}

	private void initView(View view) {
		mSearchInputBox = (EditText) view.findViewById(R.id.et_search);
		// The box cannot take focus, so a tap goes to onClick, which opens SearchActivity instead
		// of the keyboard.
		mSearchInputBox.setFocusableInTouchMode(false);
		mSearchInputBox.clearFocus();
		mCameraBtn = (ImageView) view.findViewById(R.id.camera_btn);
		mSortTabLeft = (Button) view.findViewById(R.id.sort_btn_left);
		mSortTabMid = (Button) view.findViewById(R.id.sort_btn_mid);
		mSortTabRight = (Button) view.findViewById(R.id.sort_btn_right);
		mListView = (SwipeMenuListView) view.findViewById(R.id.listView);
		mEmptyView = view.findViewById(R.id.empty);
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity().getApplicationContext());
				// set item background
				deleteItem.setBackground(R.drawable.selector_btn_delete);
				// set item width
				deleteItem.setWidth(DensityUtil.dip2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		mListView.setMenuCreator(creator);
		cardRecognitionBar = view.findViewById(R.id.card_recognition_bar);
		// Stays hidden until an upload starts, and is hidden again when polling ends.
		cardRecognitionBar.setVisibility(View.GONE);
	}

	/**
	 * For an empty or null list, only the empty view is set and any existing adapter is left in
	 * place; otherwise a new adapter is built and the list is told how many rows it has.
	 */
	private void setAdapter() {
		dismissLoadingDialog();
		if (mCardsList == null || mCardsList.size() == 0) {
			mListView.setEmptyView(mEmptyView);
		} else {
			mAdapter = new CardsSortAdapter(getActivity(), mCardsList);
			mListView.setAdapter(mAdapter);
			mListView.setResultSize(mCardsList.size());
		}
	}

	private void initListener() {
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				final Card card = mCardsList.get(position);
				switch (index) {
					case 0:// delete
						// The row is deleted on the server first; the local list changes only in
						// the success callback of sendDeleteRequest.
						sendDeleteRequest(MyApplication.getLoginUser().getId(), card);
						break;
				}
				return false;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				//position的头部偏移了一个单位
				position = position - 1;
				// The header gives -1, and any row after the cards gives an index of at least
				// size; both are ignored.
				if (position >= 0 && position < mCardsList.size()) {
					//点击某一更新项后,显示详情 update置为false
					Card card = mCardsList.get(position);
					// The update mark is cleared before the details open, so the row is redrawn
					// without it.
					card.setUpdate(false);
					mAdapter.notifyDataSetChanged();
					CardDetailActivity.startForResult(getActivity(), card, REQUEST_CODE_DETAIL);
				}
			}
		});
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		// A page size of 10000 matches the size=10000 in sendGetCardsRequest, so the whole list
		// arrives as one page.
		mListView.setPageSize(10000);
		mCameraBtn.setOnClickListener(this);
		mSearchInputBox.setOnClickListener(this);
		mSortTabLeft.setOnClickListener(this);
		mSortTabMid.setOnClickListener(this);
		mSortTabRight.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera_btn:
				// A network connection is needed up front, because the pictures are uploaded as
				// soon as the camera returns.
				if (!AppUtils.isNetworkConnected()) {
					Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_SHORT).show();
					return;
				}
				CameraActivity.startForResult(this, REQUEST_CODE_CAMERA);
				break;
			case R.id.et_search:
				startActivity(new Intent(getActivity(), SearchActivity.class));
				break;
			case R.id.sort_btn_left:
				// Tapping the active tab does nothing. Otherwise all tabs are reset, this one is
				// highlighted, and the local table is reread in the new order without asking the
				// server.
				if (!SORT_BY_TIME_STR.equals(mCurrentSortByStr)) {
					resetSortTabs();
					mSortTabLeft.setBackgroundResource(R.drawable.sort_btn_left_pressed);
					mSortTabLeft.setTextColor(Color.WHITE);
					mCurrentSortByStr = SORT_BY_TIME_STR;
					getCardsFromSQLite(SORT_BY_TIME_STR);
				}

				break;
			case R.id.sort_btn_mid:
				if (!SORT_BY_NAME_STR.equals(mCurrentSortByStr)) {
					resetSortTabs();
					mSortTabMid.setBackgroundResource(R.drawable.sort_btn_mid_pressed);
					mSortTabMid.setTextColor(Color.WHITE);
					mCurrentSortByStr = SORT_BY_NAME_STR;
					getCardsFromSQLite(SORT_BY_NAME_STR);
				}
				break;
			case R.id.sort_btn_right:
				if (!SORT_BY_CNAME_STR.equals(mCurrentSortByStr)) {
					resetSortTabs();
					mSortTabRight.setBackgroundResource(R.drawable.sort_btn_right_pressed);
					mSortTabRight.setTextColor(Color.WHITE);
					mCurrentSortByStr = SORT_BY_CNAME_STR;
					getCardsFromSQLite(SORT_BY_CNAME_STR);
				}
				break;
			default:
				break;
		}
	}

	private void resetSortTabs() {
		mSortTabLeft.setBackgroundResource(R.drawable.sort_btn_left_normal);
		mSortTabLeft.setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
		mSortTabMid.setBackgroundResource(R.drawable.sort_btn_mid_normal);
		mSortTabMid.setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
		mSortTabRight.setBackgroundResource(R.drawable.sort_btn_right_normal);
		mSortTabRight.setTextColor(getResources().getColor(R.color.sort_tabs_text_color));
		// Scrolls back to the top so the reordered list starts at its first card.
		mListView.setSelection(0);
	}

	/**
	 * A first-page request resets the counter so that its answer ends a refresh. The request
	 * itself always asks for up to 10000 cards, whatever the page.
	 */
	private void getDataByPageNum(boolean isFirstPage) {
		if (isFirstPage) {
			mCurrentPageNum = 0;
		}
		sendGetCardsRequest();
	}

	//从服务器获取名片list
	private void sendGetCardsRequest() {
		String url = "http://203.0.113.10/p-api/card/query/relCards?custId=" + MyApplication.getLoginUser().getId() + "&size=10000";
		UPLog.d(url);
		JsonObjectRequest getCardsRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The total count is refreshed after every answer, whatever its code.
				sendGetCardsCountRequest();
				// If no upload is awaiting recognition, polling is switched off.
				if (recognizingCardUUIDList.isEmpty()) {
					isNeedCheck = false;
				}
				dismissLoadingDialog();
				// Every answer ends the pull to refresh or the load more, whatever its code.
				if (mCurrentPageNum == 0) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadComplete();
				}
				if (response != null) {
					int code = response.optInt("code", -1);
					if (code == 0) {
						// The table is wiped only after code 0, so a failed answer keeps the
						// cache. If parsing then yields null, the table stays empty and the list
						// reports 0 results.
						CardDAO.deleteAll();
						JSONArray jsonArray = response.optJSONArray("data");
						List<Card> cardsList = CardParser.parseList(jsonArray);
						if (cardsList != null) {
							//存储在sqlite中
							for (Card card : cardsList) {
								CardDAO.save(card);
							}
							//是否需要开启新线程检测联系人数据库
							if (SettingsUtils.isNeedSaveToContacts(getActivity())) {
								// Copying to the contacts runs on its own thread, so this callback
								// does not wait for the contacts lookups.
								doCheckAndSave(cardsList);
							}
							if (mCurrentPageNum == 0) {
								mCardsList.clear();
							}
							// After the first answer the counter is above 0, so later answers end
							// a load-more.
							mCurrentPageNum++;
							//sqlite存储成功后，从sqlite中获取数据
							mCardsList = cardsList;
							// The table is reread in the tab's order; that result replaces the
							// unsorted parsed list through handler.
							getCardsFromSQLite(mCurrentSortByStr);
						} else {
							mListView.setResultSize(0);
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the refresh or load spinner still ends and the result size is set to
				// 0, but the cards already shown stay.
				dismissLoadingDialog();
				if (mCurrentPageNum == 0) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadComplete();
				}
				mListView.setResultSize(0);
				UPLog.e(error.getMessage());
			}
		});
		MyApplication.getRequestQueue().add(getCardsRequest);
	}

	//从local database sqlite中获取名片list
	private void getCardsFromSQLite(final String orderBy) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Message 0 carries the list that findAll returned for the given order.
				handler.obtainMessage(0, CardDAO.findAll(orderBy)).sendToTarget();
			}
		}).start();

	}

	private void sendGetCardsCountRequest() {
		String url = "http://203.0.113.10/p-api/card/count/relCard?custId=" + MyApplication.getLoginUser().getId();
		JsonObjectRequest getCardsCountRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// optInt gives 0 when "data" is missing or not a number, so the total falls back
				// to 0.
				int total = response.optInt("data");
				mListView.setTotalCount(total);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UPLog.e(error.getMessage());
			}
		});
		MyApplication.getRequestQueue().add(getCardsCountRequest);
	}


	private void sendDeleteRequest(String custId, final Card card) {
		// Nothing is sent when the user id is empty or the card is null. Otherwise custId and
		// cardId go as form parameters.
		if (!TextUtils.isEmpty(custId) && card != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("custId", custId);
			params.put("cardId", String.valueOf(card.getCardId()));
			Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10/p-api/card/del/relCards", new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					UPLog.d("response:" + response);
					if (response != null) {
						// A missing code counts as 500, a failure. The server's message is shown
						// in both cases.
						int code = response.optInt("code", 500);
						String msg = response.optString("message");
						if (code == 0) {
							// Only the in-memory list changes here; the local table keeps the card
							// until the next successful fetch rewrites it.
							mCardsList.remove(card);
							mAdapter.notifyDataSetChanged();
							sendGetCardsCountRequest();
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					UPLog.e(error.getMessage());
					Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_SHORT).show();
				}
			}, params);
			MyApplication.getRequestQueue().add(request);
		}
	}


	/**
	 * show a progress dialog
	 */
	private void showLoadingDialog() {
		// The dialog is built once and reused. getActivity() is null while the fragment is
		// detached, and then nothing is shown.
		if (mLoadingDialog == null && getActivity()!= null) {
			mLoadingDialog = new UILoadingDialog(getActivity());
			mLoadingDialog.setCancelable(true);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		if (mLoadingDialog != null && !mLoadingDialog.isShowing() && getActivity()!= null) {
			mLoadingDialog.show(getString(R.string.loading_text));
		}
	}

	/**
	 * cancel progress dialog
	 */
	private void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}


	/**
	 * A load-more also fetches the whole list again; it only differs from a refresh in keeping the
	 * counter.
	 */
	@Override
	public void onLoad() {
		getDataByPageNum(false);
	}

	@Override
	public void onRefresh() {
		// A refresh resets the counter to 0 before fetching.
		getDataByPageNum(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				//拍照结果
				case REQUEST_CODE_CAMERA:
					// TYPE decides whether one or two pictures are uploaded (0 if missing), and
					// UUID rebuilds the picture file names.
					int type = data.getIntExtra("TYPE", 0);
					String uuid = data.getStringExtra("UUID");
					uploadCard(type, uuid);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * 判断服务端识别中的名片是否已完成
	 */
	private void hasNewCard() {
		// The flag is checked here as well, because uploadHandler calls this method directly, not
		// through a tick.
		if (isNeedCheck) {
			User user = MyApplication.getLoginUser();
			if (user != null) {
				// The server answers with the cards whose recognition has finished.
				String url = "http://203.0.113.10/p-api/card/check/maiCard?custId=" + user.getId();
				UPLog.d(url);
				JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						UPLog.d("response:" + response);
						if (response != null) {
							int code = response.optInt("code", 500);
							if (code == 0) {
								List<Card> cards = CardParser.parseList(response.optJSONArray("data"));
								if (cards != null) {
									for (Card card : cards) {
										// UUIDs are compared as strings. Each match is removed
										// from the pending list and starts a fetch of the whole
										// list.
										if (recognizingCardUUIDList.contains(String.valueOf(card.getCarduuid()))) {
											recognizingCardUUIDList.remove(String.valueOf(card.getCarduuid()));
											sendGetCardsRequest();
											UPLog.d("完成识别任务,总:" + recognizingCardUUIDList.size() + "个任务");
										}
									}

								}
								isNeedCheck =!recognizingCardUUIDList.isEmpty();
								if (isNeedCheck) {
									// Any queued tick is removed first, so at most one tick is
									// waiting at any time.
									pollHandler.removeMessages(0);
									pollHandler.sendEmptyMessageDelayed(0, 3000);
								} else {
									// Once nothing is pending, the list is refreshed from the
									// first page and the progress bar is hidden.
									getDataByPageNum(true);
									cardRecognitionBar.setVisibility(View.GONE);
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						UPLog.e(error.getMessage());
						// a lost answer does not end the wait: ask again later
						pollHandler.removeMessages(0);
						pollHandler.sendEmptyMessageDelayed(0, 3000);
					}
				});
				MyApplication.getRequestQueue().add(request);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the queued tick is dropped. isNeedCheck is kept, so onResume can restart polling.
		pollHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		//继续轮询识别结果
		if (isNeedCheck) {
			// Sends a tick right away instead of waiting three seconds.
			pollHandler.sendEmptyMessage(0);
		}
	}

	//upload card pictures to server
	private void uploadCard(final int type, final String uuid) {
		// Runs on a new thread. The listener does not touch views itself; it posts its events to
		// uploadHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File picFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File mediaStorageDir = new File(picFolder, "pianpian");
				// The names come from the same UUID that CameraActivity used, inside
				// Pictures/pianpian.
				final String front = CameraActivity.generateFilename(CameraActivity.TYPE_FRONT, uuid);
				final String rear = CameraActivity.generateFilename(CameraActivity.TYPE_REAR, uuid);

				try {
					String requestUrl = "http://203.0.113.10/p-api/card/create/maiCard";
					Map<String, String> params = new HashMap<String, String>();
					// The server always receives TYPE_OTHER; the local type decides only how many
					// files are sent.
					params.put("type", CameraActivity.TYPE_OTHER);
					params.put("custId", MyApplication.getLoginUser().getId());
					FormFile[] files;
					// For TYPE_FRONT only the front picture is sent, as img1; any other type sends
					// the front picture as img1 and the rear as img2.
					if (type == CameraActivity.TYPE_FRONT) {
						//单张照片的类型
						files = new FormFile[1];
						File imageFile = new File(mediaStorageDir, front);
						FormFile formfile = new FormFile(imageFile.getName(), imageFile, "img1", "application/octet-stream");
						files[0] = formfile;
					} else {
						files = new FormFile[2];
						File frontFile = new File(mediaStorageDir, front);
						FormFile frontFormFile = new FormFile(frontFile.getName(), frontFile, "img1", "application/octet-stream");
						files[0] = frontFormFile;
						File rearFile = new File(mediaStorageDir, rear);
						FormFile rearFormFile = new FormFile(rearFile.getName(), rearFile, "img2", "application/octet-stream");
						files[1] = rearFormFile;
					}
					FormFileUploader.post(requestUrl, params, files, new FormFileUploader.UploadListener() {
						@Override
						public void onUploading(float progress) {
							UPLog.d("progress:" + progress);
							Message msg = uploadHandler.obtainMessage(UPLOAD_PROGRESS);
							// The progress value is truncated to an int before it is posted.
							msg.arg1 = (int) progress;
							uploadHandler.sendMessage(msg);
						}


						@Override
						public void onUploadStart() {
							uploadHandler.sendEmptyMessage(UPLOAD_START);
							UPLog.d("onUploadStart");
						}

						@Override
						public void onUploadError(String msg) {
							uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
							UPLog.d(msg);
						}

						@Override
						public void onUploadComplete(String respData) {
							// Keeps the text from the first "{" through the first "}". For
							// example, "ok{"code":0,"data":"u1"}\n" becomes
							// {"code":0,"data":"u1"}.
							respData = respData.substring(respData.indexOf("{"), respData.indexOf("}") + 1);
							try {
								JSONObject obj = new JSONObject(respData);
								// "data" holds the card UUID that the check endpoint will report
								// once recognition is done.
								String cardUUID = obj.optString("data");
								recognizingCardUUIDList.add(cardUUID);
								UPLog.d("新增识别任务,总:" + recognizingCardUUIDList.size() + "个任务");
								//图片上传成功后，删除缓存照片
								File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES), "pianpian");
								File frontFile = new File(mediaStorageDir, front);
								File rearFile = new File(mediaStorageDir, rear);
								// The local pictures are deleted after the upload. For a
								// single-sided card the rear file may not exist, so each file is
								// checked first.
								if (frontFile.exists()) {
									frontFile.delete();
								}
								if (rearFile.exists()) {
									rearFile.delete();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// only now: the check that it starts looks for the card just added
							uploadHandler.sendEmptyMessage(UPLOAD_COMPLETE);
						}

						@Override
						public void onUploadCancelled() {
							UPLog.d("onUploadCancelled");
						}
					});
				} catch (Exception e) {
					// Any exception while building or sending the upload shows the failure dialog,
					// just as onUploadError does.
					e.printStackTrace();
					uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Values of msg.what for uploadHandler; for UPLOAD_PROGRESS, arg1 holds the progress.
	 */
	private static final int UPLOAD_START = 0;
	private static final int UPLOAD_PROGRESS = 1;
	private static final int UPLOAD_COMPLETE = 2;
	private static final int UPLOAD_FAILED = 3;

	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_START:
					cardRecognitionBar.setVisibility(View.VISIBLE);
					break;

				case UPLOAD_COMPLETE:
					// The flag is set first, because hasNewCard returns at once when it is false.
					isNeedCheck = true;
					hasNewCard();
					break;

				case UPLOAD_FAILED:
					// A plain alert whose single OK button has no action.
					UIAlertDialog dialog = new UIAlertDialog(getActivity());
					dialog.setTitle(R.string.upload_title);
					dialog.setMessage(R.string.upload_failed).setCenterButton(R.string.dialog_ok, null);
					dialog.show();
					break;
			}
			super.handleMessage(msg);
		}
	};





	/**
	 * Contacts lookups and inserts run on a new thread, away from the main thread.
	 */
	private void doCheckAndSave(final List<Card> cardsList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkAndSaveCardToContact(cardsList);
			}
		}).start();
	}

	private void checkAndSaveCardToContact(List<Card> cards) {
		if (cards == null || cards.isEmpty()) return;
		for (Card card : cards) {
			// Only cards with at least one mobile or telephone number are considered.
			if (card != null && (!TextUtils.isEmpty(card.getMobile1())
					|| !TextUtils.isEmpty(card.getMobile2())
					|| !TextUtils.isEmpty(card.getTel1())
					|| !TextUtils.isEmpty(card.getTel2()))) {
				String name = card.getName();
				String mobile, telephone;
				// Mobile 1 is preferred and mobile 2 is the fallback; telephone 1 and 2 follow the
				// same rule.
				mobile = TextUtils.isEmpty(card.getMobile1()) ? card.getMobile2() : card.getMobile1();
				telephone = TextUtils.isEmpty(card.getTel1()) ? card.getTel2() : card.getTel1();
				String searchedName = ContactsUtil.getContactNameByPhoneNumber(getActivity(), mobile, telephone);
				UPLog.d("name:" + name);
				UPLog.d("searchedName:" + searchedName);
				// If no contact is found for those numbers, the card is saved as a new contact.
				if (searchedName == null || TextUtils.isEmpty(searchedName)) {
					ContactsUtil.saveContact(getActivity(), card);
				} else {
					String cleanName = "";
					if (name != null && !TextUtils.isEmpty(name)) {
						// Both names are compared without spaces and ignoring case, so "A B" and
						// "ab" count as the same and nothing is saved.
						cleanName = name.trim().replaceAll(" ", "");
					}
					String cleanSearchName = searchedName.trim().replaceAll(" ", "");
					//存储遗漏状况
					if (!cleanSearchName.equalsIgnoreCase(cleanName)) {
						// A number that is stored under a different name is saved again, so the
						// card becomes a second contact.
						ContactsUtil.saveContact(getActivity(), card);
					}
				}
			}
		}
	}
}
