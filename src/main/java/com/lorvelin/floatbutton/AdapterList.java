/*
 * Adapts a list of maps into list rows that show each map's "subject" text. It uses the
 * view-holder pattern, so a recycled row skips inflation and id lookups. Layout and view ids are
 * resolved by name through ResUtils. loadImage follows the same returned-drawable-or-callback path
 * as AdapterButton.
 */
package com.lorvelin.floatbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skyme.util.ResUtils;

import java.util.HashMap;
import java.util.List;

public class AdapterList extends BaseAdapter {
	private List<HashMap<String, Object>> myData;
	LayoutInflater inflater;
	Context context;
	Bitmap bitmap;
	private AsnycImageLoader loader = null;
	int orientations;
	public AdapterList(Context mContext,
			List<HashMap<String, Object>> myDatas) {
		context = mContext;
		myData = myDatas;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loader = new AsnycImageLoader();
	}

	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself rather than the map; callers read the row data from myData.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		View view = contentView;
		ViewHolder holder;
		// A null contentView triggers inflation and the id lookups. A recycled row carries its
		// ViewHolder in its tag, which is set below.
		if (view == null) {
			view = inflater.inflate(ResUtils.getResId(context, "item_lv", "layout"), null);
			holder = new ViewHolder();
			holder.tv = (TextView) view.findViewById(ResUtils.getResId(context,
					"lv_xiaodou", "id"));
			holder.lin = (RelativeLayout) view.findViewById(ResUtils.getResId(
					context, "lv_item", "id"));
			// The tag must be set here because the else branch casts getTag() back to ViewHolder.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The text is set on every call, recycled rows included, so a reused row never keeps the
		// subject of its previous position.
		holder.tv.setText(myData.get(position).get("subject").toString());
		// toString throws NullPointerException if a map has no "NewsThumb" value.
		String imgUrl = myData.get(position).get("NewsThumb").toString();
		return view;
	}

	/**
	 * Holds a row's child views so getView looks them up only once per inflated row.
	 */
	class ViewHolder {
		TextView tv;
		RelativeLayout lin;
		ImageView img;
	}

	/**
	 * Sets the image inside v at id from url: at once when loadDrawable returns a drawable,
	 * otherwise from the imageLoaded callback.
	 */
	public void loadImage(View v, final String url, int id) {
		final ImageView imageView = (ImageView) v.findViewById(id);
		Drawable cacheImage = loader.loadDrawable(url,
				new AsnycImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable drawable) {
						imageView.setImageDrawable(drawable);

					}

				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}
}
