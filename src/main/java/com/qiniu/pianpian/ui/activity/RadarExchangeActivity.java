/*
 * Runs a radar screen for swapping business cards with nearby users. The user's own round avatar
 * sits at the centre, and nearby users' cards appear as avatars placed on random free cells of a
 * grid. While the activity is resumed, three Handlers each repeat every 3000 ms. One posts the
 * held location, and the server's reply lists the nearby cards, which are compared with scanCards
 * to add or remove avatars. Another polls for incoming exchange requests, and the third polls for
 * the answer to a request this user sent. onResume starts the loops and the looping sounds,
 * onPause removes the pending messages, and the back key or exit button also posts an exit call.
 */
package com.qiniu.pianpian.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.net.NormalPostRequest;
import com.qiniu.pianpian.net.parser.CardParser;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.ui.view.widget.SearchDevicesView;
import com.qiniu.pianpian.util.AppUtils;
import com.qiniu.pianpian.util.BitmapUtil;
import com.qiniu.pianpian.util.DensityUtil;
import com.qiniu.pianpian.util.UPLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three dialog flows meet here: tapping an avatar sends a request, an incoming request offers
 * accept or decline, and a polled result reports the other side's answer.
 */
public class RadarExchangeActivity extends BaseActivity {

	private final static int AVATAR_SIZE = 80; // in dp

	/**
	 * These two values are posted as the type of an accept or decline, and a polled exchange
	 * result is compared against them to pick its dialog.
	 */
	private final static String TYPE_SURE = "sure";
	private final static String TYPE_CANCEL = "cancel";

	private SearchDevicesView searchDevicesView;
	private String cardId;
	private RelativeLayout contianer;
	private ImageView avatarImageView;
	private FinalBitmap fb;

	/**
	 * scanCards holds the cards on screen, and scanCardView maps each card id to its inflated view
	 * so it can be removed later.
	 */
	private List<Card> scanCards = new ArrayList<>();
	private SparseArray<View> scanCardView = new SparseArray<>();

	/**
	 * points and pointsOK are parallel lists, so index k in one describes the same grid cell as
	 * index k in the other; false marks a cell that is taken or too close to the centre.
	 */
	private List<Integer[]> points; // 位置可能点列表
	private List<Boolean>   pointsOK; // 位置可用信息列表

	public MyLocationListener mMyLocationListener;
	private LocationClient mLocationClient;
	private BDLocation location;

	private SoundPool soundPool;
	private MediaPlayer mediaPlayer;
	private int soundId;

	/**
	 * Puts the card id into the Intent as "cardId", which onCreate reads back as the id used in
	 * every request.
	 */
	public static void start(Activity activity,  String cardId) {
		Intent intent = new Intent(activity, RadarExchangeActivity.class);
		intent.putExtra("cardId", cardId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_radar_exchange);
		// 准备可能的放置位置
		int w = DensityUtil.dip2px(AVATAR_SIZE);
		// The grid has xc columns and yc rows of avatar-sized cells. For example, a 1080x1920 px
		// screen with w = 240 px gives xc = 4 and yc = 8.
		int xc = AppUtils.getScreenWidth() / w;
		int yc = AppUtils.getScreenHeight() / w;
		int centerX = AppUtils.getScreenWidth() / 2;
		int centerY = AppUtils.getScreenHeight() / 2;
		points = new ArrayList<>();
		pointsOK = new ArrayList<>();
		// The loop starts at row 1 and stops before row yc-1, so the top and bottom rows are never
		// used. In the 1080x1920 example this leaves rows 1 to 6 of 4 cells each, 24 points in
		// all.
		for (int i = 1; i < yc - 1; i++) {
			for (int j = 0; j < xc; j++) {
				int x = j * w;
				int y = i * w;
				points.add(new Integer[] {x, y});
				// Measures the distance from the cell's centre (x + w/2, y + w/2) to the screen
				// centre. In the example, the cell at j=1, i=3 has its centre at (360,840), which
				// is 216 px from (540,960). Since 216 < 240, that cell is blocked so it cannot
				// cover the user's own avatar.
				double l = Math.sqrt((centerX - (w / 2 + x)) * (centerX - (w / 2 + x)) +
						(centerY - (w / 2 + y)) * (centerY - (w / 2 + y)));
				if (l < w) {
					pointsOK.add(false);
				} else {
					pointsOK.add(true);
				}
			}
		}
		fb = FinalBitmap.create(this);
		cardId = getIntent().getStringExtra("cardId");
		contianer = (RelativeLayout) findViewById(R.id.container);
		searchDevicesView = (SearchDevicesView) findViewById(R.id.bg_scanner);
		searchDevicesView.setWillNotDraw(false);
		searchDevicesView.setSearching(true);
		avatarImageView = (ImageView) findViewById(R.id.my_avatar);
		String thumb = MyApplication.getLoginUser().getThumb();
		// Only a thumb starting with "http" is requested; an empty or other value falls straight
		// to the default portrait.
		if (!TextUtils.isEmpty(thumb) && thumb.startsWith("http")) {
			ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley's ImageLoader may first call back immediately with a null bitmap
					// while loading, so the default icon shows until a later call brings the real
					// bitmap.
					if (response.getBitmap() != null) {
						Bitmap bitmap = BitmapUtil.convertCircelBitmap(response.getBitmap());
						avatarImageView.setImageBitmap(bitmap);
					} else {
						avatarImageView.setImageResource(R.drawable.portrait_default_icon);
					}
				}
			};
			MyApplication.getImageLoader().get(MyApplication.getLoginUser().getThumb(), listener);
		} else {
			avatarImageView.setImageResource(R.drawable.portrait_default_icon);
		}

		initMyLocation();
	}

	/**
	 * The listener is registered and the options set here, but the client is only started in
	 * onResume. With a 1000 ms scan span, it delivers a fix about every second.
	 */
	private void initMyLocation() {
		mLocationClient = new LocationClient(this);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing message 0 from each Handler stops the three polling loops, because each loop
		// only continues by re-posting message 0 from handleMessage.
		mLocationClient.stop();
		mediaPlayer.stop();
		soundPool.stop(soundId);
		soundPool.release();
		reportLocationHandler.removeMessages(0);
		checkRequestHandler.removeMessages(0);
		checkExchangeResultHandler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates are only started when no location is held yet.
		if (location == null) {
			mLocationClient.start();
			mLocationClient.requestLocation();
		}

		if (mediaPlayer != null) {
			mediaPlayer.release(); // the one stopped at the last pause
		}
		mediaPlayer = new MediaPlayer();
		try {
			// The asset's offset and length are passed with its descriptor because an asset file
			// is a slice of the APK rather than a file of its own. The descriptor can be closed
			// once setDataSource has it.
			AssetFileDescriptor fileDescriptor = getAssets().openFd("radar_hold.mp3");
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),fileDescriptor.getLength());
			fileDescriptor.close();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// A loop count of -1 makes any sample loaded into this pool repeat until it is stopped.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundPool.play(sampleId, 1, 1, 0, -1, 1);
			}
		});

		// Each of the three loops is started with one message; from then on, each handler re-posts
		// to itself.
		reportLocationHandler.sendEmptyMessage(0);
		checkRequestHandler.sendEmptyMessage(0);
		checkExchangeResultHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/**
	 * Each fix from the location client is reported at once, on top of the 3000 ms report loop.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				reportLocation(location);
			}
		}
	}

	/**
	 * 循环上报当前设备的经纬度
	 */
	private Handler reportLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (location != null) {
				reportLocation(location);
			}

			// Re-posts itself whether or not a location is held, so the loop keeps running until
			// onPause removes the message.
			reportLocationHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * 循环检测是否有名片交换的请求
	 */
	private Handler checkRequestHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			sendHasExchangeRequest(cardId);

			checkRequestHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * 名片交换请求的回应
	 */
	private Handler checkExchangeResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			sendExchangeResultRequest();

			checkExchangeResultHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Calling optInt without a default gives 0 when "code" is missing, so such a response counts
	 * as success here. The other calls use a default of 500, which makes a missing code a failure.
	 */
	private void sendHasExchangeRequest(String cardId) {
		String uri = "http://203.0.113.1/p-api/card/radar/getMsg?cardId=" + cardId;

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(uri,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				if (jsonObject != null) {
					int code = jsonObject.optInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.optJSONObject("data");
						Card card = CardParser.parseCard(data);
						// A card is shown only when the parser returns one. Each poll that
						// succeeds opens a new accept dialog.
						if (card != null) {
							showAcceptDialog(card);
						}
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("TAG", volleyError.getMessage(), volleyError);
			}
		});
		MyApplication.getRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * The poll is keyed by the logged-in user's id rather than the card id. No code check is done;
	 * any response with a "data" object goes on to the result dialog.
	 */
	private void sendExchangeResultRequest() {
		String uri = "http://203.0.113.1/p-api/card/rel/submit/getMsg" +
				"?custId=" + MyApplication.getLoginUser().getId();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(uri,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				if (jsonObject != null) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						String result = data.optString("result");
						Card card = CardParser.parseCard(data.optJSONObject("card"));
						showExchangeResultDialog(card, result);
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				UPLog.e(volleyError.getMessage());
			}
		});
		MyApplication.getRequestQueue().add(jsonObjectRequest);
	}

	private void showAcceptDialog(final Card card) {
		UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
		dialog.setTitle(R.string.card_exchange);
		dialog.setMessage(getString(R.string.accept_exchange_msg, card.getName()));
		dialog.setLeftButton(R.string.dialog_accept, new UIAlertDialog.OnButtonClickListener() {
			@Override
			public void onClick(View view) {
				acceptExchangeRequest(card, TYPE_SURE);

			}
		}).setRightButton(R.string.cancel, new UIAlertDialog.OnButtonClickListener() {
			@Override
			public void onClick(View view) {
				acceptExchangeRequest(card, TYPE_CANCEL);
			}
		}).show();
	}

	/**
	 * Posts this card's id, the requesting card's id and the chosen type. The loading dialog is
	 * dismissed on both the success and the error path.
	 */
	private void acceptExchangeRequest(final Card card, final String type) {
		showLoadingDialog();
		String url = "http://203.0.113.1/p-api/card/rel/submit";

		Map<String, String> postParams = new HashMap();
		postParams.put("cardId", cardId);
		postParams.put("targetCardId", String.valueOf(card.getCardId()));
		postParams.put("type", type);

		Request<JSONObject> request = new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				dismissLoadingDialog();
				if (response != null) {
					int code = response.optInt("code", 500);
					if (code == 0) {
						showAcceptSuccessDialog(card, type);
					}
				}
			}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissLoadingDialog();
				UPLog.e(error.getMessage());
			}
		}, postParams);
		MyApplication.getRequestQueue().add(request);
	}

	private void showAcceptSuccessDialog(final Card card, final String type) {
		// A decline gets no confirmation dialog; only an accepted exchange is shown.
		if (TYPE_SURE.equals(type)) {
			UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
			dialog.setTitle(R.string.card_exchange);
			dialog.setMessage(getString(R.string.accept_exchange_success, card.getName()));
			dialog.setCenterButton(R.string.dialog_ok,null);
			dialog.show();
		}
	}

	/**
	 * Latitude and longitude are sent as decimal strings built by concatenating them with "".
	 */
	private void reportLocation(BDLocation location) {
		Map<String, String> postParams = new HashMap();
		postParams.put("cardId", cardId);
		postParams.put("lat", "" + location.getLatitude());
		postParams.put("lng", "" + location.getLongitude());

		UPLog.d(""  + "lat:" + location.getLatitude() + ",lng:" + location.getLongitude()) ;

		String uri = "http://203.0.113.1/p-api/card/radar/report";
		Request<JSONObject> request = new NormalPostRequest(uri,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					UPLog.d(response.toString());
					int code = response.optInt("code", 500);
					if (code == 0) {
						JSONArray cardList = response.optJSONArray("data");
						List<Card> cards = CardParser.parseList(cardList);
						if (cards != null) {
							// 添加新增用户
							for (Card card : cards) {
								// The contains checks here and below depend on Card's equals,
								// since they compare cards from two separate parses.
								if (!scanCards.contains(card)) {
									addCard(card);
								}
							}

							// 删除已经移出的
							for (int i = 0; i <scanCards.size(); i++) {
								Card card = scanCards.get(i);
								if (!cards.contains(card)) {
									scanCards.remove(i);
									// its place is free again (-1: it was put at 0,0 when none was)
									int point = points.indexOf(scanCardView.get(card.getCardId()).getTag());
									if (point >= 0) {
										pointsOK.set(point, true);
									}
									// The view has to be looked up before it is removed from
									// scanCardView; after that, the id no longer maps to it.
									contianer.removeView(scanCardView.get(card.getCardId()));
									scanCardView.remove(card.getCardId());
									i--;
								}
							}
						}
					}
				}
			}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
			}
		}, postParams);
		MyApplication.getRequestQueue().add(request);
	}

	/**
	 * The card is registered in scanCards and scanCardView before its view is placed. The next
	 * report diff relies on this to avoid adding it twice.
	 */
	private void addCard(final Card card) {
		int avatarSize = DensityUtil.dip2px(AVATAR_SIZE);
		scanCards.add(card);
		// The view is inflated against the container only for its layout params and is attached
		// later by addView.
		View cardView = getLayoutInflater().inflate(R.layout.radar_avatar, contianer, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
		scanCardView.append(card.getCardId(), cardView);
		final ImageView imageView = (ImageView) cardView.findViewById(R.id.avatar);
		TextView textView = (TextView) cardView.findViewById(R.id.name);
		textView.setText(card.getName());

		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					Bitmap bitmap = BitmapUtil.convertCircelBitmap(response.getBitmap());
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.portrait_default_icon);
				}
			}
		};
		MyApplication.getImageLoader().get(card.getThumb(), listener);

		// The returned cell array becomes the view's tag so the removal path can free that cell.
		// setX and setY place the view's top-left corner on the cell.
		Integer[] margin = calcMargin();
		cardView.setTag(margin);
		cardView.setX(margin[0]);
		cardView.setY(margin[1]);
		cardView.setLayoutParams(layoutParams);
		contianer.addView(cardView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showExchangeDialog(card);

			}
		});
	}

	/**
	 * Picks a random index and returns it if that cell is free, marking it taken; otherwise it
	 * tries again with a new random index. When no cell is free it returns {0,0} at once. This
	 * also covers an empty points list, so get(j) is never reached on an empty list.
	 */
	private Integer[] calcMargin() {
		int j = (int) (Math.random() * points.size());
		boolean isUse = false;
		for (Boolean aPointsOK : pointsOK) {
			isUse |= aPointsOK;
		}
		if (!isUse) {
			return new Integer[] {0, 0};
		}
		if (pointsOK.get(j)) {
			pointsOK.set(j, false);
			return points.get(j);
		} else {
			return calcMargin();
		}
	}

	/**
	 * Confirming sends the request; the cancel button has no listener, so it only closes the
	 * dialog.
	 */
	private void showExchangeDialog(final Card card) {
		UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
		dialog.setTitle(R.string.card_exchange);
		dialog.setMessage("确定添加 " + card.getName() + " 到名片夹吗?");
		dialog.setLeftButton(R.string.dialog_ok, new UIAlertDialog.OnButtonClickListener() {
			@Override
			public void onClick(View view) {
				sendExchangeRequest(card);

			}
		}).setRightButton(R.string.cancel, null).show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {


			}
		});
	}

	/**
	 * Both ids go in the query string of a GET request. On success, an extra result poll is posted
	 * at once instead of waiting for the next 3000 ms tick.
	 */
	private void sendExchangeRequest(Card card) {
		showLoadingDialog();
		String uri = "http://203.0.113.1/p-api/card/radar/send"
				+ "?cardId=" + cardId + "&targetCardId=" + card.getCardId();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(uri,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				dismissLoadingDialog();
				if (jsonObject != null) {
					int code = jsonObject.optInt("code", 500);
					if (code == 0) {
						showSendSuccessDialog();
						checkExchangeResultHandler.sendEmptyMessage(0);
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				dismissLoadingDialog();
				UPLog.e(volleyError.getMessage());
			}
		});
		MyApplication.getRequestQueue().add(jsonObjectRequest);
	}

	private void showSendSuccessDialog() {
		UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
		dialog.setTitle(R.string.card_exchange);
		dialog.setMessage("交换名片请求已发出，请耐心等待对方接受");
		dialog.setCenterButton(R.string.dialog_ok,null);
		dialog.show();
	}

	/**
	 * The exit request is queued on the application's shared request queue, and its callers do not
	 * wait for the reply.
	 */
	private void exitRadar() {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("cardId", cardId);

		Request<JSONObject> request = new NormalPostRequest("http://203.0.113.1/p-api/card/radar/exit",
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					try {
						response.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
			}
		}, postParams);
		MyApplication.getRequestQueue().add(request);
	}

	/**
	 * Exit is posted first, then the activity finishes without waiting for the reply.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_exit:
				exitRadar();
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		exitRadar();
		super.onBackPressed();
	}

	/**
	 * The server's result string is matched against the same two type values. Any other result
	 * shows no dialog.
	 */
	private void showExchangeResultDialog(Card card, String type) {
		if (TYPE_SURE.equals(type)) {
			UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
			dialog.setTitle(R.string.card_exchange);
			dialog.setMessage(getString(R.string.accept_exchange_success, card.getName()));
			dialog.setCenterButton(R.string.dialog_ok,null);
			dialog.show();
		} else if (TYPE_CANCEL.equals(type)) {
			UIAlertDialog dialog = new UIAlertDialog(RadarExchangeActivity.this);
			dialog.setTitle(R.string.card_exchange);
			dialog.setMessage(getString(R.string.accept_exchange_deny, card.getName()));
			dialog.setCenterButton(R.string.dialog_ok, null);
			dialog.show();
		}
	}
}
