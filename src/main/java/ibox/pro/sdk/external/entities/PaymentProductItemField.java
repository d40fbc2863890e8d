/*
 * Describes one input field of a payment product: its display texts, type, validation mask and
 * regular expression, plus flags for whether it is required, visible, numeric, preparable or
 * printed in the receipt. Boolean flags default to false when absent, except printInReceipt, which
 * defaults to true.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItemField extends AbstractEntity {
	
	private static class Consts{
		private static final String State = "State";
		private static final String Title = "Title";
		private static final String TitleReceipt = "TitleReceipt";
		private static final String Code = "Code";
		private static final String FieldTypeID = "FieldTypeID";
		private static final String Required = "Required";
		private static final String TextMask = "TextMask";
		private static final String TextRegExp = "TextRegExp";
		private static final String TextMultiline = "TextMultiline";
		private static final String DefaultValue = "DefaultValue";
		private static final String IsPrepareId = "IsPrepareId";
		private static final String UserVisible = "UserVisible";
		private static final String IsNumeric = "IsNumeric";
		private static final String ReceiptPhone = "ReceiptPhone";
		private static final String ReceiptEmail = "ReceiptEmail";
		private static final String PrintInReceipt = "PrintInReceipt";
	}

	public enum Type{
		TEXT(1),
		IMAGE(2);
		
		private int type;
		Type(int type){
			this.type = type;
		}
		
		public int intValue(){
			return type;
		}

		/**
		 * Maps 1 to TEXT and 2 to IMAGE; every other code returns null.
		 */
		public static Type fromInt(int type){
			switch(type){
				case 1: return TEXT;
				case 2: return IMAGE;
			}
			return null;
		}
	}
	
	/**
	 * Instantiates a new payment product item field.
	 * @param json the json object
	 */
	public PaymentProductItemField(JSONObject json){
		super(json);
	}
	
	public PaymentProductItem.State getState(){
		try {
			// Uses the product's State enum by ordinal: 0 is DISABLED and 1 is ENABLED, and a
			// missing or non-integer value gives DISABLED.
			return PaymentProductItem.State.values()[getJSON().getInt(Consts.State)];
		} catch (JSONException e) {
			return PaymentProductItem.State.DISABLED;
		}
	}

	public String getTitle() {
		return getString(Consts.Title, "");
	}

	public String getTitleReceipt() { return getString(Consts.TitleReceipt, ""); }
	
	public String getCode() {
		return getString(Consts.Code, "");
	}
	
	public Type getType(){
		try {
			// A missing or non-integer FieldTypeID gives TEXT, but a present integer other than 1
			// or 2 gets null from fromInt, so callers must handle null.
			return Type.fromInt(getJSON().getInt(Consts.FieldTypeID));
		} catch (JSONException e) {
			return Type.TEXT;
		}
	}
	
	public boolean isRequired(){
        return getBoolean(Consts.Required, false);
	}
	
	public String getDefaultValue(){
		return getString(Consts.DefaultValue, "");
	}
	
	public String getTextMask(){
		return getString(Consts.TextMask, "");
	}
	
	public String getTextRegExp(){
		return getString(Consts.TextRegExp, "");
	}
	
	public boolean isTextMultiline(){
        return getBoolean(Consts.TextMultiline, false);
	}

	public boolean isReceiptEmail(){
        return getBoolean(Consts.ReceiptEmail, false);
	}

	public boolean isReceiptPhone(){
        return getBoolean(Consts.ReceiptPhone, false);
	}

	/**
	 * Reads IsPrepareId; PaymentProductItem.isPreparable counts the fields for which this is true.
	 */
	public boolean isPreparable(){
        return getBoolean(Consts.IsPrepareId, false);
	}
	
	public boolean isUserVisible(){
        return getBoolean(Consts.UserVisible, false);
	}
	
	public boolean isNumeric(){
        return getBoolean(Consts.IsNumeric, false);
	}

	public boolean printInReceipt(){
		// Unlike the other flags, an absent or unreadable PrintInReceipt value means the field is
		// printed.
		return getBoolean(Consts.PrintInReceipt, true);

	}
}
