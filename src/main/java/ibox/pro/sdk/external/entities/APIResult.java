/*
 * Base type for server answers: the constructor unwraps the top-level "Result" object. Error code,
 * error message and validation list are all read from the unwrapped object's "Error" and
 * "Validation" keys.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity{
	private static final long serialVersionUID = -771842661237716091L;

	private static class Consts {
		private static final String Result = "Result";
		private static final String ErrorEntity = "Error";
		private static final String ErrorCode = "Code";
		private static final String ErrorMsg = "Message";
		private static final String Validation = "Validation";
	}
	
	private static String MSG_SERVER_ERROR = "Connection error";

	/**
	 * Transient, so after deserialization it is null and is rebuilt from the JSON on the next
	 * getValidation call.
	 */
	private transient ArrayList<Validation> mValidations = null;

	/**
	 * Throws a JSONException when "Result" is missing, so every subclass needs that wrapper.
	 */
	public APIResult(JSONObject json) throws JSONException {
		super(json.getJSONObject(Consts.Result));
	}

	/**
	 * Returns -1 when "Error" or its "Code" is missing, so isValid holds only for an explicit code
	 * 0.
	 */
	public int getErrorCode() {
		try{
			return getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
		} catch (Exception ex) {}
		return -1;
	}

	/**
	 * Returns "" for code 0 or a null message. On an exception it falls back, so code 5 with no
	 * Message gives "Connection error (5)" and a missing Error gives "Connection error".
	 */
	public String getErrorMessage() {
		try{
			if(getErrorCode() == 0 || getJSON().getJSONObject(Consts.ErrorEntity).isNull(Consts.ErrorMsg) ) return "";
			return getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
		} catch (Exception ex) {}
		return MSG_SERVER_ERROR + (getErrorCode() > 0? " ("+getErrorCode()+")" : "" );
	}

	public ArrayList<Validation> getValidation() {
		if (mValidations == null) {
			try {
				JSONArray aValidations = getJSON().getJSONArray(Consts.Validation);
				int iSize = aValidations.length();

				mValidations = new ArrayList<Validation>(iSize);
				for (int i = 0; i < iSize; i++) {
					mValidations.add(new Validation(aValidations.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mValidations = null;
			}
		}
		return mValidations;
	}

	public boolean isValid() {
		return getErrorCode() == 0;
	}

	public static class Validation {
		protected static class Consts {
			protected static final String Message = "Message";
		}

		private JSONObject mJSON;

		public Validation(JSONObject json) {
			mJSON = json;
		}

		/**
		 * Returns "" when "Message" is absent or null, instead of throwing.
		 */
		public String getMessage() {
			try{
				if(!mJSON.has(Consts.Message) || mJSON.isNull(Consts.Message) ) return "";
				return mJSON.getString(Consts.Message);
			} catch (Exception ex) {}
			return "";
		}
	}
}
