/*
 * Builds the settings tab. A checkbox mirrors the save-to-contacts setting and writes it back
 * through SettingsUtils. Three rows open the about page, the feedback page, or a share through
 * WeiXinShareEntity. The fragment handles these row clicks itself in onClick, switching on the
 * view id.
 */
package com.qiniu.pianpian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.entity.WeiXinShareEntity;
import com.qiniu.pianpian.util.SettingsUtils;

/**
 * 设置界面
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	private CheckBox mSaveNumToContactsCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_fragment_layout, container, false);

		// INVISIBLE hides the back button but keeps its space in the layout, unlike GONE.
		view.findViewById(R.id.actionbarBackBtn).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.actionbarTitle)).setText(R.string.tab_setting_text);

		mSaveNumToContactsCheckBox = (CheckBox) view.findViewById(R.id.save_num_to_contacts_checkbox);
		// The checked state is set before the listener is attached, so this first setChecked does
		// not write the same value back to the settings.
		mSaveNumToContactsCheckBox.setChecked(SettingsUtils.isNeedSaveToContacts(getActivity()));
		mSaveNumToContactsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsUtils.setNeedSaveToContacts(getActivity(), isChecked);
			}
		});

		view.findViewById(R.id.about).setOnClickListener(this);
		view.findViewById(R.id.feedback).setOnClickListener(this);
		view.findViewById(R.id.share).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.feedback:
			startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		case R.id.share:
			// A new share entity is built on the hosting activity for each tap.
			new WeiXinShareEntity(getActivity()).postShare();
			break;
		default:
			break;
		}
	}
}
