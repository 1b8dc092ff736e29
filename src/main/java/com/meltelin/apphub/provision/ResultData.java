/*
 * Parses a server reply made of status, errorCode, message and data into public fields, turning
 * each data value into a string. toString serializes those fields back to JSON.
 */
package com.meltelin.apphub.provision;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultData {
	public ResultData(JSONObject json) {
		readFromJson(json);
	}

	public boolean success() {
		return status != null && status.equals("success");
	}

	private void readFromJson(JSONObject json) {
		// optString returns an empty string rather than null for a missing key, so after parsing,
		// success() reduces to an equals check.
		status = json.optString("status");
		errorCode = json.optInt("errorCode");
		message = json.optString("message");

		JSONObject dataJson = json.optJSONObject("data");
		if (dataJson != null) {
			data = new HashMap<String, String>();
			Iterator<String> keys = dataJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Nested objects and numbers are stored in their string form.
				data.put(key, dataJson.optString(key));
			}
		} else {
			data = null;
		}
	}

	private void writeToJson(JSONObject json) throws JSONException {
		if (this.status != null)
			json.put("status", this.status);
		// An errorCode of 0 is treated as absent and left out.
		if (this.errorCode != 0)
			json.put("errorCode", this.errorCode);
		if (this.message != null)
			json.put("message", this.message);
		if (this.data != null) {
			JSONObject dataJson = new JSONObject();
			for (String key : this.data.keySet())
				dataJson.put(key, this.data.get(key));
			json.put("data", dataJson);
		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			writeToJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String status;
	public int errorCode;
	public String message;
	public Map<String, String> data;
}
