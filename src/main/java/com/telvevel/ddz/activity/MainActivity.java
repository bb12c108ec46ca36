/*
 * Main game activity on top of the Cocos2d-x activity. It forwards lifecycle events to the SDK
 * layer, but only when SDKInterfaceManager reports it is set up, and keeps a bright-screen wake
 * lock while in the foreground. Static entry points read state through sharedInstance. Static
 * methods that must touch UI or lifecycle post a Message to MyHandler, so the work runs on the
 * thread that created the handler in onCreate. Results from the JNI platform layer come back
 * through the JniCallBack methods and are relayed to JNIHelper.
 */
package com.telvevel.ddz.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.telvevel.ddz.util.ConnectionChangeReceiver;
import com.telvevel.ddz.util.DumpEnergyReceiver;
import com.telvevel.ddz.util.JNIHelper;
import com.telvevel.ddz.util.NetCheck;
import com.telvevel.ddz.util.PackUtil;
import com.telvevel.ddz.util.SDKInterfaceManager;
import com.utils.jni.JniCallBack;
import com.utils.jni.PlatformJniInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity implements JniCallBack{

	/**
	 * Message what codes; each must match a case in MyHandler.handleMessage or the posted request
	 * is silently dropped.
	 */
	private static final int			COMMAND_CHECK_UPDATE			= 1028;

	private static final int COMMAND_INIT_PLATFORM_JNI				= 1006;
	private static final int COMMAND_HIDE_SYSTEM_UI					= 1023;
	private static final int COMMAND_RESTART_GAME					= 1007;
	private static final int COMMAND_PRESS_BACK						= 1036;
	private static final int COMMAND_INitPaySdk 					= 1001;
	
	private static final int COMMMAND_BACK                          = 1003;
	private static final int COMMAND_COPY_TO_CLIPBOARD 				= 1034;
	private static final int COMMAND_DIAL 							= 1035;

	private static final int COMMAND_SEND_NOTICE 					= 1044;
	private static final int COMMAND_INIT_TIME_CONSUME_SDK			= 1038;

	/**
	 * Counts onResume calls so the first resume, which follows onCreate, can be told apart from
	 * later ones.
	 */
	private int resumeCnt = 0;
	public static MainActivity				sharedInstance					= null;
	private PowerManager.WakeLock			mWakeLock						= null;
	/**
	 * Created in onCreate on the UI thread, so the static senders below must not run before
	 * onCreate or they hit a null handler.
	 */
	private static Handler					mHandler						= null;
	/**
	 * One-shot guard for pay SDK initialisation: true after onCreate, cleared once the handler has
	 * run initPaySdk.
	 */
	private Boolean							bisInitpaysdk					= false;
	private UpdateManager					updateManager;
	private ConnectionChangeReceiver		mNetworkStateReceiver;
	private DumpEnergyReceiver				mDumpEnergyReceiver;
	/**
	 * Set in onCreate and read by isNetWorkOK to give a five-second grace period after launch.
	 */
	private static long 					startTime						= 0;
	
	public static void initTimeConsumeSDK() {
		Log.e("initTimeConsumeSDK", "try");
		Message msg = mHandler.obtainMessage();
		msg.what = COMMAND_INIT_TIME_CONSUME_SDK;
		mHandler.sendMessage(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Static state must be set before anything that could call the static helpers or post to
		// the handler.
		startTime = System.currentTimeMillis();
		sharedInstance = this;
		mHandler = new MyHandler();
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().initInterface(MainActivity.sharedInstance);
		}
		bisInitpaysdk = true;
		hideSystemVitualMenu();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-bright lock held while the activity is in front; onPause releases it and onResume
		// reacquires it.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "XYTEST");
		mWakeLock.acquire();
		registerConnectionChangeReceiver();
		registerDumpEnergyReceiver();
		Log.i("MainActivity", "onCreate");
	}

	public static void InitPaySdk(){
		Log.e("sdk", "loginOutCall ---  InitPaySdk ...");
		Message msg = new Message(); 
		msg.what = COMMAND_INitPaySdk;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.i("DDZ", "onPause");
		// 停止响应线程
		JNIHelper.onActivityStop();
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			mWakeLock = null;
		}
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().onPause(this);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		hideSystemUI();

		resumeCnt++;
		Log.i("DDZ", "onResume " + resumeCnt);

		// resumeCnt is 1 on the first resume, which follows onCreate, so there is no earlier stop
		// to undo; from the second resume on, onActivityStart matches the onActivityStop done in
		// onPause.
		if (resumeCnt > 1) {
			JNIHelper.onActivityStart();
		}

		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "XYTEST");
			mWakeLock.acquire();
		}
		
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().onResume(this);
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		hideSystemUI();
		Log.i("DDZ", "onStart");
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("DDZ", "onStop");
	}
	@Override
	public void onRestart(){
		super.onRestart();
		Log.i("DDZ", "onRestart");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i("DDZ", "onDestroy");

		// If either unregister throws, the exception is logged and the SDK teardown below still
		// runs.
		try {
			unregisterConnectionChangeReceiver();
			unregisterDumpEnergyReceiver();
		} catch (Exception e) {
			Log.e("DDZ.Java", "onDestroy exception:" + e.toString());
			e.printStackTrace();
		}
		
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().onDestroy(this);
		}
		
		// Runs after the SDK's onDestroy has been forwarded, so the implementation is torn down
		// only once it has seen the event.
		SDKInterfaceManager.destory();
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key is always consumed here; back handling goes through onPressBack, which asks
		// the SDK instead.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.i("DDZ Activity", "key back");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 判断网络状态
	public static boolean isNetWorkOK(){
		// Reports connected for the first 5000 ms after onCreate whatever the real state, e.g. a
		// call 3 s after launch returns true without checking.
		if ((System.currentTimeMillis() - startTime) < 5000) {
			return true;
		}
		
		return NetCheck.isNetworkConnected(sharedInstance);
	}
	// 判断网络状态(WIFI)
	public static boolean isWifiNetWork(){
		boolean ret = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) sharedInstance
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			ret = true;
		}

		return ret;
	}
	// 获取网络类型
	public static String GetNetWorkType(){
		String type = "None";
		ConnectivityManager connectivityManager = (ConnectivityManager) sharedInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return type;
		}
		int netType = activeNetInfo.getType();
		if (netType == ConnectivityManager.TYPE_WIFI) {
			type = "WIFI";
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE) {
			String netWorkName = activeNetInfo.getExtraInfo();
			if (netWorkName != null && !netWorkName.isEmpty()) {
				if (netWorkName.toLowerCase().equals("cmnet")) {
					type = "CMNET";
				}
				else {
					type = "CMWAP";
				}
			}
		}
	      
		return type;
	}

	// 获取网络提供商Id
	public static int getNetworkProvider(){
		return NetCheck.getProviderKey(sharedInstance);
	}
	
	// 小震动
	public static void doVibrate(int millaseconds){
		((Vibrator) sharedInstance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millaseconds);
	}
	
	private Cocos2dxGLSurfaceView glSurfaceView;
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		glSurfaceView = new Cocos2dxGLSurfaceView(this);
		hideSystemUI();
		// rgb565
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	Cocos2dxGLSurfaceView mGlSurfaceView; // Cocos2d-x的GL视图
	
	@SuppressLint("NewApi")
	private void hideSystemUI() {
		System.out.println("hideSystemUI");
		if (Build.VERSION.SDK_INT >= 19) //19. 4.4
		{
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
					| View.SYSTEM_UI_FLAG_FULLSCREEN  
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  
			if(glSurfaceView!=null){
				glSurfaceView.setSystemUiVisibility(uiOptions);
			}
		}
	}

	
	/**
	 * Static senders like this one post work to MyHandler so that finish, startActivity and the
	 * other UI calls run on the handler's thread rather than the caller's.
	 */
	public static void back(){
		Message msg = new Message();
		msg.what = COMMMAND_BACK;
		mHandler.sendMessage(msg);
	}

	public static void restartGame(){
		Message msg = new Message();
		msg.what = COMMAND_RESTART_GAME;
		mHandler.sendMessage(msg);
	}
	
	
	public static String getEncodeStr(String str){
		return URLEncoder.encode(str); 
	}
	
	/**
	 * Ends the activity and then kills the whole process, so no other activity or service of the
	 * app survives.
	 */
	public void goBack(){
		finish();
		Process.killProcess(Process.myPid());
	}
	
	/**
	 * Gets the package's launch intent and starts it, then System.exit ends the current process.
	 */
	public void restartSelfApp(){
		finish();
		
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Log.e("restartSelfApp", getPackageName() + " " + intent.toString());
		
		startActivity(intent);
		System.exit(0);
	}

	private void registerConnectionChangeReceiver()
	{
		mNetworkStateReceiver = new ConnectionChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mNetworkStateReceiver, filter);
	}
	/**
	 * Safe to call when registration never happened, since it checks for null first.
	 */
	private void unregisterConnectionChangeReceiver()
	{
		if (mNetworkStateReceiver != null) {
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver.clearAbortBroadcast();
		}
	}

	/**
	 * A URL of five characters or fewer, such as "http:", or null is ignored; each accepted call
	 * builds a new UpdateManager.
	 */
	private void checkUpdate(String updateUrl){
		Log.i("UPDATE", "updateUrl:" + updateUrl);
		if (updateUrl != null && updateUrl.length() > 5) {
			updateManager = new UpdateManager(this, appUpdateCb);
			//设置检测地址
			updateManager.setUpdateChechURL(updateUrl);
			updateManager.checkUpdate();
		}

	}

	/**
	 * Cancelling a forced update exits the process; cancelling a download or an optional update
	 * leaves the app running.
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
		@Override
		public void onForceUpdateCancel() {
			System.exit(0);
		}
		@Override
		public void onDownloadCanceled() {

		}
		@Override
		public void onTipUpdateCancel() {

		}
	};

	private void registerDumpEnergyReceiver()
	{
		mDumpEnergyReceiver = new DumpEnergyReceiver();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery
		// state when it registers.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mDumpEnergyReceiver, ifilter);
	}

	private void unregisterDumpEnergyReceiver()
	{
		if (mDumpEnergyReceiver != null) {
			unregisterReceiver(mDumpEnergyReceiver);
			mDumpEnergyReceiver.clearAbortBroadcast();
		}
	}
	
	public static void initPlatformJNI() {
		Message msg = new Message();
		msg.what = COMMAND_INIT_PLATFORM_JNI;
		mHandler.sendMessage(msg);
	}

	/**
	 * Falls back to 10 x 10 when the GL view does not exist yet; an existing view that has not
	 * been laid out can report 0.
	 */
	private void preparePlatformJni() {
		// coscos2d-x的宽高
		int width = 10;
		int height = 10;
		if (null != glSurfaceView) {
			width = glSurfaceView.getWidth();
			height = glSurfaceView.getHeight();
		}
		Log.i("EditManager", "real game view height = " + height + ",real game view width = " + width);
		// 首先初始化
		PlatformJniInterface.initWithParams(this, width, height);
		// 然后注册回调
		PlatformJniInterface.registCallBack(this);
	}
	
	public static void onPressBack() {
		Message msg = new Message();
		msg.what = COMMAND_PRESS_BACK;
		mHandler.sendMessage(msg);
	}

	private void pressBack() {
		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().onPressBack(this);
		}
	}
	/**
	 * The URL travels in msg.obj and is cast back to String in the handler.
	 */
	public static void isClientUpdate(String updateUrl){
		Message msg = new Message();
		msg.what = COMMAND_CHECK_UPDATE;
		msg.obj = updateUrl;
		mHandler.sendMessage(msg);
	}
	
	public static void sendException (){
	}
	
	public static String getGameVer() {
		return PackUtil.getVersion(sharedInstance);
	}
	
	public static int getGameVerCode() {
		return PackUtil.getVersionCode(sharedInstance);
	}

	public static String getGameChn() {
		return PackUtil.getChn(sharedInstance);
	}
	public static String getMAC() {
		return PackUtil.getMAC(sharedInstance);
	}
	
	public static String getImei() {
		return PackUtil.getImei(sharedInstance);
	}
	
	public static String getImsi() {
		return PackUtil.getImsi(sharedInstance);
	}
	
	public static String getSIMInfo() {
		return PackUtil.getSIMInfo(sharedInstance);
	}

	public static MainActivity getInstance() {
		return sharedInstance;
	}

	public static void setSystemUIUnVisible() {
		Message msg = new Message();
		msg.what = COMMAND_HIDE_SYSTEM_UI;
		mHandler.sendMessage(msg);
	}

	public static void setUid(String nickName, String uid, int platformId) {
		
	}

	public static String encryptBASE64(String key)
	{
		// Null or empty input returns null, as does the unreachable encoding failure; DEFAULT
		// flags let the output contain newlines.
		if (key == null || key.length() == 0)
			return null;
		try {
			byte[] bytes = key.getBytes("UTF-8");
			return new String(Base64.encode(bytes, 0, bytes.length, Base64.DEFAULT),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        return null;
    }

	public static String getSDCardPath(String path) {
		// Returns "" unless external storage is mounted; mkdir creates only the last directory
		// level, and the path is returned whether or not it exists afterwards.
		String sdPath = Environment.getExternalStorageState();
		if (sdPath.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			File destDir = new File(sdDir.toString() + "/" + path);
			if (!destDir.exists()) {
				destDir.mkdir();
			}
			return destDir.toString();
		} else {
			return "";
		}
	}

	public static int getDebugMode() {
		return 0;
	}

	public static int getServerMode() {
		return 2;
	}

	// 跳转到拨号界面
	public static void jumpToDial(String phoneNo) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("content", phoneNo);
		msg.setData(bundle);
		msg.what = COMMAND_DIAL;
		mHandler.sendMessage(msg);
	}

	/**
	 * Same "content" bundle key as jumpToDial; the handler reads it back before calling copyStr.
	 */
	public static void copyToClipboard(String str) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("content", str);
		msg.setData(bundle);
		msg.what = COMMAND_COPY_TO_CLIPBOARD;
		mHandler.sendMessage(msg);
	}

	private void toDial(String phoneNo) {
		Uri uri = Uri.parse("tel:" + phoneNo);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		sharedInstance.startActivity(intent);
	}
	
	private void copyStr(String str) {
		ClipboardManager clipboard = (ClipboardManager) sharedInstance.getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(str);
		// The toast quotes the copied text back to the user.
		Toast.makeText(this, "\"" + str + "\"已复制到剪切板", Toast.LENGTH_SHORT).show();
	}

	public static void getNotice() {
		Log.e("ttt", "getNotice");
		Message msg = new Message();
		msg.what = COMMAND_SEND_NOTICE;
		mHandler.sendMessage(msg);
	}

	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("photo", "requestCode = " + requestCode + ",resultCode = " + resultCode);
		// Results go to the platform JNI layer first, then to the SDK implementation if one is set
		// up.
		PlatformJniInterface.onActivityResult(requestCode, resultCode, data);

		if (SDKInterfaceManager.getSetup()) {
			SDKInterfaceManager.getInterfaceImpl().activityResultHandler(requestCode, resultCode, data);
		}
	} 
	
	public void hideSystemVitualMenu() {
	      Log.v("setUIVisiblity", "setUIVisiblity");
	      if (Build.VERSION.SDK_INT >= 19) //19. 4.4
	      {
	          int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
	                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
	                      | View.SYSTEM_UI_FLAG_FULLSCREEN  
	                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  
	          if(glSurfaceView!=null){
	              glSurfaceView.setSystemUiVisibility(uiOptions);
	          }
	      }
	}
	
	/**
	 * Callback from the platform layer: hands the edit box tag to native code, then re-hides the
	 * system bars, which may have reappeared during input.
	 */
	@Override
	public void onEditTextInputComlete(Integer editTextTag) {
		JNIHelper.onEditTextInputComplete(editTextTag);
		hideSystemVitualMenu();
	}
	
	 /**
	  * Although it extends Thread, it is posted to mHandler as a Runnable, so run() executes on
	  * the handler's thread and no new thread is started.
	  */
	 class startGame extends Thread {
		public void run(){
			JNIHelper.startGame();
		}
	}
	 
	@Override
	public void startGame() {
		Log.i("ddz", "startGame");
		// Waits 500 ms before native startGame runs.
		mHandler.postDelayed(new startGame(), 500);
	}

	
	 /**
	  * Holds the two arguments until the delayed run passes them to JNIHelper.OnjsCall; like
	  * startGame, it runs on the handler's thread.
	  */
	 class OnjsCall extends Thread {
		 int m_nType = 0,m_nParam = 0;
		 public OnjsCall(int nType, int nParam){
			 m_nType = nType;
			 m_nParam = nParam;
		 }
		public void run(){
			JNIHelper.OnjsCall(m_nType,m_nParam);
		}
	}

	@Override
	public void OnjsCall(int nType, int nParam) {
		Log.i("ddz", "OnjsCall");
		// Delayed 500 ms, like startGame, whereas onWebCall forwards at once.
		mHandler.postDelayed(new OnjsCall(nType,nParam), 500);
	}
	
	@Override
	public void onWebCall(int eventID) {
		Log.i("ddz", "onWebCall");
		JNIHelper.onWebCall(eventID);
	}
	
	// handler 直接继承
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			Bundle bundle = msg.getData();
			switch(what)
			{
			case COMMAND_INitPaySdk:
				// Repeated InitPaySdk requests after the first are ignored until onCreate sets the
				// flag again.
				if(bisInitpaysdk){
					Log.e("sdk", "COMMAND_INitPaySdk ---  InitPaySdk ...");
					if (SDKInterfaceManager.getSetup()) {
						SDKInterfaceManager.getInterfaceImpl().initPaySdk(sharedInstance);
					}
					bisInitpaysdk = false;
				}
				break;
			case COMMAND_HIDE_SYSTEM_UI:
				hideSystemVitualMenu();
				break;
			case COMMMAND_BACK:
				goBack();
				break;
			case COMMAND_RESTART_GAME:
				restartSelfApp();
				break;
			case COMMAND_CHECK_UPDATE:
				checkUpdate((String)msg.obj);
				break;
			case COMMAND_INIT_PLATFORM_JNI:
				preparePlatformJni();
				break;
				
			case COMMAND_INIT_TIME_CONSUME_SDK:
				initTimeConsumeSDKInterface();
				break;
				
			case COMMAND_PRESS_BACK:
				pressBack();
				break;
			// bundle is read for every message but only the clipboard and dial cases use its
			// "content" entry.
			case COMMAND_COPY_TO_CLIPBOARD:
				copyStr(bundle.getString("content"));
				break;
			case COMMAND_DIAL:
				toDial(bundle.getString("content"));
				break;
			case COMMAND_SEND_NOTICE:
				sendNoticeReq();
				break;
			default:
				break;
			}
		}
	};
	
	private void initTimeConsumeSDKInterface() {
	}

	private void sendNoticeReq() {
	}
}
