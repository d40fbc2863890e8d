/*
 * Holds the currency display settings as JSON. The currency signs and the two amount templates are
 * read as strings that default to "" when missing, null or unreadable, and getCurrencyE reads an
 * integer that defaults to DEF_CURRENCY_E.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class Format extends AbstractEntity {

    private static final long serialVersionUID = -1158004869414945735L;

    private static class Consts {
        private static final String CurrencySign = "CurrencySign";
        private static final String CurrencySignSafe = "CurrencySignSafe";
        private static final String AmountFormat = "AmountFormat";
        private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";

        private static final String CurrencyE = "CurrencyE";
    }

    public Format(final JSONObject json) {
        super(json);
    }

    /**
     * Fallback for getCurrencyE when the CurrencyE key is missing, null or not an integer.
     */
    private static final int DEF_CURRENCY_E = 2;

    /**
     * Gets currency sign
     *
     * @return
     */
    public String getCurrencySign() {
        // Starting with "" and swallowing exceptions makes this return "" both for a missing key
        // and for a value getString fails to read; the same pattern repeats in the next three
        // getters.
        String result = "";
        try {
            if (!getJSON().has(Consts.CurrencySign) || getJSON().isNull(Consts.CurrencySign)) {
                result = "";
            } else {
                result = getJSON().getString(Consts.CurrencySign);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gets safe currency sign
     *
     * @return
     */
    public String getCurrencySignSafe() {
        String result = "";
        try {
            if (!getJSON().has(Consts.CurrencySignSafe) || getJSON().isNull(Consts.CurrencySignSafe)) {
                result = "";
            } else {
                result = getJSON().getString(Consts.CurrencySignSafe);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gets amount template with currency
     *
     * @return
     */
    public String getAmountFormat() {
        String result = "";
        try {
            if (!getJSON().has(Consts.AmountFormat) || getJSON().isNull(Consts.AmountFormat)) {
                result = "";
            } else {
                result = getJSON().getString(Consts.AmountFormat);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gets amount template without currency
     *
     * @return
     */
    public String getAmountFormatWithoutCurrency() {
        String result = "";
        try {
            if (!getJSON().has(Consts.AmountFormatWithoutCurrency) || getJSON().isNull(Consts.AmountFormatWithoutCurrency)) {
                result = "";
            } else {
                result = getJSON().getString(Consts.AmountFormatWithoutCurrency);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gets cent count
     *
     * @return
     */
    public int getCurrencyE() {
        // Example: {"CurrencyE":0} returns 0, while a missing key or {"CurrencyE":"x"} returns 2.
        // Only absence or failure selects the default, not a stored zero.
        int result = DEF_CURRENCY_E;
        try {
            if (!getJSON().has(Consts.CurrencyE) || getJSON().isNull(Consts.CurrencyE)) {
                result = DEF_CURRENCY_E;
            } else {
                result = getJSON().getInt(Consts.CurrencyE);
            }
        } catch (Exception e) {
        }
        return result;
    }

}
