/*
 * Builds a video overlay on top of the host Activity's window: a transparent RelativeLayout
 * (tvFrame) holding a SurfaceViewEx, a bottom bar with play and mute buttons, a close button, a
 * hide-controls toggle with a status text, and a thumbnail that restores full size. The
 * constructor loads an icon font and calls init, which builds and attaches everything and then
 * leaves the frame hidden. show rebuilds the surface, lays it out for the current size mode and
 * makes the frame visible. _SizeType picks the layout in reSize and which children refUI shows,
 * while isPlaying, isMute and visibilityUI decide glyphs and control visibility. Commands arrive
 * as Message codes on the handler field, which is how the thumbnail click and the delayed reShow
 * get back to show.
 */
package www.comradesoftware.emaibao_library.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivonix.android.utils.TypefaceManager;
import com.mivonix.android.view.SurfaceViewEx;
import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;

import java.io.IOException;
import java.io.InputStream;

import www.comradesoftware.emaibao_library.ActivityBase;
import www.comradesoftware.emaibao_library.R;

public class VideoPlayer implements CompoundButton.OnCheckedChangeListener, SurfaceHolder.Callback {
    /**
     * Message.what codes dispatched by handler.handleMessage; any code not matched there goes to
     * handlerAction.
     */
    public static final int CMD_START = 1;
    public static final int CMD_STOP = 2;
    public static final int CMD_PAUSE = 3;
    public static final int CMD_RESUME = 4;
    public static final int CMD_VOLUME = 5;
    public static final int CMD_SEEK = 6;
    public static final int CMD_RESIZE = 11;
    public static final int CMD_RESHOW = 12;
    public static final int CMD_SHOW = 13;
    public static final int STATUS_START = 1;
    public static final int STATUS_STOP = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_RESUME = 4;
    /**
     * Size modes compared with _SizeType in reSize and refUI: Full fills the parent, Top takes 40%
     * of the display height, and Small shrinks the frame to the thumbnail's 210x100 size.
     */
    public final int SizeType_Full = 0;
    public final int SizeType_Top = 1;
    public final int SizeType_Small = 10;
    Boolean isPlaying = false;
    Boolean isMute = false;
    /**
     * In full mode this visibility is applied to every child except the surface and the hide
     * toggle; btnHideUI flips it between VISIBLE and GONE.
     */
    int visibilityUI = View.VISIBLE;
    /**
     * init overwrites this with SizeType_Full, so a new player starts full size until setSizeType
     * is called.
     */
    int _SizeType = SizeType_Top;
    LinearLayout controllerBar;
    Button btnPlay;
    Button btnMute;
    Button btnQuality;
    Button btnClose;
    Button btnHideUI;
    RelativeLayout viewFullScreen;
    TextView txtTip;
    long _StartTime;//起始时间
    long _EndTime;//结束时间
    String _URL;
    Context ctx;
    Handler _Handler;
    SurfaceViewEx surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Set in surfaceCreated; each show builds a new SurfaceViewEx, whose creation replaces it.
     */
    Surface surface;
    /**
     * Created lazily in acquireWakeLock and set back to null on release, so null means no lock is
     * held.
     */
    PowerManager.WakeLock mWakeLock;

    GestureDetector mGestureDetector;

    /**
     * Root of the overlay, added straight to the Activity decor view; its visibility is what
     * isRuning reports.
     */
    RelativeLayout tvFrame;
    Typeface typeface1;
    private LogEx log = new LogEx("VideoPlayer");

    /**
     * ctx must be an Activity, because init casts it to reach the window's decor view; the font is
     * loaded first because every button glyph is drawn with typeface1.
     */
    public VideoPlayer(Context ctx0) {
        ctx = ctx0;
        typeface1 = TypefaceManager.load(ctx.getAssets(), "fonts/material-icon-font.ttf");
        init();
    }

    //初始化
    protected void init() {
        log.m("init");
        _SizeType = SizeType_Full;
        tvFrame = new RelativeLayout(ctx);
        controllerBar = new LinearLayout(ctx);
        btnPlay = new Button(ctx);
        btnMute = new Button(ctx);
        btnClose = new Button(ctx);
        btnHideUI = new Button(ctx);
        viewFullScreen = new RelativeLayout(ctx);
        txtTip = new TextView(ctx);

        // Attaching to the decor view layers the overlay over the whole window instead of inside
        // the Activity's own layout.
        View decorView = ((Activity) ctx).getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView;

        tvFrame.setBackgroundColor(Color.TRANSPARENT);
        tvFrame.setClickable(true);
        tvFrame.setVisibility(View.VISIBLE);

        //底部按钮栏
        controllerBar.setBackgroundColor(Color.WHITE);
        controllerBar.setBackgroundColor(Color.parseColor("#aa000000"));
        // Sizes here are raw pixels; the bar is 80 px high to fit the 80x80 buttons it holds.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 设置容器视图的布局属性
        controllerBar.setLayoutParams(lp);
        controllerBar.setOrientation(LinearLayout.HORIZONTAL);
        controllerBar.setPadding(30, 0, 0, 0);
        tvFrame.addView(controllerBar);

        //播放按钮
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(80, 80);
        lpBtn.rightMargin = 10;
        btnPlay.setLayoutParams(lpBtn);
        btnPlay.setBackgroundColor(Color.TRANSPARENT);
        btnPlay.setTextSize(30);
        btnPlay.setPadding(0, 0, 0, 0);
        btnPlay.setGravity(Gravity.CENTER);
        btnPlay.setTextColor(Color.WHITE);
        // If the font or string resource fails, the exception is only printed and the button keeps
        // its previous text.
        try {
            btnPlay.setTypeface(typeface1);
            btnPlay.setText(R.string.ic_play_circle_fill);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.m("BtnPlay onClick", " isPlaying=" + isPlaying);
                // The same isPlaying flag is read by refUI to choose the play or pause glyph.
                if (isPlaying) {
                    stop();
                } else {
                    play();
                }
            }
        });
        controllerBar.addView(btnPlay);

        //静音按钮
        lpBtn = new LinearLayout.LayoutParams(80, 80);
        lpBtn.rightMargin = 10;
        btnMute.setLayoutParams(lpBtn);
        btnMute.setBackgroundColor(Color.TRANSPARENT);
        btnMute.setTextSize(30);
        btnMute.setPadding(0, 0, 0, 0);
        btnMute.setGravity(Gravity.CENTER);
        btnMute.setTextColor(Color.WHITE);
        try {
            btnMute.setTypeface(typeface1);
            btnMute.setText(R.string.ic_volume_up);
        } catch (Exception ex) {
            ex.printStackTrace();
            btnMute.setText("Play");
        }
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mute toggles between levels 0 and 100; setVolume derives isMute from whether the
                // level is zero and then refreshes the glyph.
                if (isMute) {
                    setVolume(100);
                } else {
                    setVolume(0);
                }
            }
        });
        controllerBar.addView(btnMute);

        //关闭按钮
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = 10;
        lp.topMargin = 40;
        btnClose.setLayoutParams(lp);
        btnClose.setBackgroundColor(Color.BLACK);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        btnClose.setPadding(10, 10, 10, 10);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextColor(Color.WHITE);

        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setColor(Color.parseColor("#33FFFFFF"));
        gd.setCornerRadius(Float.MAX_VALUE);  // 直径无限大，那么保证始终半圆形
        gd.getPadding(new Rect(2, 2, 2, 2));
        btnClose.setBackground(gd);

        try {
            btnClose.setTypeface(typeface1);
            btnClose.setText(R.string.ic_close);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        tvFrame.addView(btnClose);

        //全屏按钮
        ImageView imgView = new ImageView(ctx);
        viewFullScreen.setClickable(true);
        viewFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches back to full size and posts CMD_RESHOW, so the handler runs reShow:
                // hide now, then show one second later with the new layout.
                _SizeType = SizeType_Full;
                Helper.sendHandler(handler, CMD_RESHOW);
            }
        });
        // 210x100 pixels; reSize reads this width and height to size the whole frame in Small
        // mode.
        lp = new RelativeLayout.LayoutParams(210, 100);
        viewFullScreen.setLayoutParams(lp);
        gd = new GradientDrawable();//创建drawable
        gd.setColor(Color.parseColor("#ddDDDDDD"));
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(12);
        gd.getPadding(new Rect(2, 2, 2, 2));
        viewFullScreen.setBackground(gd);
        viewFullScreen.setBackgroundColor(Color.WHITE);

        AssetManager mgr = ctx.getResources().getAssets();//得到AssetManager
        InputStream is = null;

        // The thumbnail comes from assets; if opening or decoding fails, the ImageView stays
        // empty, and finally still closes the stream.
        try {
            is = mgr.open("drawable/live.png");
            Bitmap image = BitmapFactory.decodeStream(is);
            imgView.setImageBitmap(image);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        viewFullScreen.addView(imgView);

        tvFrame.addView(viewFullScreen);
        // Hidden at start; refUI shows it only in Small mode.
        viewFullScreen.setVisibility(View.GONE);

        //隐藏UI 按钮
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = 10;
        lp.topMargin = 40;
        lp.rightMargin = 0;
        btnHideUI.setLayoutParams(lp);
        // A fixed id lets txtTip be placed RIGHT_OF and ALIGN_TOP this button, since a
        // RelativeLayout rule refers to its anchor by id.
        btnHideUI.setId(100);
        btnHideUI.setBackgroundColor(Color.BLACK);
        btnHideUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        btnHideUI.setPadding(10, 10, 10, 10);
        btnHideUI.setGravity(Gravity.CENTER);
        btnHideUI.setTextColor(Color.WHITE);
        gd = new GradientDrawable();//创建drawable
        gd.setColor(Color.parseColor("#33FFFFFF"));
        gd.setCornerRadius(Float.MAX_VALUE);  // 直径无限大，那么保证始终半圆形
        btnHideUI.setBackground(gd);

        try {
            btnHideUI.setTypeface(typeface1);
            btnHideUI.setText(R.string.ic_visibility);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btnHideUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips visibilityUI and the eye glyph, then refUI applies it; outside full mode
                // refUI ignores visibilityUI, so the change shows only once the frame is full
                // size.
                if (visibilityUI == View.GONE) {
                    visibilityUI = View.VISIBLE;
                    btnHideUI.setText(R.string.ic_visibility);
                    refUI();
                } else {
                    visibilityUI = View.GONE;
                    btnHideUI.setText(R.string.ic_visibility_off);
                    refUI();
                }
            }
        });

        tvFrame.addView(btnHideUI);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
        lp.addRule(RelativeLayout.RIGHT_OF, btnHideUI.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, btnHideUI.getId());
        lp.setMargins(0, 3, 0, 0);
        txtTip.setLayoutParams(lp);
        txtTip.setBackgroundColor(Color.TRANSPARENT);
        txtTip.setTextSize(14);
        txtTip.setPadding(5, 0, 0, 0);
        txtTip.setGravity(Gravity.CENTER_VERTICAL);
        txtTip.setTextColor(Color.WHITE);
        txtTip.setSingleLine(true);
        txtTip.setText("请稍候...");
        tvFrame.addView(txtTip);

        // Adding to the decor view and bringing to front keeps the overlay above the Activity
        // content; txtTip is then raised within tvFrame.
        rootView.addView(tvFrame);
        tvFrame.bringToFront();
        txtTip.bringToFront();

        // Must run before reSize, because refUI sets surfaceView's visibility in Top mode.
        initSurface();

        // Bound to the calling thread's looper, so init must run on a thread that has one; the
        // handler field used for commands is a separate Handler.
        _Handler = new Handler(Looper.myLooper());

        mGestureDetector = new GestureDetector(new MyGestureListener());
        // Layout is applied while the frame is attached, then the frame stays hidden until show is
        // called.
        reSize();
        tvFrame.setVisibility(View.GONE);
    }

    /**
     * Replaces the surface view on each call: the old one is removed, and a new one is inserted at
     * child index 0 so it draws beneath every control and reports its surface callbacks to this
     * object.
     */
    protected void initSurface() {
        if (surfaceView != null) {
            tvFrame.removeView(surfaceView);
        }

        surfaceView = new SurfaceViewEx(ctx);
        surfaceView.setZOrderOnTop(false);
        surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        tvFrame.addView(surfaceView, 0);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
                                           private long mLastDownTimestamp = 0L;

                                           @Override
                                           public boolean onTouch(View view, MotionEvent motionEvent) {
                                               // The gesture detector sees every touch first; only
                                               // if it does not consume the event does the
                                               // ACTION_DOWN handling below run.
                                               if (mGestureDetector.onTouchEvent(motionEvent)) {
                                                   return true;
                                               }
                                               // Returning true on ACTION_DOWN makes the view keep
                                               // receiving the rest of the gesture.
                                               if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                                                   mLastDownTimestamp = System.currentTimeMillis();
                                                   return true;
                                               } else if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP) {
                                                   // ACTION_UP is ignored.
                                               }
                                               return false;
                                           }
                                       }
        );
    }

    //播放
    protected void play() {
        log.m("play");
    }

    //停止播放
    protected void stop() {
        log.m("stop");
    }

    //暂停
    public void onPause() {
    }

    public void onResume() {
    }

    public void setSizeType(int sizeType) {
        _SizeType = sizeType;
    }

    //显示
    public void show() {
        log.m("play");
        // Each show discards the previous SurfaceViewEx and builds a new visible one, which also
        // undoes the GONE that Small mode put on the old surface.
        initSurface();
        reSize();
        tvFrame.setVisibility(View.VISIBLE);
    }

    //停止并隐藏
    public void hide() {
        log.m("stop");
        // The views stay attached and are only hidden, so show can bring them back without
        // rebuilding the controls.
        tvFrame.setVisibility(View.GONE);
        this.stop();
    }

    public void reShow() {
        this.hide();
        // show is reached through handler one second after hiding, so it runs on the thread of the
        // looper handler was created on.
        Helper.setTimeout(new Runnable() {
            @Override
            public void run() {
                Helper.sendHandler(handler, CMD_SHOW);
            }
        }, 1000);
    }

    //设置音量
    protected void setVolume(int lv) {
        // Any nonzero level counts as unmuted; the level itself is not kept.
        if (lv == 0) {
            isMute = true;
        } else {
            isMute = false;
        }
        refUI();
    }

    //销毁
    protected void onDestroy() {
        log.m("onDestroy");
        // Removes the overlay's children but leaves tvFrame in the decor view; unregisterReceiver
        // throws IllegalArgumentException for a receiver never registered, so the receiver must
        // have been registered with ctx before this runs.
        tvFrame.removeAllViews();
        releaseWakeLock();
        if (connectionReceiver != null) {
            ctx.unregisterReceiver(connectionReceiver);
        }
    }

    //设置播放地址
    public void setURL(String url) {
        _URL = url;
    }

    public boolean isRuning() {
        // True while the overlay frame is visible, whatever the playback state.
        return tvFrame.getVisibility() == View.VISIBLE;
    }

    public void reSize() {
        log.m("reSize");
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        if (_SizeType == SizeType_Full) {
            // FrameLayout params, because the frame's parent is the decor view.
            FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tvFrame.setLayoutParams(svParams);
        } else if (_SizeType == SizeType_Top) {
            wm.getDefaultDisplay().getMetrics(dm);
            FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (dm.heightPixels * 0.40));
            tvFrame.setLayoutParams(svParams);
        } else if (_SizeType == SizeType_Small) {
            wm.getDefaultDisplay().getMetrics(dm);
            FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(viewFullScreen.getLayoutParams().width,
                    viewFullScreen.getLayoutParams().height);
            // The left margin puts the frame 20 px from the right edge, and the top margin is its
            // height plus 230: on a 1080 px wide display that is left 1080 - 20 - 210 = 850 and
            // top 100 + 230 = 330.
            svParams.setMargins(dm.widthPixels - 20 - svParams.width, svParams.height + 230, 0, 0);
            tvFrame.setLayoutParams(svParams);
        }
        // Runs after every resize so the visible controls always match the new mode.
        refUI();
    }

    /**
     * Derives child visibility from _SizeType. Top shows only the surface and the close button.
     * Small hides everything, the surface included, except the thumbnail. Full mode applies
     * visibilityUI to the controls, keeps the hide toggle visible and the thumbnail hidden, and
     * leaves the surface's visibility unchanged.
     */
    protected void refUI() {
        if (_SizeType == SizeType_Top) {
            int cnt = tvFrame.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View v = tvFrame.getChildAt(i);
                if (v != surfaceView) {
                    v.setVisibility(View.GONE);
                }
            }
            surfaceView.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        } else if (_SizeType == SizeType_Small) {
            int cnt = tvFrame.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View v = tvFrame.getChildAt(i);
                v.setVisibility(View.GONE);
            }
            viewFullScreen.setVisibility(View.VISIBLE);
        } else {
            // Glyphs update only in full mode, so icon changes made while in Top or Small appear
            // when the frame returns to full size.
            if (isPlaying) {
                btnPlay.setText(R.string.ic_pause_circle_fill);
            } else {
                btnPlay.setText(R.string.ic_play_circle_fill);
            }

            if (isMute) {
                btnMute.setText(R.string.ic_volume_down);
            } else {
                btnMute.setText(R.string.ic_volume_up);
            }

            int cnt = tvFrame.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View v = tvFrame.getChildAt(i);
                if (v != surfaceView && v != btnHideUI) {
                    v.setVisibility(visibilityUI);
                }
            }
            btnHideUI.setVisibility(View.VISIBLE);
            viewFullScreen.setVisibility(View.GONE);
        }
    }

    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SmsSyncService.sync() wakelock.");
        }
        mWakeLock.acquire();
    }

    protected void releaseWakeLock() {
        // Returns at once when no lock exists, so it can be called even if acquireWakeLock never
        // ran.
        if (mWakeLock == null) {
            return;
        }
        mWakeLock.release();
        mWakeLock = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        log.m("surfaceChanged", format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log.m("surfaceCreated");
        // Keeps the screen on while this surface exists and stores its Surface in the surface
        // field.
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        holder.setKeepScreenOn(true);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        log.m("surfaceDestroyed");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        log.m("onCheckedChanged");
    }

    //自定义消息对象处理类
    Handler handler = new Handler() {
        // Runs on the looper of the thread that built this object. Pause and resume map onto stop
        // and play, resize and show commands drive the layout, and the orientation codes require
        // ctx to be an ActivityBase.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START:
                    play();
                    break;
                case CMD_STOP:
                    stop();
                    break;
                case CMD_PAUSE:
                    stop();
                    break;
                case CMD_RESUME:
                    play();
                    break;
                case CMD_VOLUME:
                    break;
                case CMD_SEEK:
                    break;
                case CMD_RESIZE:
                    reSize();
                    break;
                case CMD_RESHOW: {
                    reShow();
                }
                break;
                case CMD_SHOW: {
                    show();
                }
                break;
                // Only requests the orientation, and the activity then reconfigures; keeping the
                // surface out of the top Z order leaves the controls drawn above it.
                case ActivityBase.Handler_What_SCREEN_ORIENTATION_LANDSCAPE:
                    //横屏
                    ((ActivityBase) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    surfaceView.setZOrderOnTop(false);
                    break;
                case ActivityBase.Handler_What_SCREEN_ORIENTATION_PORTRAIT:
                    //竖屏
                    ((ActivityBase) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    surfaceView.setZOrderOnTop(false);
                    break;
                default:
                    // Unmatched codes reach handlerAction, an empty protected hook that a subclass
                    // can override to add its own commands.
                    handlerAction(msg);
                    break;

            }
        }
    };

    protected void handlerAction(Message msg) {

    }

    /**
     * Scrolls go to the default implementation, which returns false, so the surface's touch
     * listener goes on to its own ACTION_DOWN handling.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    //广播监听类
    protected BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the player's ctx, not the context passed to onReceive, to reach
            // ConnectivityManager.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
    };
}
