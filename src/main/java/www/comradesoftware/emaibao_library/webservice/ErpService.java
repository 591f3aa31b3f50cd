/*
 * Client for the SOAP service whose address comes from Global.Domain, covering phone login,
 * registration, verification codes, video chat records and app version checks. Each call builds an
 * ordered map of string fields, signs it through the base class with this class's token, and sends
 * the JSON as the single argument named param. The methods that declare throws report a failed
 * call as an exception, either from transport or from getApiResult when Result is not success. The
 * others catch everything, print it, and return null or false, so callers must check for those
 * values.
 */
package www.comradesoftware.emaibao_library.webservice;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.ApiResult;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.LogEx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import www.comradesoftware.emaibao_library.Global;

public class ErpService extends WebServiceBase {
	private LogEx log = new LogEx(this.getClass().getSimpleName());

	public ErpService() {
		// Global.Domain is read once, when the object is built. A later change to it does not
		// redirect instances that already exist.
		super(Global.Domain + "Api/MicroMallService.asmx", SoapSerializationEnvelope.VER12);
	}

	@Override
	public String getToken() {

		return "API_TOKEN_PLACEHOLDER";
	}

	/**
	 * Returns the raw reply string rather than its Data, so callers parse it themselves. It only
	 * returns once getApiResult has accepted the reply.
	 */
	public String B2BAPPLogin(String phone, String code) throws Exception {
		log.m("B2BAPPLogin()", phone);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Phone", phone);
		map.put("Code", code);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("B2BAPPLogin", "param", json));
		// The parsed result is discarded; the call is kept only so that a non-success Result
		// throws before obj is returned.
		getApiResult(obj);

		return obj;
	}

	/**
	 * Produces the same signed JSON that the other methods send as param, without making a call.
	 * The data string comes from whatever order the given map iterates in.
	 */
	public String signForParam(Map<String, String> map) {
		ApiParam param = new ApiParam();

		param.setDataFromObj(map);

		return sign(param);
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	public Boolean ErpRegister(String phone, String code) throws Exception {
		log.m("ErpRegister()", phone);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Phone", phone);
		map.put("Code", code);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("ErpRegister", "param", json));
		getApiResult(obj);

		return true;
	}

	/**
	 * Like ErpRegister, it returns true when the server reports success and throws otherwise.
	 */
	public Boolean SendPhoneCode(String phone, String type) throws Exception {
		log.m("SendPhoneCode()", phone, type);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Phone", phone);
		map.put("Type", type);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("SendPhoneCode", "param", json));
		getApiResult(obj);

		return true;
	}

	/**
	 * Returns null on any failure. That covers a transport error, a non-success Result
	 * (getApiResult throws inside the try), and a Data that is not a JSON array.
	 */
	public JSONArray getChatRecordVideo(String ZBCKAutoID, String version) {
		JSONArray jsonArray = null;
		try {
			log.m("getChatRecordVideo()", ZBCKAutoID, version);

			ApiParam param = new ApiParam();
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("ZBCKAutoID", ZBCKAutoID);
			map.put("Version", version);
			param.setDataFromObj(map);
			String json = sign(param);
			String obj = Helper.obj2Str(this.execute("GetChatRecordVideo", "param", json));
			ApiResult result = getApiResult(obj);
			json = result.Data.toString();
			jsonArray = new JSONArray(json);
		} catch (Exception err) {
			System.out.println(err);
			jsonArray = null;
		}
		return jsonArray;
	}

	/**
	 * Returns true or throws. Content is sent as one field of the signed JSON.
	 */
	public Boolean addChatRecordVideo(String ZBCKAutoID, String UserNo, String Content) throws Exception {
		log.m("addChatRecordVideo()", ZBCKAutoID, UserNo, Content);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ZBCKAutoID", ZBCKAutoID);
		map.put("UserNo", UserNo);
		map.put("Content", Content);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("AddChatRecordVideo", "param", json));
		getApiResult(obj);

		return true;
	}

	/**
	 * Result is not checked, because the reply is parsed directly. An exception, including a Data
	 * that is missing or not a JSON object, yields null.
	 */
	public JSONObject getVideoData(String ZBCKAutoID) {
		JSONObject jsonObject = null;
		try {
			log.m("getVideoData()", ZBCKAutoID);

			ApiParam param = new ApiParam();
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("ZBCKAutoID", ZBCKAutoID);
			param.setDataFromObj(map);
			String json = sign(param);
			String obj = Helper.obj2Str(this.execute("GetVideoData", "param", json));
			ApiResult result = JsonUtil.toClass(obj, ApiResult.class);
			json = result.Data.toString();
			jsonObject = new JSONObject(json);
		} catch (Exception err) {
			System.out.println(err);
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * Works like getVideoData but calls GetVideoDataByZB, and it logs under the same
	 * getVideoData() label.
	 */
	public JSONObject getVideoDataByZB(String ZBCKAutoID) {
		JSONObject jsonObject = null;
		try {
			log.m("getVideoData()", ZBCKAutoID);

			ApiParam param = new ApiParam();
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("ZBCKAutoID", ZBCKAutoID);
			param.setDataFromObj(map);
			String json = sign(param);
			String obj = Helper.obj2Str(this.execute("GetVideoDataByZB", "param", json));
			ApiResult result = JsonUtil.toClass(obj, ApiResult.class);
			json = result.Data.toString();
			jsonObject = new JSONObject(json);
		} catch (Exception err) {
			System.out.println(err);
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * Returns true only when Result equals success, ignoring case, so "Success" counts. Any
	 * exception, including a reply with no Result, gives false.
	 */
	public Boolean closeLook(String ZBCKAutoID, String UserNo) {
		Boolean result;
		try {
			log.m("closeLook()", ZBCKAutoID, UserNo);

			ApiParam param = new ApiParam();
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("ZBCKAutoID", ZBCKAutoID);
			map.put("UserNo", UserNo);
			param.setDataFromObj(map);
			String json = sign(param);
			String obj = Helper.obj2Str(this.execute("CloseLook", "param", json));
			ApiResult apiResult = JsonUtil.toClass(obj, ApiResult.class);
			result = apiResult.Result.equalsIgnoreCase("success");
		} catch (Exception err) {
			System.out.println(err);
			result = false;
		}
		return result;
	}

	/**
	 * Same request as ComradeSoftErpService.getApkVersion, but sent to the Global.Domain endpoint
	 * and signed with this class's token. Result is again not checked before Data is read.
	 */
	public JSONObject getApkVersion(int version, String appid) throws Exception {
		log.m("getApkVersion()", version);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Version", Integer.toString(version));
		map.put("AppID", appid);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("GetApkVersion", "param", json));
		ApiResult result = JsonUtil.toClass(obj, ApiResult.class);
		json = result.Data.toString();
		JSONObject jsonObj = new JSONObject(json);
		return jsonObj;
	}

}
