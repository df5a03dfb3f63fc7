/*
 * Displays a resized, dialog-like activity listing promotion buttons and news items fetched for
 * the current player. onCreate reads the values forwarded by the float menu, picks a layout by
 * orientation, shrinks the window and binds views in initView. It then asks
 * GameviewHandlerUtils.floatInfo for a JSON board, whose callback fills the header and both grids.
 * A button click either opens a web window or launches or looks up an app, and a news click opens
 * its content in a web window. The floating button is hidden while this activity is resumed and
 * shown again when it finishes or is destroyed.
 */
package com.lorvelin.floatbutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalix.sdk.GameviewHandlerUtils;
import com.seltalix.sdk.HandlerCallback;
import com.skyme.util.ResUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WefareActivity extends Activity {

	private AsnycImageLoader loader = null;
	private ImageView userIcon, close;
	private GridView wefare_avd_item, wefare_board_item;
	private TextView user_name, wefare_go;
	private AdapterList lvAdapter;
	AdapterButton adapter;
	private List<HashMap<String, Object>> buttons, news;
	private static WindowManager mWindowManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		final int idn = bundle.getInt("idn");
		final String language = bundle.getString("language");
		final String zoneId = bundle.getString("zoneId");
		final String roleid = bundle.getString("roleid");
		final String SDK_SecretKEY = bundle.getString("SDK_SecretKEY");
		final  Boolean  isWifi= bundle.getBoolean("isWifi");
		int ori = bundle.getInt("ori");
		// An "ori" of 1 selects the landscape layout float_wefare_my, and 2 selects the portrait
		// layout float_wefare.
		if (ori == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.setContentView(ResUtils.getResId(getApplicationContext(), "float_wefare_my",
					"layout"));
		} else if (ori == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setContentView(ResUtils.getResId(getApplicationContext(), "float_wefare", "layout"));
		}


		// Resize Dialog
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // get screen size
		WindowManager.LayoutParams p = getWindow().getAttributes();

		// The window takes 80% of the screen height and 90% of its width, truncated to int; for
		// example, a 1080x1920 display gives width 972 and height 1536.
		p.height = (int) (d.getHeight() * (0.8));
		p.width = (int) (d.getWidth() * (0.9));
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.CENTER);
		// Resize Dialog End

		initView();
		// initView must already have run, since the callback writes into userIcon, user_name and
		// both grids. The board needs "ProfilePicture", "UserName", "data" and "data2"; any
		// missing key or bad entry throws, and the outer catch then skips everything after it.
		GameviewHandlerUtils.getInstance().floatInfo(idn, language, zoneId, roleid, SDK_SecretKEY, isWifi,
				new HandlerCallback<JSONObject>() {

					@Override
					public void run(JSONObject board) {

						List<HashMap<String, Object>> buttonList = new ArrayList<HashMap<String, Object>>();
						List<HashMap<String, Object>> newsList = new ArrayList<HashMap<String, Object>>();
						try {
							loadImage(userIcon, board.getString("ProfilePicture"),
									ResUtils.getResId(WefareActivity.this, "user_icon",
											"id"));

							user_name.setText(board.getString("UserName"));
							user_name.setTextColor(Color.parseColor("#FFFFFF"));

							// The array is final so the click listener can read each clicked
							// entry's ButtonType by position; positions match buttons because both
							// are filled in the same loop order.
							final JSONArray array = board.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject button = array.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("myUrl", button.getString("ButtonLink"));
								map.put("name", button.getString("ButtonName"));
								map.put("picImg", button.getString("ButtonImage"));
								map.put("type", button.getInt("ButtonType"));
								buttonList.add(map);
								// The adapter and click listener are rebuilt on every pass, so
								// after the last entry the grid shows the full list; an empty
								// array leaves the grid without an adapter.
								buttons = buttonList;
								adapter = new AdapterButton(WefareActivity.this, buttons);

								wefare_avd_item.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								wefare_avd_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										try {
											// 按被点击的那一项判断按钮类型
											JSONObject clicked = array.getJSONObject(position);
											// Type 1 treats ButtonLink as a page URL for the web
											// window, types 0 and 2 treat it as a package name,
											// and any other type does nothing.
											if (clicked.getInt("ButtonType") == 1) {
												FloatWindowWebViews.getInstence().showWebWindow(
														WefareActivity.this,
														view,
														buttons.get(position).get("myUrl")
																.toString());
											} else if (clicked.getInt("ButtonType") == 0
													|| clicked.getInt("ButtonType") == 2) {
												String packageName = buttons.get(position).get("myUrl")
														.toString();
												PackageManager packageManager = getApplicationContext()
														.getPackageManager();
												Intent intent = packageManager
														.getLaunchIntentForPackage(packageName);

												FloatWindowSmallView.smallWindowLayout
														.getBackground().setAlpha(250);
												// getLaunchIntentForPackage returns null when the
												// package has no launchable entry, for instance when
												// it is not installed; in that case the market
												// details URI built from the package name is opened
												// instead.
												if (intent != null) {
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
												} else {

													Intent marketIntent = new Intent(
															Intent.ACTION_VIEW);
													marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													marketIntent.setData(Uri
															.parse("market://details?id="
																	+ packageName));
													startActivity(marketIntent);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});

							}

							// News entries follow the same pattern: the adapter and listener are
							// reassigned for each item, and a click shows that item's
							// "newsContent" in a web window.
							JSONArray array2 = board.getJSONArray("data2");
							for (int i = 0; i < array2.length(); i++) {
								JSONObject newsItem = array2.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("NewsThumb", newsItem.getString("NewsThumb"));
								map.put("subject", newsItem.getString("subject"));
								map.put("newsContent", newsItem.getString("newsContent"));
								newsList.add(map);
								news = newsList;

								lvAdapter = new AdapterList(WefareActivity.this, news);

								wefare_board_item.setAdapter(lvAdapter);
								wefare_board_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

										FloatWindowWebViews.getInstence().showWebWindow(
												WefareActivity.this, view,
												news.get(position).get("newsContent").toString());

									}
								});
							}

						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
	}

	/**
	 * Binds views by resource name, and the close icon finishes the activity and restores the
	 * floating button. Both grids get a vertical spacing of 6, the button grid also a horizontal
	 * spacing of 6, and transparent selectors remove the click highlight.
	 */
	private void initView() {

		loader = new AsnycImageLoader();
		userIcon = (ImageView) findViewById(ResUtils.getResId(getApplicationContext(),
				"user_icon", "id"));// 用户头像
		close = (ImageView) findViewById(ResUtils.getResId(getApplicationContext(), "close",
				"id"));// 关闭
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				WefareActivity.this.finish();
				FloatWindowSmallView.smallWindowLayout.setVisibility(View.VISIBLE);
			}
		});
		user_name = (TextView) findViewById(ResUtils.getResId(getApplicationContext(),
				"user_name", "id"));// 用户名
		wefare_avd_item = (UnScrollGridView) findViewById(ResUtils.getResId(getApplicationContext(),
				"wefare_avd_item", "id"));// 广告位
		wefare_avd_item.setVerticalSpacing(6);
		wefare_avd_item.setHorizontalSpacing(6);
		wefare_go = (TextView) findViewById(ResUtils.getResId(getApplicationContext(),
				"wefare_go", "id"));
		wefare_board_item = (GridView) findViewById(ResUtils.getResId(getApplicationContext(),
				"wefare_board_item", "id"));// 公告新闻
		wefare_board_item.setVerticalSpacing(6);
		wefare_avd_item.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去掉点击高亮
		wefare_board_item.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去掉点击高亮
	}

	/**
	 * Looks up the ImageView with the given id inside view; with userIcon that is the view itself.
	 * A drawable already in the loader's cache comes back at once and is set below, otherwise the
	 * callback sets it when loading completes.
	 */
	public void loadImage(final View view, final String picurl, final int id) {
		ImageView imageView = (ImageView) view.findViewById(id);
		// 延迟,同时赋予一个回调函数

		Drawable cacheImage = loader.loadDrawable(picurl, new AsnycImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {

				imageView.setImageDrawable(imageDrawable);
			}

		});

		// 如果缓存过就会直接返回图片(下次在进入此列表时,会直接返回图片)
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * Fetches the WindowManager once and keeps it in a static field for later calls.
	 */
	private static WindowManager getWindowManager(Context context) {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}

	@Override
	protected void onResume() {
		// Hides the floating button each time this activity comes to the front.
		FloatWindowSmallView.smallWindowLayout.setVisibility(View.GONE);
		super.onResume();
	}

	/**
	 * Both onDestroy and finish restore the floating button, so it reappears whichever way the
	 * activity closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FloatWindowSmallView.smallWindowLayout.setVisibility(View.VISIBLE);
	}


	@Override
	public void finish() {
		super.finish();
		FloatWindowSmallView.smallWindowLayout.setVisibility(View.VISIBLE);
	}
}
