/*
 * Posts a status-bar notification built from the subject, content and ID string extras of each
 * start intent, and stops once its latest start is handled. The ID is parsed to an int and used as
 * the notification id, so a later start with the same ID replaces the earlier notification instead
 * of adding another. Tapping the notification opens MainActivity in a new task and clears the
 * notification. Nothing can bind to the service.
 */
package com.gv.lqzg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MLService extends Service {

	private NotificationManager nmanager;
	private Notification notification; // 定义通知类
	

	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override 
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// The service stops once its latest start is handled. Android restarts a killed sticky
		// service with a null intent, which has nothing to post.
		stopSelf(startId);
		if (intent == null)
			return;
		nmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
    	String subject = intent.getStringExtra("标题");
    	String content = intent.getStringExtra("内容");
    	String nid = intent.getStringExtra("ID");
    	// Integer.parseInt throws NumberFormatException on a null or non-numeric ID, so the sender
    	// must supply a decimal string. MyBroadcastReceiver passes it through unchanged from its
    	// own intent.
    	int id = Integer.parseInt(nid);
		Log.d("unity", "================"+subject);
		Log.d("unity", "================"+content);
		Log.d("unity", "================"+nid);
		
		// 实例化通知
		notification = new Notification();
		notification.icon = R.drawable.lqzg; // 设置图标
		notification.tickerText = getString(R.string.app_name);

		// 用于点击之后关闭通知
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //添加声音震动提醒方式 
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.defaults = Notification.DEFAULT_ALL;
        
		Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class); // 点击跳转页面
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with the same explicit intent makes every notification use one matching
		// PendingIntent, so all of them open MainActivity the same way.
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, 0);
		notification.setLatestEventInfo(this.getApplicationContext(), subject, content, pIntent);
		nmanager.notify(id, notification);
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
