/*
 * Places Android text fields over a game's GL view, at positions given as fractions of the game
 * view size, and lets callers drive each field by an item type from 0 to 4. init must run first:
 * it reads the display metrics, picks one of two layout tables by screen aspect ratio, records the
 * focused view and creates the Handler. The notify methods post messages to that Handler, so the
 * view work runs on the Looper of the thread that called init. There showEditText builds a field
 * and stores it in mManager, and the other handlers look it up by type. When the user presses
 * Done, focus returns to the recorded view, the keyboard is hidden and the registered callback
 * receives the type.
 */
package com.utils.jni.edittext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.jni.JniCallBack;

import java.util.HashMap;
import java.util.Map;

public class EditTextManager {

    private Context mContext;
    private Activity mActivity;
    private View mGLView;
    private JniCallBack mCallBack;

    /**
     * Display density from init, used only to compute fontSizeScaleFactor.
     */
    private float m_density;
    private int screenWidth;
    private int screenHeight;

    /**
     * Size of the game view passed to the constructor; getTextInfo multiplies the table's
     * fractions by these to get pixels.
     */
    private int gameGLWidth;
    private int gameGLHeight;

    private final static int MSG_TYPE_ADD = 0;
    private final static int MSG_TYPE_REMOVE = 1;
    private final static int MSG_TYPE_REMOVE_ALL = 2;
    private final static int MSG_TYPE_CLEAR = 3;
    private final static int MSG_TYPE_VISIBLE = 4;
    private final static int MSG_TYPE_INVISIBLE = 5;
    private final static int MSG_TYPE_SET_CONTENT = 6;
    private final static int MSG_TYPE_SET_HINT_CONTENT = 7;
    private final static int MSG_TYPE_REQUEST_FOCUS = 8;

    private final static int TYPE_NICKNAME = 0;
    private final static int TYPE_TICKET_NUMBER = 1;
    private final static int TYPE_SIGNATURE = 2;
    private final static int TYPE_BROADCAST = 3;
    private final static int TYPE_EXCHANGE_CONTACT = 4;

    /**
     * Set at the end of init so later init calls return at once and the Handler and map are not
     * replaced.
     */
    private boolean m_is_init;
    /**
     * Maps item type to the field last shown for it; it is null until init runs, so the methods
     * that read it directly need init first.
     */
    private HashMap<Integer, EditText> mManager;

    /**
     * Null before init, and each notify method then drops its message without any error.
     */
    private Handler mEditTextHandler;

    /**correct x,y,width,height by uper rate*/
    private float[][][] textEditInfos = new float[][][]{
                    // [screen_type][edit_type][type, width, height, left, top, textsize]
                    //屏幕宽高比 小于1.6的
                    {
                            {0.0f, 0.385f, 0.15f, 0.275f, 0.748f, 15.0f}, /* nickname */
                            {1.0f, 0.325f, 0.15f, 0.23f, 0.455f, 24.0f}, /* ticket_num */
                            {2.0f, 0.39f, 0.2f, 0.4f, 0.36f, 20.0f}, /* signature */
                            {3.0f, 0.4f, 0.11f, 0.28f, 0.88f, 20.0f}, /* broadcast */
                            {4.0f, 0.55f, 0.11f, 0.2f, 0.375f, 20.0f},    /* exchange_contact */
                    },

                    //屏幕宽高比 大于等于1.6的
                    {
                            {0.0f, 0.385f, 0.15f, 0.275f, 0.748f, 15.0f}, /* nickname */
                            {1.0f, 0.325f, 0.15f, 0.23f, 0.455f, 24.0f}, /* ticket_num */
                            {2.0f, 0.39f, 0.2f, 0.4f, 0.36f, 20.0f}, /* signature */
                            {3.0f, 0.4f, 0.11f, 0.28f, 0.88f, 20.0f}, /* broadcast */
                            {4.0f, 0.45f, 0.11f, 0.27f, 0.56f, 20.0f},    /* exchange_contact */
                    },

            };

    /**
     * 0 for screens with width/height below 1.6, otherwise 1; selects the first index of
     * textEditInfos.
     */
    private int currScreenType;
    /**
     * Scales the table's text sizes against a 480-dp-high reference screen, e.g. screenHeight 1080
     * at density 3.0 gives 1080 / 1440 = 0.75, so the nickname size 15 becomes 11.25.
     */
    private float fontSizeScaleFactor;

    public EditTextManager(Context context, int width, int height) {
        mContext = context;
        gameGLHeight = height;
        gameGLWidth = width;
        m_is_init = false;
    }

    public void init() {
        if (m_is_init)
            return;

        // Requires the constructor's Context to be an Activity; any other Context makes this cast
        // throw ClassCastException.
        mActivity = (Activity) mContext;

        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;

        Log.i("EditManager", "screen width = " + screenWidth + "screen height = " + screenHeight);
        Log.i("EditManager", "real game view height = " + gameGLHeight + "real game view width = " + gameGLWidth);

        m_density = metric.density;
        // 480 * m_density is a float, so this is float division and not integer division.
        fontSizeScaleFactor = (screenHeight / (480 * m_density));   //基准屏幕分辨率，屏幕要根据基准屏幕的分辨率来做缩放

        float screenHWRate = (float) screenWidth / screenHeight;
        float baseScreenHWRate = 1.60f;
        // E.g. 1920x1080 gives 1.78, so type 1; 1024x768 gives 1.33, so type 0. The two tables
        // differ only in the exchange-contact row.
        if(screenHWRate  < baseScreenHWRate) {
            currScreenType = 0;
        } else {
            currScreenType = 1;
        }
        Log.i("EditManager","ScreenType = " + currScreenType);
        //获取系统中的view
        mGLView = mActivity.getWindow().getDecorView().findFocus();

        Log.e("mGLView", "mGLView focus = " + mGLView);
        mManager = new HashMap<Integer, EditText>();

        // Created without a Looper argument, so it binds to the calling thread's Looper; init must
        // be called on a thread that has one, usually the UI thread.
        mEditTextHandler = new Handler() {
            public void handleMessage(Message msg) {
                // arg1 carries the item type for all messages except REMOVE_ALL, and obj carries
                // the String for the two content messages.
                int msgID = msg.what;
                int item_type = msg.arg1;
                switch (msgID) {
                    case MSG_TYPE_ADD:
                        showEditText(item_type);
                        break;

                    case MSG_TYPE_REMOVE:
                        removeEditText(item_type);
                        break;

                    case MSG_TYPE_REMOVE_ALL:
                        removeAllEditText();
                        break;

                    case MSG_TYPE_CLEAR:{
                        clearTextContentByTag(item_type);
                        break;
                    }
                    case MSG_TYPE_VISIBLE:{
                        setVisibleByTag(item_type);
                        break;
                    }
                    case MSG_TYPE_INVISIBLE: {
                        setInvisibleByTag(item_type);
                        break;
                    }
                    case MSG_TYPE_SET_CONTENT:{
                        String s = (String)msg.obj;
                        setTextContentByTag(item_type, s);
                        break;
                    }
                    case MSG_TYPE_SET_HINT_CONTENT: {
                        String s = (String)msg.obj;
                        setHintContentByTag(item_type, s);
                        break;
                    }
                    case MSG_TYPE_REQUEST_FOCUS:{
                        requestFocusByTag(item_type);
                        break;
                    }
                }
            }
        };
        m_is_init = true;
    }

    public void registCallBack(JniCallBack callback) {
        mCallBack = callback;
    }

    public void notifyShowEditText(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_ADD;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifyRemoveEditText(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_REMOVE;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifyRemoveAll() {
        Message message = new Message();
        message.what = MSG_TYPE_REMOVE_ALL;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifyClearTextContent(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_CLEAR;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifyRequestFocus(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_REQUEST_FOCUS;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifySetVisible(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_VISIBLE;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifySetInvisible(int item_type) {
        Message message = new Message();
        message.what = MSG_TYPE_INVISIBLE;
        message.arg1 = item_type;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    /**
     * content must not be null: setTextContentByTag calls toString on it and would throw on the
     * Handler's thread.
     */
    public void notifySetContentByTag(int item_type, String content) {
        Message message = new Message();
        message.what = MSG_TYPE_SET_CONTENT;
        message.arg1 = item_type;
        message.obj  = content;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    public void notifySetHintContentByTag(int item_type, String content) {
        Message message = new Message();
        message.what = MSG_TYPE_SET_HINT_CONTENT;
        message.arg1 = item_type;
        message.obj  = content;
        if (null != mEditTextHandler) {
            mEditTextHandler.sendMessage(message);
        }
    }

    /**
     * Focus is cleared before showing, so showing a field never opens input on it;
     * requestFocusByTag is the way to give it focus and the keyboard.
     */
    private void setVisibleByTag(int item_type){
        if(mManager.containsKey(item_type) == false ){
            return;
        }
        EditText editText = mManager.get(item_type);
        if(editText != null){
            editText.clearFocus();
            editText.setVisibility(View.VISIBLE);
        }
    }

    private void requestFocusByTag(int item_type){
        if(mManager.containsKey(item_type) == false ){
            return;
        }
        EditText et = mManager.get(item_type);
        if(et != null){
            // The field is made focusable in both modes first so requestFocus can take effect,
            // then the input method is asked to show the keyboard for it.
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(et, 0);
        }
    }

    private void setInvisibleByTag(int item_type){
        if(mManager.containsKey(item_type) == false ){
            return;
        }
        EditText editText = mManager.get(item_type);
        if(editText != null){
            editText.clearFocus();
            editText.setVisibility(View.INVISIBLE);
        }
    }

    private void setTextContentByTag(int item_type, String content) {
        if (mManager.containsKey(item_type) == false) {
            return;
        }
        EditText editText = mManager.get(item_type);
        if (editText != null) {
            editText.setText(content.toString());
        }
    }

    private void setHintContentByTag(int item_type,String content){
        if(mManager.containsKey(item_type) == false ){
            return;
        }
        EditText editText = mManager.get(item_type);
        if(editText != null){
            editText.setHint(content.toString());
        }
    }

    /**
     * item_type must be 0 to 4: getTextInfo indexes the table with it and throws
     * ArrayIndexOutOfBoundsException otherwise. Each call adds a new full-width vertical
     * LinearLayout to the Activity and puts one EditText inside it.
     */
    private void showEditText(int item_type) {
        EditTextInfo info = getTextInfo(item_type);
        final LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        mActivity.addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        final EditText et = new EditText(mContext);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setSingleLine();
        et.setTextSize(info.textSize);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The tag holds the item type so the Done handler can report which field finished.
        et.setTag(item_type);
        // Nickname text is brown and signature text is white. Broadcast gets white in the switch
        // below, and other types keep the default colour.
        if (info.textEditType == TYPE_NICKNAME)
            et.setTextColor(0xff895239);
        else if (info.textEditType == TYPE_SIGNATURE)
            et.setTextColor(0xffffffff);

        // Width and height are truncated from float pixels, e.g. nickname on a 1000-pixel-wide
        // game view gives 0.385 * 1000 = 385.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) info.textWidth, (int) info
                .textHeight);
        lp.leftMargin = (int) info.textPosMarginLeft;
        Log.e("debug", "screen width = " + screenWidth + "screen height = " + screenHeight);
        Log.e("debug", "real game view height = " + gameGLHeight + "real game view width = " + gameGLWidth);
        // The table's top value is the field's vertical centre, so half the height is taken off.
        // Half the gap between screen and game view heights is added, with integer division. E.g.
        // game view 1000 high, screen 1080: 748 - 75 = 673, plus 80 / 2 = 40, gives 713. The left
        // margin gets no such offset.
        lp.topMargin = (int) (info.textPosMarginTop - (info.textHeight / 2)) + (screenHeight - gameGLHeight) / 2;
        ll.addView(et, lp);

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Focus moves to the view recorded in init before the field clears its own
                    // focus, so key input returns to that view.
                    if (mGLView != null) {
                        mGLView.setFocusable(true);
                        mGLView.setFocusableInTouchMode(true);
                        mGLView.requestFocus();
                    }

                    et.clearFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    // registCallBack must have been called before the user presses Done, or
                    // mCallBack is null here.
                    mCallBack.onEditTextInputComlete((int) et.getTag());
                    Log.e("DEBUG", "IME_ACTION_DONE...");
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Sets the maximum input length per type: 7, 15, 15, 30 and 20 characters; the
        // exchange-contact field also accepts digits only.
        switch (item_type) {
            case TYPE_NICKNAME:     //nickname
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                break;
            case TYPE_TICKET_NUMBER:    //number
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                break;
            case TYPE_SIGNATURE:    //signature
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                et.setSingleLine(true);
                break;
            case TYPE_BROADCAST:    //broadcast
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                et.setTextColor(0xffffffff);
                break;
            case TYPE_EXCHANGE_CONTACT: {
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                break;
            }
        }

        // Detaches the earlier field of the same type, and its layout, before its entry is
        // overwritten, so only the newest one stays on screen.
        if (mManager.containsKey(item_type)) {
            removeEditText(item_type);
        }
        mManager.put(item_type, et);
        Log.e("EditManager", "add type = " + item_type);
    }

    /**
     * The field and then its LinearLayout are detached from the view tree, but the map entry is
     * kept. After that the field's parent is null, so a second call for the same type passes the
     * null check and does nothing.
     */
    private void removeEditText(int item_type) {
        if (mManager == null || !mManager.containsKey(item_type)) {
            return;
        }
        EditText et = mManager.get(item_type);
        LinearLayout ll = (LinearLayout) et.getParent();
        if (et != null && ll != null) {
            Log.e("EditManager","remove type = " + item_type);
            et.clearFocus();
            et.setFocusable(false);
            ll.removeView(et);
            ll.clearFocus();
            ll.setFocusable(false);
            ((ViewGroup) ll.getParent()).removeView(ll);
        }
    }

    /**
     * Returns an empty string when init has not run or no field was shown for this type.
     */
    public String getTextContentByTag(int item_type) {
        if (mManager == null || !mManager.containsKey(item_type)) {
            return "";
        }
        EditText et = mManager.get(item_type);
        String str = null;
        if (et != null)
            str = et.getText().toString();
        return str;
    }

    /**
     * Unlike the other notify methods this runs on the caller's thread and needs init first. Each
     * of r, g and b is expected in 0 to 255, e.g. (255, 255, 255) gives 0xffffffff with full
     * alpha.
     */
    public void notifySetTextContentColorByTag(int item_type, int r, int g, int b){
        if(mManager.containsKey(item_type) == false ){
            return;
        }
        EditText et = mManager.get(item_type);
        if(et != null){
            et.setTextColor(Color.rgb(r,g,b));
        }
    }


    /**
     * Public and called directly as well as from the Handler; the text is cleared after focus is
     * dropped.
     */
    public void clearTextContentByTag(int item_type) {
        if (mManager.containsKey(item_type) == false) {
            return;
        }
        EditText editText = mManager.get(item_type);
        if (editText != null) {
            editText.clearFocus();
            editText.setText("");
        }
    }

    /**
     * removeEditText does not change the map, so looping over its entries here raises no
     * ConcurrentModificationException; the entries stay after this runs.
     */
    public void removeAllEditText() {
        for (Map.Entry<Integer, EditText> entry : mManager.entrySet()) {
            int k = entry.getKey().intValue();
            EditText v = entry.getValue();
            if (v != null)
                removeEditText(k);
        }
    }

    /**
     * Reads columns 1 to 5 of the selected row; the type field is taken from index and not from
     * column 0. Widths and left margins scale by game view width, heights and top margins by its
     * height.
     */
    private EditTextInfo getTextInfo(int index) {
        return new EditTextInfo(index,
                textEditInfos[currScreenType][index][1] * gameGLWidth,
                textEditInfos[currScreenType][index][2] * gameGLHeight,
                textEditInfos[currScreenType][index][3] * gameGLWidth,
                textEditInfos[currScreenType][index][4] * gameGLHeight,
                textEditInfos[currScreenType][index][5] * fontSizeScaleFactor);
    }

    /**
     * Holds the pixel sizes and scaled text size for one field. textEditType is a float, and
     * showEditText compares it with the int type constants.
     */
    private class EditTextInfo {
        private float textWidth;
        private float textHeight;
        private float textPosMarginLeft;
        private float textPosMarginTop;
        private float textSize;
        private float textEditType;

        public EditTextInfo(float type, float w, float h, float l, float t, float size) {
            textEditType = type;
            textPosMarginLeft = l;
            textPosMarginTop = t;
            textWidth = w;
            textHeight = h;
            textSize = size;
        }
    }


}
