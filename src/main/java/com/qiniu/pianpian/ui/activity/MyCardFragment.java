/*
 * Shows the user's own business cards in a swiping pager with a page indicator. The pager is
 * filled first from the local SQLite store on a background thread, then from a server query that
 * replaces it once answered. A camera result has its photos uploaded on a worker thread as a
 * multipart form, and the id the server returns is kept in a pending list. A check repeated every
 * 3 seconds asks which pending cards are done and reloads the list for each one. Three Handlers
 * carry results back to the main thread, and the flags mAnswered, mServerListSet and isNeedCheck
 * decide whether the local list may show and whether polling continues.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.db.dao.MyCardDAO;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.entity.MyCard;
import com.qiniu.pianpian.net.file.FormFile;
import com.qiniu.pianpian.net.file.FormFileUploader;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.net.parser.MyCardParser;
import com.qiniu.pianpian.ui.activity.camera.CameraActivity;
import com.qiniu.pianpian.ui.adapter.CardAdapter;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.ui.view.dialog.UILoadingDialog;
import com.qiniu.pianpian.util.AppUtils;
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
 * "我的名片"界面
 */
public class MyCardFragment extends Fragment implements View.OnClickListener {
	private ViewPager viewPager;
	private TextView mIndicatorTextView;
	/**
	 * Replaced whole by either the SQLite result or the parsed server list, then handed to the
	 * adapter; the indicator reads its size.
	 */
	private List<MyCard> cardsList = new ArrayList<MyCard>();
	/**
	 * Ids returned by finished uploads whose recognition is not yet reported done; while it is
	 * non-empty, polling keeps going.
	 */
	private List<String> recognizingCardUUIDList = new ArrayList<String>();
	/**
	 * Request codes passed to startForResult; onActivityResult dispatches on them.
	 */
	public static final int REQUEST_CODE_CAMERA = 0x00;
	public static final int REQUEST_CODE_DETAIL = 0x01;
	public static final int REQUEST_CODE_TEMPLATE_UPDATE_OR_DELETE = 0x02;
	public static final int REQUEST_CODE_TEMPLATE_ADD = 0x03;
	private UILoadingDialog mLoadingDialog;
	// Set when the server's answer has come, and when it brought the cards: the list read from
	// SQLite then waits for nothing and replaces none.
	private boolean mAnswered;
	/**
	 * Only ever set to true, so once the server list arrives, a late SQLite result is dropped for
	 * the fragment's lifetime.
	 */
	private boolean mServerListSet;
	/**
	 * Receives the SQLite list. An empty local list with no server answer yet keeps the loading
	 * dialog up; showLoadingDialog does nothing if it is already showing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mServerListSet) {
				return;
			}
			cardsList = (List<MyCard>) msg.obj;
			if (cardsList != null && cardsList.isEmpty() && !mAnswered) {
				showLoadingDialog();
			}
			setAdapter();
		}
	};
	private View cardRecognitionBar;
	/**
	 * Message codes from the upload worker; UPLOAD_PROGRESS reaches the default branch below and
	 * changes nothing on screen.
	 */
	private static final int UPLOAD_START = 0x00;
	private static final int UPLOAD_PROGRESS = 0x01;
	private static final int UPLOAD_COMPLETE = 0x02;
	private static final int UPLOAD_FAILED = 0x03;
	/**
	 * Created on the main thread, so the upload worker touches views only through messages handled
	 * here.
	 */
	private Handler uploadHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPLOAD_START:
				cardRecognitionBar.setVisibility(View.VISIBLE);
				break;

			case UPLOAD_COMPLETE:
				// Must be set before hasNewCard, which does nothing while it is false.
				isNeedCheck = true;
				hasNewCard();
				break;

			case UPLOAD_FAILED:
				UIAlertDialog dialog = new UIAlertDialog(getActivity());
				dialog.setTitle(R.string.upload_title);
				dialog.setMessage(R.string.upload_failed).setCenterButton(
						R.string.dialog_ok, null);
				dialog.show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Gates both hasNewCard and each queued poll; cleared when no recognitions remain pending.
	 */
	private boolean isNeedCheck = false;
	/**
	 * Each message with what 0 runs one check. The check re-queues itself after 3 s, and every
	 * send is preceded by removeMessages(0), so at most one poll waits in the queue.
	 */
	private Handler pollHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (isNeedCheck) {
				hasNewCard();
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_card, container,
				false);
		// Views must exist before the loads start. The SQLite and server loads then run side by
		// side, and the server result wins whichever arrives first.
		initView(view);
		initListener(view);
		getCardsFromSQLite();
		sendGetMyCardsRequest();
		return view;
	}

	private void initView(View view) {
		view.findViewById(R.id.actionbarBackBtn).setVisibility(View.INVISIBLE);
		TextView actionbarTitle = (TextView) view
				.findViewById(R.id.actionbarTitle);
		actionbarTitle.setText(R.string.tab_my_card_text);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		 cardRecognitionBar = view
				.findViewById(R.id.card_recognition_bar);
		cardRecognitionBar.setVisibility(View.GONE);/*隐藏名片识别栏*/
		mIndicatorTextView = (TextView) view
				.findViewById(R.id.viewpager_indicator);
		// With the list still empty this hides the indicator.
		setIndicatorText(0);
	}

	private void initListener(View view) {
		view.findViewById(R.id.btn_input_camera).setOnClickListener(this);
		view.findViewById(R.id.btn_input_edit).setOnClickListener(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setIndicatorText(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * 从SQLite获取名片
	 */
	private void getCardsFromSQLite() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The query runs off the main thread, newest modification first, and its result
				// goes to handler.
				handler.obtainMessage(0, MyCardDAO.findAll("modtime DESC")).sendToTarget();
			}
		}).start();
	}

	/**
	 * eg:3/10
	 * 
	 * @param currentPage
	 *            当前页码
	 */
	private void setIndicatorText(int currentPage) {
		// Example: 10 cards and currentPage 12 give (12 % 10) + 1 = 3, shown as 3 of 10.
		if (cardsList.isEmpty()) {
			mIndicatorTextView.setVisibility(View.GONE);
		} else {
			mIndicatorTextView.setVisibility(View.VISIBLE);
			mIndicatorTextView.setText(getString(R.string.my_card_indicator_text,
					(currentPage % cardsList.size()) + 1, cardsList.size()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_input_camera:
			// Both entry paths need the network, because their results lead to an upload or a
			// server refresh.
			if (!AppUtils.isNetworkConnected()) {
				Toast.makeText(getActivity(), R.string.check_network,
						Toast.LENGTH_SHORT).show();
			} else {
				CameraActivity.startForResult(this, REQUEST_CODE_CAMERA);
			}
			break;
		case R.id.btn_input_edit:
			if (!AppUtils.isNetworkConnected()) {
				Toast.makeText(getActivity(), R.string.check_network,
						Toast.LENGTH_SHORT).show();
			} else {
				EnterManualActivity
						.startForResult(this, REQUEST_CODE_TEMPLATE_ADD);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 向服务器发送获取我的名片的请求
	 */
	private void sendGetMyCardsRequest() {
		// Called again after every activity result and every finished recognition, so the dialog
		// reappears on each refresh.
		showLoadingDialog();
		String targetURL = "http://203.0.113.1/p-api/card/query/mycards?custId="
				+ MyApplication.getLoginUser().getId();
		UPLog.d(targetURL);
		JsonObjectRequest getCardsRequest = new JsonObjectRequest(targetURL,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mAnswered = true;
						dismissLoadingDialog();
						// With nothing pending, any queued poll becomes a no-op.
						if (recognizingCardUUIDList.isEmpty()) {
							isNeedCheck = false;
						}
						// A null response changes nothing but mAnswered, so whatever list is
						// showing stays.
						if (response != null) {
							JSONArray jsonArray = response.optJSONArray("data");
							cardsList = MyCardParser.parseList(jsonArray);
							// Set even for an empty answer, so a slower SQLite result cannot put
							// older cards back.
							mServerListSet = true;
							if (cardsList != null && cardsList.size() > 0) {
								setAdapter();
								viewPager.setVisibility(View.VISIBLE);
							} else {
								cardsList = new ArrayList<MyCard>(); // none, also where the answer held no list
								viewPager.setVisibility(View.GONE);
							}
							setIndicatorText(0);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// mServerListSet stays false here, so the SQLite list, if it arrives, is
						// still shown.
						mAnswered = true;
						dismissLoadingDialog();
						UPLog.e(error.getMessage());
					}
				});
		// Volley delivers both callbacks on the main thread, so they touch views directly.
		MyApplication.getRequestQueue().add(getCardsRequest);
	}

	/**
	 * 加载名片适配器
	 */
	private void setAdapter() {
		viewPager.setVisibility(View.VISIBLE);
		// A new adapter is built for each list, and the indicator is reset to the first page to
		// match.
		viewPager.setAdapter(new CardAdapter<MyCard>(this,
				cardsList));
		setIndicatorText(0);
	}

	private void showLoadingDialog() {
		// Built once and reused; it cannot be cancelled, so it stays until a server answer or
		// error dismisses it.
		if (mLoadingDialog == null) {
			mLoadingDialog = new UILoadingDialog(getActivity());
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setCanceledOnTouchOutside(false);

		}
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show(getString(R.string.loading_my_card));
		}

	}

	private void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. A camera result must carry the UUID extra and the TYPE
		// extra, which defaults to 0.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CAMERA://拍照添加成功
				int type = data.getIntExtra("TYPE", 0);
				String uuid = data.getStringExtra("UUID");
				uploadCard(type, uuid);
				break;
			// Detail and template screens only need a fresh server list.
			case REQUEST_CODE_DETAIL:
				sendGetMyCardsRequest();
				break;
			case REQUEST_CODE_TEMPLATE_UPDATE_OR_DELETE:
				sendGetMyCardsRequest();
				break;
			case REQUEST_CODE_TEMPLATE_ADD:
				sendGetMyCardsRequest();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For each card the server reports whose uuid is pending, the uuid is removed and the list
	 * reloaded. Example: pending {a, b} and a reply with a leaves {b}, one reload, and a poll in 3
	 * s; a later reply with b empties the list, hides the recognition bar and reloads once more.
	 */
	private void hasNewCard() {
		if (isNeedCheck) {
			String url = "http://203.0.113.1/p-api/card/check/myMaiCard?custId="
					+ MyApplication.getLoginUser().getId();
			UPLog.d(url);
			JsonObjectRequest request = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// A null reply schedules nothing, so polling restarts only from
							// onResume or a later upload.
							if (response != null) {
								List<Card> cards = CardParser
										.parseList(response.optJSONArray("data"));
								if (cards != null) {
									// Uuids are compared as strings, because the pending list
									// holds the strings the upload response gave.
									for (Card card : cards) {
										if (recognizingCardUUIDList
												.contains(String.valueOf(card
														.getCarduuid()))) {
											recognizingCardUUIDList
													.remove(String.valueOf(card
															.getCarduuid()));
											UPLog.d("完成识别任务,总:"
													+ recognizingCardUUIDList
															.size() + "个任务");
											sendGetMyCardsRequest();
										}
									}
								}
								isNeedCheck = !recognizingCardUUIDList
										.isEmpty();
								if (isNeedCheck) {
									pollHandler.removeMessages(0);
									pollHandler.sendEmptyMessageDelayed(0,
											3000L);
								} else {
									cardRecognitionBar
											.setVisibility(View.GONE);
									sendGetMyCardsRequest();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							UPLog.e(error.getMessage());
							// a lost answer does not end the wait: ask again later
							pollHandler.removeMessages(0);
							pollHandler.sendEmptyMessageDelayed(0, 3000L);
						}
					});
			MyApplication.getRequestQueue().add(request);
		}
	}

	/**
	 * Front-only photos send one file as img1; any other type sends front as img1 and rear as
	 * img2. Names come from generateFilename with the same uuid in the Pictures/pianpian folder.
	 */
	private void uploadCard(final int type, final String uuid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				File picFolder = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File mediaStorageDir = new File(picFolder, "pianpian");
				try {

					String requestUrl = "http://203.0.113.1/p-api/card/create/maiCard";
					Map<String, String> params = new HashMap<String, String>();
					// The form type is always TYPE_MYSELF, whatever photo type was taken.
					params.put("type", CameraActivity.TYPE_MYSELF);
					params.put("custId", MyApplication.getLoginUser().getId());
					final String front = CameraActivity.generateFilename(CameraActivity.TYPE_FRONT, uuid);
					final String rear = CameraActivity.generateFilename(CameraActivity.TYPE_REAR, uuid);
					FormFile[] files;
					if (type == CameraActivity.TYPE_FRONT) {
						files = new FormFile[1];
						File imageFile = new File(mediaStorageDir, front);
						FormFile formfile = new FormFile(imageFile.getName(),
								imageFile, "img1", "application/octet-stream");
						files[0] = formfile;

					} else {
						files = new FormFile[2];
						File frontFile = new File(mediaStorageDir, front);
						FormFile frontFormFile = new FormFile(
								frontFile.getName(), frontFile, "img1",
								"application/octet-stream");
						files[0] = frontFormFile;
						File rearFile = new File(mediaStorageDir, rear);
						FormFile rearFormFile = new FormFile(rearFile.getName(),
								rearFile, "img2", "application/octet-stream");
						files[1] = rearFormFile;
					}
					// Each listener callback posts to uploadHandler rather than touching views, so
					// screen changes run on the main thread.
					FormFileUploader
							.post(requestUrl, params,
									files,
									new FormFileUploader.UploadListener() {

										@Override
										public void onUploading(float progress) {
											UPLog.d("progress:" + progress);
											Message msg = uploadHandler
													.obtainMessage(UPLOAD_PROGRESS);
											msg.arg1 = (int) progress;
											uploadHandler.sendMessage(msg);
										}

										@Override
										public void onUploadStart() {
											uploadHandler
													.sendEmptyMessage(UPLOAD_START);
										}

										@Override
										public void onUploadError(String msg) {
											uploadHandler
													.sendEmptyMessage(UPLOAD_FAILED);

										}

										@Override
										public void onUploadCancelled() {
										}

										@Override
										public void onUploadComplete(
												String respData) {
											// Takes the text from the first '{' through the first
											// '}'; for example, ok{"data":"x1"} yields
											// {"data":"x1"}.
											int start = respData.indexOf("{");
											int end = respData.indexOf("}");
											String jsonStr = respData
													.substring(start, end + 1);
											try {
												JSONObject json = new JSONObject(
														jsonStr);
												// The server's id for the new card joins the pending
												// list, and the local photos are deleted. On a
												// JSONException neither step happens, but
												// UPLOAD_COMPLETE is still sent.
												String cardUUID = json
														.optString("data");
												recognizingCardUUIDList
														.add(cardUUID);
												UPLog.d("新增识别任务,总:"
														+ recognizingCardUUIDList
																.size() + "个任务");
												File mediaStorageDir = new File(
														Environment
																.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
														"pianpian");
												File frontFile = new File(
														mediaStorageDir, front);
												File rearFile = new File(
														mediaStorageDir, rear);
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
											uploadHandler
													.sendEmptyMessage(UPLOAD_COMPLETE);
										}
									});
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while building or posting the form shows the failure dialog.
					uploadHandler.sendEmptyMessage(UPLOAD_FAILED);
				}
			}
		}).start();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Queued polls are dropped while the fragment is hidden; isNeedCheck is kept, so onResume
		// can restart at once.
		pollHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isNeedCheck) {
			pollHandler.sendEmptyMessage(0);
		}
	}
}
