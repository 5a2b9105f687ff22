/*
 * Shows the about screen: a title bar with a back button and a WebView that loads the about page
 * after passing its address through MyApplication.rewriteUrl. onCreate sets the layout before
 * initView looks views up, and initListener runs after initView because it uses the back button
 * found there. JavaScript is on for the page and file access is off; load progress is only logged.
 */
package com.qiniu.pianpian.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;

/**
 * 关于界面
 */
@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = AboutActivity.class.getSimpleName();

	private ImageView mTitleBackBtn;

	private TextView mTitleTextView;

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_layout);
		initData();
		initView();
		initListener();
	}

	private void initData() {

	}

	private void initView() {
		mTitleBackBtn = (ImageView) findViewById(R.id.actionbarBackBtn);
		mTitleTextView = (TextView) findViewById(R.id.actionbarTitle);
		mTitleTextView.setText(getResources().getText(R.string.about_title_text));

		mWebView = (WebView) findViewById(R.id.about_webView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final WebSettings settings = mWebView.getSettings();
		settings.setAllowFileAccess(false);

		mWebView.loadUrl(MyApplication.rewriteUrl("http://203.0.113.10/p-api/sys/about"));
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Progress arrives several times per load; only the value 100 is logged as
				// finished.
				if (progress == 100) {
					Log.d(TAG, "加载完成");
				} else {
					Log.d(TAG, "加载中");
				}

			}
		});
	}

	private void initListener() {
		mTitleBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the back button is registered with this listener, so no other id reaches the
		// switch.
		switch (view.getId()) {
			case R.id.actionbarBackBtn:
				this.finish();
				break;
			default:

				break;
		}
	}
}
