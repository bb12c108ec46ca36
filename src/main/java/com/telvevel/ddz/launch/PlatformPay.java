/*
 * Moves static requests for login, account switch, user deletion and payment onto a Handler
 * created with the instance. Each static method packs a command code, plus a Bundle for payment,
 * into a Message. SDKHandler then dispatches it to the game-center SDK or to PlatformUtil on the
 * thread that constructed PlatformPay. Context and handler are static and replaced by each
 * construction, so a PlatformPay must exist before these methods run. User deletion is a blocking
 * HTTP call on its own thread, and its success code ends the game through JNIHelper.
 */
package com.telvevel.ddz.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvevel.ddz.util.JNIHelper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PlatformPay {
    /**
     * Command codes carried in Message.what; COMMMAND_DEL_USER_FAIL is sent only by delUserInfo.
     */
    private static final int COMMMAND_XIAOMI_PAY_EX = 1006;
    private static final int COMMMAND_SEITCH_ACCOUNT = 1001;
    private static final int COMMAND_LOGIN_XIAOMI = 1017;
    private static final int COMMMAND_DEL_USER = 1018;
    private static final int COMMMAND_DEL_USER_FAIL = 1019;

    /**
     * Set by the constructor; pay casts it to Activity, so it must be one when a payment is
     * handled.
     */
    private static Context mContext;

    private static Handler mHandler;

    public PlatformPay(Context context) {
        mContext = context;
        mHandler = new SDKHandler();
    }

    public static void delUser() {
        Log.i("PlatformPay", "delUser");
        Message msg = new Message();
        msg.what = COMMMAND_DEL_USER;
        mHandler.sendMessage(msg);
    }

    /**
     * Does nothing until a PlatformPay has been constructed.
     */
    public static void login() {
        Log.i("PlatformPay", "startLogin");
        if (mHandler == null)
            return;
        Message msg = new Message();
        msg.what = COMMAND_LOGIN_XIAOMI;
        mHandler.sendMessage(msg);
    }

    private void relogin() {
        PlatformUtil.getInstance().reLogin(mContext);
    }

    public static void switchAccount() {
        Message msg = new Message();
        msg.what = COMMMAND_SEITCH_ACCOUNT;
        mHandler.sendMessage(msg);
    }

    /**
     * payDes fills both goodsName and goodsDes, and payName is only logged; prepareCost travels as
     * goodsPrice, which pay divides by 100.
     */
    public static void payPlatform(String order, String payDes, String payName, int prepareCost, int modifyPayMode) {
        Log.e("pay", "goodsParams = " + payName);
        Log.e("pay", "orderID = " + order);
        Log.e("pay", "money = " + prepareCost);
        Log.e("pay", "flag = " + modifyPayMode);
        Log.e("pay", "pName = " + payDes);
        Message msg = new Message();
        Bundle bd = new Bundle();

        bd.putString("callback", "");
        bd.putString("goodsName", payDes);
        bd.putString("goodsDes", payDes);
        bd.putInt("goodsPrice", prepareCost);

        bd.putString("orderID", order);
        bd.putInt("flag", modifyPayMode);
        msg.setData(bd);
        msg.what = COMMMAND_XIAOMI_PAY_EX;
        mHandler.sendMessage(msg);
    }

    /**
     * Being a non-static inner class lets its cases call this instance's pay, relogin and
     * delUserInfo; codes without a case do nothing here.
     */
    private class SDKHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMMAND_XIAOMI_PAY_EX:
                    Bundle bd = msg.getData();
                    String orderID = bd.getString("orderID");
                    String goodsName = bd.getString("goodsName");
                    String goodsDes = bd.getString("goodsDes");
                    int goodsPrice = bd.getInt("goodsPrice");
                    int flag = bd.getInt("flag");
                    String callback = bd.getString("callback");
                    pay(orderID, goodsName, goodsDes, goodsPrice, flag, callback);
                    break;
                case COMMMAND_SEITCH_ACCOUNT:
                    relogin();
                    break;
                case COMMAND_LOGIN_XIAOMI:
                    PlatformUtil.getInstance().login(mContext);
                    break;
                case COMMMAND_DEL_USER:
                    delUserInfo();
                    break;
            }
        }
    }


    static public String currentOrderID;

    /**
     * The amount is goodsPrice / 100 in integer arithmetic: 600 gives 6, and 650 also gives 6. The
     * order id is passed with a fixed CP user info string and an empty extra Bundle.
     */
    private void pay(String orderid, String goodsName, String goodsDes, int goodsPrice, int orientation, String callback) {
        MiBuyInfo baseInfo = new MiBuyInfo();
        baseInfo.setCpOrderId(orderid);
        baseInfo.setCpUserInfo("hkddz");
        baseInfo.setAmount(goodsPrice / 100);
        Bundle bundle = new Bundle();
        baseInfo.setExtraInfo(bundle);
        MiCommplatform.getInstance().miUniPay((Activity) mContext, baseInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
            }
        });
    }

    private void delUserInfo() {
        // The HTTP call blocks, so it runs on a new thread instead of the handler's thread.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Log.i("delUserInfo", "uid=" + PlatformUtil.xmUid + ",ac=" + PlatformUtil.xmAc);
                    //注销用户

                    String getStr = Common.getdUserAddr() + "?sd=" + System.currentTimeMillis() + "&uid=" + PlatformUtil.xmUid + "&ch=" + PlatformUtil.xmAc + "&type=" + 1;
                    // The query carries the current time in milliseconds, the uid and ac values
                    // held by PlatformUtil, and type=1.
                    Request request = new Request.Builder().url(getStr).build();
                    Response response = PlatformUtil.httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.e("delUserInfo", "delUserInfo Unexpected code " + response);
                        response.close();
                        Message msg = new Message();
                        msg.what = COMMMAND_DEL_USER_FAIL;
                        mHandler.sendMessage(msg);
                        Log.e("delUserInfo", "delUserInfo resp failed");
                    } else {
                        // A successful body must be JSON with an integer resultCode; a missing key
                        // or bad JSON throws and ends in the catch. Only 1001 leads to
                        // JNIHelper.ExitGame; any other code posts the failure message.
                        String strResult = response.body().string();
                        JSONObject jsonResult = new JSONObject(strResult);
                        int resultCode = jsonResult.getInt("resultCode");
                        if (resultCode == 1001) {
                            JNIHelper.ExitGame();
                        } else {
                            Message msg = new Message();
                            msg.what = COMMMAND_DEL_USER_FAIL;
                            mHandler.sendMessage(msg);

                        }
                    }
                } catch (Exception e) {
                    // Network, parse and other errors post the failure message only when a handler
                    // exists, and are otherwise just logged.
                    Message msg = new Message();
                    msg.what = COMMMAND_DEL_USER_FAIL;
                    if (mHandler != null)
                        mHandler.sendMessage(msg);
                    else {
                        Log.i("delUserInfo", "mhandler is null ..");
                    }
                    Log.i("delUserInfo", "delUserInfo  resp failed 2" + e.toString());
                }
            }
        });

        th.start();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
