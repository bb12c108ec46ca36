/*
 * Runs the launch screen. On first start it shows a privacy agreement dialog whose linked phrases
 * open pages in an in-app WebView. After agreement, which is stored in SharedPreferences along
 * with its time, it may ask for missing phone-state and storage permissions. It then initialises
 * the ad SDK on a worker thread and shows a splash ad before starting MainActivity. The canJump
 * flag, toggled by onPause, onResume and the ad's dismiss and skip callbacks, decides which of
 * them performs that jump. The class is also the SDKInterface implementation registered in
 * onCreate: initInterface creates PlatformPay and AdManager, and it must run before
 * onDestroy(Context) or activityResultHandler use them.
 */
package com.telvevel.ddz.launch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.telvevel.R;
import com.telvevel.ddz.activity.MainActivity;
import com.telvevel.ddz.util.JNIHelper;
import com.telvevel.ddz.util.SDKInterface;
import com.telvevel.ddz.util.SDKInterfaceManager;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements SDKInterface {
    private static final String TAG = "LoginActivity";

    /**
     * Created in initPay; activityResultHandler forwards results to it, so it stays null until
     * initInterface has run.
     */
    private PlatformPay thirdParty = null;
    private AdManager adManager = null;

    public boolean adClick = false;
    private boolean canJump = false;
    /**
     * Splash ad timeout in milliseconds, copied into the ad config in requestAd.
     */
    private int timeout = 1000;

    private static final int REQUEST_PERMISSIONS_CODE = 15;

    /**
     * Filled in checkAndRequestPermission with the permissions not yet granted; startGameActivity
     * treats an empty list as all granted, and requestPermission asks for exactly these.
     */
    List<String> lackedPermission = new ArrayList<>();
    /**
     * SharedPreferences file and keys: the agreement flag, and the time in milliseconds of the
     * last agreement or permission request.
     */
    private static final String spName = "mailinUserSharedPreferences";
    private static final String userAgree = "userAgreementResult";
    private static final String userAgreeTime = "userAgreementPermissionTime";
    /**
     * True only after the user agrees in this run's dialog, which makes startGameActivity skip the
     * permission request.
     */
    private boolean isFirst = false;
    /**
     * Set in the ad SDK's init success callback and read by requestAd on the worker thread; while
     * it is false the ad is skipped.
     */
    public static boolean INIT_AD_SDK_OK = false;

    private SpannableStringBuilder ssb;
    private SpannableStringBuilder ssb1;
    private static int permissionCnt = 0;
    /**
     * Static count of startGameActivity calls that reached the ad stage, kept across instances and
     * only logged.
     */
    private static int requestAdCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        // The ad container stays hidden until requestAd finds the SDK initialised;
        // dispatchKeyEvent swallows Back while it is visible.
        mContainer = (ViewGroup) this.findViewById(R.id.splash_ad_container);
        mContainer.setVisibility(View.GONE);
        // Registers this activity as the SDKInterface implementation, so calls made through
        // SDKInterfaceManager reach this instance.
        SDKInterfaceManager.setInterfaceImpl(this);
        Log.i(TAG, "onCreate");
        checkAndRequestPermission();
    }

    //检查并请求权限
    private void checkAndRequestPermission() {
        // Missing permissions are only recorded here; any request for them happens later in
        // startGameActivity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //判断用户是否已同意协议
        SharedPreferences sharedPreferences = this.getSharedPreferences(spName, Context.MODE_PRIVATE);
        boolean userPermissionFlag = sharedPreferences.getBoolean(userAgree, false);
        // A stored agreement is reported to the game-center SDK again on each launch before
        // continuing; without one, the privacy dialog blocks all progress.
        if (userPermissionFlag) {
            MiCommplatform.getInstance().onUserAgreed(this);
            startGameActivity();
        } else {
            showPrivacyDialog(sharedPreferences);
        }
    }

    /**
     * Non-cancelable, so Back and outside taps cannot close it. The only ways out are agree, which
     * continues to startGameActivity, or exit, which opens the confirmation dialog.
     */
    private void showPrivacyDialog(final SharedPreferences sp) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.privacy_layout, null);

        //调整dialog背景大小
        Display d = this.getWindowManager().getDefaultDisplay();
        // Size is a fixed share of the display. On a 1080x1920 screen, 1920*88/100 gives 1689 px
        // high and 1080*78/100 gives 842 px wide, with integer division truncating.
        int hei = d.getHeight() * 88 / 100;
        int wid = d.getWidth() * 78 / 100;

        dialog.setContentView(v, new ViewGroup.LayoutParams(wid, hei));

        TextView agreementText = (TextView) dialog.findViewById(R.id.text_name1);
        // LinkMovementMethod is needed for taps on the ClickableSpans set by checkAutoLink to be
        // delivered.
        agreementText.setText(checkAutoLink());
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView sdkPrivacyText = (TextView) dialog.findViewById(R.id.text_name3);
        sdkPrivacyText.setText(checkAutoLink2());
        sdkPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView img_ok = (ImageView) v.findViewById(R.id.img_agree);
        img_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiCommplatform.getInstance().onUserAgreed(LoginActivity.this);
                dialog.cancel();
                SharedPreferences.Editor editor = sp.edit();
                // The stored time also starts the two-day window that startGameActivity checks
                // before asking for permissions; apply writes asynchronously.
                editor.putBoolean(userAgree, true);
                editor.putLong(userAgreeTime, System.currentTimeMillis());
                editor.apply();
                dialog.dismiss();
                // Marks a fresh agreement, so startGameActivity goes straight to the ad without
                // requesting permissions in this run.
                isFirst = true;
                startGameActivity();
            }
        });

        ImageView img_exit = (ImageView) v.findViewById(R.id.img_exit);
        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showExitConfireDialog(sp);
            }
        });

        dialog.show();
    }

    /**
     * Second-chance dialog after the user declines. Its agree button reopens the privacy dialog
     * with the same preferences; its exit button finishes this activity without storing anything.
     */
    private void showExitConfireDialog(final SharedPreferences sp) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);


        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.confirm_layout, null);

        //调整dialog背景大小
        Display d = this.getWindowManager().getDefaultDisplay();
        // On a 1080x1920 display this gives 1920*65/100 = 1248 px high and 1080*55/100 = 594 px
        // wide.
        int hei = d.getHeight() * 65 / 100;
        int wid = d.getWidth() * 55 / 100;

        dialog.setContentView(v, new ViewGroup.LayoutParams(wid, hei));

        ImageView img_ok = (ImageView) v.findViewById(R.id.img_agree);
        img_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showPrivacyDialog(sp);
            }
        });

        ImageView img_exit = (ImageView) v.findViewById(R.id.img_exit);
        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                exitGame();
            }
        });

        dialog.show();
    }


    private void exitGame() {
        finish();
    }


    /**
     * Builds the agreement text from Common.getPrivateStr1. Every occurrence of the first phrase
     * links to the service page and every occurrence of the second to the privacy page, each
     * through setClickableSpan. The result is also kept in ssb.
     */
    private CharSequence checkAutoLink() {
        final String str = Common.getPrivateStr1(this);
        ssb = new SpannableStringBuilder(str);
        String regex = "用户协议";
        Pattern mPattern = Pattern.compile(regex);
        // Adding spans leaves the builder's characters unchanged, so match offsets stay valid
        // while spans are set during the find loop.
        Matcher matcher = mPattern.matcher(ssb);
        while (matcher.find()) {
            String url = "https://docs.example/pages/service.html";
            setClickableSpan(ssb, matcher, url, ssb);
        }

        String regex2 = "隐私政策";
        Pattern mPattern2 = Pattern.compile(regex2);
        Matcher matcher2 = mPattern2.matcher(ssb);
        while (matcher2.find()) {
            String url = "https://docs.example/pages/privacy.html";
            setClickableSpan(ssb, matcher2, url, ssb);
        }

        return ssb;
    }

    /**
     * Works like checkAutoLink on a fixed sentence with one linked phrase pointing at the SDK's
     * privacy page; the result is kept in ssb1.
     */
    private CharSequence checkAutoLink2() {
        final String str = "        本游戏接入了小米游戏服务SDK，提供登录，支付和实名制服务，所收集信息请阅读《小米游戏服务隐私政策》";
        ssb1 = new SpannableStringBuilder(str);
        String regex2 = "小米游戏服务隐私政策";
        Pattern mPattern2 = Pattern.compile(regex2);
        Matcher matcher2 = mPattern2.matcher(ssb1);
        while (matcher2.find()) {
            String url = "https://privacy.mi.com/xiaomigame-sdk/zh_CN";
            setClickableSpan(ssb1, matcher2, url, ssb1);
        }

        return ssb1;
    }


    /**
     * Both callers pass the same builder as clickableHtmlBuilder and ssb, so the colour span and
     * the click span land on one text over the match's start..end range.
     */
    private void setClickableSpan(final SpannableStringBuilder clickableHtmlBuilder, final Matcher matcher, final String url, final SpannableStringBuilder ssb) {
        int start = matcher.start();
        int end = matcher.end();
        // Because updateDrawState is overridden without applying the link colour, the matched text
        // keeps the red set by the ForegroundColorSpan below.
        ClickableSpan click_span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        };

        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorRed)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // EXCLUSIVE_INCLUSIVE lets the click span grow over text inserted at its end, while the
        // EXCLUSIVE_EXCLUSIVE colour span does not.
        clickableHtmlBuilder.setSpan(click_span, start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }


    /**
     * Opens the page in a WebView dialog inside the app. This dialog keeps the default cancelable
     * setting, so Back closes it as well as the close image does.
     */
    private void gotoUrl(String url) {
        final Dialog alert = new Dialog(this, R.style.dialog);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.privacy_show_layout, null);

        //调整dialog背景大小
        Display d = this.getWindowManager().getDefaultDisplay();
        // On a 1080x1920 display this gives 1920*85/100 = 1632 px high and 1080*70/100 = 756 px
        // wide.
        int hei = d.getHeight() * 85 / 100;
        int wid = d.getWidth() * 70 / 100;

        alert.setContentView(v, new ViewGroup.LayoutParams(wid, hei));

        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.loadUrl(url);
        // Loading the new URL into the same view and returning true keeps followed links inside
        // this dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        ImageView img_close = (ImageView) v.findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
        alert.show();
    }

    //请求权限
    private void requestPermission() {
        // Reached only from startGameActivity with a non-empty list; the answer arrives in
        // onRequestPermissionsResult under REQUEST_PERMISSIONS_CODE.
        if (lackedPermission.size() > 0) {
            String[] permissions = new String[lackedPermission.size()];
            lackedPermission.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever was granted, the flow re-enters startGameActivity. The stored time has just
        // been refreshed, so the two-day check fails there and it proceeds to the ad.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (hasNecessaryPMSGranted() || permissionCnt >= 1) {
                startGameActivity();
            } else {
                startGameActivity();
            }
        }
    }


    /**
     * Starts ad SDK initialisation asynchronously. Only onSuccess sets INIT_AD_SDK_OK; a failure
     * leaves it false, and requestAd then skips the ad.
     */
    private void initXiaoMiSDK() {
        MIMOAdSdkConfig config =    new MIMOAdSdkConfig.Builder()
                .setDebug(false)
                .build();
        MiMoNewSdk.init(this, "YOUR_MIMO_APP_ID", getString(R.string.app_name), config ,new IMediationConfigInitListener() {
            @Override
            public void onSuccess() {
                /**成功的回调*/
                Log.i("APPAD", "onSuccess");
                INIT_AD_SDK_OK = true;
            }

            @Override
            public void onFailed(int code) {
                Log.i("APPAD", "onFailed:" + code);
            }
        });
    }

    //跳转到应用
    private void startGameActivity() {
        //刚同意协议或权限齐全时直接进入；否则距上次申请超过两天则重新申请权限
        if (isFirst || lackedPermission.size() <= 0) {
            //do nothing
        } else {
            // Example: a stored time T and a current time of T plus 3 days give 259,200,000 ms,
            // above the 172,800,000 ms limit, so permissions are requested. Within two days the
            // code falls through to the ad. A missing key reads as 0, so it counts as long
            // expired.
            SharedPreferences sharedPreferences = this.getSharedPreferences(spName, Context.MODE_PRIVATE);
            long lastPermitTime = sharedPreferences.getLong(userAgreeTime, 0);
            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - lastPermitTime;
            if (timeDifference > 2 * 24 * 60 * 60 * 1000) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The new time is written before requesting, so the re-entry from
                // onRequestPermissionsResult does not request a second time.
                editor.putLong(userAgreeTime, currentTime);
                editor.apply();
                requestPermission();
                return;
            }
        }

        requestAdCnt++;
        Log.i(TAG, "startGameActivity requestAdCnt:" + requestAdCnt);
        // Waits off the UI thread. requestAd then calls SDK load on this worker thread and only
        // switches to the UI thread to show the container, or to hide it again on an error.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The 1.2 s sleep gives the init listener time to set INIT_AD_SDK_OK before
                    // requestAd reads it. An interrupt is only logged, and the ad is still
                    // requested.
                    initXiaoMiSDK();
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "startGameActivity Exception:" + e.toString());
                }
                requestAd();
            }
        }.start();
    }


    /**
     * Splash ad host, hidden in onCreate; requestAd shows it and hides it again on an exception.
     */
    private ViewGroup mContainer;
    private MMAdSplash mAdSplash;

    /**
     * Without a successful init it goes straight to MainActivity. Otherwise it configures a
     * 1080x1920 splash with deeplinks and the timeout field, and loads it into mContainer. Load
     * errors and thrown exceptions both end in toNextActivity.
     */
    private void requestAd() {
        try {
            if (INIT_AD_SDK_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.setVisibility(View.VISIBLE);
                    }
                });
                mAdSplash = new MMAdSplash(this, Common.SPLASH_ID);
                mAdSplash.onCreate();
                MMAdConfig config = new MMAdConfig();

                config.supportDeeplink = true;
                config.imageHeight = 1920;
                config.imageWidth = 1080;
                config.splashAdTimeOut = timeout;
                config.setSplashActivity(this);
                config.setSplashContainer(mContainer);
                Log.i(TAG, "start requestAd");
                mAdSplash.load(config, new MMAdSplash.SplashAdInteractionListener() {

                    @Override
                    public void onError(MMAdError mmAdError) {
                        Log.e(TAG, "SplashAd Error:" + mmAdError.errorMessage);
                        toNextActivity();
                    }

                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "SplashAd OnShow");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.i(TAG, "SplashAd onAdClicked");
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.i(TAG, "SplashAd onAdDismissed");
                        // Whichever of onResume and this callback comes second performs the jump.
                        // If the activity is in the foreground, onResume already set canJump, so
                        // dismissal jumps now. If the activity is paused, canJump is false; this
                        // sets it, and the next onResume jumps.
                        if (canJump) {
                            toNextActivity();
                        } else {
                            canJump = true;
                        }
                    }

                    @Override
                    public void onAdSkip() {
                        Log.i(TAG, "SplashAd onAdSkip");
                        // Same handshake as onAdDismissed.
                        if (canJump) {
                            toNextActivity();
                        } else {
                            canJump = true;
                        }
                    }
                });
            } else {
                toNextActivity();
            }
        } catch (Exception e) {
            Log.e(TAG, "SplashAd Exception :" + e.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContainer.setVisibility(View.GONE);
                }
            });
            toNextActivity();
        }
    }

    /**
     * Finishes this activity after starting MainActivity, so Back from MainActivity does not
     * return here.
     */
    private void toNextActivity() {
        Log.i(TAG, "toMainActivity");
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    //判断权限集合
    private boolean hasNecessaryPMSGranted() {
        // True only when both permissions checked in checkAndRequestPermission are granted.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reached through initInterface; both helpers get the caller's context, not necessarily this
     * activity.
     */
    private void initPay(Context context) {
        thirdParty = new PlatformPay(context);
        adManager = new AdManager(context); 
    } 

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing canJump on pause means an ad dismissal while paused only arms the jump, and
        // onResume then performs it.
        canJump = false;
        Log.i(TAG, "onPause adClick:" + adClick);
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume adClick:" + adClick);
        // A set adClick or an armed canJump moves on to MainActivity. canJump is then set so a
        // later ad dismissal can jump directly. On the first resume canJump is still false, so no
        // jump happens.
        if (adClick) {
            toNextActivity();
        }
        if (canJump) {
            toNextActivity();
        }
        canJump = true;
    }

    @Override
    public void onSdkEvent(int eventId) {
        Log.e(TAG, String.format("eventId=%d", eventId));
    }

    @Override
    public boolean onPressBack(final Context context) {
        // The context is cast to Activity, so it must be one. Only errorCode 10001 ends the game
        // through JNIHelper; other codes are only logged. The false return happens before the
        // listener fires.
        MiCommplatform.getInstance().miAppExit((Activity) context, new OnExitListner() {

            @Override
            public void onExit(int errorCode) {
                Log.e("errorCode===", errorCode + "");
                if (errorCode == 10001) {
                    JNIHelper.ExitGame();
                }
            }
        });
        return false;
    }

    @Override
    public void initInterface(Context context) {
        initPay(context);
    }

    @Override
    public void initPaySdk(Context context) {

    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onPause(Context context) {
        Log.i("onMainActivity", "onPause");
    }

    @Override
    public void onResume(Context context) {
        Log.i("onMainActivity", "onResume");
        // Resets the static AdManager click counter whenever it is positive.
        if (AdManager.adClick > 0) {
            AdManager.adClick = 0;
        }
    }

    @Override
    public void onDestroy(Context context) {
        Log.e(TAG, "onDestroy");
        // adManager exists only after initInterface has run.
        adManager.onADDestroy();
    }

    @Override
    public void activityResultHandler(int requestCode, int resultCode, Intent data) {
        // thirdParty exists only after initInterface has run.
        thirdParty.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed while the splash container is visible, so it cannot interrupt the ad;
        // otherwise normal dispatch applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mContainer.getVisibility() == View.VISIBLE)
            return true;
        return super.dispatchKeyEvent(event);
    }
}
