package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class PreparedField extends AbstractEntity{

	private static final class Consts{
		private static final String Code = "Code";
		private static final String Value = "Value";
	}
	
	/**
	 * Instantiates a new prepared field.
	 * @param json the json object
	 */
	public PreparedField(JSONObject json){
		super(json);
	}
	
	public String getCode() {
        return getString(Consts.Code, "");
	}
	
	/**
	 * Indicates is it amount value
	 * @return
	 */
	public boolean isPaymentAmount(){
		// The match ignores case, so "Amount" counts. A missing Code gives "", which is false.
		return getCode().equalsIgnoreCase("amount");
	}

	public String getValue() {
        return getString(Consts.Value, "");
	}
}
