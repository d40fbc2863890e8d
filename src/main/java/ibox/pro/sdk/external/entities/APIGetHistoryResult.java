/*
 * Wraps a server answer and turns its two transaction arrays into lists of TransactionItem on
 * first request, keeping each list in a transient cache.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the history and transaction look-up calls: the finished transactions and the ones the
 * server is still processing.
 */
public class APIGetHistoryResult extends APIResult {
	private static final long serialVersionUID = 4417230745513624917L;

	private static class Consts {
		private static final String Transactions = "Transactions";
		private static final String InProcessTransactions = "InProcessTransactions";
	}

	/**
	 * Null means not yet read or unreadable; transient keeps these caches out of serialization,
	 * and the getters refill them whenever they are null.
	 */
	private transient ArrayList<TransactionItem> mTransactions = null;
	private transient ArrayList<TransactionItem> mInProcessTransactions = null;

	public APIGetHistoryResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Null when the list is absent or malformed; parsed once and cached.
	 */
	private ArrayList<TransactionItem> readList(String key) {
		try {
			JSONArray aTransactions = getJSON().getJSONArray(key);
			ArrayList<TransactionItem> list = new ArrayList<TransactionItem>(aTransactions.length());
			// Any failure, whether a missing key or one bad element, makes the whole list null
			// rather than returning the items read so far.
			for (int i = 0; i < aTransactions.length(); i++) {
				list.add(new TransactionItem(aTransactions.getJSONObject(i)));
			}
			return list;
		} catch (Exception ex) {
			return null;
		}
	}

	public ArrayList<TransactionItem> getTransactions() {
		// A null result is not kept as final, so an absent list is looked up again on every call.
		if (mTransactions == null)
			mTransactions = readList(Consts.Transactions);
		return mTransactions;
	}

	public ArrayList<TransactionItem> getInProcessTransactions() {
		if (mInProcessTransactions == null)
			mInProcessTransactions = readList(Consts.InProcessTransactions);
		return mInProcessTransactions;
	}
}
