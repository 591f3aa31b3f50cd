/*
 * Runs UI actions for messages posted to it, keyed on msg.what: it shows a toast, shows or
 * dismisses a progress dialog, or shows or hides the soft keyboard for a view carried in msg.obj.
 * The dialog field holds at most one dialog at a time. A show request while one is open does
 * nothing, and a dismiss clears the field so the next show can create a new dialog.
 */
package com.mivonix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class GlobalHandler extends Handler {
    private Context ctx = null;

    public GlobalHandler(Context context) {
        this.ctx = context;
    }

    private ProgressDialog dialog = null;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 20020:
                toast(msg);
                break;
            case 20010:
                showLoading(msg);
                break;
            case 20011:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                break;
            case 20030:
                Helper.showSoftInput(ctx, Helper.obj2View(msg.obj));
                break;
            case 20031:
                Helper.hideSoftInput(ctx, Helper.obj2View(msg.obj));
                break;
        }
    }

    private void showLoading(Message msg) {
        if (this.dialog == null) {
            // msg.obj may be a map with title and message keys or plain text; empty or missing map
            // entries keep the default title and message.
            Map<String, String> map = Helper.obj2Map1(msg.obj);
            String content = Helper.obj2Str(msg.obj);
            String title = "请稍候";
            String message = "处理中......";
            if (map != null) {
                String mapTitle = map.get("title");
                String mapMessage = map.get("message");
                if (mapTitle != null && !mapTitle.isEmpty()) title = mapTitle;
                if (mapMessage != null && !mapMessage.isEmpty()) message = mapMessage;
            } else if (!content.isEmpty()) message = content;

            dialog = ProgressDialog.show(this.ctx, title, message);
        }
    }

    private void toast(Message msg) {
        int showTime = msg.arg1;
        // arg1 is the display time; zero or negative becomes 2000.
        if (showTime <= 0) showTime = 2000;
        Helper.toast(this.ctx, Helper.obj2Str(msg.obj), showTime);
    }
}
