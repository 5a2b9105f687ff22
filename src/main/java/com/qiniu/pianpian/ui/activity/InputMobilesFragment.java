/*
 * Collects mobile numbers typed by the user into a list shown below the input. onCreateView
 * inflates the layout and then binds the views, the add button's listener and the adapter, in that
 * order, because the listener and the adapter both use views found by initView. Each click trims
 * the input and refuses an empty entry with a toast. It skips a number already listed, and
 * otherwise appends the number and refreshes the list.
 */
package com.qiniu.pianpian.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.adapter.MobilesAdapter;

import java.util.ArrayList;
import java.util.List;

public class InputMobilesFragment extends Fragment{

    private static final String TAG = InputMobilesFragment.class.getSimpleName();

    private EditText mMobileInput;
    private Button mAddBtn;
    private ListView mListView;
    private MobilesAdapter mAdapter;

    /**
     * Starts empty for each new fragment instance; the adapter is built over it on the first
     * setAdapter call.
     */
    private ArrayList<String> mMobilesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.input_mobile_fragment_layout, container, false);
        initView(view);
        initListener();
        setAdapter();
        return view;
    }

    private void initView(View view) {
        mMobileInput = (EditText) view.findViewById(R.id.mobile_input);
        mAddBtn = (Button) view.findViewById(R.id.add_btn);
        mListView = (ListView) view.findViewById(R.id.contacts_listview);
    }

    private void initListener() {

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mMobileInput.getText().toString().trim();
                checkAndAddMobile(mobile);
            }
        });

    }

    /**
     * The first call, from onCreateView, creates the adapter over mMobilesList; each later call,
     * after an add, only asks it to redraw.
     */
    private void setAdapter() {
        if(mAdapter == null){

            mAdapter = new MobilesAdapter(getActivity(), mMobilesList);
            mListView.setAdapter(mAdapter);
        }
        else{
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Trimming happens in the click listener, so an input of spaces arrives here as "" and takes
     * the toast branch; adding "123" twice keeps one entry, since contains matches the exact
     * string.
     */
    private void checkAndAddMobile(String mobile) {

        if(!TextUtils.isEmpty(mobile)){
            if(!mMobilesList.contains(mobile)){
                mMobilesList.add(mobile);
                setAdapter();
            }
        }
        else{
            Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes edit this fragment's list.
     */
    public List<String> getAddedMobiles(){
        return mMobilesList;
    }
}
