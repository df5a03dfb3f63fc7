/*
 * Draggable 50 dp floating button placed in its own window through WindowManager. A drag moves the
 * window to the finger's raw screen position minus the touch offset inside the view. On release
 * the window snaps to the left or right screen edge at the same height. A release at exactly the
 * press point counts as a tap and opens the FloatWindowWefareView popup with the stored SDK
 * parameters. setParams must be given the window's LayoutParams before any touch, because moves
 * and releases write to them. The inflated layout is published in the static smallWindowLayout,
 * which other classes read and change.
 */
package com.lorvelin.floatbutton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.seltalix.sdk.DensityUtil;
import com.seltalix.sdk.ScreenUtils;
import com.skyme.util.ResUtils;

import java.lang.reflect.Field;

/**
 * 浮动小窗口
 */
public class FloatWindowSmallView extends LinearLayout{

	/**
	 * 记录小悬浮窗的高度
	 */
	public static int windowViewHeight;
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int windowViewWidth;
	
	/**
	 * 记录系统状态栏的高度
	 */
	private static int statusBarHeight;
	
	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager;
	
	/**
	 * Static, so it refers to the layout of the most recently built view. CloseActivity and
	 * FloatWindowService use it directly.
	 */
	public static RelativeLayout smallWindowLayout;
	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;
	
	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float xInScreen;
	
	/**
	 * 记录当前手指是否按下的状态，按下true。
	 */
	private boolean isPressed;
	
	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float yInScreen;
	
	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float xDownInScreen;
	
	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float yDownInScreen;
	
	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float xInView;
	
	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float yInView;
	int orientation;
	Boolean isWifi;
	Context context;
	int idn;
	String language,zoneId,roleid,SDK_SecretKEY;
	
	public FloatWindowSmallView(Context context,int idn,int orientation,String language,String zoneId,String roleid,String SDK_SecretKEY,Boolean isWifi) {
		super(context);
		this.orientation=orientation;
		this.context = context;
		this.idn=idn;
		this.language=language;
		this.zoneId=zoneId;
		this.roleid=roleid;
		this.SDK_SecretKEY=SDK_SecretKEY;
		this.isWifi=isWifi;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(ResUtils.getResId(context, "float_windowa_small", "layout"), this);
		smallWindowLayout =(RelativeLayout) findViewById(ResUtils.getResId(context, "small_window_layout", "id"));
		// Both sides are 50 dp in pixels and are set again on each construction; at density 3.0
		// that is 150 px.
		windowViewWidth = DensityUtil.dip2px(context, 50);
		windowViewHeight = DensityUtil.dip2px(context,50);
		// The background starts at alpha 180 of 255, partly transparent; a tap raises it to 255.
		smallWindowLayout.getBackground().setAlpha(180);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isPressed = true;
			// 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY() - getStatusBarHeight();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			break;
		case MotionEvent.ACTION_UP:
			isPressed = false;
			// 手指抬起时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			// A release at exactly half the screen width, for example x 540 on a 1080-wide screen,
			// matches neither branch. The window then stays where the drag left it and no tap is
			// handled.
			if (xInScreen < ScreenUtils.getScreenW()/2) {
				// 手指在屏幕左半边时，将悬浮窗贴靠到屏幕左侧，纵坐标不变
				mParams.x = 0;
				// Subtracting the touch offset keeps the window's top where the drag put it: a
				// finger at y 800 with an offset of 20 gives y 780.
				mParams.y = (int) (yInScreen - yInView);
				windowManager.updateViewLayout(this, mParams);
				// 如果手指离开屏幕时，xDownInScreen和xInScreen相等，且yDownInScreen和yInScreen相等，则视为触发了单击事件。
				if (xDownInScreen == xInScreen && yDownInScreen == yInScreen) {
					smallWindowLayout.getBackground().setAlpha(255);
					// On the left edge the popup gets an x offset of +50 dp and a y offset of −50
					// dp. The right-edge branch passes −100 dp for x instead.
					FloatWindowWefareView.getInstence().showPopupWindow(context,smallWindowLayout.getRootView(),orientation,DensityUtil.dip2px(getContext(), 50),-DensityUtil.dip2px(getContext(), 50),idn,language,zoneId,roleid,SDK_SecretKEY,isWifi);
				}
			} else if(xInScreen > ScreenUtils.getScreenW()/2){
				// 手指在屏幕右半边时，将悬浮窗贴靠到屏幕右侧，纵坐标不变
				mParams.x = ScreenUtils.getScreenW();
				mParams.y = (int) (yInScreen - yInView);
				windowManager.updateViewLayout(this, mParams);
				if (xDownInScreen == xInScreen && yDownInScreen == yInScreen) {
					smallWindowLayout.getBackground().setAlpha(255);
					FloatWindowWefareView.getInstence().showPopupWindow(context,smallWindowLayout.getRootView(),orientation,-DensityUtil.dip2px(getContext(), 50)*2,-DensityUtil.dip2px(getContext(), 50),idn,language,zoneId,roleid,SDK_SecretKEY,isWifi);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			// 手指移动的时候更新小悬浮窗的位置
			updateViewPosition();
			break;
		}
		// Returning true consumes every event, so ACTION_MOVE and ACTION_UP keep arriving after
		// ACTION_DOWN.
		return true;
	}

	/**
	 * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
	 * 
	 * @param params
	 *            小悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Example: with the finger at raw x 400 and pressed 25 px into the view, the window's x
		// becomes 375, so the same point of the button stays under the finger.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// The reflective lookup runs once and its static result is shared by all instances. If the
		// lookup fails, the height stays 0, the lookup is tried again on the next call, and y
		// values are not shifted.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int resId = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

}
