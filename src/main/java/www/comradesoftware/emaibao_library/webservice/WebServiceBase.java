/*
 * Holds one ksoap2 envelope and one endpoint URL per instance and turns name/value arguments into
 * a SOAP call in the tempuri.org namespace. Subclasses build an ApiParam, call sign to set an MD5
 * over token, nonce and data and get the param's JSON, pass that JSON to execute, and check the
 * reply with getApiResult. Every execute overwrites the same envelope's bodyOut and reads its
 * response, so concurrent calls on one instance share that state.
 */
package www.comradesoftware.emaibao_library.webservice;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.ApiResult;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import www.comradesoftware.emaibao_library.Global;

public class WebServiceBase {
	protected final String SERVICE_Namespace = "http://tempuri.org/";
	protected SoapSerializationEnvelope envelope = null;
	protected String url = "";

	public WebServiceBase(String url) {
		init(url, 0);
	}

	public WebServiceBase(String url, int soapVersion) {
		init(url, soapVersion);
	}

	public void init(String url, int soapVersion) {
		// Zero stands for the default, which is what the single-argument constructor passes; it
		// becomes VER12.
		if (soapVersion == 0) {
			soapVersion = SoapSerializationEnvelope.VER12;
		}

		envelope = new SoapSerializationEnvelope(soapVersion);
		// Switches on ksoap2's .NET compatibility mode for how parameters are serialized.
		envelope.dotNet = true;
		this.url = url;
	}

	/**
	 * 调用WebService方法，参数按“名称、值”交替传入
	 * 
	 * @param methodName
	 *            所调用的方法名称
	 * @return WebService服务器端返回的对象
	 * @throws Exception
	 */
	protected Object execute(String methodName, Object... params) throws Exception {
		// Arguments alternate name then value, so ("param", json) becomes {param=json}. A trailing
		// name with no value is dropped, and a repeated name keeps its last value. Because a
		// HashMap is used, properties are added in hash order rather than argument order.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		String key = null;
		for (Object param : params) {
			if (key == null) {
				key = Helper.obj2Str(param);
			} else {
				paramMap.put(key, param);
				key = null;
			}
		}
		Object result = execute(methodName, paramMap);
		Global.log2.i("execute=" + result);
		return result;
	}

	/**
	 * 调用WebService方法
	 * 
	 * @param methodName
	 *            所调用的方法名称
	 * @return WebService服务器端返回的对象
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	protected Object execute(String methodName, Map<String, Object> params) throws Exception {
		SoapObject rpc = new SoapObject(SERVICE_Namespace, methodName);
		envelope.bodyOut = rpc;
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				rpc.addProperty(key, params.get(key));
			}
		}
		HttpTransportSE transport = new HttpTransportSE(url);
		// No SOAP action is passed, so only the method name in the body identifies the operation.
		transport.call(null, envelope);
		Object result = envelope.getResponse();
		System.out.println(result);
		return result;
	}

	/**
	 * Default token. sign calls it virtually, so each subclass signs with its own override.
	 */
	protected String getToken() {
		return "API_TOKEN_PLACEHOLDER";
	}

	/**
	 * Concatenates token, nonce and data in that fixed order, with no separator, and sets the MD5
	 * of the result as the param's sign. Reordering the parts changes the hash. The param is
	 * changed in place, and all of it, sign included, is returned as JSON.
	 */
	protected String sign(ApiParam param) {
		List<String> list = new ArrayList<String>();
		list.add(getToken());
		list.add(param.getNonceStr());
		list.add(param.getData());
		String str = "";
		for (String item : list) {
			str += item;
		}
		param.setSign(Helper.md5(str));

		return JsonUtil.toJson(param);
	}

	protected ApiResult getApiResult(String obj) throws Exception {
		ApiResult result = JsonUtil.toClass(obj, ApiResult.class);
		// The comparison ignores case. An empty Error is replaced by a fixed message so the thrown
		// exception always carries text.
		if (!result.Result.equalsIgnoreCase("success")) {
			if (Helper.isEmpty(result.Error))
				result.Error = "调用失败";
			throw new Exception(result.Error);
		}
		return result;
	}
}
