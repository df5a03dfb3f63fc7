/*
 * Runs the SDK's login screen. It offers account and password login, guest login keyed by a
 * device-derived id, and Facebook and Google sign-in; each sends its credentials through
 * GameviewHandlerUtils and gets the server reply back as a JSONObject callback. A reply whose
 * "code" equals GameviewHandlerUtils.SUCCESS goes on to runLogin. runLogin flattens the reply's
 * "data" object into a Bundle, records the member id and saves credentials in the "data"
 * preferences. It then either asks a guest to bind an account or shows an ad view, finishes, and
 * hands the Bundle to the registered login callback. Child screens are started for result, and
 * onActivityResult either runs the same runLogin on returned JSON or refills saved credentials.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skyme.util.ResUtils;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views, so onClick works out which control was tapped by
 * comparing the view id with the resource ids resolved in onCreate.
 */
public class MfaceLoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MfaceLoginActivity.class.getSimpleName();

    /**
     * Created in onCreate; Facebook login results reach fblogincb through it only from the last
     * branch of onActivityResult.
     */
    private CallbackManager callbackManager;
    private int guestLoginId;


    private Button regButton;
    private Button loginButton;
    private Button guestButton;
    
    /**
     * These ids are looked up by name through ResUtils in onCreate and matched against the clicked
     * view's id in onClick, so each must hold the id of the view it was registered on.
     */
    private int regResId;
    private int loginResId;
    private int forgetId;
    private int settingId;
    private int restPwdId;
    private int googleLoginId;
    private int facebookImgId;
    private int fbbindId;
    
    
    /**
     * Shared by every login flow; shown when a request starts and cancelled when its reply is
     * handled, in runLogin, or in onStop.
     */
    private GpProgressDialog gpProgressDialog;
    
    /**
     * Besides the LoginManager path, facebookLogin calls onSuccess directly when a valid token
     * already exists, so onSuccess ignores its loginResult and the next step reads the current
     * access token instead.
     */
    private FacebookCallback<LoginResult> fblogincb = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			// The flag goes to the default shared preferences, a different file from the "data"
			// preferences that hold saved credentials.
			edit.putBoolean("facebook_login", true);
			edit.commit();
			Log.d (TAG, "facebook shareData is not null");
			// Passes null because the callback reads AccessToken.getCurrentAccessToken itself
			// rather than using its argument.
			facebookCallBack.run(null);	
        }

        @Override
        public void onCancel() {
            Toast.makeText(MfaceLoginActivity.this, "cannel", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException exception) {
            Toast.makeText(MfaceLoginActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    };
    

    /**
     * Fetches the Graph "me" profile for the current token asynchronously, then forwards the id,
     * the email, a picture URL built from the id and the token string to the four-argument
     * facebookCallBack method, not to this field of the same name.
     */
    private HandlerCallback<JSONObject> facebookCallBack = new HandlerCallback<JSONObject>() {

        @Override
        public void run(JSONObject t) {
        	// Kept final so the inner Graph callback can send the same token's string with the
        	// login request.
        	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            
            Log.d ("SKY ADD", "onSessionChange" + accessToken.getUserId());
            // The dialog may already be up from facebookLogin; checking isShowing avoids calling
            // show twice.
            if (!gpProgressDialog.isShowing()) {
                gpProgressDialog.show();
            }
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback(){
            	

                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    try {
                        // getString throws when "id" or "name" is missing, and a failed request
                        // leaves object unusable; both cases land in the catch below.
                        String id = object.getString("id");
                        String name = object.getString("name");
                        // Email stays an empty string when the profile has no email field, for
                        // example when that permission was declined.
                        String emailStr = "";
                        if (object.has("email")){
                        	emailStr = object.getString("email");
                        }
                        
                        Log.d (TAG, "http:facebook result:"+ object);
                        Log.d (TAG, "http:facebook result:"+ id);
                        Log.d (TAG, "http:facebook result:"+ name);
                        Log.d (TAG, "http:facebook result:https://graph.facebook.com/"+id+"/picture");
                        // The picture URL is the fixed Graph base followed by the user id and
                        // "/picture"; for id 123 the path ends in "/123/picture".
                        facebookCallBack(id, emailStr, "https://graph.facebook.com/"+id+"/picture", accessToken.getToken());
                    }
                    catch (Exception e){
                    	// No platform login follows on this path, so the dialog has to be
                    	// dismissed here.
                    	Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                    	if (gpProgressDialog.isShowing()) {
                            gpProgressDialog.cancel();
                        }
                    }
                }
            });            
            request.executeAsync();
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK must be initialized before the CallbackManager is created and before
		// any AccessToken is read.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Window features must be requested before setContentView, so these two steps come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout and every view id below are resolved by resource name at runtime, not through
		// generated R constants.
		setContentView(ResUtils.getResId(this, "mface_login", "layout"));

		loginResId = ResUtils.getResId(this, "btn_login", "id");
		loginButton = (Button) findViewById(loginResId);
		loginButton.setOnClickListener(this);
        loginButton.setText(LangConfig.getInstance().findMessage("gameview.login"));
		regResId = ResUtils.getResId(this, "btn_register", "id");
		regButton = (Button) findViewById(regResId);
        regButton.setText(LangConfig.getInstance().findMessage("gameview.reg"));
		regButton.setOnClickListener(this);
		
		guestLoginId = ResUtils.getResId(this, "btn_guest_login", "id");
        guestButton = (Button) findViewById(guestLoginId);
        guestButton.setText(LangConfig.getInstance().findMessage("guest.login"));
        guestButton.setOnClickListener(this);
		
		GameviewHandlerUtils.setIconStatus(this);
		// Prefills the fields from the "id" and "pw" entries that runLogin or a password-reset
		// result wrote earlier; they are empty strings if nothing has been saved yet.
		SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sharedata.getString("id", "");
        String pw = sharedata.getString("pw", "");
        EditText username = (EditText)findViewById(ResUtils.getResId(this, "et_id", "id"));
    	EditText passwd = (EditText)findViewById(ResUtils.getResId(this, "et_pw", "id"));
        
        
    	username.setText(id);
    	passwd.setText(pw);
        
        
        username.setHintTextColor(Color.GRAY);
        username.setHint(LangConfig.getInstance().findMessage("gameview.hit.userName"));
        passwd.setHintTextColor(Color.GRAY);
        passwd.setHint(LangConfig.getInstance().findMessage("gameview.hit.pwd"));
        
        
        
        restPwdId = ResUtils.getResId(this, "restpwd_link", "id");
        final TextView restPwd_link = (TextView) findViewById(restPwdId);
        restPwd_link.setText(LangConfig.getInstance().findMessage("gameview.hit.resetpwd"));
        restPwd_link.setOnClickListener(this);
        
        forgetId = ResUtils.getResId(this, "forget_link", "id");
        final TextView forget_link = (TextView) findViewById(forgetId);
        forget_link.setText(LangConfig.getInstance().findMessage("gameview.hit.forgetpwd"));
        forget_link.setOnClickListener(this);
        
        fbbindId = ResUtils.getResId(this, "fbbind_link", "id");
        final TextView fbbind_link = (TextView) findViewById(fbbindId);
        fbbind_link.setText(LangConfig.getInstance().findMessage("facebook.bind"));
        fbbind_link.setOnClickListener(this);
        
        facebookImgId = ResUtils.getResId(this, "facebook_img", "id");
        final ImageButton facebookImg = (ImageButton) findViewById(facebookImgId);
        facebookImg.setOnClickListener(this);
        
        googleLoginId = ResUtils.getResId(this, "btn_google_login", "id");
        final View googleImg = findViewById(googleLoginId);
        googleImg.setOnClickListener(this);
        
        // Hiding only changes visibility; the click listeners set above stay attached.
        if (!GameviewHandlerUtils.isGoogle_show()){
        	googleImg.setVisibility(View.GONE);
        }
        
        if (!GameviewHandlerUtils.isShowFacebook()){
        	facebookImg.setVisibility(View.GONE);
        }
        Log.d("skyme", "do setting set onClickListener()");
        settingId = ResUtils.getResId(this, "setting", "id");
        final View setting = findViewById(settingId);
        setting.setOnClickListener(this);
        
		// Without a GameviewHandlerUtils instance the screen closes at once, and the rest of
		// setup, including creating the progress dialog, is skipped.
		if (GameviewHandlerUtils.getInstance(this) == null){
			Toast.makeText(this, "GameviewHandlerUtils is not init!", Toast.LENGTH_LONG).show();
			Log.d("skyme", "gv get instance is null");
			finish();
			return;
		}
		
		Log.d("skyme", "gameview instance:" + GameviewHandlerUtils.getInstance(this));
		Log.d("skyme", "gameview ApplicationContext:" + getApplicationContext());
		
		GameviewHandlerUtils.getInstance(this).ad(this.getApplicationContext());
		
		
		gpProgressDialog = new GpProgressDialog(this);
		// Not cancelable, so a back press cannot dismiss it while a request is pending; only code
		// paths cancel it.
		gpProgressDialog.setCancelable(false);
		gpProgressDialog.setMessage(LangConfig.getInstance().findMessage("gameview.login"));
		
		GameviewHandlerUtils.getInstance(this).bannerInfo2(this.getApplicationContext());
		
	}
    
    /**
     * Sends the Google account id and email as platform "google" with the telephony device id and
     * no picture or token. A success stores MemberIDN, then calls runLogin with null credentials
     * and fblogin true, so nothing is saved to "id"/"pw" and the login event is tagged "fb".
     */
    private void googleCallBack(String id, String email, String name){
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        GameviewHandlerUtils.getInstance(this).platformlogin(id,  email,"google", imei, null, null, new HandlerCallback<JSONObject>(){

            @Override
            public void run(JSONObject t) {
                try {
                    if (t == null) {
                        Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                    } else if (t.getInt("code")==GameviewHandlerUtils.SUCCESS) {
                        int idn = t.getJSONObject("data").getInt("MemberIDN");
                        Toast.makeText(MfaceLoginActivity.this.getApplicationContext(), 
                        		"tester", Toast.LENGTH_LONG);
                        Log.d (TAG, "facebook idn:" + idn);
                        try {
                    		// Kept in its own try so a failure in updateIdn still lets runLogin
                    		// run.
                    		GameviewHandlerUtils.updateIdn(idn);
                    		Log.d (TAG, "facebook idn:" + GameviewHandlerUtils.getIdn());
                    	} catch (Exception e){
                    		Log.w(TAG, e);
                    	}
                        
        				try {
        					runLogin(t, null, null, true);
        				} catch (JSONException e) {
        					Log.w(TAG, e);
        				}
                    } else {
                        Toast.makeText(MfaceLoginActivity.this, t.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                	Log.d (TAG, e.getMessage());
                	e.printStackTrace();
                    Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                }
                // Runs after every outcome, including exceptions; on success runLogin has already
                // cancelled the dialog, so the isShowing check skips a second cancel.
                if (gpProgressDialog.isShowing()) {
                    gpProgressDialog.cancel();
                }
            }
        });
    }
    
    
    /**
     * Same reply handling as googleCallBack, but tagged as platform "facebook" and also sending
     * the profile picture URL and the access token string.
     */
    private void facebookCallBack(String id, String email, String facePictureURL, String accessToken){
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        GameviewHandlerUtils.getInstance(this).platformlogin(id,  email, "facebook", imei, facePictureURL, accessToken, new HandlerCallback<JSONObject>(){

            @Override
            public void run(JSONObject t) {
                try {
                    if (t == null) {
                        Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                    } else if (t.getInt("code")==GameviewHandlerUtils.SUCCESS) {
                        int idn = t.getJSONObject("data").getInt("MemberIDN");
                        Log.d (TAG, "facebook idn:" + idn);
                    	try {
                    		GameviewHandlerUtils.updateIdn(idn);
                    		Log.d (TAG, "facebook idn:" + GameviewHandlerUtils.getIdn());
                    	} catch (Exception e){
                    		Log.w(TAG, e);
                    	}
        				try {
        					// fblogin true means runLogin saves no credentials and treats the user
        					// as a guest only through the lowercase boolean "isGuest".
        					runLogin(t, null, null, true);
        				} catch (JSONException e) {
        					Log.w(TAG, e);
        				}
                    } else {
                        Toast.makeText(MfaceLoginActivity.this, t.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                	Log.d (TAG, e.getMessage());
                	e.printStackTrace();
                    Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                }
                if (gpProgressDialog.isShowing()) {
                    gpProgressDialog.cancel();
                }
            }
        });
    }
    
    
    /**
     * Checks that the username, then the password, is non-blank after trimming, showing a toast
     * and stopping at the first empty one. The untrimmed values are sent. On success runLogin gets
     * them so they are saved for the next prefill.
     */
    private void login(final String userName, final String pwd){
    	if(userName != null && userName.trim().length()!=0) {

            if(pwd == null || pwd.trim().length()==0){
                Toast.makeText(this, LangConfig.getInstance().findMessage("gameview.password.not.empty"), Toast.LENGTH_LONG).show();
                return;
            }

            if (!gpProgressDialog.isShowing()) {
                gpProgressDialog.show();
            }

            // The telephony device id goes with the request as an extra identifier.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            GameviewHandlerUtils.getInstance(this).login(userName,pwd, imei, new HandlerCallback<JSONObject>(){

                @Override
                public void run(JSONObject t) {
                    try {
                        if (t == null) {
                            Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                        } else if (t.getInt("code")==GameviewHandlerUtils.SUCCESS) {
                        	
            				try {
            					runLogin(t, userName, pwd, false);
            				} catch (JSONException e) {
            					e.printStackTrace();
            					Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
            				}
                            
                        } else {
                            Toast.makeText(MfaceLoginActivity.this, t.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
                    }
                    if (gpProgressDialog.isShowing()) {
                        gpProgressDialog.cancel();
                    }
                }
            });

        } else {
            Toast.makeText(this, LangConfig.getInstance().findMessage("gameview.username.not.empty"), Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    
	@Override
	public void onClick(View v) {
		// The fields are looked up again on each tap because the activity keeps no references to
		// them.
		if (loginResId == v.getId()){
			EditText username = (EditText)findViewById(ResUtils.getResId(this, "et_id", "id"));
	    	EditText passwd = (EditText)findViewById(ResUtils.getResId(this, "et_pw", "id"));
	        login(username.getEditableText().toString(), passwd.getEditableText().toString());
	        
		}
		else if (guestLoginId == v.getId()){
			// A guest who already has stored guestId/guestPwd logs in through the ordinary login
			// path, so the same guest account is reused. Otherwise a new guest login is requested
			// with a device id.
			final SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
	        String id = sharedata.getString("guestId", "");
	        String pw = sharedata.getString("guestPwd", "");
	        
	        Log.d (TAG, "login with guestId:"+id);
	        // Both values must be non-empty; one stored value alone is not enough and leads to a
	        // new guest request.
	        if (id!=null && id.length() > 0 && pw!=null && pw.length()>0){
	        	login(id, pw);
	            
	        }
	        else {
	        	if (!gpProgressDialog.isShowing()) {
	                gpProgressDialog.show();
	            }
	        	// A non-empty stored "deviceId" is used as is, apart from the colon removal below.
	        	String deviceId = sharedata.getString("deviceId","");
	        	// No stored device id: build one from IMEI, MAC address and Android ID
	        	if ("".equals(deviceId)){
	        		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        		String imei = telephonyManager.getDeviceId();
	        		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        		String mac_addr = wm.getConnectionInfo().getMacAddress();
	        		String androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
	        		
	        		// Joins IMEI, MAC and Android ID in that order, skipping nulls. With no IMEI,
	        		// MAC "aa:bb:cc:dd:ee:ff" and Android ID "f00d", the result is
	        		// "aa:bb:cc:dd:ee:fff00d". If all three are null the id is an empty string and
	        		// is still sent.
	        		StringBuffer sb = new StringBuffer();
	        		if (imei != null){
	        			Log.d (TAG, "device imei:"+imei);
	        			sb.append(imei);
	        		}
	        		
	        		if (mac_addr != null){
	        			Log.d (TAG, "device mac_addr:"+mac_addr);
	        			sb.append(mac_addr);
	        		}
	        		
	        		if (androidID != null){
	        			Log.d (TAG, "device androidID:"+androidID);
	        			sb.append(androidID);
	        		}
	        		deviceId = sb.toString();
	        	}
	        	
	        	// Strips colons from both a stored and a freshly built id; the example above
	        	// becomes "aabbccddeefff00d".
	        	deviceId = deviceId.replace(":", "");
	        	Log.d (TAG, "device deviceId:"+deviceId);
				GameviewHandlerUtils.getInstance(this).guestLogin(deviceId, new HandlerCallback<JSONObject>(){
	
		            @Override
		            public void run(JSONObject t) {
		                try {
		                    if (t == null) {
		                        Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
		                    } else if (t.getInt("code")==GameviewHandlerUtils.SUCCESS) {
		                    	JSONObject jsonObject = t.getJSONObject("data");
		                    	String loginId = jsonObject.getString("GameLoginID");
		                    	String password = jsonObject.getString("Password");
		                    	
		                    	// org.json returns the nested object itself, so removing these
		                    	// keys here also removes them from t, and the Bundle runLogin
		                    	// builds and hands to the login callback leaves them out.
		                    	jsonObject.remove("GameLoginID");
		                    	jsonObject.remove("Password");
		                    	
		                    	SharedPreferences.Editor sharedata = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		                        
		                        // Saved so the next guest tap takes the plain login branch with
		                        // these credentials instead of requesting a new guest account.
		                        sharedata.putString("guestId", loginId);
		                        sharedata.putString("guestPwd", password);
		                        sharedata.commit();
		                        
		                    	
		        				try {
		        					// runLogin also writes these to "id"/"pw", so the login fields
		        					// are prefilled with the guest account afterwards.
		        					runLogin(t, loginId, password, false);
		        					
		        				} catch (JSONException e) {
		        					e.printStackTrace();
		        					Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
		        				}
		                        
		                    } else {
		                        Toast.makeText(MfaceLoginActivity.this, t.getString("message"), Toast.LENGTH_LONG).show();
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
		                }
		                if (gpProgressDialog.isShowing()) {
		                    gpProgressDialog.cancel();
		                }
		            }
		        });
		    }
		}
		else if (regResId == v.getId()){
			// Each child screen uses request code 0; onActivityResult tells their results apart by
			// the extras in the returned Intent, not by the code.
			Intent intent = new Intent(this,MfaceRegActivity.class);			
			startActivityForResult(intent, 0);
		}
		else if (restPwdId == v.getId()){
			Intent intent = new Intent(this,MfaceRestPwdActivity.class);			
			startActivityForResult(intent, 0);
		}
		else if (forgetId == v.getId()){
			Intent intent = new Intent(this,MfaceForgetActivity.class);			
			startActivityForResult(intent, 0);
		}
		else if (fbbindId == v.getId()){
			Intent intent = new Intent(this,MfacefbBindActivity.class);			
			startActivityForResult(intent, 0);
		}
		else if (settingId == v.getId()){
			Intent intent = new Intent(this,MfaceBindActivity.class);			
			startActivityForResult(intent, 0);
		}
		else if (facebookImgId == v.getId()){
			facebookLogin();
		}
		else if (googleLoginId == v.getId()){
			googleLogin();
		}
	}

	/**
	 * Starts Google sign-in through the helper from GameviewHandlerUtils.getGoogleCalls; the
	 * dialog is shown only once an account is posted back. onActivityResult and onStop forward to
	 * the same helper.
	 */
	private void googleLogin() {
		Log.d(TAG,"========> start google login");

		GoogleCalls googleCalls = GameviewHandlerUtils.getGoogleCalls(this);

		googleCalls.startConnect(this, new GoogleCalls.GoogleAccountCallback() {
			@Override
			public void postGoogleAccount(GoogleCalls.GoogleAccount account) {


				if (!gpProgressDialog.isShowing()) {
					gpProgressDialog.show();
				}

				try {
					String id = account.getId();
					String name = account.getDisplayName();
					String emailStr = account.getEmail();

					Log.i("tester", "---" + id +"---" + name + "---" + emailStr );
					// The display name is passed along, though only the id and email reach the
					// platform login request.
					googleCallBack(id, emailStr, name);
				} catch (Exception e) {
					// If reading the account fails, no request is sent, so the dialog is dismissed
					// here.
					Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
					if (gpProgressDialog.isShowing()) {
						gpProgressDialog.cancel();
					}
				}

			}

		},null);
	}


	
	@Override
    protected void onResume() {
    	// Runs on every resume, including right after onActivityResult, so the saved "id"/"pw"
    	// values replace whatever was typed in the fields.
    	SharedPreferences sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sharedata.getString("id", "");
        String pw = sharedata.getString("pw", "");
        EditText username = (EditText)findViewById(ResUtils.getResId(this, "et_id", "id"));
        EditText passwd = (EditText)findViewById(ResUtils.getResId(this, "et_pw", "id"));
    	username.setText(id);
    	passwd.setText(pw);
    	super.onResume();
    
    }
	/**
	 * Reuses a current, unexpired token by calling fblogincb directly, skipping the Facebook
	 * dialog. Otherwise it registers fblogincb and asks for email, public_profile and user_friends
	 * read permissions, and the result returns through callbackManager in onActivityResult.
	 */
	private void facebookLogin(){
        Log.d (TAG, "facebook login start");
		if (!gpProgressDialog.isShowing()) {
            gpProgressDialog.show();
        }

        AccessToken accessToken= AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()){
			// Builds a LoginResult from the existing token only to satisfy onSuccess's signature;
			// its contents are not read.
			fblogincb.onSuccess(new LoginResult(accessToken, accessToken.getPermissions(), accessToken.getDeclinedPermissions()));	
		}
		else {
			LoginManager loginManager = LoginManager.getInstance();
	        loginManager.registerCallback(callbackManager, fblogincb);
	        loginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"));
		}
        
	}


	/**
	 * Copies every primitive member of t's "data" object into the Bundle as a string; nested
	 * objects, arrays and JSON nulls are dropped. For {"MemberIDN":42,"LoginID":"abc","IsGuest":1}
	 * the Bundle holds "42", "abc" and "1". It then records the id, saves credentials, tags
	 * analytics, and picks the guest or regular ending.
	 */
	private void runLogin(JSONObject t, String userName, String passWord, boolean fblogin) throws JSONException {
		JsonObject jo = new JsonParser().parse(t.getJSONObject("data").toString()).getAsJsonObject();
		Bundle bundle = new Bundle();
		Iterator<Map.Entry<String, JsonElement>> iterator = jo.entrySet().iterator();
	    while(iterator.hasNext()){
	        Map.Entry<String, JsonElement> entry=iterator.next(); 
	        if (entry.getValue().isJsonPrimitive()) {
	        	bundle.putString(entry.getKey(), entry.getValue().getAsString());
	        	Log.d(TAG,"http getValue:"+entry.getKey()+"=>"+entry.getValue().getAsString());
	        }
	    } 
    	// MemberIDN is read back as a string because every Bundle value was stored with putString.
    	SdkConfig.initialIdn(bundle.getString("MemberIDN"));
    	// Carried in the Bundle so the login callback can tell a social login from an account
    	// login.
    	bundle.putBoolean("fblogin", fblogin);
    	// Credentials are saved only when both are non-null: the account, guest and child-screen
    	// paths supply them, while the social paths pass null.
    	if (userName != null && passWord != null){
	    	SharedPreferences.Editor sharedata = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
	        
	        sharedata.putString("id", userName);
	        sharedata.putString("pw", passWord);
	        sharedata.commit();
    	}
    	
    	// Each analytics call is gated by its flag and wrapped so a failure there is only logged
    	// and does not stop the login.
    	if (GameviewHandlerUtils.isAppsflyerFlag()){
    		try {
    			AppsFlyerLib.setAppUserId(bundle.getString("MemberIDN"));
    		}catch(Exception e){
    			Log.w(TAG, e);
        	}
    	}
    	
    	if (GameviewHandlerUtils.isTalkingGameFlag()){
    		try {
    			TalkingDataAppCpa.onLogin(bundle.getString("MemberIDN"));
    		}catch(Exception e){
    			Log.w(TAG, e);
        	}
    	}
    	// Integer.parseInt throws NumberFormatException when MemberIDN is missing or not an
    	// integer, and unlike a JSONException it is not declared by this method.
    	GameviewHandlerUtils.updateIdn(Integer.parseInt(bundle.getString("MemberIDN")));

    	
		// Captured here so the callbacks below can put the login id in the success toast.
		final String loginId = bundle.getString("LoginID");
		Log.d(TAG,"login Success to return! ");
		// The dialog is dismissed before the guest prompt or ad view so it does not cover them.
		gpProgressDialog.cancel();
    	
		// Guest status comes from two keys. An integer "IsGuest" of 1 counts only for non-social
		// logins, while a boolean "isGuest" of true counts always. For example, fblogin true with
		// IsGuest=1 takes the regular branch.
		if ((!fblogin && (t.has("data") && (t.getJSONObject("data").has("IsGuest") 
				&&  t.getJSONObject("data").getInt("IsGuest")==1))) || 
			(t.getJSONObject("data").has("isGuest") && t.getJSONObject("data").getBoolean("isGuest"))){
		// The prompt cannot be dismissed; the user must either go on to bind the guest account or
		// continue playing as a guest.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		 .setTitle(LangConfig.getInstance().findMessage("gameview.pay.title"))
		 .setMessage(LangConfig.getInstance().findMessage("gameview.hit.guestuser"))
		 .setCancelable(false)
		 .setNegativeButton(LangConfig.getInstance().findMessage("guest.bind.go"),new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog,int id) {
         	dialog.cancel();
         	// Opens registration in binding mode; a result carrying Login_Json comes back through
         	// onActivityResult and runs runLogin again.
         	Intent intent = new Intent(MfaceLoginActivity.this,MfaceRegActivity.class);
         	intent.putExtra("Action","Binding");
         	startActivityForResult(intent, 0);
         }
	         }).setPositiveButton(LangConfig.getInstance().findMessage("guest.game.go"), new DialogInterface.OnClickListener() {

             @Override
             public void onClick(DialogInterface dialog,int id) {
             	dialog.cancel();
        GameviewHandlerUtils.getInstance(MfaceLoginActivity.this).showAdView(MfaceLoginActivity.this, new Runnable(){

    		@Override
    		public void run() {
    			// The activity finishes before the login callback receives the Bundle, and only
    			// after the ad view's runnable fires.
    			MfaceLoginActivity.this.finish();
    			GameviewHandlerUtils.getLoginCallback().onSuccess(bundle); 
    			// Guest logins are reported with the event label "guest".
    			GameviewHandlerUtils.doevent(MfaceLoginActivity.this, "login", "guest");
    			Toast.makeText(MfaceLoginActivity.this.getApplicationContext(), String.format(LangConfig.getInstance().findMessage("gameview.login.success"),loginId), Toast.LENGTH_LONG).show();
    		}
        	});	
             }
         });
		builder.create().show();	
		}
		else{
		GameviewHandlerUtils.getInstance(MfaceLoginActivity.this).showAdView(this, new Runnable(){

			@Override
			public void run() {
				MfaceLoginActivity.this.finish();
				GameviewHandlerUtils.getLoginCallback().onSuccess(bundle);
				// Non-guest logins are labeled "mface" for the account path and "fb" for both
				// social paths, since Google also passes fblogin true.
				String loginType = "mface";
				if (fblogin){
					loginType="fb";
				}
				GameviewHandlerUtils.doevent(MfaceLoginActivity.this, "login", loginType);
				Toast.makeText(MfaceLoginActivity.this.getApplicationContext(), String.format(LangConfig.getInstance().findMessage("gameview.login.success"),loginId), Toast.LENGTH_LONG).show();
			}
		});
    
	}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the returned extras. Login_Json runs runLogin with Login_Id, Login_Pw and
		// the fblogin extra. Login_RestPwd saves the new credentials and fills the fields.
		// Anything else, such as a Facebook result, goes to the base class and callbackManager.
		Log.d(TAG, "login Activiy:"+data);
		if (data != null && data.getStringExtra("Login_Json") != null){
			JSONObject json;
			try {
				json = new JSONObject(data.getStringExtra("Login_Json"));
				runLogin(json, data.getStringExtra("Login_Id"), data.getStringExtra("Login_Pw"), data.getBooleanExtra("fblogin", false));
			} catch (JSONException e) {
				Log.d (TAG, e.getMessage());
				e.printStackTrace();
				Toast.makeText(MfaceLoginActivity.this, LangConfig.getInstance().findMessage("gameview.data.err"), Toast.LENGTH_LONG).show();
			}
		}
		else if (data != null && data.getStringExtra("Login_RestPwd") != null){
			String passWord = data.getStringExtra("Login_Pw");
			String userName = data.getStringExtra("Login_Id");
			Log.d(TAG, "login Activiy edit pwd:" + userName);
			// Both values are required; if either is missing nothing is saved or shown.
			if (userName != null && passWord != null)
			{
				SharedPreferences.Editor sharedata = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		        sharedata.putString("id", userName);
		        sharedata.putString("pw", passWord);
		        sharedata.commit();
		        
		        EditText username = (EditText)findViewById(ResUtils.getResId(this, "et_id", "id"));
		        EditText passwd = (EditText)findViewById(ResUtils.getResId(this, "et_pw", "id"));
		    	username.setText(userName);  
		    	passwd.setText(passWord);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
			if (callbackManager != null){
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}

        // Forwarded after every branch, so the Google helper also sees results that one of the
        // branches above has already handled.
        if (GameviewHandlerUtils.getGoogleCalls(this) != null) {
            GameviewHandlerUtils.getGoogleCalls(this).onActivityResult(requestCode, resultCode, data);
        }
	}

    /**
     * A ProgressDialog that logs each cancel; the int overload logs the number it is given and
     * then does a normal cancel.
     */
    private static final class GpProgressDialog extends ProgressDialog {
        public GpProgressDialog(Context context) {
            super(context);
        }

        public void cancel(int i) {
            Log.d (TAG, String.format("GpProgressDialog.cancel() %s", i));
            cancel();
        }

        @Override
        public void cancel() {
            Log.d (TAG, "ProgressDialog.cancel()");
            super.cancel();
        }
    }

    @Override
    protected void onStop() {
        // Dismissing the dialog here keeps it from staying up when the screen leaves view, for
        // example after finish.
        if (gpProgressDialog.isShowing()) {
            gpProgressDialog.cancel();
        }
        // Lets the Google helper react to the stop, mirroring the forwarding in onActivityResult.
        if (GameviewHandlerUtils.getGoogleCalls(this) != null){
            GameviewHandlerUtils.getGoogleCalls(this).onStop();
        }
        super.onStop();
        
    }


}
