/*
 * Wraps the server's authentication answer and builds its parts on demand: the account, the tax
 * ID, the product list and the account format. A missing or malformed part gives null, or an empty
 * tax ID, instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIAuthResult extends APIResult{

	private static class Consts {
		private static final String Transactions = "Transactions";
		private static final String Account = "Account";
		private static final String ClientTaxID = "TaxID";
		private static final String ProductsDesc = "ProductsDesc";
		private static final String Format = "Format";
	}

	private ArrayList<PaymentProductItem> mProducts;

    private Format format = null;

	public APIAuthResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Builds a new Account on every call, so the result is not cached; a missing "Account" key
	 * gives null.
	 */
	public Account getAccount() {
		try {
			return new Account(getJSON().getJSONObject(Consts.Account));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Looks first at the account's tax ID. If that is null or blank, it falls back to
	 * Client.TaxID. Any exception, including a missing "Client" object, resets the result to "".
	 */
	public String getTaxID() {
		String sTaxID = "";
		try {
			Account account = getAccount();
			if (account != null) {
				sTaxID = account.getTaxID();
			}
			if (sTaxID == null || sTaxID.trim().length() == 0) {
				JSONObject client = getJSON().getJSONObject("Client");
				if (client != null && client.has(Consts.ClientTaxID) && !client.isNull(Consts.ClientTaxID)) {
						sTaxID = client.getString(Consts.ClientTaxID);
				}
			}
		} catch (Exception ex) {
			sTaxID = "";
		}
		return sTaxID;
	}

	/**
	 * Cached once built. On any parse error the field stays null, so the next call tries again.
	 */
	public ArrayList<PaymentProductItem> getProducts() {
		if (mProducts == null) {
			try {
				JSONArray aProductsDesc = getJSON().getJSONArray(Consts.ProductsDesc);
				int iSize = aProductsDesc.length();

				mProducts = new ArrayList<PaymentProductItem>(iSize);
				for (int i = 0; i < iSize; i++) {
					mProducts.add(new PaymentProductItem(aProductsDesc.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mProducts = null;
			}
		}
		return mProducts;
	}

    /**
     * Cached after the first success. Without an account or its format it stays null and the next
     * call retries.
     */
    public Format getFormat() {

        try {
            if (format == null)
                format = new Format(getAccount().getJSON().getJSONObject(Consts.Format));
        } catch (Exception e) {
            format = null;
        }

        return format;

    }
}
