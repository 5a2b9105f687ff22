/*
 * Feeds a list view of cards from a list that updateListView can swap whole. Each row shows a
 * round thumbnail fetched through the app-wide Volley ImageLoader, followed by name, duty, company
 * name and an update marker. Row views are recycled through a ViewHolder kept as the view's tag.
 * The holder remembers its thumbnail request, so a reused row cancels the request for the card it
 * showed before.
 */
package com.qiniu.pianpian.ui.activity.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.qiniu.pianpian.R;
import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.entity.Card;
import com.qiniu.pianpian.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 名片列表适配器
 * 
 */
public class CardsSortAdapter extends BaseAdapter {
	public static class ViewHolder {
		public ImageView cardIcon;
		public TextView cardName;
		public TextView cardPosition;
		public TextView cardAddress;
        public ImageView isUpdatedIcon;
        // The row's thumbnail request, cancelled when the row is reused for another card.
        public ImageLoader.ImageContainer thumbRequest;
	}
	
	LayoutInflater mInflater;
	private Context mContext;
	private List<Card> mList;

	
	public CardsSortAdapter(Context mContext, List<Card> list) {
		this.mContext = mContext;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing. A list that
		// is given is kept by reference, not copied.
		if (list == null) {
			this.mList = new ArrayList<Card>();
		} else {
			this.mList = list;
		}
	}
	
	/**
	 * 刷新ListView
	 * @param list
	 */
	public void updateListView(List<Card> list){   
		if (list == null) {
			mList = new ArrayList<Card>();
		} else {
			mList = list;
		}
		// Required after swapping mList so the view asks again for the count and the rows.
		notifyDataSetChanged();   //刷新
	}   
	

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.card_item_layout, null);
			holder.cardIcon = (ImageView) convertView.findViewById(R.id.card_icon);
			holder.cardName = (TextView) convertView.findViewById(R.id.card_name);
			holder.cardPosition = (TextView) convertView.findViewById(R.id.card_position);
			holder.cardAddress = (TextView) convertView.findViewById(R.id.card_company);
			holder.isUpdatedIcon= (ImageView) convertView.findViewById(R.id.is_updated_icon);

			// Tagging lets a recycled view give back its holder without repeating findViewById.
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
		}

		Card cardItem = mList.get(position);
		final ImageView imageView = holder.cardIcon;
		if (cardItem != null) {
			ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response,
									   boolean isImmediate) {
					// Volley's ImageLoader calls this at once with a null bitmap when the image is
					// not cached. The default portrait therefore shows until the real image
					// arrives and is cropped to a circle.
					if (response.getBitmap() != null) {
						Bitmap circleBitmap = BitmapUtil
								.convertCircelBitmap(response.getBitmap());
						imageView.setImageBitmap(circleBitmap);
					} else {
						imageView
								.setImageResource(R.drawable.portrait_default_icon);
					}
				}

				// Failures change nothing and leave whatever the immediate callback set.
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			};

			ImageLoader.ImageContainer thumbRequest = MyApplication.getImageLoader().get(cardItem.getThumb(), listener);
			// The old request is cancelled after the new one starts, so the row's earlier card can
			// no longer paint over this card's thumbnail.
			if (holder.thumbRequest != null) {
				holder.thumbRequest.cancelRequest();
			}
			holder.thumbRequest = thumbRequest;
			holder.cardName.setText(cardItem.getName());
			holder.cardPosition.setText(cardItem.getDuty());
			holder.cardAddress.setText(cardItem.getCname());
            if(cardItem.isUpdate()){
                holder.isUpdatedIcon.setVisibility(View.VISIBLE);
            }else{
                holder.isUpdatedIcon.setVisibility(View.GONE);
            }

        }
		return convertView;
	}

}
