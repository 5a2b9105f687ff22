/*
 * Shows a card's two photos, taken from the CARD_IMG1_URL and CARD_IMG2_URL extras, through the
 * app's shared Volley ImageLoader and its memory cache.
 */
package com.qiniu.pianpian.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;

/**
 * 名片大图: the card's front and, if any, back photo.
 */
public class ShowBigImageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_image_activity_layout);

		showImage((ImageView) findViewById(R.id.img), getIntent().getStringExtra("CARD_IMG1_URL"));
		showImage((ImageView) findViewById(R.id.img2), getIntent().getStringExtra("CARD_IMG2_URL"));
	}

	private void showImage(ImageView imageView, String url) {
		// A null or empty URL hides that ImageView entirely, so a card without a second photo
		// shows only the first.
		if (TextUtils.isEmpty(url)) {
			imageView.setVisibility(View.GONE);
			return;
		}
		// The listener shows loading_default_big while the image loads and loading_error_big if it
		// fails. Repeat URLs can be answered from the shared cache without a request.
		MyApplication.getImageLoader().get(url, ImageLoader.getImageListener(imageView,
				R.drawable.loading_default_big, R.drawable.loading_error_big));
	}
}
