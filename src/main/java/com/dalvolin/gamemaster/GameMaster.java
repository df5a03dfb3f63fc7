/*
 * Static entry point for the game acceleration SDK. init checks that no engine is running, that
 * the caller is on the Android UI thread and that the manifest requests a permission with the SDK
 * prefix; then it builds the EngineWrapper singleton and marks the engine running. Other calls
 * read the static bEngineRunning flag, and until init succeeds they return a fallback or do
 * nothing, except ids served from Config or constants. Once running, calls go to the wrapper,
 * VPNManager or TaskManager, and getMessage drains the MessageQueue that the engine's observer
 * fills.
 */
package com.dalvolin.gamemaster;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.gamemaster.engine.EngineWrapper;
import com.dalvolin.gamemaster.engine.util.Config;
import com.dalvolin.gamemaster.engine.util.MessageQueue;
import com.dalvolin.gamemaster.engine.util.TaskManager;
import com.dalvolin.gamemaster.engine.util.ThreadUtils;
import com.dalvolin.gamemaster.statistics.UserActionId;
import com.dalvolin.gamemaster.statistics.UserActionManager;
import com.dalvolin.vpn.VPNJni;
import com.dalvolin.vpn.VPNManager;

public class GameMaster {
	public static final int GM_INIT_SUCCESS = 0;
	public static final int GM_INIT_FAILURE = -1;
	public static final int GM_INIT_NO_PERMISSION = -2;
	public static final int GM_INIT_NOT_IN_MAIN_THREAD = -3;

    public static final int GM_INIT_ALREADY = 1;

	private static final String PERMISSION_KEYWORD = "com.dalvolin.permission.USE_SDK";	// 相关权限的前缀
	private static final int PERMISSION_KEYWORD_LENGTH = PERMISSION_KEYWORD.length();	// 相关的权限的前缀长度

	public static final int SVN_VERSION = 3760;
	public static final String VERSION = "1.2.7";
	/**
	 * Never reset in this class, so stop() and stopEngine() leave it true.
	 */
	private static boolean bEngineRunning = false;// 初始化成功后，值为true
	/**
	 * Read by EngineWrapper when it builds the VPN start parameters, so init sets it before
	 * creating the wrapper.
	 */
	private static boolean supportUdp;	// 是否使用UDP模式
	private static final int mGMVersionCode = 7;
	private static Context mContext;
	private static EngineWrapper mEnginWrapper;
	private static String mNativePath;	// 类似: "/data/data/com.dalvolin.demo/lib/libgamemaster.so"
	private static final String TAG = "GameMaster";

	@Deprecated
	private static boolean bBoxInGameShown = false;

    /* VPN模块运行成功后，即返回true */
	public static boolean isEngineRunning(){
		return bEngineRunning;
	}
	
	public static boolean isModeUDPSupported(){
	    return supportUdp;
	}

	/**
	 * Returns 0 until init has created the wrapper; afterwards it returns the app's own uid from
	 * its ApplicationInfo.
	 */
	public static int getUIDSelf() {
		return mEnginWrapper == null ? 0 : mEnginWrapper.getUIDSelf();
	}

	/**
	 * 初始化游戏管家
	 * 
	 * @param context: Android系统的AppContext。不能为空
	 * @param enableUDP: 非零值表示启用UDP加速
	 * @param gameKey: 该游戏的GUID
	 * @param channelId: DistributionChannel值
	 * @param gameHookLibName: Hook模块的名字
	 * @return 成功返回GM_INIT_SUCCESS<br>
	 * 		   已经初始化过返回GM_INIT_ALREADY<br>
	 * 		   不在UI线程中调用返回GM_INIT_NOT_IN_MAIN_THREAD<br>
	 * 		   权限错误返回GM_INIT_NO_PERMISSION<br>
	 * 		   否则返回GM_INIT_FAILURE
	 */
	public static int init(
			Context context, 
			int enableUDP, 
			String gameKey, 
			String channelId,
			String gameHookLibName ) {
		Log.i(TAG, String.format("GameMaster engine initialize start, version %s (svn %d)", VERSION, SVN_VERSION));
		// The checks run in this order, and each returns before any static field is written, so a
		// rejected call leaves no partial state.
		if (bEngineRunning) {
			Log.w(TAG, "GameMaster engine has already initialized!");
			return GM_INIT_ALREADY;
		}
		if (!ThreadUtils.isInAndroidUIThread()) {
			Log.w(TAG, "GameMaster.init() must be called in android UI thread");
			return GM_INIT_NOT_IN_MAIN_THREAD;
		}
		if (!checkPermissionIfGranted(context)) {
			Log.e(TAG, "You are not granted to use GameMaster SDK, please add related permission to your Manifest.xml!");
			return GM_INIT_NO_PERMISSION;
		}

		// Set before the wrapper is built because the VPN start parameters read
		// isModeUDPSupported(); any nonzero enableUDP, e.g. 2, turns UDP on.
		GameMaster.supportUdp = enableUDP != 0;
		mContext = context.getApplicationContext();
		// Built from the parent of the files directory, e.g. "/data/data/com.dalvolin.demo/files"
		// gives "/data/data/com.dalvolin.demo/lib/libgamemaster.so".
		mNativePath = context.getFilesDir().getParent() + "/lib/libgamemaster.so";
		// The wrapper is a singleton, so if one already exists this returns it with its first guid
		// and channel.
		mEnginWrapper = EngineWrapper.newInstance(mContext, mNativePath, gameKey, channelId);
		if (!mEnginWrapper.initialise(gameHookLibName)) {
			Log.e(TAG, "Initialise GameMaster engine failed!");
			return GM_INIT_FAILURE;
		}
		// Must be set before gameForeground(), which returns at once while the flag is false; the
		// foreground event makes the engine start delay detection for this app's uid.
		bEngineRunning = true;
		// 进入游戏
        gameForeground();

		Log.i(TAG, "Initialize GameMaster engine success!");
		
		UserActionManager.getInstance().addAction(UserActionId.INIT);
		
		return GM_INIT_SUCCESS;
	}
	
	public static void stopEngine(){
	    // Only stops the action reporter, passing a wait limit of 2000; the accelerator and
	    // bEngineRunning are left as they are.
	    UserActionManager.stopAndWait(2000);
	}

	public static Context getContext(){
		return mContext;
	}
	
	/**
	 * 启动加速
	 * @param port 未使用
	 * @return
	 */
	public static boolean start(int port){
		// Returns false before init; otherwise it returns whatever AccelManager reports for
		// switching acceleration on.
		if( bEngineRunning == false)
			return false;
		return mEnginWrapper.startAccelerator();
	}

	public static boolean stop(){
		if( bEngineRunning == false)
			return false;
		return mEnginWrapper.stopAccelerator();
	}
	
	// （通路有效的情况下，判断节点是否已经选好）
	public static boolean isNodeDetectSucceed(){
		if( bEngineRunning == false)
			return false;
		
		return VPNManager.getInstance().isNodeAlreadyDetected(getUIDSelf());
	}
	
	
	/**
	 * 切换到游戏前台（会触发开始测网延，选节点），和BACKGROUND一一对应调用
	 */
	public static void gameForeground(){
		if( bEngineRunning == false)
			return;
		
        // Raises a TaskManager event that EngineWrapper's observer turns into setting the front
        // game uid and starting delay detection.
        TaskManager.instance.raiseGameForegroundChangeEvent(true);
	}
	
	/**
	 * 从游戏切到后台（会触发停止测网延），和FOREGROUND一一对应调用
	 */
	public static void gameBackground(){
		if( bEngineRunning == false)
			return;
		
        // The observer stops delay detection first and then clears the front uid with -1.
        TaskManager.instance.raiseGameForegroundChangeEvent(false);
	}
	
	/**
	 * 设置游戏服务器IP，等待设置完成
	 * @param host
	 */
	public static void setGameServerIP(String host){
        if( bEngineRunning == false)
            return;
        
        // Same JNI key as setString id 307, but this call waits for completion and the other
        // does not.
        VPNManager.getInstance().sendSetJNIValueAndWait(VPNJni.KEY_GAME_SERVER_IP, host);
	}
	
	public static void clearUDPCache(){
        if( bEngineRunning == false)
            return;
        
        VPNManager.getInstance().sendClearUDPCache();
	}


	/**
	 * get修改, get结果用String返回
	 * @param id
	 */
	public static String getString(int id) {
		// Id 107 needs the engine and yields null before init; 109 returns the version constant at
		// any time; any other id yields null.
		switch (id) {
		case 107:
			return bEngineRunning ? mEnginWrapper.getAccelPercentage() : null;
		case 109:
			return VERSION;
		}
		return null;
	}

	/**
	 * SetString操作。参数value用于设置。
	 * @param id
	 */
	public static void setString(int id, String value) {
		// Every id here needs the running engine, and unknown ids are ignored; 304 sets the debug
		// server.
		if (!bEngineRunning)
			return;
		switch (id) {
		case 304:
			VPNManager.getInstance().sendSetDebugServer(value);
			break;
		case 307:
			VPNManager.getInstance().sendSetJNIValue(VPNJni.KEY_GAME_SERVER_IP, value);
			break;
		}
	}

	/**
	 * GetLong操作。
	 * @param id
	 */
	public static long getLong(int id) {
        // Unknown ids return -1. Fallbacks before init differ per id: delay 100 gives -2, status
        // 102 gives 0, repair count 106 gives -1 and running 110 gives 0; 104 and 108 work at any
        // time.
        long ret = -1;
        switch (id) {
        case 100:
            ret = bEngineRunning ? mEnginWrapper.getNetworkDelay() : -2;
            break;
        case 102:
            ret = bEngineRunning ? mEnginWrapper.getAccelerateStatus() : 0;
            break;
        case 103:
            ret = -1;
            break;
        case 104:
            ret = Config.getInstance().getAutostart();
            break;
        case 105:
            ret = bBoxInGameShown ? 1 : 0;
            break;
        case 106:
                ret = bEngineRunning ? mEnginWrapper.getConnectionRepairCountThisTime() : -1;
            break;
        case 108:
            ret = mGMVersionCode;
            break;
        case 110:
            ret = bEngineRunning ? 1 : 0;
        }

        return ret;
    }

	/**
	 * SetLong操作。参数value用于设置。
	 * @param id
	 */
	public static void setLong(int id, long value) {
		// Ids 301, 305 and 306 skip the engine check here, but 305 and 306 still do nothing before
		// init because gameForeground and gameBackground check it themselves; 302 and 308 need the
		// running engine.
		switch (id) {
		case 301:
			Config.getInstance().setAutostart(value);
			break;
		case 302:
			if (bEngineRunning) {
				// The value is cast to int, capped at LOG_FATAL and then raised to at least
				// LOG_DEBUG before it reaches the VPN layer.
				VPNManager.getInstance().sendSetLogLevel(Math.max(VPNManager.LOG_DEBUG, Math.min(VPNManager.LOG_FATAL, (int) value)));
			}
			break;
		case 305:
			gameForeground();
            break;
		case 306:
			gameBackground();
            break;
        case 308:
            if (bEngineRunning) {
                VPNManager.getInstance().sendSetJNIValue(VPNJni.KEY_CONNECT_TIMEOUT, (int) value);
            }
                break;
		}
	}


    /**
     * 返回消息串
     */
    public static String getMessage() {
        // Null before init; otherwise it returns the next entry from MessageQueue, which
        // EngineWrapper's observer fills with network, repair and delay messages.
        return bEngineRunning ? MessageQueue.get() : null;
    }

	/**
	 * 判断Manifest.xml文件的权限配置，是否含有类似”com.dalvolin.permission.USE_SDK*“的权限命名，
	 * 
	 * @param pm
	 * @param packageName
	 * @return
	 */
	private static boolean hasDalvoLinSDKPermission(PackageManager pm,
			String packageName) {
		if ((pm == null) || TextUtils.isEmpty(packageName))
			return false;
		
		try {
			// Requests only the permission section; any exception from the lookup, such as an
			// unknown package, is swallowed and reported as false.
			PackageInfo pi = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			if (pi == null)
				return false;
			if (pi.requestedPermissions == null)
				return false;
			
			// Any requested permission starting with the prefix counts, e.g.
			// "com.dalvolin.permission.USE_SDK_X"; null entries are skipped.
			for (String permission : pi.requestedPermissions) {
				if (permission == null)
					continue;
				if (permission.length() < PERMISSION_KEYWORD_LENGTH)
					continue;
				if (permission.startsWith(PERMISSION_KEYWORD))
					return true;
			}
		} catch (Exception ignored) { }
		return false;
	}

	/**
	 * 是否填写了相关的权限，没有的话，SDK将不能使用
	 * @param context
	 * @return
	 */
	private static boolean checkPermissionIfGranted(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();
		return hasDalvoLinSDKPermission(pm, pkgName);
	}
}
