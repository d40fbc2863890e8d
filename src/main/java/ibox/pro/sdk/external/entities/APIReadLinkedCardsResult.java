/*
 * Exposes the LinkedCards array of a server answer as LinkedCard entities, leaving the parsing to
 * the base class's getEntityList given the key and the entity class.
 */
package ibox.pro.sdk.external.entities;

import java.util.List;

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

	public APIReadLinkedCardsResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Null when the list is missing or unreadable.
	 */
	public List<LinkedCard> getLinkedCards() {
		return getEntityList(Consts.LinkedCards, LinkedCard.class);
	}
}
