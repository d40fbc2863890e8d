/*
 * Reads one transaction from the server's JSON. Each getter looks up one key and, when the key is
 * missing, falls back to 0, false or null, or to the plain amount for AmountEff. Nested objects
 * become Card, TranPos, TaxContribution and PaymentInputType values. The card and the
 * cancel/return input types are parsed once into transient caches, while the other nested reads
 * build a fresh value on each call. parseDate is shared with ScheduleItem, so both read dates the
 * same way.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController.PaymentInputType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A transaction as the processing server sends it (payments, reversals, history). Also built by
 * PaymentController for an orphan reverse from ID, Amount, AuxData, CanCancel/CanReturn and
 * ReverseCPInputTypes only.
 */
public class TransactionItem extends AbstractEntity {
    private static final long serialVersionUID = -3526178049245318862L;

    /**
     * JSON key names as the server sends them; Card declares its own Consts, which hides this one
     * inside Card.
     */
    private static class Consts {
        private static final String ID = "ID";
        private static final String Invoice = "Invoice";
        private static final String RRN = "RRN";
        private static final String ExtID = "ExtID";
        private static final String Date = "Date";
        private static final String State = "State";
        private static final String Amount = "Amount";
        private static final String AmountEff = "AmountEff";
        private static final String CurrencyID = "CurrencyID";
        private static final String Description = "Description";
        private static final String InputType = "InputType";
        private static final String ApprovalCode = "ApprovalCode";
        private static final String Balance = "Balance";
        private static final String SignatureRequired = "SignatureRequired";
        private static final String TerminalName = "TerminalName";
        private static final String EMVData = "EMVData";
        private static final String Card = "Card";
        private static final String AuxData = "AuxData";
        private static final String CanCancel = "CanCancel";
        private static final String CanReturn = "CanReturn";
        private static final String CanCancelCNP = "CanCancelCNP";
        private static final String CanCancelCNPPartial = "CanCancelCNPPartial";
        private static final String CanReturnCNP = "CanReturnCNP";
        private static final String CanReturnCNPPartial = "CanReturnCNPPartial";
        private static final String ReverseCPInputTypes = "ReverseCPInputTypes";
        private static final String Pos = "Pos";
        private static final String TaxContributions = "TaxContributions";
    }

    /**
     * Dates travel as UTC text in this form.
     */
    static Date parseDate(String text) {
        if (text == null || text.length() == 0)
            return null;
        try {
            // A new format is made per call because SimpleDateFormat is not thread-safe; Locale.US
            // keeps parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // parse(String) needs only the start of the text to match, so trailing text such as
            // fractional seconds or a zone suffix is ignored.
            return format.parse(text);
        } catch (Exception e) {
            // Text that does not fit the pattern gives null, not an exception.
            return null;
        }
    }

    /**
     * Caches for getCard and getCancelReturnTypes; they are transient, so they are dropped from
     * serialization and rebuilt on the next call.
     */
    private transient Card mCard;
    private transient ArrayList<PaymentInputType> mCancelReturnTypes;

    public TransactionItem(JSONObject json) {
        super(json);
    }

    public String getID() {
        return getString(Consts.ID, null);
    }

    public String getInvoice() {
        return getString(Consts.Invoice, null);
    }

    public String getRRN() {
        return getString(Consts.RRN, null);
    }

    public String getExtID() {
        return getString(Consts.ExtID, null);
    }

    public Date getDate() {
        return parseDate(getString(Consts.Date, null));
    }

    /**
     * The server's state code of the transaction.
     */
    public int getState() {
        return getInt(Consts.State, 0);
    }

    public double getAmount() {
        return getDouble(Consts.Amount, 0d);
    }

    /**
     * The amount still left to reverse. Without AmountEff (an orphan reverse) it is Amount.
     */
    public double getAmountEff() {
        // Example: an item with Amount 100 and no AmountEff reports 100 here.
        return getDouble(Consts.AmountEff, getAmount());
    }

    /**
     * ISO 4217 numeric code as text, e.g. "643".
     */
    public String getCurrencyId() {
        return getString(Consts.CurrencyID, null);
    }

    public String getDescription() {
        return getString(Consts.Description, null);
    }

    public String getApprovalCode() {
        return getString(Consts.ApprovalCode, null);
    }

    /**
     * The card's balance after a balance inquiry or a gift card activation; 0 when not sent.
     */
    public double getBalance() {
        return getDouble(Consts.Balance, 0d);
    }

    /**
     * Null when the input type is missing or unknown.
     */
    public PaymentInputType getInputType() {
        // A missing key asks fromValue for 0.
        return PaymentInputType.fromValue(getInt(Consts.InputType, 0));
    }

    public boolean getSignatureRequired() {
        return getBoolean(Consts.SignatureRequired, false);
    }

    public String getTerminalName() {
        return getString(Consts.TerminalName, null);
    }

    /**
     * The EMV data of a chip or NFC transaction as tag/value text pairs; null when not sent.
     */
    public HashMap<String, String> getEMVData() {
        // Any exception, including a missing EMVData object, gives null for the whole map rather
        // than a partial one.
        try {
            JSONObject jData = getJSON().getJSONObject(Consts.EMVData);
            HashMap<String, String> data = new HashMap<>();
            Iterator<String> keys = jData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, jData.getString(key));
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public Card getCard() {
        // A failed parse leaves the cache null, so the card is looked up again on every later
        // call.
        if (mCard == null) {
            try {
                mCard = new Card(getJSON().getJSONObject(Consts.Card));
            } catch (Exception e) {
                mCard = null;
            }
        }
        return mCard;
    }

    public JSONObject getAuxData() {
        try {
            // isNull also covers a missing key, so absent and JSON-null AuxData both give null; a
            // value that is not an object falls to the catch.
            return getJSON().isNull(Consts.AuxData) ? null : getJSON().getJSONObject(Consts.AuxData);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean canCancel() {
        // All reverse flags default to false, so an orphan reverse item built with only CanCancel
        // and CanReturn reports every CNP flag as false.
        return getBoolean(Consts.CanCancel, false);
    }

    public boolean canReturn() {
        return getBoolean(Consts.CanReturn, false);
    }

    public boolean canCancelCNP() {
        return getBoolean(Consts.CanCancelCNP, false);
    }

    public boolean canCancelCNPPartial() {
        return getBoolean(Consts.CanCancelCNPPartial, false);
    }

    public boolean canReturnCNP() {
        return getBoolean(Consts.CanReturnCNP, false);
    }

    public boolean canReturnCNPPartial() {
        return getBoolean(Consts.CanReturnCNPPartial, false);
    }

    /**
     * Input types a card-present cancel or return accepts. Null when the server sends none; unknown
     * values are skipped. Parsed once and cached.
     */
    public ArrayList<PaymentInputType> getCancelReturnTypes() {
        if (mCancelReturnTypes == null) {
            try {
                // An empty array gives an empty list, which is cached and differs from the null of
                // a missing array; a non-integer element makes the whole result null.
                JSONArray types = getJSON().getJSONArray(Consts.ReverseCPInputTypes);
                ArrayList<PaymentInputType> list = new ArrayList<>(types.length());
                for (int i = 0; i < types.length(); i++) {
                    // Example: an array of two values where fromValue knows only the first yields
                    // a one-element list.
                    PaymentInputType type = PaymentInputType.fromValue(types.getInt(i));
                    if (type != null)
                        list.add(type);
                }
                mCancelReturnTypes = list;
            } catch (Exception e) {
                mCancelReturnTypes = null;
            }
        }
        return mCancelReturnTypes;
    }

    /**
     * The terminal the transaction was made on; null when not sent.
     */
    public TranPos getPos() {
        try {
            // Not cached: each call wraps the Pos object in a new TranPos.
            return new TranPos(getJSON().getJSONObject(Consts.Pos));
        } catch (Exception e) {
            return null;
        }
    }

    public List<TaxContribution> getTaxContributions() {
        // Parsing is left to the base class, given the key and TaxContribution as the entity
        // class.
        return getEntityList(Consts.TaxContributions, TaxContribution.class);
    }

    /**
     * The card of a transaction or of a linked card.
     */
    public static class Card extends AbstractEntity {
        private static final long serialVersionUID = 6195337806934580224L;

        private static class Consts {
            private static final String PANHash = "PANHash";
            private static final String PANEnding = "PANEnding";
            private static final String PANMasked = "PANMasked";
            private static final String BIN = "BIN";
        }

        public Card(JSONObject json) {
            super(json);
        }

        public String getPanHash() {
            // Card getters fall back to an empty string, unlike the outer class's null, so a
            // caller cannot use null to detect a missing value.
            return getString(Consts.PANHash, "");
        }

        public String getPanEnding() {
            return getString(Consts.PANEnding, "");
        }

        public String getPanMasked() {
            return getString(Consts.PANMasked, "");
        }

        public String getBin() {
            return getString(Consts.BIN, "");
        }
    }
}
