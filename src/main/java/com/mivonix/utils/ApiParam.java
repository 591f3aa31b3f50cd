/*
 * Carries one request's nonce, JSON payload and signature as public fields, which Gson writes
 * under these exact names. Sign stays empty until the caller sets it.
 */
package com.mivonix.utils;

import java.util.UUID;

/**
 * The signed request sent to the servers as JSON: Sign = md5(key + NonceStr + Data).
 */
public class ApiParam {
	/**
	 * 32 hex characters, new for every instance.
	 */
	public String NonceStr = UUID.randomUUID().toString().replace("-", "");
	public String Data = "";
	public String Sign = "";

	public String getNonceStr() {
		return NonceStr;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		Data = data;
	}

	public void setSign(String sign) {
		Sign = sign;
	}

	/** Data becomes obj's JSON (a Map gives a JSON object). */
	public void setDataFromObj(Object obj) {
		Data = JsonUtil.toJson(obj);
	}
}
