/*
 * Represents the result of a payment action, holding an optional transaction and the EMV online
 * processing result. FromGetHistory builds the same result from a history query.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPaymentActionResult extends APIResult{

	private static class Consts {
		private static final String Transaction = "Transaction";
		private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
	}

	/**
	 * If the history is valid and has exactly one transaction, that transaction's own Result Code
	 * and Message become the error. If it is valid with zero or several transactions, the result
	 * has code 0 and no transaction. If it is not valid, the history's error is copied. Any
	 * exception gives null.
	 */
	public static APIPaymentActionResult FromGetHistory(APIGetHistoryResult historyResult) {
		if (historyResult != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				JSONObject result = new JSONObject();
				JSONObject error = new JSONObject();

				if (historyResult.isValid()) {
					TransactionItem item = historyResult.getTransactions() != null && historyResult.getTransactions().size() == 1 ?
							historyResult.getTransactions().get(0)
							: null;
							if (item != null) {
								final JSONObject res = item.getJSON().getJSONObject("Result");
								error.put("Code", res.getInt("Code"));
								error.put("Message", res.getString("Message"));
								result.put(Consts.Transaction, item.getJSON());
							} else {
								// In org.json, putting null removes the key, so getTransaction
								// then returns null.
								result.put(Consts.Transaction, null);
								error.put("Code", 0);
								error.put("Message", "");
							}
				} else {
					error.put("Code", historyResult.getErrorCode());
					error.put("Message", historyResult.getErrorMessage());
				}

				result.put("Error", error);
				jsonObject.put("Result", result);

				return new APIPaymentActionResult(jsonObject);

			} catch (Exception ex) {
				if (PaymentController.DEBUG) {
					ex.printStackTrace();
				}

				return null;
			}
		}

		return null;
	}

	private TransactionItem mTransaction = null;

	public APIPaymentActionResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Once a parse succeeds, the same TransactionItem is returned each time. If it fails, null is
	 * returned and the next call retries.
	 */
	public TransactionItem getTransaction() {
		try {
			if (mTransaction == null) {
				mTransaction = new TransactionItem(
						getJSON().getJSONObject(Consts.Transaction));
			}
			return mTransaction;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns "" when the key is missing, explicitly null, or cannot be read.
	 */
	public String getProcessingResult() {
		try{
			if( !getJSON().has(Consts.EMVOnlineProcessingResult) || getJSON().isNull(Consts.EMVOnlineProcessingResult) )	return "";
			return getJSON().getString(Consts.EMVOnlineProcessingResult);
		} catch (Exception ex) {}
		return "";
	}
}
