package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's linked cards as the server lists them.
 */
public class APIReadLinkedCardsResult extends APIResult {
	private static final long serialVersionUID = -5153930291727400263L;

	private static class Consts {
		private static final String LinkedCards = "LinkedCards";
	}

	private transient ArrayList<LinkedCard> mLinkedCards = null;

	public APIReadLinkedCardsResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Parsed once and cached. A failure leaves null, so the next call retries.
	 */
	public ArrayList<LinkedCard> getLinkedCards() {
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
