/*
 * Holds one device's identity fields and an app secret, and derives three digests from them: a
 * request signature, a license, and a second digest over that license. ProvisionMain sends
 * getPostData to the server, compares the server's licenseKey with getLicense, and caches
 * getSha256License so a later run can skip the network.
 */
package com.meltelin.apphub.provision;

import com.meltelin.apphub.utils.DigestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthData {
	private static final String KEY2 = "KEY2_PLACEHOLDER";
	private static final String KEY3 = "KEY3_PLACEHOLDER";
    private  String appSecret;
	
	private String deviceId;
	private String odm;
	private String brand;
	private String chipNo;
	private String deviceModel;
	private String srcName;
	private String srcVer;
	private String authKey;
	private String extData;
	
	public AuthData(String deviceId, String odm, String brand,
			String chipNo, String deviceModel, String srcName, String srcVer,
			String authKey, String extData,String appSecret) {
		super();
		this.deviceId = deviceId;
		this.odm = odm;
		this.brand = brand;
		this.chipNo = chipNo;
		this.deviceModel = deviceModel;
		this.srcName = srcName;
		this.srcVer = srcVer;
		this.authKey = authKey;
		this.extData = extData;
		this.appSecret = appSecret;
	}
	
	public void setAppSecret(String appSecret){
	    this.appSecret = appSecret;
	}
	
	/**
	 * Joins deviceId, odm, brand, chipNo, deviceModel, srcName, srcVer and authKey in that order,
	 * then appends appSecret. extData is not signed, and a null field adds the text null to the
	 * input.
	 */
	private String getSign(){
		String signs = deviceId + odm + brand + chipNo + 
				deviceModel + srcName + srcVer + authKey ;
		String result = signs + appSecret;
		return DigestUtil.getShaDigest(result);
	}
	
	/**
	 * The field order differs from getSign, with deviceId after deviceModel and KEY2 last. The
	 * server's licenseKey must equal this exact digest.
	 */
	public String getLicense(){
		String license= odm+brand+chipNo+deviceModel+deviceId + appSecret + KEY2;          
		return DigestUtil.getShaDigest(license);
	}
	
	public  String getSha256License(){
		String sha256 = getLicense() + KEY3;
		return DigestUtil.getShaDigest(sha256);
	}
	
	public String getPostData(){
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("odm", odm);
			json.put("brand", brand);
			json.put("chipNo", chipNo);
			json.put("deviceModel", deviceModel);
			json.put("srcName", srcName);
			json.put("srcVer", srcVer);
			json.put("authKey", authKey);
			json.put("extData", extData);
			json.put("sign", getSign());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
