package com.qiniu.pianpian.ui.view.searchlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.pianpian.R;

/**
 * A ListView without header whose footer loads the next page by itself once it comes into view,
 * as long as the last page was full.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private final View mFooter;
    private final View mLoadingView;
    private final TextView mMoreView;
    private OnLoadListener mOnLoadListener;
    private int mPageSize = 10;
    private boolean mLoading;
    // Nothing is loaded before a first page has come.
    private boolean mFull = true;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = LayoutInflater.from(context).inflate(R.layout.search_listview_footer_layout, this, false);
        mLoadingView = mFooter.findViewById(R.id.loading);
        mMoreView = (TextView) mFooter.findViewById(R.id.more);
        setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Adds the footer once; later calls leave it as it is.
     */
    public void addFooterView() {
        if (getFooterViewsCount() == 0) {
            addFooterView(mFooter, null, false);
        }
    }

    public void setResultSize(int resultSize) {
        mFull = resultSize < mPageSize;
        mMoreView.setText(resultSize == 0 ? R.string.no_data : mFull ? R.string.load_full : R.string.loading);
    }

    public void onLoadComplete() {
        mLoading = false;
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mLoading && !mFull && mOnLoadListener != null && getFooterViewsCount() > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            mMoreView.setText(R.string.loading);
            mOnLoadListener.onLoad();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading is decided in onScroll, which also runs after each layout.
    }
}
