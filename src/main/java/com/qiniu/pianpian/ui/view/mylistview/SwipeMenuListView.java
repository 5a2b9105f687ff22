/*
 * Extends ListView with a header pull, a row swipe and paging footers, all fed by one touch
 * stream. track() runs from both onInterceptTouchEvent and onTouchEvent and, on the first move
 * past the touch slop, decides whether a sideways swipe opens a row's menu or a downward drag
 * pulls the header. The header is hidden or revealed through its top padding; mState moves through
 * done, pull, release and refreshing, and the caller ends a refresh with onRefreshComplete.
 * setAdapter wraps the caller's adapter in MenuAdapter, which turns each row into a SwipeRow whose
 * buttons come from the SwipeMenuCreator.
 */
package com.qiniu.pianpian.ui.view.mylistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.pianpian.R;

/**
 * A ListView with a pull-to-refresh header (so item click positions start at 1), a load-more
 * footer, a footer with the total, and a menu per row that a swipe to the left opens. Menu taps
 * report the row's position in the adapter, without the header.
 */
public class SwipeMenuListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * DONE hides the header. PULL and RELEASE follow the finger with their own tip. REFRESHING
     * shows the header fully, with the progress view, until onRefreshComplete.
     */
    private static final int STATE_DONE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;
    /**
     * Which gesture owns the current touch; it is fixed on the first move past the slop and
     * cleared on up or cancel.
     */
    private static final int MODE_NONE = 0, MODE_SWIPE = 1, MODE_PULL = 2;

    private final View mHeader;
    private final TextView mHeaderTip;
    private final View mHeaderProgress;
    /**
     * Measured once with unspecified specs, so the height is known before any layout; a top
     * padding of minus this height hides the header.
     */
    private final int mHeaderHeight;
    private final View mLoadMoreBtn;
    private final View mLoadingLayout;
    private final TextView mTotalView;
    private final int mTouchSlop;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnRefreshListener mOnRefreshListener;
    private OnLoadListener mOnLoadListener;
    /**
     * The number of rows a full page holds; setResultSize compares each result against it.
     */
    private int mPageSize = 10;
    private int mState;
    private int mMode = MODE_NONE;
    private float mDownX, mDownY;
    /**
     * mTouchRow is the SwipeRow under the last down, or null over the header, a footer or empty
     * space. mOpenRow is the row whose menu is open, so the next down elsewhere can close it.
     */
    private SwipeRow mTouchRow, mOpenRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeader = inflater.inflate(R.layout.cards_listview_pull_to_refresh_header, this, false);
        mHeaderTip = (TextView) mHeader.findViewById(R.id.tip);
        mHeaderProgress = mHeader.findViewById(R.id.loading);
        mHeader.measure(0, 0);
        mHeaderHeight = mHeader.getMeasuredHeight();
        // Set to DONE before the header is added, so it starts hidden by its negative padding.
        setState(STATE_DONE);
        addHeaderView(mHeader, null, false);

        View footer = inflater.inflate(R.layout.cards_listview_footer_layout, this, false);
        mLoadMoreBtn = footer.findViewById(R.id.click_load_more_data_btn);
        mLoadingLayout = footer.findViewById(R.id.loading_layout);
        mLoadMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no load listener the button does nothing. With one, the button gives way to
                // the loading layout until onLoadComplete hides it; the button itself comes back
                // only through setResultSize.
                if (mOnLoadListener != null) {
                    mLoadMoreBtn.setVisibility(GONE);
                    mLoadingLayout.setVisibility(VISIBLE);
                    mOnLoadListener.onLoad();
                }
            }
        });
        addFooterView(footer, null, false);
        mTotalView = (TextView) inflater.inflate(R.layout.cards_listview_footer_count_layout, this, false);
        // A second footer below the load-more one; setTotalCount writes its text.
        addFooterView(mTotalView, null, false);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * A full page may have more behind it, so the load-more button shows; a shorter one is the end.
     */
    public void setResultSize(int resultSize) {
        // With a page size of 10, a result of 10 shows the button and a result of 7 hides it.
        mLoadMoreBtn.setVisibility(resultSize >= mPageSize ? VISIBLE : GONE);
    }

    public void onLoadComplete() {
        // Hides only the loading row; the load-more button is left to setResultSize.
        mLoadingLayout.setVisibility(GONE);
    }

    public void onRefreshComplete() {
        // Returning to DONE also snaps the header back to hidden.
        setState(STATE_DONE);
    }

    public void setTotalCount(int total) {
        // The total is formatted into the cards_sum_num string resource.
        mTotalView.setText(getContext().getString(R.string.cards_sum_num, total));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The ListView sees the wrapper, and because headers and footers are added, getAdapter
        // returns the ListView's own wrapper around MenuAdapter rather than the caller's adapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting lets a swipe or a pull take over events that a child row had begun to
        // receive.
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same tracking runs for events that reach the list itself. ACTION_DOWN always returns
        // false from track, so the ListView still handles the down.
        return track(ev) || super.onTouchEvent(ev);
    }

    /**
     * Returns true while a horizontal swipe on a row or a pull on the header owns the gesture.
     */
    private boolean track(MotionEvent ev) {
        // dx and dy are measured from the last down; on ACTION_DOWN itself they are computed but
        // not used.
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mMode = MODE_NONE;
                // pointToPosition counts the header. Subtracting the first visible position gives
                // the child index, and a miss (-1) gives a negative index, for which getChildAt
                // returns null.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                // A down on any other row, the header or a footer closes the open menu. A down on
                // the open row keeps it open, so its buttons can be tapped.
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    mOpenRow.setOpen(false);
                    mOpenRow = null;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_NONE) {
                    // A swipe needs a row and more sideways than vertical movement. A pull needs a
                    // downward move while the list is at its top and no refresh is running. With a
                    // slop of 8, dx -20 and dy 5 is a swipe, while dx 3 and dy 30 at the top is a
                    // pull.
                    if (mTouchRow != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mMode = MODE_SWIPE;
                    } else if (dy > mTouchSlop && dy > Math.abs(dx) && mState != STATE_REFRESHING
                            && getFirstVisiblePosition() == 0) {
                        mMode = MODE_PULL;
                    } else {
                        // Below the slop, or in any other direction, normal list scrolling keeps
                        // the gesture.
                        return false;
                    }
                    // The list's own press, click and scroll handling ends here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mMode == MODE_SWIPE) {
                    // Any leftward offset opens the menu and any rightward one closes it; no
                    // partial slide is drawn.
                    mTouchRow.setOpen(dx < 0);
                    mOpenRow = dx < 0 ? mTouchRow : null;
                } else {
                    // The header follows half the finger's way; past its own height it refreshes.
                    int top = (int) (dy / 2) - mHeaderHeight;
                    // With a header height of 100, a drag of 150 gives a top of -25 and PULL, and
                    // a drag of 200 gives 0 and RELEASE.
                    mHeader.setPadding(0, top, 0, 0);
                    int state = top >= 0 ? STATE_RELEASE : STATE_PULL;
                    // setState runs only when the state changes, so the tip is not reset on every
                    // move.
                    if (state != mState) {
                        setState(state);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up or cancel is consumed only when a swipe or a pull owned the gesture, so a
                // plain tap still reaches the list as a click.
                boolean owned = mMode != MODE_NONE;
                if (mMode == MODE_PULL) {
                    // A pull released in RELEASE, with a listener set, refreshes and keeps the
                    // header shown; any other release hides the header again.
                    if (mState == STATE_RELEASE && mOnRefreshListener != null) {
                        setState(STATE_REFRESHING);
                        mOnRefreshListener.onRefresh();
                    } else {
                        setState(STATE_DONE);
                    }
                }
                mMode = MODE_NONE;
                return owned;
            default:
                // Other actions, such as extra pointers, are consumed only while a swipe or pull
                // owns the gesture.
                return mMode != MODE_NONE;
        }
    }

    private void setState(int state) {
        mState = state;
        // PULL and DONE both show the pull-to-refresh tip.
        mHeaderTip.setText(state == STATE_RELEASE ? R.string.release_to_refresh
                : state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh);
        mHeaderProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        // PULL and RELEASE keep the padding that track set. DONE hides the header by its full
        // height, and REFRESHING shows it exactly.
        if (state == STATE_DONE || state == STATE_REFRESHING) {
            mHeader.setPadding(0, state == STATE_DONE ? -mHeaderHeight : 0, 0, 0);
        }
    }

    /**
     * A row: the adapter's view and, beside it, the menu strip that is hidden until opened.
     */
    private class SwipeRow extends LinearLayout {

        private final View mContentView;
        private final View mMenuView;
        /**
         * Adapter position of the item this row currently shows, without the header; it is reset
         * on every bind and passed to OnMenuItemClickListener.
         */
        private int mRowPosition;

        SwipeRow(View content) {
            super(SwipeMenuListView.this.getContext());
            mContentView = content;
            // A zero width with weight 1 lets the content take whatever width the menu strip
            // leaves, which is the whole row while the strip is gone.
            addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            final SwipeMenu menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) {
                // Called once per new SwipeRow, with no position, so a recycled row keeps the menu
                // it was built with.
                mMenuCreator.create(menu);
            }
            LinearLayout strip = new LinearLayout(menu.mContext);
            for (int i = 0; i < menu.mItems.size(); i++) {
                SwipeMenuItem item = menu.mItems.get(i);
                ImageView button = new ImageView(item.mContext);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setBackgroundResource(item.mBackgroundRes);
                button.setImageResource(item.mIconRes);
                // A final copy for the listener: the item's index in the order the creator added
                // items.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mRowPosition, menu, index)) {
                            setOpen(false);
                        }
                    }
                });
                // Each button is item.mWidth pixels wide, so an item whose width was never set
                // gets 0 and takes no space.
                strip.addView(button, new LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
            }
            mMenuView = strip;
            // Every row starts with its menu closed.
            mMenuView.setVisibility(GONE);
            addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void setOpen(boolean open) {
            mMenuView.setVisibility(open ? VISIBLE : GONE);
        }
    }

    /**
     * Hands everything on to the caller's adapter and wraps each of its row views in a SwipeRow.
     */
    private class MenuAdapter extends BaseAdapter {

        private final ListAdapter mInner;

        MenuAdapter(ListAdapter inner) {
            mInner = inner;
        }

        @Override
        public int getCount() {
            return mInner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mInner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mInner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mInner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mInner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mInner.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return mInner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the inner adapter, so its notifyDataSetChanged reaches the
            // ListView without passing through the wrapper.
            mInner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mInner.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come from this adapter's own rows, so the cast holds; the inner
            // content view is handed back to the caller's adapter for reuse.
            SwipeRow row = (SwipeRow) convertView;
            View content = mInner.getView(position, row == null ? null : row.mContentView, parent);
            // When the caller's adapter returns a view other than the recycled content, a new
            // SwipeRow wraps it, since a view can have only one parent; the old row is dropped.
            if (row == null || row.mContentView != content) {
                row = new SwipeRow(content);
            }
            // A row view bound to another item starts closed.
            row.mRowPosition = position;
            row.setOpen(false);
            // An open row that is rebound was just closed above, so it stops being tracked as
            // open.
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }
    }
}
