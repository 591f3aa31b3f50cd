/*
 * Drives voice recording and upload from an Activity's layout. The constructor binds the record
 * views, applies an icon font, and attaches an AudioRecorder to the record text view. When a
 * recording ends, its path is kept and uploaded as a multipart request with a signed parameter
 * block. Upload progress and the server's Result field move the status banner through send,
 * success and error states, and the error state offers a retry of the kept path or a dismiss.
 * isHasPermission checks microphone access separately by starting a short real recording.
 */
package www.comradesoftware.emaibao_library.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.okhttplib.HttpInfo;
import com.okhttplib.OkHttpUtil;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.Global;
import www.comradesoftware.emaibao_library.R;

public class RecorderManager {

    private Context mContext;

    /**
     * Built from Global.Domain when the manager is created, so a later Domain change does not
     * reach an existing instance.
     */
    private String uploadMicUrl = Global.Domain + "Handler/Api/AppHandler.ashx?act=GetAudio";

    /**
     * Recipient number, sent with each upload as ToUserNO together with ErpCustomerId as
     * ErpCustomerID.
     */
    private String mToUserNO = "";
    /**
     * Holds the latest finished recording, reused by the retry button.
     */
    private String mRecordFilePath = "";// 录音文件
    private String ErpCustomerId = "";
    private RecordTextView mTextRecord;
    private LinearLayout mLayoutRecord;
    private LinearLayout mLayoutRecordState;
    private TextView mRecordIcon;
    private TextView mRecordText;
    private TextView mRecordAgain;
    private TextView mRecordCancel;

    /**
     * context must be an Activity whose layout holds every record view id used below; the casts
     * and findViewById calls rely on this, and a missing view makes the later setTypeface calls
     * throw.
     */
    public RecorderManager(Context context, String toUserNO, String erpCustomerId) {
        mContext = context;

        mToUserNO = toUserNO;
        ErpCustomerId = erpCustomerId;

        // 初始化 字体图标
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        mRecordIcon = (TextView) ((Activity) mContext).findViewById(R.id.icon_record_state_icon);
        mRecordText = (TextView) ((Activity) mContext).findViewById(R.id.icon_record_state_text);
        mRecordAgain = (TextView) ((Activity) mContext).findViewById(R.id.icon_record_state_icon_again);
        mRecordCancel = (TextView) ((Activity) mContext).findViewById(R.id.icon_record_state_icon_cancel);
        mRecordIcon.setTypeface(font);
        mRecordAgain.setTypeface(font);
        mRecordCancel.setTypeface(font);
        // 录音组件
        mLayoutRecordState = (LinearLayout) ((Activity) mContext).findViewById(R.id.record_send_state_layout);
        mTextRecord = (RecordTextView) ((Activity) mContext).findViewById(R.id.text_record);
        mTextRecord.setTypeface(font);
        mLayoutRecord = (LinearLayout) ((Activity) mContext).findViewById(R.id.singleweb_record_layout);

        // Wires the recorder and its end listener once at construction.
        onClick();
    }

    /**
     * Hides the record panel and any status banner; recorderOpen shows only the panel, so the
     * banner stays hidden until the next upload.
     */
    public void recorderClose() {
        mLayoutRecord.setVisibility(View.GONE);
        mLayoutRecordState.setVisibility(View.GONE);
    }

    public void recorderOpen() {
        mLayoutRecord.setVisibility(View.VISIBLE);
    }

    /**
     * 点击事件
     */
    public void onClick() {
        // Each call hands the view a new AudioRecorder and a new end listener.
        mTextRecord.setAudioRecord(new AudioRecorder());
        mTextRecord.setRecordListener(new RecordTextView.RecordListener() {
            @Override
            public void recordEnd(String filePath) {
                Log.e("--录音回调-->", filePath);
                // Kept so the error banner's retry can send the same file again.
                mRecordFilePath = filePath;

                uploadFile(filePath);
            }
        });
    }

    /**
     * state is expected to be send, success or error and must not be null; any other value only
     * shows the banner as it was.
     */
    public void showRecordStateView(String state) {
        mLayoutRecordState.setVisibility(View.VISIBLE);

        if (state.equals("send")) {
            mLayoutRecordState.setBackgroundResource(R.drawable.record_send_layout_state_send);
            mRecordIcon.setText(R.string.icon_record_state_icon_send);
            mRecordAgain.setVisibility(View.GONE);
            mRecordCancel.setVisibility(View.GONE);
            mRecordText.setText("语音发送中...");
        } else if (state.equals("success")) {
            mLayoutRecordState.setBackgroundResource(R.drawable.record_send_layout_state_success);
            mRecordIcon.setText(R.string.icon_record_state_icon_success);
            mRecordAgain.setVisibility(View.GONE);
            mRecordCancel.setVisibility(View.GONE);
            mRecordText.setText("语音发送成功！");

            // Hides the banner after 1000 ms; the hide goes through runOnUiThread because it
            // changes a view.
            Helper.setTimeout(new Runnable() {
                @Override
                public void run() {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutRecordState.setVisibility(View.GONE);
                        }
                    });

                }
            }, 1000);

        } else if (state.equals("error")) {

            mLayoutRecordState.setBackgroundResource(R.drawable.record_send_layout_state_error);
            mRecordIcon.setText(R.string.icon_record_state_icon_error);
            mRecordAgain.setVisibility(View.VISIBLE);
            mRecordCancel.setVisibility(View.VISIBLE);
            mRecordText.setText("发送失败！");
            // Listeners are set again on each error, each replacing the one set before.
            mRecordCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRecordState.setVisibility(View.GONE);
                }
            });

            mRecordAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uploads mRecordFilePath as it is at click time, which is the latest finished
                    // recording.
                    uploadFile(mRecordFilePath);
                }
            });


        }
    }

    /**
     * Signs by concatenating a fixed prefix, the nonce and the data string in that order and
     * storing their MD5 as the sign, then returns the whole parameter object as JSON. Changing the
     * order or the prefix changes the resulting sign.
     */
    protected String sign(ApiParam param) {
        List<String> list = new ArrayList<String>();
        list.add("6666666666666666666666666");
        list.add(param.getNonceStr());
        list.add(param.getData());
        String key = "";
        for (String item : list) {
            key += item;
        }
        param.setSign(Helper.md5(key));
        return JsonUtil.toJson(param);
    }

    private void uploadFile(String path) {
        // An empty or null path stops here with a toast and sends nothing.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(mContext, "请选择上传文件！", Toast.LENGTH_LONG).show();
            return;
        }

        ApiParam param = new ApiParam();
        // LinkedHashMap iterates its keys in the order they are put.
        Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("act", "GetAudio");
        map.put("Type", "chat");
        map.put("UserNo", Global.UserNo);
        map.put("ToUserNO", mToUserNO);
        map.put("ErpCustomerID", ErpCustomerId);

        param.setDataFromObj(map);
        // Signing must follow setDataFromObj, since the sign covers the data string.
        String jsonParam = sign(param);

        // The signed JSON goes in the param field and the audio file in File1.
        HttpInfo info = HttpInfo.Builder().setUrl(uploadMicUrl).addHead("MimeType","image/x-png")
            .addParam("param", jsonParam)
            .addUploadFile("File1", path, new ProgressCallback() {
            @Override
            public void onProgressMain(int percent, long bytesWritten, long contentLength, boolean done) {
                // Runs on each progress report, so the send banner is set again repeatedly during
                // the upload.
                showRecordStateView("send");

                Log.e("上传音频中...", "上传进度：" + percent);
            }

            @Override
            public void onResponseMain(String filePath, HttpInfo info) {

                Log.e("结果==>", "res：" + info.getRetDetail());
                try {
                    // Only a JSON body whose Result equals success counts as sent; any other
                    // value, a missing field or unparsable text shows the error banner.
                    JSONObject obj = new JSONObject(info.getRetDetail());
                    String result = obj.getString("Result");
                    if (result.equals("success")) {
                        showRecordStateView("success");
                    } else {
                        Log.e("--error->", "error");
                        showRecordStateView("error");
                    }

                } catch (Exception ex) {
                    showRecordStateView("error");
                    Log.e("解析结果异常==>", "res：" + ex.getMessage());
                }

            }
        }).build();

        OkHttpUtil.getDefault(this).doUploadFileAsync(info);
    }

    /**
     * 判断录音权限
     */
    public boolean isHasPermission() {
        // Probes microphone access by preparing and starting a real recording. A failed prepare or
        // start counts as no permission. The probe file is deleted only when recording started.
        MediaRecorder mRecorder = new MediaRecorder();

        // The probe file goes in EMaiBaoRecord under external storage, named by the current time
        // to the second in the yyyy_MM_dd_HHmmss pattern with an .aac suffix.
        String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/EMaiBaoRecord";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String fileName = formatter.format(curDate);
        String path = fileFolder + "/" + fileName + ".aac";

        mRecorder.setOutputFile(path);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        boolean hasPermission = true;
        try {
            mRecorder.prepare();
            mRecorder.start();
            Log.e("---->", "000000");
        } catch (IOException | RuntimeException e) {
            hasPermission = false;
            e.printStackTrace();
        }

        if (hasPermission) {
            File file = new File(path);
            file.delete();// 删除录音文件
        }

        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder throws when it never started or recorded nothing yet.
        }
        // Release runs on every path, freeing the recorder whether or not the probe started.
        mRecorder.release();

        return hasPermission;
    }


}
