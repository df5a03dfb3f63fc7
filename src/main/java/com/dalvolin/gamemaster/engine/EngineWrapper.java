/*
 * Holds the single accelerator engine instance that GameMaster creates and initialises on the UI
 * thread. initialise sets up the file, network and handler helpers, the AccelManager and the
 * action reporter. It then loads the native library, starts the VPN with parameters from the app,
 * node list and config, and switches acceleration on if autostart is set. Only after the VPN
 * starts does it register one EventObserver with TaskManager, NetManager and AccelManager, and
 * that observer relays their events to VPNManager, AccelManager.randomAccelAffect and
 * MessageQueue. The getters delegate to AccelManager and need initialise to have run.
 */
package com.dalvolin.gamemaster.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.dalvolin.gamemaster.GameMaster;
import com.dalvolin.gamemaster.engine.accel.AccelManager;
import com.dalvolin.gamemaster.engine.accel.AccelNodeList;
import com.dalvolin.gamemaster.engine.jni.JNICallback;
import com.dalvolin.gamemaster.engine.net.NetManager;
import com.dalvolin.gamemaster.engine.util.Config;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.InfoUtils;
import com.dalvolin.gamemaster.engine.util.MainHandler;
import com.dalvolin.gamemaster.engine.util.MessageQueue;
import com.dalvolin.gamemaster.engine.util.TaskManager;
import com.dalvolin.gamemaster.engine.util.ThreadUtils;
import com.dalvolin.gamemaster.statistics.UserActionManager;
import com.dalvolin.gamemaster.statistics.UserActionSerializer;
import com.dalvolin.vpn.VPNJni;
import com.dalvolin.vpn.VPNManager;
import com.dalvolin.vpn.VPNStartParam;

/**
 * 加速引擎的封装
 */
public class EngineWrapper {

	/**
	 * Inner class, so it can use the wrapper's managers and app uid; it is created only after the
	 * VPN has started.
	 */
	private class EventObserver implements NetManager.Observer, 
		AccelManager.Observer, TaskManager.Observer
	{

        @Override
        public void onAirplaneModeChange(boolean isAirplaneModeOn)
        {
            // Passes true whether airplane mode was turned on or off.
            mAccelManager.randomAccelAffect(true);
        }
		
        @Override
        public void onConnectivityChange(int connType)
        {
            // The VPN hears every connection type, including no network.
            VPNManager.getInstance().sendSetNetworkState(connType);
            
            // -1: 无网络, 2: 2G网络
            if( connType == NetManager.NETWORK_CLASS_UNKNOWN || connType == NetManager.NETWORK_CLASS_2_G)
            {
                mAccelManager.randomAccelAffect(true);
            }else
            {
                // On a usable network the node list may be refreshed from remote before the affect
                // flag is cleared.
                if( AccelNodeList.needCheckNewVersion() ){
                    new AccelNodeList().postRequestDownloadFromRemote();
                }
                mAccelManager.randomAccelAffect(false);
            }

    		// Queued for GameMaster.getMessage() on every connection change.
    		MessageQueue.add(MessageQueue.createNetworkChangeMessage(connType));
        }

		@Override
		@Deprecated
		public void onConnectionRepaire(AccelManager.ConnectionRepairParams param) {
		    // 不处理
		}
		
		@Override
		public void onConnectionRepaire(String state) {
		    Log.d(TAG, "onConnectionRepaire, state = " + state);

			// Only start and success change the affect flag; any other state is just logged and
			// queued.
			if ("start".equals(state)){
                mAccelManager.randomAccelAffect(true);
            }else if ("success".equals(state)){
                mAccelManager.randomAccelAffect(false);
            }

            MessageQueue.add(MessageQueue.createRepairMessage(state));
		}

		@Override
		public void onNetDelayChange(long msec) {
			MessageQueue.add(MessageQueue.createNetdelayMessage(msec));
		}
		
		@Override
		public void onGameConnection(long costTime, long shortenTime, long totalTime) {
			// 不处理
		}
		

		@Override
		public void onAccelSwitch(boolean isAccelerated) {
            // Inverted: when acceleration is on, false is passed.
            mAccelManager.randomAccelAffect(!isAccelerated);
		}
		
        @Override
        public void onGameForeground(boolean isForegound)
        {
            // Foreground sets this app's uid as the front game and then starts delay detection;
            // background undoes this in reverse order, stopping detection before clearing the uid
            // with -1.
            if (isForegound) {
                mVPNManager.sendSetFrontGameUid(mAppInfo.uid);
                mVPNManager.sendStartGameDelayDetect();
            } else {
                mVPNManager.sendStopGameDelayDetect();
                mVPNManager.sendSetFrontGameUid(-1);
            }
        }

	}

	public final static int RESULT_SUCCESS = 0;
	public final static int RESULT_FAIL = 1;
	public final static int RESULT_RUNNING = 2;
	
	private  static final String TAG = "EngineWrapper";

	private static EngineWrapper instance = null;
	private AccelManager mAccelManager;
	private final String mDistributeChannel;
	private final String mGuid;
	private final ApplicationInfo mAppInfo;
	private final Context mContext;
	private NetManager mNetManager;
	private String mNativePath;// 类似: "/data/data/com.dalvolin.demo/lib/libgamemaster.so"
	private VPNManager mVPNManager;

	private EngineWrapper(Context context, String nativePath, String guid, String distChannel) {
		mContext = context.getApplicationContext();
		mAppInfo = mContext.getApplicationInfo();
		mNativePath = nativePath;
		mGuid = guid;
		mDistributeChannel = distChannel;
	}

	/**
	 * The first call's arguments win: later calls return the same instance and drop their context,
	 * path, guid and channel, so a second init with another game key still reports the first guid.
	 */
	public static EngineWrapper newInstance(Context context, String nativePath, String guid, String distChannel) {
		if (instance == null) {
			synchronized (EngineWrapper.class) {
				if (instance == null) {
					instance = new EngineWrapper(context, nativePath, guid, distChannel);
				}
			}
		}

		return instance;
	}

	public String getGameGuid() {
		return mGuid;
	}

	public String getDistributeChannel() {
		return mDistributeChannel;
	}

	/**
	 * mAppInfo is final and set in the constructor, so 0 comes back only if getApplicationInfo
	 * gave null.
	 */
	public int getUIDSelf(){
	    return (mAppInfo == null) ? 0 : mAppInfo.uid;
	}

	/**
	 * This method and the other getters use mAccelManager, which is null until initialise runs;
	 * GameMaster guards them with its running flag.
	 */
	public boolean startAccelerator(){
        return mAccelManager.switchAccel(true);
	}

	public boolean stopAccelerator(){
        return mAccelManager.switchAccel(false);
	}

	public long getNetworkDelay(){
		return mAccelManager.getNetDelay();
	}

	public long getAccelerateStatus(){
		return mAccelManager.isAccelStarted() ? 1 : 0;
	}
	
	public boolean initialise(String gameHookLibName) {
        // Unlike GameMaster.init, misuse here throws instead of returning a code.
        if( !ThreadUtils.isInAndroidUIThread() ){
            throw new RuntimeException("EngineWrapper.init must be called in main thread");
        }
        if(  mAccelManager != null ){
            throw new RuntimeException("EngineWrapper.init already invoked");
        }
        
		// These run before the managers are fetched, and FileUtils is set up before
		// createVPNStartParam reads its data path.
		MainHandler.init(mContext);
		FileUtils.init(mContext);
		NetManager.init(mContext);
		
		// Assigned before initVPN, which hands mAccelManager to the JNI callback and may switch
		// acceleration on.
		mAccelManager = AccelManager.newInstance(mContext);
		mNetManager = NetManager.getInstance();
		mVPNManager = VPNManager.getInstance();
		
		initUserActionManager();
		
		boolean ret = false;
		if(initVPN(gameHookLibName) ){
		    // Observers are registered only when the VPN started; on failure none are registered,
		    // and false goes back to GameMaster.
		    TaskManager.init();

            EventObserver eventObs = new EventObserver();
            TaskManager.instance.registerObserver(eventObs);
            mNetManager.registerObserver(eventObs);
            mAccelManager.registerObserver(eventObs);
            
            ret = true;
		}else{
		    Log.e(TAG, "VpnManager start failed");
		}
		
		return ret;
	}

	private void initUserActionManager(){
        UserActionManager.createInstance(
                mGuid, 
                InfoUtils.DeviceId.get(mContext), 
                InfoUtils.getVersionName(mContext), 
                mDistributeChannel, 
                "http://report.example:8081/sdkAction", 
                new UserActionSerializer());
	}

	private boolean initVPN(String gameHookLibName) {
	    boolean ret = false;
	    
        // The library is loaded and the callback wrapping mAccelManager is set before the VPN
        // starts.
        VPNJni.loadLibrary(mNativePath);
        VPNJni.SetCallback(new JNICallback(mAccelManager));
        
        AccelNodeList nodeList = new AccelNodeList();
        if(AccelNodeList.needCheckNewVersion()){
            nodeList.postRequestDownloadFromRemote();
        }
        
        VPNStartParam startParam = createVPNStartParam(mContext, nodeList, gameHookLibName);
        // After start, the VPN gets the supported uid list and the current connection type.
        if(mVPNManager.start(startParam)){
            mVPNManager.sendSetSupportUidList(buildSupportUidList());
            mVPNManager.sendSetNetworkState(mNetManager.getCurrentConnectionType(mContext));
            
            // Autostart 0 skips switchAccel and succeeds; a nonzero value requires
            // switchAccel(true) to succeed, otherwise the VPN is stopped again and initialisation
            // fails.
            boolean isAutoAccelerate = Config.getInstance().getAutostart() != 0;
            if(!isAutoAccelerate || mAccelManager.switchAccel(true))
            {
                ret = true;
            }else
            {
                VPNManager.postStop();
            }
        }
        
        return ret;
	}
	
	/**
	 * Format is "uid:package:1:0," with a trailing comma, e.g. "10086:com.dalvolin.demo:1:0,".
	 */
	private String buildSupportUidList() {
	    ApplicationInfo info = mContext.getApplicationInfo();
        StringBuilder sb = new StringBuilder(128);
        sb.append(info.uid);
        sb.append(':').append(info.packageName);
        sb.append(':').append('1');
        sb.append(':').append('0');
        sb.append(',');
        return sb.toString();
    }
	
	private VPNStartParam createVPNStartParam(Context context, AccelNodeList nodeList, String gameHookLibName){
	    VPNStartParam ret = new VPNStartParam(gameHookLibName);
        // Fixed local ports: 18800 for the proxy and 18900 for HTTP.
        ret.setProxyPort(18800);
        ret.setHttpPort(18900);
        // Uses whatever list nodeList holds now; the download requested in initVPN does not alter
        // this call's argument.
        ret.setNodelist(nodeList.toStringForJNI());
        ret.setNetState(mNetManager.getCurrentConnectionType(context));
        ret.setImsi(InfoUtils.DeviceId.get(context));
        // Starts at debug level; GameMaster.setLong id 302 can change it later.
        ret.setLogLevel(VPNManager.LOG_DEBUG);
        ret.setDataPath(FileUtils.getDataDirectoryAbsolutePath());
        ret.setVersion(GameMaster.VERSION);
        ret.setChannel(getDistributeChannel());
        ret.setAndroidVersion(Build.VERSION.SDK_INT);
        // GameMaster.init sets this flag before the wrapper exists, so the value here matches its
        // enableUDP argument.
        ret.setSupportUdp(GameMaster.isModeUDPSupported());
        
        return ret;
	}
	

	public String getAccelPercentage(){
		return mAccelManager.getAccelPercentage();
	}

    public long getConnectionRepairCountThisTime(){
        return mAccelManager.getConnectionRepairCountThisTime();
    }
}
