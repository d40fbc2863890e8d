/*
 * Exposes the merchant account returned as JSON: string details such as branch, client, bank and
 * terminal fields are read with an empty-string default, while flags and the numeric ID fall back
 * to false or 0. Payment options and linked cards are parsed on first request and cached in
 * fields. getAcquirersByMethods builds on the cached payment options, grouping acquirer names by
 * code under the PaymentMethod that FromInputType returns for each option's input type. A failed
 * parse leaves its cache null, so the next call tries again.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account structure
 */
public class Account extends AbstractEntity {

    /**
     * Lazy cache filled by getAcquirersByMethods; null means it is not yet built or the last build
     * failed.
     */
    private HashMap<PaymentController.PaymentMethod, Map<String, String>> acquirersByMethods;

    /**
     * Proxy for PaymentOptions
     */
    private List<PaymentOption> paymentOptions;

    /**
     * Constants for account structure
     */
    private static class Consts {
        /**
         * Each constant is a key in the account JSON and must match it character for character,
         * which is why some constant names differ from their key strings.
         */
        private static final String SingleStepAuth = "SingleStepAuthMode";
        private static final String ID = "ID";
        private static final String Email = "Email";
        private static final String Name = "Name";
        private static final String PaymentOptions = "PaymentOptions";

        private static final String BranchName = "BranchName";
        private static final String BranchPhone = "BranchPhone";
        private static final String BranchAddress = "BranchAdress";

        private static final String ClientName = "ClientName";
        private static final String ClientLegalName = "ClientLegalName";
        private static final String ClientLegalAddress = "AdressDeJure";
        private static final String ClientRealAddress = "AdressDeFacto";
        private static final String ClientPhone = "ClientPhone";
        private static final String ClientWeb = "ClientWeb";

        private static final String BankName = "BankName";
        private static final String TerminalName = "TerminalName";
        private static final String TaxID = "TaxID";

        private static final String LinkedCards = "LinkedCards";

        private static final String NfcNotup = "NfcNotup";
    }

    /**
     * Overload used by the public string getters so that each of them returns "" when the key is
     * missing, null or unreadable.
     */
    private String getString(final String key) {
        return super.getString(key, "");
    }

    /**
     * Gets service's name
     *
     * @return
     */
    public String getName() {
        return getString(Consts.Name);
    }

    /**
     * Gets service's e-mail
     *
     * @return
     */
    public String getEmail() {
        return getString(Consts.Email);
    }

    /**
     * Gets branch name
     *
     * @return
     */
    public String getBranchName() {
        return getString(Consts.BranchName);
    }

    /**
     * Gets branch phone
     *
     * @return
     */
    public String getBranchPhone() {
        return getString(Consts.BranchPhone);
    }

    /**
     * Gets branch address
     *
     * @return
     */
    public String getBranchAddress() {
        return getString(Consts.BranchAddress);
    }

    /**
     * Gets client's name
     *
     * @return
     */
    public String getClientName() {
        return getString(Consts.ClientName);
    }

    /**
     * Gets client's legal name
     *
     * @return
     */
    public String getClientLegalName() {
        return getString(Consts.ClientLegalName);
    }

    /**
     * Gets client's legal address
     *
     * @return
     */
    public String getClientLegalAddress() {
        return getString(Consts.ClientLegalAddress);
    }

    /**
     * Gets client's real address
     *
     * @return
     */
    public String getClientRealAddress() {
        return getString(Consts.ClientRealAddress);
    }

    /**
     * Gets client's phone
     *
     * @return
     */
    public String getClientPhone() {
        return getString(Consts.ClientPhone);
    }

    /**
     * Gets client's web address
     *
     * @return
     */
    public String getClientWeb() {
        return getString(Consts.ClientWeb);
    }

    /**
     * Gets bank name
     *
     * @return
     */
    public String getBankName() {
        return getString(Consts.BankName);
    }

    /**
     * Gets terminal's name
     *
     * @return
     */
    public String getTerminalName() {
        return getString(Consts.TerminalName);
    }

    /**
     * Gets tax ID
     *
     * @return
     */
    public String getTaxID() {
        return getString(Consts.TaxID);
    }

    /**
     * Gets NfcNotup flag
     * @return
     */
    public boolean getNfcNotup() {
        // A missing, null or non-boolean NfcNotup value reads as false.
        return getBoolean(Consts.NfcNotup, false);
    }

    /**
     * Is Single-Step auth selected
     * @return
     */
    public boolean getSingleStepAuth() {
        // Gives the same result as getBoolean with a false default: a missing, null or unreadable
        // SingleStepAuthMode value leaves result false.
        boolean result = false;
        try {
            if (!getJSON().has(Consts.SingleStepAuth) || getJSON().isNull(Consts.SingleStepAuth)) {
                result = false;
            } else {
                result = getJSON().getBoolean(Consts.SingleStepAuth);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Gets service ID
     * @return
     */
    public int getID() {
        // getInt throws when ID is absent or not numeric, and the swallowed exception leaves 0 as
        // the result, so a failure cannot be told apart from a real ID of 0.
        int id = 0;
        try {
            id = getJSON().getInt(Consts.ID);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Instantiates a new account.
     *
     * @param json the json
     */
    public Account(final JSONObject json) {
        super(json);
    }


    /**
     * Proxy for PaymentOptions
     *
     * @return
     */
    public HashMap<PaymentController.PaymentMethod, Map<String, String>> getAcquirersByMethods() {

        // Builds the map only once per instance. When getPaymentOptions returns null, nothing is
        // built and null is returned, and the check repeats on the next call.
        if (acquirersByMethods == null && getPaymentOptions() != null) {
            try {
                acquirersByMethods = new HashMap<>();
                // FromInputType is looked up by reflection and made accessible, so it need not be
                // public; it is invoked statically with a PaymentInputType argument.
                Method FromInputType = PaymentController.PaymentMethod.class.getDeclaredMethod("FromInputType", PaymentController.PaymentInputType.class);
                FromInputType.setAccessible(true);

                // Iterates the field that the getPaymentOptions call above has just filled.
                for (PaymentOption paymentOption : paymentOptions) {
                    if (paymentOption.getInputType() != null) {
                        PaymentController.PaymentMethod method = (PaymentController.PaymentMethod) FromInputType.invoke(null, paymentOption.getInputType());
                        // Example: options (type mapping to method M, code "A", name "N1") and
                        // (same M, code "B", name "N2") give {M: {A: N1, B: N2}}. A repeated code
                        // under one method keeps the later name, and options whose type maps to
                        // null are skipped.
                        if (acquirersByMethods.containsKey(method)) {
                            acquirersByMethods.get(method).put(paymentOption.getCode(), paymentOption.getAcquirerName());
                        } else if (method != null) {
                            HashMap<String, String> acquirers = new HashMap<>();
                            acquirers.put(paymentOption.getCode(), paymentOption.getAcquirerName());
                            acquirersByMethods.put(method, acquirers);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any reflection or invocation failure discards the partial map so the next call
                // starts over.
                acquirersByMethods = null;
            }
        }

        return acquirersByMethods;
    }

    /**
     * Gets payment options
     * @return
     */
    public List<PaymentOption> getPaymentOptions() {

        if (paymentOptions == null) {
            try {
                // A missing or null PaymentOptions key leaves the cache null and returns null, and
                // the lookup is repeated on each later call.
                if (getJSON().has(Consts.PaymentOptions) && !getJSON().isNull(Consts.PaymentOptions)) {

                    JSONArray jsonPaymentOptions = getJSON().getJSONArray(Consts.PaymentOptions);
                    paymentOptions = new ArrayList<>(jsonPaymentOptions.length());

                    for (int i = 0; i < jsonPaymentOptions.length(); i++) {
                        paymentOptions.add(new PaymentOption(jsonPaymentOptions.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // An element that is not a JSON object aborts the parse and discards all options
                // gathered so far.
                paymentOptions = null;
            }
        }

        return paymentOptions;
    }

    private ArrayList<LinkedCard> mLinkedCards;

    /**
     * Gets list of linked cards
     * @return
     */
    public ArrayList<LinkedCard> getLinkedCards() {
        if (mLinkedCards == null) {
            try {
                // getJSONArray throws when LinkedCards is missing or not an array, and the catch
                // turns that into a null result. An empty array yields an empty list that is
                // cached.
                JSONArray linkedCards = getJSON().getJSONArray(Consts.LinkedCards);
                int size = linkedCards.length();
                mLinkedCards = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    mLinkedCards.add(new LinkedCard(linkedCards.getJSONObject(i)));
                }
            } catch (Exception e) {
                mLinkedCards = null;
            }
        }
        return mLinkedCards;
    }

    /**
     * Class for payment options
     */
    public static class PaymentOption extends AbstractEntity {
        private static final long serialVersionUID = -683619597083571834L;

        private static class Consts {
            /**
             * Keys of one payment option; Id holds the numeric input type read by getInputType.
             */
            private static final String Id = "Id";
            private static final String Code = "AcquirerCode";
            private static final String AcquirerName = "AcquirerName";
        }

        /**
         * Initialize
         *
         * @param json
         */
        public PaymentOption(JSONObject json) {
            super(json);
        }

        /**
         * Get input type
         */
        public PaymentController.PaymentInputType getInputType() {
            // Returns null for a missing or null Id and for any exception from reading or mapping
            // it; otherwise the integer goes through PaymentInputType.fromValue.
            try {
                if (!this.getJSON().has(Consts.Id) || this.getJSON().isNull(Consts.Id)) {
                    return null;
                } else {
                    return PaymentController.PaymentInputType.fromValue(this.getJSON().getInt(Consts.Id));
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Get acquirer code
         *
         * @return
         */
        public String getCode() {
            // Returns null, not an empty string, when AcquirerCode is missing or null, so the
            // acquirer map built from these options may hold a null key.
            try {
                if (!this.getJSON().has(Consts.Code) || this.getJSON().isNull(Consts.Code)) {
                    return null;
                } else {
                    return this.getJSON().getString(Consts.Code);
                }
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Get acquirer name
         *
         * @return
         */
        public String getAcquirerName() {
            // Like getCode, this yields null for a missing or null AcquirerName, which then
            // becomes a null map value.
            try {
                if (!this.getJSON().has(Consts.AcquirerName) || this.getJSON().isNull(Consts.AcquirerName)) {
                    return null;
                } else {
                    return this.getJSON().getString(Consts.AcquirerName);
                }
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
