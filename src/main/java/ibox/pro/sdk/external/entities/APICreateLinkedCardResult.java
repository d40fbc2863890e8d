/*
 * Turns a card-linking result from an external reader app into the same JSON layout the server
 * returns, so it can be read like any other result. The layout is {"Result": {"LinkedCards":
 * [...], "Error": {...}}}.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICreateLinkedCardResult extends APIPaymentActionResult {

	private static class Consts {
		private static final String LinkedCards = "LinkedCards";
	}

	private ArrayList<LinkedCard> mLinkedCards = null;

	/**
	 * A null input or any exception while building the JSON gives null; the stack trace is printed
	 * only in DEBUG mode.
	 */
	public static APICreateLinkedCardResult FromExtApp(IExternalAppReaderHandler.PaymentOperationResult extLCCresult) {
		if (extLCCresult != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				JSONObject result = new JSONObject();
				JSONObject error = new JSONObject();

				if (extLCCresult.isSuccess()) {
					if (StringUtils.isNotEmpty(extLCCresult.getResultTranID())) {
						String cardID;
						// A limit of 2 keeps any further semicolons in the second part. For
						// example, "abc;1234;x" gives ID "abc" and PANMasked "1234;x".
						String[] data = extLCCresult.getResultTranID().split(";", 2);
						if (data.length == 2) {
							cardID = data[0];

							// LinkedCards property
							JSONArray jaLinkedCards = new JSONArray();

							JSONObject card = new JSONObject();
							card.put("ID", cardID);
							card.put("PANMasked", data[1]);

							jaLinkedCards.put(card);

							result.put("LinkedCards", jaLinkedCards);
						}
						// The error object is filled only when the result ID is non-empty. A
						// success with an empty ID leaves "Error" empty, so getErrorCode returns
						// -1.
						error.put("Code", 0);
						error.put("Message", "");
					}
				} else {
					error.put("Code", 21500);
					error.put("Message", extLCCresult.getErrorMsg());
				}

				result.put("Error", error);
				jsonObject.put("Result", result);

				return new APICreateLinkedCardResult(jsonObject);

			} catch (Exception ex) {
				if (PaymentController.DEBUG) {
					ex.printStackTrace();
				}

				return null;
			}
		}

		return null;
	}

	public APICreateLinkedCardResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Cached after the first success. A missing "LinkedCards" key leaves it null, and the next
	 * call retries.
	 */
	public ArrayList<LinkedCard> getCreatedCards() {
		if (mLinkedCards == null) {
			try {
				JSONArray aLinkedCards = getJSON().getJSONArray(Consts.LinkedCards);
				int iSize = aLinkedCards.length();

				mLinkedCards = new ArrayList<LinkedCard>(iSize);
				for (int i = 0; i < iSize; i++) {
					mLinkedCards.add(new LinkedCard(aLinkedCards.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mLinkedCards = null;
			}
		}
		return mLinkedCards;
	}
}
