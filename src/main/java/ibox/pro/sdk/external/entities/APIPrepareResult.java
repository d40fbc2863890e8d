/*
 * Reads the "PreparedFields" array of a prepare answer into PreparedField objects, built lazily
 * and cached once built.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIPrepareResult extends APIResult{

	private static final String PreparedFields = "PreparedFields";

	private ArrayList<PreparedField> mFields;

	public APIPrepareResult(JSONObject json) throws JSONException {
		super(json);
	}

	public List<PreparedField> getFields(){
		if (mFields == null) {
			try {
				JSONArray prepared = getJSON().getJSONArray(PreparedFields);
				mFields = new ArrayList<PreparedField>(prepared.length());
				for(int i = 0; i < prepared.length(); i++ ){
					mFields.add(new PreparedField(prepared.getJSONObject(i)));
				}
			}catch (JSONException jex) {
				mFields = null;
			}
		}
		return mFields;
	}

}
