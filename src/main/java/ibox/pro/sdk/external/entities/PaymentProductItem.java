/*
 * Describes a payment product: its title, code, state, where it may be applied and its list of
 * input field descriptions. Field descriptions are parsed on first use and cached. isPreparable
 * counts the fields whose own isPreparable flag is set and caches that count after the first call.
 * Enum-valued getters map stored integers either as ordinals or through PaymentType's explicit
 * codes.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItem extends AbstractEntity {

	public enum State {
		DISABLED,
		ENABLED
	}

	public enum RecurrentMode {
		UNDEFINED,
		SIMPLE,
		MANAGED
	}

	public enum PaymentType{
		/** Возможен только для платежей **/
		PAYMENT(0x01),
		/** Возможен только для регулярных **/
		RECURRENT(0x02),
		/** Возможно использование для и платежей, и для регулярных **/
		BOTH(0xFFFF),
		/** Не может быть использован ни для платежей, ни для регулярных **/
		NONE(0x00);
		
		private int value;
		
		PaymentType(int value){
			this.value = value;
		}
		
		public int getValue(){
			return value;
		}

		/**
		 * Example: 1 gives PAYMENT, 0 gives NONE and 0xFFFF gives BOTH; any other value, such as
		 * 3, also gives BOTH.
		 */
		public static PaymentType fromValue(int value){
			for (int i = 0; i < PaymentType.values().length; i++){
				if (PaymentType.values()[i].value == value)
					return PaymentType.values()[i];
			}
			//если не нашли?
			return BOTH;
		}
	}
	
	private static class Consts{
		private static final String State = "State";
		private static final String Title = "Title";
		private static final String TitleReceipt = "TitleReceipt";
		private static final String Code = "Code";
		private static final String Fields = "FieldsDesc";
		private static final String Apply = "Apply";
		private static final String PreparableEditable = "PreparableEditable";
		private static final String PrepareOptional = "PrepareOptional";
		private static final String RecurrentMode = "RecurrentMode";
	}

	private Integer preparableFieldsCount = null;

	/**
	 * Instantiates a new payment product item.
	 * @param json the json object
	 */
	public PaymentProductItem(JSONObject json){
		super(json);
	}

	public PaymentProductItem(String json) throws JSONException {
		super(new JSONObject(json));
	}
	
	public State getState(){
		try {
			// State is read as an ordinal, 0 for DISABLED and 1 for ENABLED; a missing or
			// non-integer value returns DISABLED.
			return State.values()[getJSON().getInt(Consts.State)];
		} catch (JSONException e) {
			return State.DISABLED;
		}
	}

	public String getTitle() {
		return getString(Consts.Title, "");
	}
	
	public String getTitleReceipt() {
		return getString(Consts.TitleReceipt, "");
	}
	
	public String getCode() {
		return getString(Consts.Code, "");
	}
	
	public PaymentType getApply(){
		try {
			// A missing or non-integer Apply value is treated as BOTH, matching fromValue's
			// fallback for unknown codes.
			return PaymentType.fromValue(getJSON().getInt(Consts.Apply));
		} catch (JSONException e) {
			return PaymentType.BOTH;
		}
	}
	
	private ArrayList<PaymentProductItemField> mFields;
	public ArrayList<PaymentProductItemField> getFields(){
		// Parsed once and cached. A missing key, or an element that is not an object, leaves the
		// cache null, so parsing is attempted again on the next call.
		if(mFields == null){
			try{
				JSONArray arr = getJSON().getJSONArray(Consts.Fields);
				mFields = new ArrayList<>(arr.length());
				for (int i = 0; i < arr.length(); i++) {
					mFields.add(new PaymentProductItemField(arr.getJSONObject(i)));
				}
			}catch(JSONException e){
				mFields = null;
			}
		}
		return mFields;
	}
	
	public boolean isPreparableEditable(){
		try {
			return getJSON().getBoolean(Consts.PreparableEditable);
		} catch (JSONException e) {
			return false;
		}
	}
	
	public boolean prepareOptional(){
		try {
			return getJSON().getBoolean(Consts.PrepareOptional);
		} catch (JSONException e) {
			return false;
		}
	}
	
	public boolean isPreparable(){
		// The count is computed once. If getFields returns null or an empty list, the count is
		// cached as 0, so later calls return false without rereading the fields.
		if(preparableFieldsCount == null){
			preparableFieldsCount = 0;
			//если есть хоть одно поле, которое можно подготовить, возвращаем true
			ArrayList<PaymentProductItemField> fieldsDescs = getFields();
			if(fieldsDescs != null && fieldsDescs.size() > 0){
				for(PaymentProductItemField fieldDesc: fieldsDescs){
					if(fieldDesc.isPreparable())
						preparableFieldsCount++;
				}
			}
		}
		return preparableFieldsCount > 0;
	}
	
	public RecurrentMode getRecurrentMode(){
		try{
			// Ordinal mapping: 0 is UNDEFINED, 1 is SIMPLE and 2 is MANAGED. A missing key or any
			// other number ends in the catch and returns UNDEFINED.
			return RecurrentMode.values()[getJSON().getInt(Consts.RecurrentMode)];
		}catch(Exception e){
			return RecurrentMode.UNDEFINED;
		}
	}
}
