/*
 * Builds one card record, holding card number and balance, for each entry of the reply's
 * "CardInfo" array, but only when the base reply reports success.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.EcashInfo;

public class EcashResponse extends BaseResponse {
	private EcashInfo[] ecashInfos;
	
	public EcashResponse(JSONObject response) {
		super(response);
		// On failure, or when the array is absent, ecashInfos stays null rather than empty.
		if (isSuccess()) {
			JSONArray ecashInfos = response.optJSONArray("CardInfo");
			if (ecashInfos != null) {
				this.ecashInfos = new EcashInfo[ecashInfos.length()];
				for (int i = 0; i < this.ecashInfos.length; i++) {
					JSONObject entry = ecashInfos.optJSONObject(i);
					this.ecashInfos[i] = new EcashInfo(entry.optString("CardNo"),
							parseInt(entry.optString("Balance")));
				}
			}
		}
	}
	
	/**
	 * Null gives -1 and blank text gives 0; anything else goes to Integer.parseInt, whose
	 * NumberFormatException on non-numeric text escapes the constructor.
	 */
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	public EcashInfo[] getEcashInfos() {
		return ecashInfos;
	}
}
