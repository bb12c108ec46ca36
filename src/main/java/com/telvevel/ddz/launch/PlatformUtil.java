/*
 * Runs a platform account login and hands the resulting player profile to native game code. login
 * keeps the activity, creates a main-looper handler once and starts MiCommplatform.miLogin; a
 * successful callback passes the session id and uid to loginCheck, which does an HTTP GET on a
 * worker thread and reports back through handler messages (0 with the body, -1 on failure), while
 * SDK errors post 5 to show a relogin dialog. On the main thread startGame parses the reply,
 * enterGameActivity and initGameData push user data to JNIHelper and Common statics, and
 * JNIHelper.onLoginCallBack is called last.
 */
package com.telvevel.ddz.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.telvevel.R;
import com.telvevel.ddz.util.JNIHelper;
import com.telvevel.ddz.util.PackUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtil {
	private static int loginStatus = 0;
	/**
	 * Set from the "id" field in initGameData, before any later field is read.
	 */
	public static long xmUid = 0;
	/**
	 * Set from the platform account uid when the SDK reports success.
	 */
	public static String xiaoMiUid = "";
	/**
	 * Copy of the "ac" field from the last profile that got that far in parsing.
	 */
	public static int xmAc = 0;
    private static final PlatformUtil instance = new PlatformUtil();
    private static String TAG = "PlatformUtil";
    /**
     * Activity from the most recent login call; the SDK callback and the relogin dialog both use
     * it, so login must run before either.
     */
    private Activity mContext = null;
    /**
     * Created on the first login only and bound to the main looper, so messages sent from the
     * loginCheck worker thread are handled on the UI thread.
     */
    private Handler mHandler = null;
    
    private PlatformUtil() {
    }

    public static PlatformUtil getInstance() {
        return instance;
    }  
    
    /**
     * Shared by every login check: at most 2 idle connections kept for 3 ms, reads time out after
     * 3 s and writes after 1.5 s; a timeout throws inside loginCheck, which then posts -1.
     */
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(2, 3, TimeUnit.MILLISECONDS))
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .writeTimeout(1500, TimeUnit.MILLISECONDS)
            .build();
    
    /**
     * observerId 0 starts the server check, -18006 does nothing at all (no dialog and no native
     * callback), and every other code posts message 5 so the relogin dialog opens on the main
     * thread.
     */
    private OnLoginProcessListener mLoginCallback = new OnLoginProcessListener() {
		public void finishLoginProcess(final int observerId,
				MiAccountInfo accountInfo) {
			// Only the default branch sends this message.
			Message msg = new Message();
			switch (observerId) {
			//success
			case 0:
				xiaoMiUid = accountInfo.getUid();
				// Appending "" turns a null session id into the text "null" rather than throwing.
				String token = accountInfo.getSessionId() + "";
				String ssoid = xiaoMiUid + "";
				Log.e(TAG, "token = ***" + "ssoid = " + ssoid);
				loginCheck(token, ssoid, mContext, mHandler);
	            break;
	        //cancel    
	        case -18006:
	            break;
	        default:
	        	msg.what = 5;
	            mHandler.sendMessage(msg);
	            break;
			}
		}
	};

	/**
	 * The context must be an Activity, or the cast throws ClassCastException; repeated calls reuse
	 * the handler created the first time.
	 */
	public void login (Context context) {
	   	
		if (mHandler == null) {
			mHandler = new MyHandler();
		}	
		mContext = (Activity) context;  
		MiCommplatform.getInstance().miLogin(mContext, mLoginCallback);
	}
	
	/**
	 * Not cancelable, so the back key cannot close it; the player must pick relogin or exit.
	 */
	private void showLoginDialog(){
		Log.i(TAG, "start showLoginDialog");
		final Dialog dialog=new Dialog(mContext,R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		View view = LayoutInflater.from(mContext).inflate(R.layout.relogin_layout,null);
		Display display=mContext.getWindowManager().getDefaultDisplay();
		// Sized from the display, e.g. 1920x1080 gives width 1920*55/100 = 1056 and height
		// 1080*65/100 = 702.
		int height=(display.getHeight()*65)/100;
		int width=(display.getWidth()*55)/100;		
		dialog.setContentView(view, new ViewGroup.LayoutParams(width, height));
		
		ImageView img_relogin = (ImageView) view.findViewById(R.id.img_relogin);
		img_relogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closed before retrying so that a later failure, which posts 5 again, opens a
				// fresh dialog instead of stacking on this one.
				dialog.cancel();
				MiCommplatform.getInstance().miLogin(mContext, mLoginCallback);
			}
		});
		
		ImageView img_exitlogin = (ImageView) view.findViewById(R.id.img_exitlogin);
		img_exitlogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				JNIHelper.ExitGame();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * The verified flag is true only when userMsg parses as JSON; a parse error falls back to
	 * default user data.
	 */
	private void enterGameActivity(boolean isCheckLogin, String userMsg){
		
		Log.i(TAG, "start enterGameActivity " + isCheckLogin);
		JSONObject userInfo = null;
		if (isCheckLogin) {
			try {
				userInfo = new JSONObject(userMsg);
				initGameData(userInfo);
				JNIHelper.seIstVerifyLogin(true);
			} 
			catch (JSONException e) {
				JNIHelper.seIstVerifyLogin(false);
				initGameData(null);
				e.printStackTrace();
			}
		}
		else {
			JNIHelper.seIstVerifyLogin(false);
			initGameData(null);
		}
		
		// Native code is told the outcome only after user info has already been set.
		JNIHelper.onLoginCallBack(isCheckLogin);
		
	}

	
	private class MyHandler extends Handler {
		public MyHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void dispatchMessage(Message msg) {
			// what codes come from the login code paths: 0 server reply received, -1 request
			// failed, 5 SDK login error.
			switch (msg.what) {
			// 登录成功
			case 0:
				// getData never returns null on Android, so a message without "data" yields a null
				// string, which startGame treats as failure.
				Bundle b = msg.getData();
				if (b != null) {
					String loginData =  b.getString("data");					
					startGame(loginData);
					Log.e(TAG, "myhandle Login success ...");
				}
				break;
			// 登录失败
			case -1:
				enterGameActivity(false, "");
				Log.e(TAG, "Login failed ...");
				break;
			case 5:
				showLoginDialog();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Expects an object with an int "resultCode" and an object "resultMsg"; a missing key throws
	 * JSONException, which lands in the catch and enters as not verified.
	 */
	private void startGame(String loginData){
		if(loginData != null){
			try {
				Log.i(TAG, "login data = " + loginData);
				JSONObject jsonObject = new JSONObject(loginData);
				// For example {"resultCode":1001,"resultMsg":{...}} goes on with resultMsg, and
				// any other code takes the unverified path.
				if (jsonObject.getInt("resultCode") == 1001) {// 登录成功
					JSONObject userMsg = jsonObject.getJSONObject("resultMsg");
					enterGameActivity(true, userMsg.toString());
					Log.e(TAG, "goToGame success ...");
				} else {
					enterGameActivity(false, "");
					Log.e(TAG, "goToGame failed ...json result code = " + jsonObject.getInt("resultCode"));
				}
			} catch (Exception e) {
				Log.e(TAG, "goToGame exception ...");
				enterGameActivity(false, "");
				e.printStackTrace();
			}
		}
		else{
			enterGameActivity(false, "");
			Log.e(TAG, "start game login data is null");
		}
	}
	
	/**
	 * A null profile sends only defaults. The keys read in the first try block are required: a
	 * missing one sends all-zero info, though xmUid, xmAc and any Common values already assigned
	 * keep their new values. Optional keys change a Common value only when positive (non-negative
	 * for "svf" and "badi"), so otherwise the earlier value stays.
	 */
	public void initGameData(JSONObject userInfo){
		String userName = "";
		int userSex = 0;
		long userId = 0;
		long userCoin = 0;
		int winCount = 0;
		int loseCount = 0;
		int userPosition = 0;
		String headImage = "";
		int lotteryCount = 0;
		int adsLeftCnt = 0;
		int vipLevel = 0;
		int vipDays = 0;
		int hallCoin = 0;
		int signCoin = 0;
		int bankruptCoin = 0;
		// -1 is what native code gets for ac whenever no profile was read.
		int ac = -1;
		int device = 0;
		int dealedPosition = 0;
		int dealedMaxTurn = 0;
		int dealedMaxScore = 0;
		int dailyCount = 0;
		int limitDays = 0;
		int freeCount = 0;
		boolean bankCard = false;
		boolean cardBound = false;
		// Empty when no profile is read; otherwise the full profile JSON text is passed instead.
		String userMsg = "";
		
		if(userInfo == null){
			JNIHelper.setUserInfo(userId, userName, userSex, userCoin, winCount, loseCount, vipLevel, vipDays,
				bankCard, lotteryCount, hallCoin, signCoin, bankruptCoin, ac,
				device, dealedPosition, dealedMaxTurn, dealedMaxScore, limitDays, freeCount, adsLeftCnt, cardBound, userMsg);
			return;
		}
		
		try{
			Log.i(TAG, "login obj:" + userInfo);			
			userId = userInfo.getLong("id");
			xmUid = userId;
			userName = userInfo.getString("n");
			userCoin = userInfo.getLong("b");
			winCount = userInfo.getInt("wn");
			loseCount = userInfo.getInt("ln");
			userPosition = userInfo.getInt("p");
			headImage = userInfo.getString("i");
			// Called before "s" is read, so it has already run if a later required field is
			// missing.
			JNIHelper.setEntries(userPosition, headImage, headImage, headImage, false, "");
			// "m" maps to 1, "f" to 2 and any other text to 3; 0 is sent only when no profile was
			// read.
			String sex = userInfo.getString("s");
			if(sex.equals("m")){
				userSex = 1;
			}else if(sex.equals("f")){
				userSex = 2;
			}else{
				userSex = 3;
			}
			vipLevel = userInfo.getInt("vl");
			vipDays = userInfo.getInt("vd");		
			bankCard = userInfo.getBoolean("ic");
			
			ac = userInfo.getInt("ac");
			xmAc = ac;
			Common.AD_CNT = 0;
			if(userInfo.has("ad"))
			{
				adsLeftCnt = userInfo.getInt("ad");
				// Each decimal digit of "ad" (thousands, hundreds, tens, units) that is nonzero
				// adds one to Common.AD_CNT, e.g. 1011 gives 3. Digits above the thousands are not
				// looked at separately. AD_CNT is reset first, so it counts this login only.
				if(adsLeftCnt > 0)
				{
					if((adsLeftCnt/1000) >= 1)
					{
						Common.AD_CNT ++;
					}
					if((((adsLeftCnt%1000)/100) >= 1))
					{
						Common.AD_CNT ++;
					}
					if((((adsLeftCnt%100)/10) >= 1))
					{
						Common.AD_CNT ++;
					}
					if((adsLeftCnt%10) >= 1)
					{
						Common.AD_CNT ++;
					}
				}
			}
			
			// The raw value goes to native code even when zero or negative, while Common.HALL_BEAN
			// changes only for positive values.
			if(userInfo.has("had"))
			{
				hallCoin = userInfo.getInt("had");
				Log.d(TAG, "get had is:" + hallCoin);
				if(hallCoin > 0)
				{
					Common.HALL_BEAN = hallCoin;
				}
			}
			
			if(userInfo.has("tad"))
			{
				signCoin= userInfo.getInt("tad");
				if(signCoin > 0)
				{
					Common.TASK_BEAN = signCoin;
				}
			}
			
			if(userInfo.has("bad"))
			{
				bankruptCoin = userInfo.getInt("bad");
				if(bankruptCoin > 0)
				{
					Common.BANKRUPT_BEAN = bankruptCoin;
				}
			}
			
			if(userInfo.has("lad"))
			{
				lotteryCount = userInfo.getInt("lad");
			}
			
			if(userInfo.has("svf"))
			{
				if(userInfo.getInt("svf") >= 0)
				{
					Common.SEND_EVENT_FLAG = userInfo.getInt("svf");
				}
			}
			
			if(userInfo.has("ead"))
			{
				if(userInfo.getInt("ead") > 0)
				{
					Common.EXIT_AD_FLAG = userInfo.getInt("ead");
				}
			}
			
			if(userInfo.has("badi"))
			{
				if(userInfo.getInt("badi") >= 0)
				{
					Common.BANNER_AD_BEGIN_INDEX = userInfo.getInt("badi");
				}
			}
			if(userInfo.has("bid"))
			{
				if((userInfo.getString("bid") != null) && (userInfo.getString("bid").length() > 0))
				{
					Common.BANNER_ID = userInfo.getString("bid");
				}
			}
			if(userInfo.has("iid"))
			{
				if((userInfo.getString("iid") != null) && (userInfo.getString("iid").length() > 0))
				{
					Common.INTERSTITIAL_ID = userInfo.getString("iid");
				}
			}
			if(userInfo.has("riid"))
			{
				if((userInfo.getString("riid") != null) && (userInfo.getString("riid").length() > 0))
				{
					Common.INTERSTITIAL_REWARD_ID = userInfo.getString("riid");
				}
			}
			// device stays 0 unless "adf" is positive.
			if(userInfo.has("adf"))
			{
				if(userInfo.getInt("adf") > 0)
				{
					device = userInfo.getInt("adf");
				}
			}
			if(userInfo.has("nsl"))
			{
				if(userInfo.getInt("nsl") > 0)
				{
					Common.CARDENOTE_NUM = userInfo.getInt("nsl");
				}
			}
			if(userInfo.has("qsl"))
			{
				if(userInfo.getInt("qsl") > 0)
				{
					Common.QIANLIYAN_NUM = userInfo.getInt("qsl");
				}
			}
			if(userInfo.has("gad"))
			{
				if(userInfo.getInt("gad") > 0)
				{
					Common.GIFT_BEAN = userInfo.getInt("gad");
				}
			}
			if(userInfo.has("gdj"))
			{
				if(userInfo.getInt("gdj") > 0)
				{
					Common.GIFT_QIANLIYAN_NUM = userInfo.getInt("gdj");
				}
			}
			if(userInfo.has("vadr"))
			{
				if(userInfo.getInt("vadr") > 0)
				{
					Common.VIDEO_AD_RATE = userInfo.getInt("vadr");
				}
			}
						
		} catch (JSONException e){
			// Same defaults as the null-profile case.
			JNIHelper.setUserInfo(0L, "", 0, 0L, 0, 0, 0, 0,
					false, 0, 0, 0, 0, -1,
					0, 0, 0, 0, 0, 0, 0, false, "");
			e.printStackTrace();
			return;
		}
		
		// optional fields: values read before a failure are kept, the rest stay 0/false
		try {  
			dealedPosition = userInfo.getInt("dp");
			freeCount = userInfo.getInt("ft");
			cardBound = userInfo.getBoolean("bc");
			dealedMaxTurn = userInfo.getInt("tt");
			dealedMaxScore = userInfo.getInt("is");
			limitDays = userInfo.getInt("rd");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Runs whether or not the optional reads succeeded, with the full profile text as the
			// last argument.
			JNIHelper.setUserInfo(userId, userName, userSex, userCoin, winCount, loseCount, vipLevel, vipDays,
					bankCard, lotteryCount, hallCoin, signCoin, bankruptCoin, ac,
					device, dealedPosition, dealedMaxTurn, dealedMaxScore, limitDays, freeCount, adsLeftCnt, cardBound, userInfo.toString());
		}
	}


	/**
	 * Runs on a new thread because OkHttp's execute blocks until a response or timeout. The
	 * request is a GET to Common.getLoginAddr with token, uid, device id, version, channel, app id
	 * and a fixed ac of 3; results come back only as messages on mhandler.
	 */
	public void loginCheck(final String token, final String ssoid, final Activity activity, final Handler mhandler) {
		new Thread(new Runnable() {

					@Override
					public void run() {
						try {			
							Log.e(TAG, "login request params: tn=***" + ", sd=" + ssoid
							+ ", ver=" + PackUtil.getVersionCode(activity) 
							+ ", ac=3" + ", did=" + PackUtil.getImei(activity) 
							+ ", ch=" + PackUtil.getChn(activity) + ", aid=" + PackUtil.getAppId(activity));							
							Request getLogion = new Request.Builder()
							.url(Common.getLoginAddr(activity) + "?tn=" + token + "&sd=" + ssoid +"&did=" + PackUtil.getImei(activity) 
							+ "&ver=" + PackUtil.getVersionCode(activity) 
							+ "&ch=" + PackUtil.getChn(activity)
							+ "&ac=" + 3
							+ "&aid=" + PackUtil.getAppId(activity)
							).build();
			
				
							Response response = httpClient.newCall(getLogion).execute(); 
							if (!response.isSuccessful()) {    							
								Log.e(TAG, "getQqLoginResult Unexpected code " + response);								
								// Closing the unsuccessful response frees its connection; on the
								// success path body().string() reads the whole body and closes it.
								response.close();
								Message msg = new Message();
								msg.what = -1;
								mhandler.sendMessage(msg);
								Log.e(TAG, "login resp failed");
								Common.setTextException("login failed, status = ");
							} else {
								String loginData = response.body().string();
								Bundle data = new Bundle();
								data.putString("data", loginData);
								Message msg = new Message();
								msg.setData(data);
								msg.what = 0;
								mhandler.sendMessage(msg);
								Log.e(TAG, "login  resp success: " + loginData);	
								Common.setTextException("login success, result = " + loginData);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = -1;
							if(mhandler != null){
								mhandler.sendMessage(msg);
							}
							else{
								Log.e(TAG, "mhandler is null ..");
							}
							Log.e(TAG, "login resp failed");
						}
					}
				}).start();
	}
	
	/**
	 * Same as login with the new context, so mContext is replaced.
	 */
	public void reLogin(Context cxt) {
		login(cxt);
	}

}
