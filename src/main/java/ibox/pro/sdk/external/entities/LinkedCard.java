/*
 * Describes a card linked to the account, read from its JSON on every call with no caching of
 * scalar values. PAN ending, masked PAN and BIN come from a nested "Card" object when one parses,
 * and otherwise from keys at the top level. The alias falls back to a masked label built from the
 * PAN ending.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedCard extends AbstractEntity {

	static class Consts{
		  static final String ID = "ID";
		 private static final String State = "State";
		private static final String Status = "Status";
		private static final String Deleted = "Deleted";
		private static final String Alias = "Alias";
		private static final String PANEnding = "PANEnding";
		  static final String PANMasked = "PANMasked";
		private static final String Balance = "Balance";
		private static final String BIN = "BIN";
	}

	public enum State {
		DISABLED,
		ENABLED
	}
	
	public enum Status{
		CREATED(1),
		VERIFYING(2),
		VERIFIED(3),
		FAILED_TO_VERIFY(10);

		int value;
		/**
		 * Searches the declared codes in order: 10 gives FAILED_TO_VERIFY, and a code with no
		 * match, such as 4, gives null.
		 */
		public static Status FromInt(int iStatus){
			for (Status status : values()) {
				if(status.value == iStatus)
					return status;
			}
			return null;
		}

		Status(int value){
			this.value = value;
		}
	}
	private TransactionItem.Card mCard;

	/**
	 * Instantiates a new linked card.
	 * @param json the json object
	 */
	public LinkedCard(JSONObject json){
		super(json);
	}

	/**
	 * Builds a new Card on each call and overwrites mCard, so the field only remembers the latest
	 * result. A missing or malformed "Card" key yields null.
	 */
	private TransactionItem.Card getCard(){
		try {
			mCard = new TransactionItem.Card(getJSON().getJSONObject("Card"));
		} catch (Exception e) {
			mCard = null;
		}
		return mCard;
	}

	public int getID() {
		try {
			return getJSON().getInt(Consts.ID);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public State getState(){
		try {
			// The stored integer is used as an ordinal: 0 is DISABLED and 1 is ENABLED. A missing
			// key or any other number throws and falls back to DISABLED.
			return State.values()[getJSON().getInt(Consts.State)];
		} catch (Exception e) {
			return State.DISABLED;
		}
	}
	
	public boolean isDeleted(){
		try {
			return getJSON().getBoolean(Consts.Deleted);
		} catch (JSONException e) {
			return false;
		}
	}
	
	public String getAlias(){
		try{
			// A missing, null or blank alias produces "**** " plus the PAN ending; for example, a
			// PAN ending of "1234" gives "**** 1234".
			if(!getJSON().has(Consts.Alias) || getJSON().isNull(Consts.Alias) || getJSON().getString(Consts.Alias).trim().length() == 0)
				return "**** " + getPANEnding();
			else
				return getJSON().getString(Consts.Alias);
		}catch(JSONException e){
		}
		return "";
	}

	public String getPANEnding() {
		if(getCard() == null) {
			try {
				if (!getJSON().has(Consts.PANEnding) || getJSON().isNull(Consts.PANEnding)) {
					return "";
				} else {
					return getJSON().getString(Consts.PANEnding);
				}
			} catch (JSONException e) {
				return "";
			}
		} else {
			return getCard().getPanEnding();
		}
	}

	public String getPanMasked(){
		if(getCard() == null) {
			try{
				if(!getJSON().has(Consts.PANMasked) || getJSON().isNull(Consts.PANMasked)) {
					return "";
				} else {
					return getJSON().getString(Consts.PANMasked);
				}
			} catch (Exception e){
			}
			return "";
		} else {
			return getCard().getPanMasked();
		}
	}
	
	public double getBalance(){
		try {
			return getJSON().getDouble(Consts.Balance);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public String getBin() {
    if(getCard() == null) {
      try{
        if(!getJSON().has(Consts.BIN) || getJSON().isNull(Consts.BIN))
          return "";
        return getJSON().getString(Consts.BIN);
      }catch(Exception e){}
      return "";
    } else {
      return getCard().getBin();
    }
	}
	
	public Status getStatus(){
		try{
			return Status.FromInt(getJSON().getInt(Consts.Status));
		}catch(Exception e){
		}
		return null;
	}

}
