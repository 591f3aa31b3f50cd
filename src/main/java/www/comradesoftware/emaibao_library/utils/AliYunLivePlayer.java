/*
 * Runs a live video stream inside the base player's frame and lays a live-shopping overlay over
 * it: a viewer count and sales badge, a chat list with an input box, a product web page that can
 * be expanded or shrunk, and a close button. `show()` loads the product page, clears the chat and
 * starts a one-second timer. Each tick checks the player, calls `play()` again when the stream has
 * stalled, and schedules the chat and info polls. Polled data is turned into handler messages, and
 * `handlerAction` applies them to the views on the handler's thread. `setParam` must supply the
 * host ID before `show()`, because the page URL and every service call use it.
 */
package www.comradesoftware.emaibao_library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivonix.android.utils.TypefaceManager;
import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;
import com.mivonix.views.WebViewEx;
import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.comradesoftware.emaibao_library.ActivityBase;
import www.comradesoftware.emaibao_library.Global;
import www.comradesoftware.emaibao_library.R;
import www.comradesoftware.emaibao_library.SingleWebActivity;
import www.comradesoftware.emaibao_library.VO.ChatVO;
import www.comradesoftware.emaibao_library.adapter.ChatAdapter;
import www.comradesoftware.emaibao_library.webservice.ErpService;

/**
 * Extends `VideoPlayer` and relies on its `tvFrame`, `handler`, `txtTip`, `isPlaying` and `_URL`.
 * Views are built in `init()`, and the `AliVcMediaPlayer` is created lazily in `play()`. The
 * player is destroyed and set to null in `stop()`, so the field may be null at any time.
 */
public class AliYunLivePlayer extends VideoPlayer {

    final String TAG="VideoPlayer";

    /**
     * Upper limit on the chat rows kept in `listChatVo`; the oldest rows are dropped once a poll
     * pushes the list past it.
     */
    final int ChatMaxCount = 25;

    private AliVcMediaPlayer player =null;
    private MediaPlayer.VideoScalingMode mScalingMode =  MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private LogEx log=new LogEx(TAG);

    private int chatRefInterval =0;
    /**
     * Ticks left before the timer calls `play()` again while nothing plays. It counts down once
     * per tick and is reset to `replayWaitSec_max` after each retry, to `replayWaitSec_err` by the
     * error listener, and to 0 by info code 104 for an immediate retry.
     */
    private int replayWaitSec = 0;
    private final int replayWaitSec_max =15;
    private final int replayWaitSec_err =10;

    EditText text1;
    RelativeLayout layoutWeb;
    Button btnChat,btnProduct,btnProduct2;
    LinearLayout layoutCount;
    TextView txtCount,txtCountICO,txtSale;
    WebViewEx web;
    ListView listChat; List<ChatVO> listChatVo; ChatAdapter chatAdapter;
    Button btnCloseWeb;

    /**
     * Message codes handled in `handlerAction`, so view changes requested from timer or service
     * code run on the handler's thread.
     */
    final int Handler_ClearTxt1=101;
    final int Handler_BindInfo=102;
    final int Handler_ExpandWeb =103;
    final int Handler_CollapseWeb=104;
    final int Handler_RefListChat =105;

    /**
     * Null whenever no polling runs; `hide`, `onPause` and `onDestroy` cancel it and clear it, and
     * `startTimer` replaces it.
     */
    Timer timer =null;
    /**
     * Passed to every service call and to the product page URL; the empty default makes `show()`
     * load an empty default URL.
     */
    String hostID ="";

    //重启直播流
    private Runnable _Restart = new Runnable() {
        @Override
        public void run() {
            // Locks on the same player object as `stop()`, so a stop/play restart cannot
            // interleave with `stop()`'s own stop call.
            synchronized (player) {
                log.d("stop stream");
                player.stop();
                log.d("start stream");
                player.play();
            }
        }
    };

    public AliYunLivePlayer(Context context) {
        super(context);
        log=new LogEx(TAG);
    }

    /**
     * Builds every overlay view in code and adds it to `tvFrame` after the base views exist, since
     * several rules anchor to `btnHideUI`. IDs are set before any sibling rule refers to them. The
     * method ends by removing the base `controllerBar` and collapsing the web view.
     */
    public void init() {
        super.init();

        WindowManager mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        text1=new EditText(ctx);

        btnProduct=new Button(ctx);
        btnProduct2=new Button(ctx);
        btnChat=new Button(ctx);
        btnCloseWeb=new Button(ctx);

        listChat=new ListView(ctx);
        layoutWeb=new RelativeLayout(ctx);
        layoutCount=new LinearLayout(ctx);
        txtCountICO=new TextView(ctx);
        txtCount=new TextView(ctx);

        txtSale=new TextView(ctx);

        // These IDs must be set before the rules below point at `btnChat` and `btnProduct`;
        // `listChat` later refers to `btnChat` by the same literal sum.
        btnChat.setId(156+3286);
        btnProduct.setId(156+3287);

        RelativeLayout.LayoutParams lp;

        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW,btnHideUI.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP,btnHideUI.getId());
        lp.addRule(RelativeLayout.ALIGN_LEFT,btnHideUI.getId());
        lp.leftMargin=10;
        lp.topMargin=100;
        layoutCount.setLayoutParams(lp);
        layoutCount.setId(43928);
        layoutCount.setPadding(12,6,12,6);
        layoutCount.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable gd=new GradientDrawable();
        gd.setColor(Color.parseColor("#88ff0000"));
        // A corner radius this large gives the badge fully rounded ends whatever its height.
        gd.setCornerRadius(Float.MAX_VALUE);
        layoutCount.setBackground(gd);

        txtCount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        txtCountICO.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        txtCountICO.setTextColor(Color.parseColor("#88ff0000"));txtCount.setTextColor(Color.parseColor("#ffffff"));
        txtCountICO.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);txtCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        txtCountICO.setPadding(2,2,2,2);txtCount.setPadding(2,2,2,2);
        txtCountICO.setGravity(Gravity.CENTER_VERTICAL);txtCount.setGravity(Gravity.CENTER_VERTICAL);
        gd=new GradientDrawable();
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(Float.MAX_VALUE);
        txtCountICO.setBackground(gd);
        try {
            txtCountICO.setTypeface(TypefaceManager.load(ctx.getAssets(), "fonts/material-icon-font.ttf"));
            txtCountICO.setText(R.string.ic_person);
        } catch (Exception e) {e.printStackTrace();}
        // Shown until the first `Handler_BindInfo` message replaces it with the polled viewer
        // count.
        txtCount.setText("12人");

        layoutCount.addView(txtCountICO);
        layoutCount.addView(txtCount);

        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF,layoutCount.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM,layoutCount.getId());
        lp.leftMargin=10;
        txtSale.setLayoutParams(lp);
        gd=new GradientDrawable();
        gd.setColor(Color.parseColor("#8800ff00"));
        gd.setCornerRadius(Float.MAX_VALUE);
        txtSale.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        txtSale.setPadding(12,2,12,2);
        txtSale.setTextColor(Color.parseColor("#ffffff"));
        txtSale.setBackground(gd);
        txtSale.setText("已售999件");

        // The input box is half the screen wide and sits to the right of `btnChat`, bottom-aligned
        // with it; for example, 1080 px wide gives 540 px.
        lp=new RelativeLayout.LayoutParams(dm.widthPixels/2,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF,btnChat.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM,btnChat.getId());
        lp.leftMargin=10;
        text1.setLayoutParams(lp);
        text1.setPadding(10,16,10,16);
        text1.setHint("跟主播吹一下");
        text1.setGravity(Gravity.CENTER_VERTICAL);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        text1.setImeOptions(EditorInfo.IME_ACTION_SEND);
        text1.setSingleLine(true);
        gd=new GradientDrawable();
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(10);
        gd.getPadding(new Rect(1,1,1,1));
        text1.setBackground(gd);
        text1.setClickable(true);
        tvFrame.addView(text1);
        // Sends the typed text on the Send or Done action. Returning false leaves the default
        // editor handling in place.
        text1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND||actionId == EditorInfo.IME_ACTION_DONE) {
                final String txt=v.getText().toString();

                // The service call runs through `Helper.setTimeout` after 1 ms rather than inline
                // in the key callback. Success clears the box through the handler; any exception
                // only shows a failure toast and keeps the text.
                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new ErpService().addChatRecordVideo(hostID, Global.UserNo, txt);
                            Global.toast("发送成功");
                            Helper.sendHandler(handler, Handler_ClearTxt1);
                        }catch (Exception e){Global.toast("发送失败");}
                    }
                },1);

                Helper.hideSoftInput(ctx, text1);
                // Sending a message reopens a hidden chat list by simulating a tap on the toggle,
                // which also resets the button colour.
                if(listChat.getVisibility()==View.GONE)
                    btnChat.performClick();
            }
            return false;
            }
        });

        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin=20;lp.bottomMargin =10;
        btnChat.setLayoutParams(lp);
        btnChat.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        btnChat.setPadding(15,15,15,15);
        btnChat.setGravity(Gravity.CENTER);
        btnChat.setTextColor(Color.parseColor("#ffffff"));
        gd=new GradientDrawable();
        gd.setColor(Color.parseColor("#88000000"));
        gd.setColor(Color.parseColor("#33FFFFFF"));
        gd.setCornerRadius(Float.MAX_VALUE);btnChat.setBackground(gd);
        try {
            btnChat.setTypeface(typeface1);
            btnChat.setText(R.string.ic_message);
        } catch (Exception e) {e.printStackTrace();}
        // Toggles the chat list; white text on the button marks the list as shown, grey marks it
        // as hidden.
        btnChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listChat.getVisibility()==View.GONE){
                    listChat.setVisibility(View.VISIBLE);
                    btnChat.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    listChat.setVisibility(View.GONE);
                    btnChat.setTextColor(Color.parseColor("#aaaaaa"));
                }
            }
        });
        tvFrame.addView(btnChat);

        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin =10;lp.rightMargin=20;
        btnProduct.setLayoutParams(lp);
        btnProduct.setPadding(15,10,15,10);
        gd=new GradientDrawable();gd.setColor(Color.parseColor("#ffffff"));gd.setCornerRadius(10);btnProduct.setBackground(gd);
        btnProduct.setText("商品");btnProduct.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        // Only posts a message, so the resize happens in `expandWeb` on the handler's thread.
        btnProduct.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.sendHandler(handler, Handler_ExpandWeb);
            }
        });
        tvFrame.addView(btnProduct);

        // A small 22×22 red dot set just above the product button's right edge by a negative
        // bottom margin. It is not clickable, so taps fall through to nothing.
        lp=new RelativeLayout.LayoutParams(22,22);
        lp.addRule(RelativeLayout.ABOVE,btnProduct.getId());
        lp.addRule(RelativeLayout.ALIGN_RIGHT,btnProduct.getId());
        lp.bottomMargin=-10;
        btnProduct2.setLayoutParams(lp);

        gd=new GradientDrawable();gd.setColor(Color.parseColor("#ff0000"));gd.setCornerRadius(Float.MAX_VALUE);btnProduct2.setBackground(gd);
        btnProduct2.setClickable(false);
        tvFrame.addView(btnProduct2);

        // Full-frame container for the product web view and its close button; `expandWeb` and
        // `collapseWeb` change only the web view's own params inside it.
        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.leftMargin=10;
        lp.topMargin=30;
        layoutWeb.setLayoutParams(lp);
        layoutWeb.setClickable(false);

        // `createWeb` gives the view a half-width, full-height size, but the `Handler_CollapseWeb`
        // message sent at the end of `init` shrinks it to the 160×160 thumbnail.
        web=createWeb();
        layoutWeb.addView(web);

        lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin=10;lp.topMargin=10;
        btnCloseWeb.setLayoutParams(lp);
        btnCloseWeb.setBackgroundColor(Color.parseColor("#000000"));
        btnCloseWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
        btnCloseWeb.setPadding(10,10,10,10);btnCloseWeb.setGravity(Gravity.CENTER);btnCloseWeb.setTextColor(Color.parseColor("#ffffff"));
        gd=new GradientDrawable();gd.setColor(Color.parseColor("#77000000"));gd.setCornerRadius(Float.MAX_VALUE);
        gd.getPadding(new Rect(2,2,2,2));
        btnCloseWeb.setBackground(gd);
        try {
            btnCloseWeb.setTypeface(typeface1);btnCloseWeb.setText(R.string.ic_arrow_forward);
        } catch (Exception e) {e.printStackTrace();}
        btnCloseWeb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.sendHandler(handler, Handler_CollapseWeb);
            }
        });
        layoutWeb.addView(btnCloseWeb);
        tvFrame.addView(layoutWeb);

        // The chat list takes 70% of the screen width and 30% of its height, placed above
        // `btnChat` (ID `156+3286`); for example, 1080×1920 gives 756×576 px.
        lp=new RelativeLayout.LayoutParams((int)(dm.widthPixels*0.7),(int)(dm.heightPixels*0.3));
        lp.addRule(RelativeLayout.ABOVE,156+3286);lp.bottomMargin =10;
        listChat.setBackgroundColor(Color.parseColor("#00000000"));
        listChat.setDividerHeight(0);
        listChat.setLayoutParams(lp);
        listChat.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        listChat.setVerticalScrollBarEnabled(false);
        listChat.setFastScrollEnabled(false);

        // The adapter holds this same list object, so rows appended by `bindChatData` show up once
        // `notifyDataSetChanged` runs.
        listChatVo=new ArrayList<>();
        tvFrame.addView(listChat);
        chatAdapter=new ChatAdapter(ctx, listChatVo);
        listChat.setAdapter(chatAdapter);

        // The overlay replaces the base controller bar; the count and sale badges are added last
        // so they are drawn above the earlier views.
        tvFrame.removeView(controllerBar);
        tvFrame.addView(layoutCount);
        tvFrame.addView(txtSale);
        Helper.sendHandler(handler, Handler_CollapseWeb);

    }
    public boolean isFullScreen(){
        return _SizeType==SizeType_Full;
    }
    /**
     * Widens the web view to half the screen width, capped at 360 px, at full height with no top
     * margin. For example, 1080 px gives 540 and is capped to 360, while 600 px gives 300. The
     * close button is then shown and raised above the web view.
     */
    private void expandWeb(){
        WindowManager mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)web.getLayoutParams();
        lp.width=dm.widthPixels/2;
        lp.height=ViewGroup.LayoutParams.MATCH_PARENT;
        if(lp.width>360)lp.width=360;lp.topMargin=0;
        web.setLayoutParams(lp);
        btnCloseWeb.setVisibility(View.VISIBLE);
        btnCloseWeb.bringToFront();
    }
    /**
     * Shrinks the web view back to a 160×160 thumbnail set 180 px down and hides the close button;
     * this is the state `init` leaves it in.
     */
    private void collapseWeb(){
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)web.getLayoutParams();
        lp.width=160;
        lp.height=160;
        lp.topMargin=180;
        web.setLayoutParams(lp);
        btnCloseWeb.setVisibility(View.GONE);
    }
    public void refUI() {
        super.refUI();
    }
    @Override
    public void show(){//启动
        log.m("play");
        // The base `show()` runs first; after that the page URL is rebuilt from the current
        // `hostID`, so a host set by `setParam` takes effect here.
        super.show();
        if(!Helper.isEmpty(hostID))
            web.DefaultUrl=Global.getUrl("B2BPhClient/Pages/PhVideoGoods.aspx?ZBCKAutoID="+hostID);
        else web.DefaultUrl ="";
        web.loadDefaultUrl();
        listChatVo.clear();
        chatAdapter.notifyDataSetChanged();

        // Resetting the timestamp to "0" makes the first poll of this session ask for the chat
        // from its start; the list was just emptied to match.
        chatTimeStamp ="0";
        startTimer();
    }
    @Override
    public void hide(){//关闭
        log.m("hide");

        // Polling stops before the activity is told to return to portrait, so no tick fires
        // `play()` during teardown.
        if(timer!=null){timer.cancel();timer=null;}

        // The context must be an `ActivityBase`; the portrait request goes through that activity's
        // handler.
        if(ctx!=null){
            ActivityBase act=(ActivityBase)ctx;
            Helper.sendHandler(act.handler, ActivityBase.Handler_What_SCREEN_ORIENTATION_PORTRAIT);
        }

        // Reports the viewer leaving one second later through `Helper.setTimeout`, still using the
        // current `hostID`; failures are only logged.
        Helper.setTimeout(new Runnable() {
            @Override
            public void run() {
                try {
                    new ErpService().closeLook(hostID, Global.UserNo);
                }catch (Exception e){log.e(e);}
            }
        },1000);

        super.hide();
    }
    /**
     * Creates the player on first use, or again after `stop()` destroyed it, and registers every
     * listener once per instance. Each call then stops and re-prepares `_URL`, so the timer can
     * call it repeatedly to reconnect. Errors from either step are logged, not thrown, and
     * recovery is left to the next retry.
     */
    public void play(){
        log.m("play");
        if (player == null) {
            player = new AliVcMediaPlayer(ctx, surfaceView);
            player.disableNativeLog();
            player.setPreparedListener(new VideoPreparedListener());
            player.setErrorListener(new VideoErrorListener());
            player.setInfoListener(new VideoInfolistener());
            player.setSeekCompleteListener(new VideoSeekCompletelistener());
            player.setCompletedListener(new VideoCompletelistener());
            player.setVideoSizeChangeListener(new VideoSizeChangelistener());
            player.setBufferingUpdateListener(new VideoBufferUpdatelistener());
            player.setStopedListener(new VideoStoppedListener());
            player.setVideoScalingMode(mScalingMode);//设置画面拉伸模式
            player.setDefaultDecoder(1);//设置默认解码器
            player.setMaxBufferDuration(3000);//设置当前播放器最大缓冲时长 3秒
            player.enableNativeLog();//打开native层log
            player.seekTo(1000);
        }
        try {
            player.stop();
        }catch (Throwable t){
            log.e(t);
        }

        try{
            player.prepareAndPlay(_URL);
        }catch (Throwable t){
            log.e(t);
        }
    }
    /**
     * Besides stopping, releases the surface, rebuilds it through `initSurface()` and destroys the
     * player. Setting the field to null makes the next `play()` build a fresh instance and lets
     * the timer treat the stream as not playing.
     */
    public void stop(){//停止
        log.m("stop");
        if (player != null) {
            synchronized (player) {
                try {
                    player.stop();
                } catch (Exception e) {
                    log.e(e);
                }
            }
            player.releaseVideoSurface();
            initSurface();
            player.destroy();
            player=null;
        }
    }
    /**
     * Cancels polling before stopping, so no tick calls `play()` and recreates the player while
     * the activity is paused.
     */
    public void onPause(){
        log.m("onPause");
        super.onPause();
        if(timer!=null){timer.cancel();timer=null;}
        stop();
    }
    public void onResume(){
        log.m("onResume");
        super.onResume();
        // Polling restarts only if the base class reports the player as running; `replayWaitSec`
        // is reset by `startTimer`, so a stalled stream is retried on the first tick.
        if(isRuning())startTimer();
    }
    public void onDestroy(){
        log.m("onDestroy");
        try{
            if(timer!=null){timer.cancel();timer=null;}
            stop();
        }catch(Exception e){
            log.e(e);
        }
        super.onDestroy();
    }


    /**
     * Must be called before `show()`, which builds the product page URL from this value.
     */
    public void setParam(String hostID) {
        this.hostID=hostID;
    }
    /**
     * Starts at a one-second delay with a one-second period. Each tick schedules one chat poll 5 s
     * later and one info poll 3 s later, so polls overlap across ticks; `chatPolling` lets only
     * one chat request run at a time.
     */
    private void startTimer(){//Timer
        if(timer!=null)timer.cancel();
        // Worked count for the retry logic: from 0, the first stalled tick decrements to -1, calls
        // `play()` and sets 15. The next retry comes 15 ticks later, when the count has fallen
        // back to 0. After an error sets 10, the retry comes on the tenth tick.
        replayWaitSec =0;
        timer = Helper.createTimer(new TimerTask() {
            @Override
            public void run() {
                AliVcMediaPlayer player=AliYunLivePlayer.this.player;//stop() on the UI thread may null the field meanwhile
                // A stream counts as playing only if the player reports playing, has a non-zero
                // video width and a position other than -1.
                if(player==null)isPlaying =false;
                else if(player.isPlaying() && player.getVideoWidth() !=0&& player.getCurrentPosition() !=-1 )isPlaying=true;
                else isPlaying =false;

                if(!isPlaying && --replayWaitSec<=0){replayWaitSec=replayWaitSec_max;play();}//a stream still connecting gets its seconds

                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        bindChatData();
                    }
                },5000);

                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        bindInfo();
                    }
                }, 3000);
            }
        }, 1000, 1000);
    }

    /**
     * Fetches the viewer and sales figures and hands the JSON to the handler; a null result or any
     * exception leaves the badges unchanged.
     */
    private void bindInfo(){
        try{
            JSONObject obj=new ErpService().getVideoData(hostID);

            if(obj!=null) Helper.sendHandler(handler, Handler_BindInfo,obj);
        }catch(Exception ex){}
    }

    String chatTimeStamp ="0";
    final AtomicBoolean chatPolling=new AtomicBoolean();//one poll at a time, each asking after the last one's timestamp

    /**
     * Asks the service for chat records after `chatTimeStamp`, appends them on the handler's
     * thread and asks for a list refresh. The `finally` block releases the poll flag even on an
     * early return or an exception.
     */
    private void bindChatData(){
        if(!chatPolling.compareAndSet(false,true))return;
        try{
            JSONArray arr=new ErpService().getChatRecordVideo(hostID, chatTimeStamp);
            // A null or empty reply keeps the timestamp, so the next poll asks again from the same
            // point.
            if(arr==null || arr.length()==0)
                return;

            JSONObject obj;ChatVO vo;final List<ChatVO> vos=new ArrayList<>();
            for (int i=0;i<arr.length();i++){
                obj=arr.getJSONObject(i);
                // Overwritten on every row, so after the loop it holds the last row's `Version`;
                // the server's row order therefore decides where the next poll resumes.
                chatTimeStamp=obj.getString("Version");
                vo=new ChatVO();
                vo.user=obj.getString("Name");
                // Content arrives URL-encoded and is decoded before display. A missing key throws,
                // and the whole batch is dropped without moving past rows already read into the
                // timestamp.
                vo.text= Helper.strURLDecoder(obj.getString("Content"));
                vo.type=obj.getInt("Type");
                vos.add(vo);
            }

            handler.post(new Runnable() {//the list view reads the list on the UI thread
                @Override
                public void run() {
                    listChatVo.addAll(vos);
                    // Keeps only the newest `ChatMaxCount` rows by removing from the front. For
                    // example, 30 rows after `addAll` leads to 5 removals at index 0.
                    if(listChatVo.size()>ChatMaxCount){
                        int max=listChatVo.size()-ChatMaxCount;
                        for (int i=0;i<max;i++)
                            try{
                                listChatVo.remove(0);
                            }catch(Exception ex){}
                    }
                }
            });

            // The refresh message is sent after the post; `handlerAction` then notifies the
            // adapter.
            Helper.sendHandler(handler, Handler_RefListChat);

        }catch(Exception ex){

        }finally{chatPolling.set(false);}
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private WebViewEx createWeb(){

        WebViewEx view=new WebViewEx(ctx);
        // A failed page load is retried up to 99 times through `WebViewEx.retry` in
        // `onReceivedError`.
        view.maxRetryCount =99;

        WindowManager mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        RelativeLayout.LayoutParams lp;

        // Initial size only; `collapseWeb` and `expandWeb` rewrite this same params object later.
        lp=new RelativeLayout.LayoutParams(dm.widthPixels/2,ViewGroup.LayoutParams.MATCH_PARENT );
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(lp);
        view.setBackgroundColor(Color.parseColor("#00000000"));

        // JavaScript is enabled because the page calls back into `api()` through the interface
        // registered below.
        view.setInitialScale(100);view.getSettings().setJavaScriptEnabled(true);//支持js

        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setDomStorageEnabled(true);

        //以下为缩放
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setUseWideViewPort(true);

        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);

        // Exposes this object's `@JavascriptInterface` methods, the three `api` overloads, to page
        // scripts as the global `ComradeSoft`.
        view.addJavascriptInterface(this,"ComradeSoft");
        view.setWebViewClient(new MyWebViewClient(view));
        return view;
    }
    //***********************************************
    //►►浏览器
    //***********************************************
    public class MyWebViewClient extends WebViewClientEx {
        /**
         * Routes page events for the product web view: a blank page reloads the default URL,
         * errors trigger a retry, and links open in the same view.
         */
        MyWebViewClient(WebView view) {
            super(view);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log.m("onPageStarted", "url=", url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log.m("onPageFinished", "url=", url);
            WebViewEx web = (WebViewEx) view;
            super.onPageFinished(view, url);

            // A finished `about:blank` load is replaced by the default product URL, so the view
            // never rests on a blank page.
            if (url.equalsIgnoreCase("about:blank"))
                web.loadDefaultUrl();

            // The loading indicator is closed only for URLs starting with `http:` that finished
            // without a recorded error.
            if(url.startsWith("http:") && web.isErr==false){
                Helper.sendHandler(handler, ActivityBase.Handler_What_CloseLoading);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            log.m("onReceivedError", "errorCode", errorCode, "description", description, "failingUrl", failingUrl);
            view.stopLoading();
            WebViewEx web = (WebViewEx) view;
            // Marks the view as failed so `onPageFinished` will not close the loading indicator,
            // then lets `WebViewEx.retry` attempt the URL again.
            web.isErr = true;

            if (web.retry(failingUrl) == false) {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.m("shouldOverrideUrlLoading", "url", url);
            // Loading the URL here and returning true keeps every link inside this small web view
            // instead of an external browser.
            view.loadUrl(url);
            return true;
        }
    }
    /**
     * Handles a player error by showing a tip for the known codes, destroying the player and
     * pushing the next timer retry 10 ticks away.
     */
    private class VideoErrorListener implements MediaPlayer.MediaPlayerErrorListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onError(int what, int extra) {
            // Set before the null check, so even an error raised after the player was cleared
            // delays the next retry to 10 ticks.
            replayWaitSec = replayWaitSec_err;

            if (player != null) {
                //可根据错误码进行相应的处理
                int p = player.getErrorCode();
                String str = "";
                switch (p) {
                    case 400:
                        str = "illegal call";
                        break;
                    case 401:
                        str = "网络不可用";
                        break;
                    case 402:
                        str = "no priority";
                        break;
                    case 501:
                        str = "未知错误，请重新打开直播";
                        break;
                    case 502:
                        str = "no input file";
                        break;
                    case 503:
                        str = "no surface";
                        break;
                    case 504:
                        str = "直播已结束(1)";
                        break;
                    case 505:
                        str = "no codec";
                        break;
                    case 509:
                        str = "auth failed";
                        break;
                    case 510:
                        str = "资源访问失败,请重试";
                        break;
                    case 511:
                        str = "缓冲超时,请确认网络连接正常后重试";
                        break;

                    default:
                        break;
                }
                // Codes outside the switch leave `str` empty, so the current tip text stays as it
                // was.
                if (!Helper.isEmpty(str)) {
                    log.i("err=" + str);
                    txtTip.setText(str);
                }
                // Destroys the player; the next timer tick sees the null field as not playing and
                // counts down to `play()`.
                stop();
            }
        }
    }

    private class VideoCompletelistener implements MediaPlayer.MediaPlayerCompletedListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onCompleted() {
            log.m("onCompleted");
            // The stream is treated as ended, but the timer keeps running and will call `play()`
            // again once `replayWaitSec` runs out.
            isPlaying=false;
            refUI();
            txtTip.setText("直播已结束");
            stop();
        }
    }

    private class VideoStoppedListener implements MediaPlayer.MediaPlayerStopedListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onStopped() {
            log.m("onStopped");
            refUI();
            // Destroys the player after any stop event, including stops requested by `play()`
            // itself; the timer retry logic then decides whether to reconnect.
            stop();
            txtTip.setText("停止");
        }
    }

    private class VideoPreparedListener implements MediaPlayer.MediaPlayerPreparedListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onPrepared() {
            log.m("onPrepared");
            // The scaling mode is applied again once the stream is prepared, in addition to the
            // call in `play()`.
            if(player!=null)
                player.setVideoScalingMode(mScalingMode);
        }
    }

    /**
     * Shows the buffering percentage in the tip text as each update arrives.
     */
    private class VideoBufferUpdatelistener implements MediaPlayer.MediaPlayerBufferingUpdateListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onBufferingUpdateListener(int percent) {
            txtTip.setText("缓存中..." + percent + "%");
        }
    }

    private class VideoSizeChangelistener implements MediaPlayer.MediaPlayerVideoSizeChangeListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onVideoSizeChange(int width, int height) {
            log.m("onVideoSizeChange ", width, height);
        }
    }

    private class VideoSeekCompletelistener implements MediaPlayer.MediaPlayerSeekCompleteListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onSeekCompleted() {
            log.m("onSeekCompleted ");
        }
    }

    /**
     * Turns info codes into `isPlaying` and tip changes, then refreshes the base UI for every
     * code, including those with no case.
     */
    private class VideoInfolistener implements MediaPlayer.MediaPlayerInfoListener {
        public LogEx log = new LogEx(TAG);
        @Override
        public void onInfo(int what, int extra) {
            log.m("onInfo ", what, extra);
            switch (what) {
                // The null check matters because `stop()` may already have cleared the field when
                // this callback arrives.
                case 3://首帧渲染
                    if (player != null) {
                        log.d("on Info first render start : " + ((long) player.getPropertyDouble(18004, -1) - (long) player.getPropertyDouble(18003, -1)));
                        isPlaying=true;
                        txtTip.setText("直播中");
                    }
                    break;
                case 101:
                    isPlaying=true;
                    break;
                case 102:
                    isPlaying=true;
                    txtTip.setText("直播中");
                    break;
                case 103:
                    txtTip.setText("网络连接失败");
                    break;
                case 104:
                    // Setting `replayWaitSec` to 0 makes the next tick's decrement reach -1, so
                    // `play()` runs on that tick instead of waiting out the remaining count.
                    isPlaying=false;replayWaitSec =0;txtTip.setText("网络连接失败");
                    break;
                default:
                    break;
            }
            refUI();
        }
    }
    /**
     * Entry points called from page JavaScript as `ComradeSoft.api(...)`; the shorter overloads
     * fill in an empty parameter and a null callback.
     */
    @JavascriptInterface
    public void api(String action){
        api(action,"",null);
    }

    @JavascriptInterface
    public void api(String action,String params1){
        api(action,params1,null);
    }

    /**
     * `callback` is accepted but not used. `"OpenURL"` shrinks this player to its small size and
     * asks the host activity to load `params1`; any other action does nothing.
     */
    @JavascriptInterface
    public void api(String action, String params1, String callback) {
        if (action.equalsIgnoreCase("Test")) {
            Helper.alert(ctx,"Test");
        } else if (action.equalsIgnoreCase("OpenURL")) {//打开窗口
            _SizeType=SizeType_Small;
            Helper.sendHandler(handler, CMD_RESHOW);
            // The context must be a `SingleWebActivity` here, because the cast fails for any other
            // activity.
            SingleWebActivity act = (SingleWebActivity) ctx;
            Helper.sendHandler(act.handler, ActivityBase.Handler_What_LoadWeb,params1);
        }
    }

    /**
     * Runs the view updates queued by the timer, the service callbacks and the button listeners on
     * the handler's thread.
     */
    @Override
    protected void handlerAction(Message msg) {
        switch (msg.what){
            case Handler_ClearTxt1:
                text1.setText("");
                break;
            case Handler_ExpandWeb:
                expandWeb();break;
            case Handler_CollapseWeb:
                collapseWeb();break;
            case Handler_RefListChat:
                // `notifyDataSetChanged` may make the list visible again, so a list the user had
                // hidden is set back to `GONE` afterwards.
                int v=listChat.getVisibility();
                chatAdapter.notifyDataSetChanged();
                if(v==View.GONE)
                    listChat.setVisibility(View.GONE);
                break;
            case Handler_BindInfo:

                JSONObject obj=(JSONObject)msg.obj;

                try {
                    int LookNum=obj.getInt("LookNum");
                    int qty=obj.getInt("Quantity");
                    // These two reads keep no value, but a missing `Amount` or `GoodsName` still
                    // throws, which skips both text updates below.
                    obj.getInt("Amount");
                    obj.getString("GoodsName");

                    txtSale.setText("已售 "+qty+" 件");
                    txtCount.setText(" "+LookNum+" 人");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

}
