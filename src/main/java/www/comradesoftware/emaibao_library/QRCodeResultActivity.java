/*
 * Shows the text and image of a scanned QR code, received as the intent extras "result" and
 * "bitmap", with a return icon that closes the screen. An empty result text opens a dialog whose
 * only button also closes the activity. The nested AsyncTask fetches JSON on a background thread
 * from a URL built from its first parameter. It then parses code, data and desc on the UI thread
 * and finishes the activity when code is 2 and desc is not empty.
 */
package www.comradesoftware.emaibao_library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.wechat.tools.WebHelp;

public class QRCodeResultActivity extends Activity {
    TextView mTxt;
    ImageView mResImg,mToReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_result);
        // Must run before the views are used below, since it fills mTxt, mResImg and mToReturn.
        initView();
        Intent intent = getIntent();
        String txt = intent.getStringExtra("result");
        mTxt.setText(txt);
        Log.e("--二维码-->","--->" + txt);
        // An empty result still falls through, so the image below is set while the dialog is
        // showing.
        if(txt.equals("")) {
            showError();
        }
        mResImg.setImageBitmap(intent.getParcelableExtra("bitmap"));

        mToReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void initView(){
        mResImg = (ImageView)findViewById(R.id.res_img);
        mToReturn = (ImageView)findViewById(R.id.result_return_icon);
        mTxt = (TextView)findViewById(R.id.txt_res);

    }

    public void showError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示！").setMessage("没有找到订单或者二维码错误！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The activity is finished before the dialog is dismissed, so the dismiss runs on
                // a closing screen.
                finish();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private class CheckQRcode extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            // Stays empty when the request throws; the empty string then fails JSON parsing in
            // onPostExecute, which logs the error instead.
            String resBill = "";
            try {
                URL url = new URL(params[0] + "&sessionId=" );
                resBill = WebHelp.getJson(url);
            } catch (Exception e) {
                System.out.println("获取订单出现异常：" + e.getMessage());
            }
            return resBill;
        }

        protected void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                int res = jObject.getInt("code");
                String bill = jObject.getString("data");
                String desc = jObject.getString("desc");
                // A missing code, data or desc key throws into the catch; an empty desc returns
                // before the switch, so code 2 closes the screen only when desc has text.
                if (desc.equals("")) return;
                switch (res) {
                    case 2:
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                System.out.println("解析订单出现异常：" + e.getMessage());
            }
        }
    }
}
