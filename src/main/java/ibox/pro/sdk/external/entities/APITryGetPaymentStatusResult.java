/*
 * Adds to the payment action result one accessor that returns the FiscalInfo object of the server
 * answer as raw JSON.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the payment status and fiscal calls: the transaction as the server holds it now and,
 * once known, its fiscal data.
 */
public class APITryGetPaymentStatusResult extends APIPaymentActionResult {
	private static final long serialVersionUID = -1867519270394150532L;

	private static class Consts {
		private static final String FiscalInfo = "FiscalInfo";
	}

	public APITryGetPaymentStatusResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * The receipt's fiscal data (printer, shift, document and storage numbers, status); null when
	 * the server sends none.
	 */
	public JSONObject getFiscalInfo() {
		try {
			// isNull is true for a missing key as well as an explicit JSON null, so both give null
			// without an exception; the catch covers a value that is not an object.
			return getJSON().isNull(Consts.FiscalInfo) ? null : getJSON().getJSONObject(Consts.FiscalInfo);
		} catch (Exception ex) {
			return null;
		}
	}
}
