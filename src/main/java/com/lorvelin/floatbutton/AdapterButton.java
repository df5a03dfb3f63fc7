/*
 * Adapts a list of maps into popup item views, each showing the map's "name" text and an image
 * fetched from its "picImg" URL through an AsnycImageLoader. Layout and view ids are resolved by
 * name through ResUtils at runtime. loadImage shows the loader's returned drawable at once when
 * there is one; otherwise the callback sets the image when loading finishes.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.skyme.util.ResUtils;

import java.util.HashMap;
import java.util.List;

public class AdapterButton extends BaseAdapter {
	private List<HashMap<String, Object>> myData;
	LayoutInflater inflater;
	Context context;
	Bitmap bitmap;
	private AsnycImageLoader loader = null;
	private PopupWindow popupWindow;
	int orientations;
	public AdapterButton(Context mContext,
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
		// Returns the position itself, not the map, so callers that need the row data must index
		// myData directly.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// contentView is not used, so every call inflates a new item_popu view and a recycled row
		// is never reused.
		View view = inflater.inflate(ResUtils.getResId(context, "item_popu", "layout"), null);
		LinearLayout layout = (LinearLayout) view.findViewById(ResUtils.getResId(context, "item", "id"));
		TextView tv = (TextView) view.findViewById(ResUtils.getResId(context, "xiaodou", "id"));
		// toString throws NullPointerException if an entry has no "picImg" or "name" value.
		String imgUrl = myData.get(position).get("picImg").toString();
		loadImage(view, imgUrl, ResUtils.getResId(context, "img", "id"));
		tv.setText(myData.get(position).get("name").toString());
		return view;
	}

	public void loadImage(View v, final String url, int id) {
		final ImageView imageView = (ImageView) v.findViewById(id);
		Drawable cacheImage = loader.loadDrawable(url,
				new AsnycImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable drawable) {
						imageView.setImageDrawable(drawable);

					}

				});
		// When loadDrawable returns a drawable it is shown straight away; otherwise the view shows
		// it only after imageLoaded runs.
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

}
