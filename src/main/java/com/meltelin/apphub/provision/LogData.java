/*
 * Records one provisioning attempt for the request log: the device fields given at construction,
 * start and end times in epoch milliseconds, and the outcome. getLogData serializes all of these
 * as JSON.
 */
package com.meltelin.apphub.provision;

import org.json.JSONException;
import org.json.JSONObject;

public class LogData {
	
	private String deviceId;
	private String odm;
	private String brand;
	private String chipNo;
	private String deviceModel;
	private String srcName;
	private String srcVer;
	private String authKey;
	private String extData;
	private long inTs;
	private String rstCode;
	private String rstKey;
	private long outTs;
	
	public LogData(String deviceId, String odm, String brand,
			String chipNo, String deviceModel, String srcName, String srcVer,
			String authKey, String extData) {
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
	}
	
	/**
	 * Must run before end. If it never runs, inTs stays 0 in the log.
	 */
	public void begin(){
		inTs = System.currentTimeMillis();
	}
	
	/**
	 * code is the plain outcome string and key is its digest, as passed in by
	 * ProvisionMain.doResult.
	 */
	public void end(String code ,String key){
		rstCode = code;
		rstKey = key;
		outTs = System.currentTimeMillis();
	}
	
	public String getLogData(){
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
			
			// Both timestamps are written as numbers, so outTs minus inTs gives the attempt's
			// duration.
			json.put("inTs", inTs);
			json.put("rstCode",rstCode);
			json.put("rstKey", rstKey);
			json.put("outTs", outTs);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
