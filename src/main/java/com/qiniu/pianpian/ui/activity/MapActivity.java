package com.qiniu.pianpian.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qiniu.pianpian.R;

/**
 * 地图界面: the card's address as title over a placeholder where the map would be drawn.
 */
public class MapActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity_layout);

		((TextView) findViewById(R.id.actionbarTitle)).setText(getIntent().getStringExtra("CARD_ADDRESS"));
		findViewById(R.id.actionbarBackBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
