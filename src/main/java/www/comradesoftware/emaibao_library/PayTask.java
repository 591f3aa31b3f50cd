/*
 * Starts a WeChat Pay order. startPay runs GetPrepayIdTask, which posts the product arguments from
 * Tools to the unified-order endpoint in the background, then parses the XML reply into a flat
 * map. On the UI thread, onPostExecute closes the progress dialog, stores the map in
 * resultunifiedorder and appends the prepay_id to sb. appToPay is the separate step that builds a
 * PayReq from given fields and hands it to the WeChat app through the same IWXAPI instance.
 */
package www.comradesoftware.emaibao_library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import www.comradesoftware.emaibao_library.wechat.tools.Tools;
import www.comradesoftware.emaibao_library.wechat.tools.WebHelp;

public class PayTask {

    private IWXAPI api;
    private Context mContext;

    /**
     * The last parsed unified-order reply, set in onPostExecute only when the map isn't empty.
     */
    Map<String, String> resultunifiedorder;
    StringBuilder sb = new StringBuilder();

    public PayTask(Context context) {
        mContext = context;
        api = WXAPIFactory.createWXAPI(mContext, "");
    }

    public void startPay() {
        GetPrepayIdTask task = new GetPrepayIdTask();
        task.execute();
    }

    /**
     * APP调支付
     *
     * @param appid      微信开放平台审核通过的应用appid
     * @param partnerId  商家向财付通申请的商家id
     * @param prepayid   预支付订单
     * @param nonceStr   随机串，防重发
     * @param timeStamp  时间戳，防重发
     * @param sign       商家根据财付通文档填写的数据和签名
     * @param pack       商家根据财付通文档填写的数据和签名
     */
    public void appToPay(String appid, String partnerId, String prepayid, String nonceStr, String timeStamp, String sign, String pack) {
        // Without a prepay id no request is sent, and the call only logs and returns.
        if (prepayid.equals("")) {
            Log.e("---提示！-->", "prepayid是空的");
            return;
        }
        try {
            PayReq req = new PayReq();
            req.appId = appid;
            req.partnerId = partnerId;
            req.prepayId = prepayid;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.packageValue = pack;
            req.sign = sign;
            // The app is registered under the request's appid just before sending, and any
            // exception from either call is logged and dropped.
            api.registerApp(appid);
            api.sendReq(req);
        } catch (Exception e) {
            Log.e("PAY_GET", "异常：" + e.getMessage());
        }
    }

    /*
    * xml 解析
    * */
    public Map<String, String> decodeXml(String content) {

        // Turns a one-level XML reply into a map of tag name to text. For example,
        // <xml><return_code>SUCCESS</return_code></xml> gives {return_code=SUCCESS}. A repeated
        // tag keeps its last value, and any parse failure returns null.
        try {
            Map<String, String> xml = new HashMap<String, String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                String nodeName = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        // The root element is skipped. nextText reads a child's text and moves to
                        // its end tag, so nested children make it throw, which ends in the null
                        // return.
                        if (!"xml".equals(nodeName)) {
                            xml.put(nodeName, parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                event = parser.next();
            }

            return xml;
        } catch (Exception e) {
            Log.e("orion", e.toString());
        }
        return null;

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the network call never blocks the screen.
     */
    private class GetPrepayIdTask extends AsyncTask<Void, Void, Map<String, String>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(mContext, "提示！", "正在提交统一下单...");
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A null map from failed parsing and an empty map from a failed request are both
            // skipped here, leaving resultunifiedorder unchanged.
            if (result != null && result.size() > 0) {
                sb.append("prepay_id\n" + result.get("prepay_id") + "\n\n");
                resultunifiedorder = result;

                Log.e("==+res+==", result.get("return_code"));
                Log.e("==+res+==", result.get("return_msg"));
                // Both the transport code and the business code must be "SUCCESS" before the
                // prepay fields are read.
                if (result.get("return_code").equals("SUCCESS") && result.get("result_code").equals("SUCCESS")) {
                    Log.e("==+最终res+==", result.get("trade_type"));
                    Log.e("==+最终res+==", result.get("prepay_id"));

                    Tools.getTime();
                    Tools.getRandomString(32);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
            String entity = Tools.genProductArgs(mContext);

            Log.e("orion-entity:", "结果：" + entity);
            String res = "";
            try {
                 res =WebHelp.postJson(entity, new URL(url));
                Log.e("--post有结果啦-->", "结果：" + res);
            } catch (Exception e) {
                Log.e("--post出现异常-->", "结果：" + e.getMessage());
            }

            // A failed post leaves res empty, so parsing is skipped and an empty map is returned.
            Map<String, String> xml = new HashMap<String, String>();
            if(!res.equals("")){
                xml = decodeXml(res);
            }

            return xml;
        }
    }
}
