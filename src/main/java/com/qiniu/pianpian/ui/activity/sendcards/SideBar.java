/*
 * Draws 27 labels in equal-height cells and maps a touch's y position to the same cell index.
 * mChoose holds the highlighted index, or -1 for none. It changes only when the finger moves into
 * a different cell, so the listener hears a letter once each time it is entered. Lifting or
 * cancelling clears the highlight and hides the TextView.
 */
package com.qiniu.pianpian.ui.activity.sendcards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z (and "#") index beside the contacts list. Touching or sliding over a letter reports it
 * and shows it in the given TextView until the finger lifts.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	private int mChoose = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a 540 px tall bar gives 540 / 27 = 20 px per letter.
		float cell = getHeight() / (float) LETTERS.length();
		// 80% of the cell height or of the width, whichever is smaller; a 20 px cell in a 40 px
		// wide bar gives 16 px.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length(); i++) {
			String letter = String.valueOf(LETTERS.charAt(i));
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.GRAY);
			float x = (getWidth() - mPaint.measureText(letter)) / 2;
			// The baseline sits 20% of a cell above that cell's bottom: with 20 px cells, letter 0
			// is drawn at y = 16.
			canvas.drawText(letter, x, cell * (i + 1) - cell * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// For example, y = 250 in a 540 px bar gives 250 / 540 * 27 = 12.5, truncated to 12, which
		// is "M". Just above the top, truncation gives 0 ("A"); past the bottom the index reaches
		// 27 and is ignored.
		int index = getHeight() == 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length());
		if (index != mChoose && index >= 0 && index < LETTERS.length()) {
			mChoose = index;
			String letter = String.valueOf(LETTERS.charAt(index));
			if (mListener != null) {
				mListener.onTouchingLetterChanged(letter);
			}
			if (mTextView != null) {
				mTextView.setText(letter);
				mTextView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
