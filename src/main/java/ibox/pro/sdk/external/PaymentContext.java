/*
 * Holds the settings for one payment operation and saves them to and loads them from a versioned
 * JSON form. The settings cover amount, currency, payment method, receipt contacts, product data,
 * free-form auxiliary JSON, fiscal flags and deferred-reader details. Amounts are stored as given
 * and cut to the currency's scale only when read, so currency and amount may be set in either
 * order. setMethod, setNFC and setLinkedCardID keep three fields in step: the NFC-only flag stays
 * set only with CARD, and a linked card ID only with LINKED_CARD. putPurchase and putInvoiceTag
 * parse the auxData text, add to it and write it back, keeping whatever setAuxData stored; toJSON
 * and fromJSON must stay matched key for key.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentContext implements Serializable {

    /**
     * Fixes the Java serialization identity; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 5329474856051994256L;

    /**
     * Kept at whatever scale the caller supplied; getAmountBig applies the currency's scale on
     * each read rather than here.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    private BigDecimal amountCashGot = BigDecimal.ZERO;

    private Currency currency;

    private String description;

    private String transactionID;

    private String imageFilePath;

    /**
     * Defaults to CARD, but can become null through setCash(false), setCredit(false),
     * setMethod(null) or fromJSON.
     */
    protected PaymentMethod method = PaymentMethod.CARD;

    private boolean nfcOnly;

    private Integer linkedCardID;

    private String acquirerCode;

    private String receiptEmail;

    private String receiptPhone;

    private String paymentProductCode;

    private HashMap<String, String> paymentProductTextData;

    private HashMap<String, String> paymentProductImageData;

    /**
     * Kept as JSON text; getAuxData builds a new JSONObject on each call, so edits to the returned
     * object are not stored unless passed back through setAuxData.
     */
    private String auxData;

    private String extID;

    private String extTranData;

    private int ern;

    private boolean suppressSignatureWaiting;

    private boolean skipFiscalization;

    private String fiscalRouteProfile;

    private boolean deferred;

    /**
     * Set only by setReaderData, to the time of that call.
     */
    private Date created;

    private PaymentInputType inputType;

    private String readerData;

    private String deferredInvoice;

    private ReaderInfo readerInfo;

    private ReaderType deferredReaderType;

    /**
     * Written by toJSON; fromJSON requires the key to be an int but does not compare its value.
     */
    private static final int JSON_VERSION = 5;

    /**
     * Returns every field to its declaration default; method goes back to CARD, not null. A new
     * field needs a line here as well as in toJSON and fromJSON.
     */
    public void reset() {
        amount = BigDecimal.ZERO;
        amountCashGot = BigDecimal.ZERO;
        currency = null;
        description = null;
        transactionID = null;
        imageFilePath = null;
        method = PaymentMethod.CARD;
        nfcOnly = false;
        linkedCardID = null;
        acquirerCode = null;
        receiptEmail = null;
        receiptPhone = null;
        paymentProductCode = null;
        paymentProductTextData = null;
        paymentProductImageData = null;
        auxData = null;
        extID = null;
        extTranData = null;
        ern = 0;
        suppressSignatureWaiting = false;
        skipFiscalization = false;
        fiscalRouteProfile = null;
        deferred = false;
        inputType = null;
        readerData = null;
        created = null;
        deferredInvoice = null;
        deferredReaderType = null;
        readerInfo = null;
    }

    public void setAmount(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 10.1 is stored as 10.1 rather than
        // as the longer binary expansion of the double.
        this.amount = BigDecimal.valueOf(amount);
    }

    public double getAmount() {
        // Reads through getAmountBig, so the double already reflects truncation to the currency's
        // scale.
        return getAmountBig() == null ? 0 : getAmountBig().doubleValue();
    }

    public double getAmountCashGot() {
        return getAmountCashGotBig() == null ? 0 : getAmountCashGotBig().doubleValue();
    }

    public BigDecimal getAmountBig() {
        // With a currency whose getE() returns 2, an amount of 10.129 comes back as 10.12 because
        // RoundingMode.DOWN truncates toward zero, and 10.5 comes back as 10.50; with no currency
        // the stored value is returned unscaled.
        return amount == null
                ? BigDecimal.ZERO
                : currency == null ? amount : amount.setScale(currency.getE(), RoundingMode.DOWN);
    }

    public BigDecimal getAmountCashGotBig() {
        // Same scaling rule as getAmountBig, applied to the cash amount received.
        return amountCashGot == null
                ? BigDecimal.ZERO
                : currency == null ? amountCashGot : amountCashGot.setScale(currency.getE(), RoundingMode.DOWN);
    }

    public PaymentContext setAmountCashGot(double amountCashGot) {
        this.amountCashGot = BigDecimal.valueOf(amountCashGot);

        return this;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Package-private, so only code in this package assigns the transaction ID.
     */
    void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setImagePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    public String getImagePath() {
        return this.imageFilePath;
    }

    /**
     * @param paymentProductCode код способа оплаты
     */
    public void setPaymentProductCode(String paymentProductCode) {
        this.paymentProductCode = paymentProductCode;
    }

    /**
     * @return код способа оплаты
     */
    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    /**
     * @param paymentProductImageData ассоциативный массив бинарных данных
     */
    public void setPaymentProductImageData(HashMap<String, String> paymentProductImageData) {
        this.paymentProductImageData = paymentProductImageData;
    }

    /**
     * @return ассоциативный массив бинарных данных
     */
    public HashMap<String, String> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    /**
     * @param paymentProductTextData ассоциативный массив текстовых данных
     */
    public void setPaymentProductTextData(HashMap<String, String> paymentProductTextData) {
        this.paymentProductTextData = paymentProductTextData;
    }

    /**
     * @return ассоциативный массив текстовых данных
     */
    public HashMap<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public final PaymentMethod getMethod() {
        return method;
    }

    /**
     * Any method other than CARD clears nfcOnly, and any other than LINKED_CARD clears
     * linkedCardID. For example, with nfcOnly true and linkedCardID 7, setMethod(CASH) clears
     * both. Passing null also clears both, since null matches neither constant.
     */
    public PaymentContext setMethod(PaymentMethod method) {
        this.method = method;
        if (method != PaymentMethod.CARD)
            this.nfcOnly = false;
        if (method != PaymentMethod.LINKED_CARD)
            this.linkedCardID = null;

        return this;
    }

    /**
     * false only resets the method to null when it is currently CASH; any other method is left
     * alone. The reset goes through setMethod, which also clears nfcOnly and linkedCardID.
     */
    @Deprecated
    public final void setCash(boolean cash) {
        if (cash)
            setMethod(PaymentMethod.CASH);
        else
            if (this.method == PaymentMethod.CASH)
                setMethod(null);

    }

    /**
     * Same rule as setCash for CREDIT, but returns this so calls can be chained.
     */
    @Deprecated
    public final PaymentContext setCredit(boolean credit) {
        if (credit)
            setMethod(PaymentMethod.CREDIT);
        else
            if (this.method == PaymentMethod.CREDIT)
                setMethod(null);

        return this;
    }

    @Deprecated
    public final boolean isCash() {
        return method == PaymentMethod.CASH;
    }

    @Deprecated
    public final boolean isCredit() {
        return method == PaymentMethod.CREDIT;
    }

    /**
     *
     * @param value true - оплата картой только через NFC
     */
    public void setNFC(boolean value) {
        // true forces the method to CARD; false only lowers the flag and leaves the method
        // unchanged.
        this.nfcOnly = value;
        if (this.nfcOnly)
            setMethod(PaymentMethod.CARD);
    }

    /**
     *
     * @return true - оплата картой только через NFC
     */
    public boolean getNFC() {
        return nfcOnly;
    }

    /**
     *
     * @param  auxData дополнительные json данные платежа
     */
    public void setAuxData(JSONObject auxData) {
        // Replaces the whole text, including any Purchases or Tags added earlier by putPurchase or
        // putInvoiceTag; null clears it.
        this.auxData = auxData == null ? null : auxData.toString();
    }

    /**
     *
     * @return дополнительные json данные платежа
     */
    public JSONObject getAuxData() {
        // Blank or unparsable text yields null instead of an exception.
        if (auxData == null || auxData.trim().length() <= 0) return null;
        try {
            return new JSONObject(auxData);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    /**
     *
     * @param acquirerCode код эквайрера
     */
    public void setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
    }

    /**
     *
     * @return адрес электронной почты для отправки электронной квитанции
     */
    public String getReceiptEmail() {
        return receiptEmail;
    }

    /**
     *
     * @param receiptEmail адрес электронной почты для отправки электронной квитанции
     */
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    /**
     *
     * @return номер телефона для отправки SMS с электронной квитанцией
     */
    public String getReceiptPhone() {
        return receiptPhone;
    }

    /**
     *
     * @param receiptPhone номер телефона для отправки SMS с электронной квитанцией
     */
    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    /**
     *
     * @param linkedCardID идентификатор привязанной банковской карты
     *                     null - карта не выбрана
     */
    public void setLinkedCardID(Integer linkedCardID) {
        this.linkedCardID = linkedCardID;
        // A non-null ID switches the method to LINKED_CARD, which also clears nfcOnly; null leaves
        // the method as it was.
        if (linkedCardID != null) this.setMethod(PaymentMethod.LINKED_CARD);
    }

    /**
     *
     * @return идентификатор привязанной банковской карты
     */
    public Integer getLinkedCardID() {
        return linkedCardID;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public String getExtID() {
        return extID;
    }

    public void setExtTranData(String extTranData) {
        this.extTranData = extTranData;
    }

    public String getExtTranData() {
        return extTranData;
    }

    public int getErn() {
        return ern;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }

    /**
     * Works on a parsed copy and writes auxData back only after the purchase is added, so a
     * JSONException leaves the stored text unchanged and returns false. This happens, for example,
     * when an existing "Purchases" value is not an array. Each call appends, with no check for
     * duplicates.
     */
    public boolean putPurchase(Purchase purchase) {
        try {
            JSONObject jAux = null;
            if (auxData != null && auxData.trim().length() > 0)
                try { jAux = new JSONObject(auxData); } catch (JSONException e) { }
            if (jAux == null) jAux = new JSONObject();
            // Creates an empty array when the key is absent, so the first purchase goes into a new
            // list.
            if (!jAux.has("Purchases") || jAux.getJSONArray("Purchases") == null) {
                JSONArray purchases = new JSONArray();
                jAux.put("Purchases", purchases);
            }
            JSONArray purchasesArray = jAux.getJSONArray("Purchases");
            if (purchasesArray == null) return false;

            purchasesArray.put(purchase.getJSON());
            // Stores the updated object, so later calls and getAuxData see the added purchase.
            auxData = jAux.toString();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The tag number becomes a string key: tag 1008 with value "x" gives {"Tags":{"1008":"x"}}.
     * Putting the same tag again overwrites it, and org.json removes the key when value is null.
     * As in putPurchase, a JSONException leaves auxData unchanged and returns false.
     */
    public boolean putInvoiceTag(int tag, Object value) {
        try {
            JSONObject jAux = null;
            if (auxData != null && auxData.trim().length() > 0)
                try { jAux = new JSONObject(auxData); } catch (JSONException e) { }
            if (jAux == null) jAux = new JSONObject();
            // Creates an empty "Tags" object on first use.
            if (!jAux.has("Tags") || jAux.getJSONObject("Tags") == null)
                jAux.put("Tags", new JSONObject());

            final JSONObject tagsContainer = jAux.getJSONObject("Tags");
            if (tagsContainer == null) return false;
            tagsContainer.put(String.valueOf(tag), value);
            auxData = jAux.toString();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isSuppressSignatureWaiting() {
        return this.suppressSignatureWaiting;
    }

    public PaymentContext setSuppressSignatureWaiting(boolean value) {
        this.suppressSignatureWaiting = value;
        return this;
    }

    public boolean isSkipFiscalization() {
        return skipFiscalization;
    }

    public PaymentContext setSkipFiscalization(boolean skipFiscalization) {
        this.skipFiscalization = skipFiscalization;
        return this;
    }

    public void setFiscalRouteProfile(String fiscalRouteProfile) {
        this.fiscalRouteProfile = fiscalRouteProfile;
    }

    public String getFiscalRouteProfile() {
        return fiscalRouteProfile;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public PaymentContext setDeferred(boolean deferred) {
        this.deferred = deferred;

        return this;
    }

    PaymentInputType getInputType() {
        return inputType;
    }

    PaymentContext setInputType(PaymentInputType inputType) {
        this.inputType = inputType;

        return this;
    }

    String getReaderData() {
        return readerData;
    }

    PaymentContext setReaderData(ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        // Records reader type, reader info and raw reader data together, and stamps created with
        // the current time; setReaderInfo alone does not touch created.
        this.deferredReaderType = readerType;
        this.readerInfo = readerInfo;
        this.readerData = readerData;
        this.created = new Date();

        return this;
    }

    ReaderType getDeferredReaderType() {
        return deferredReaderType;
    }

    Date getCreated() {
        return created;
    }

    PaymentContext setDeferredInvoice(String deferredInvoice) {
        this.deferredInvoice = deferredInvoice;

        return this;
    }

    public String getDeferredInvoice() {
        return deferredInvoice;
    }

    /**
     * Changes only readerInfo; reader type, reader data and created keep their values.
     */
    PaymentContext setReaderInfo(ReaderInfo readerInfo) {
        this.readerInfo = readerInfo;

        return this;
    }

    ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    /**
     * Writes every field under a fixed key. A null value makes org.json drop the key, and
     * fromJSON's isNull checks treat a missing key as null. Primitive fields are always present,
     * which fromJSON's getBoolean and getInt calls require.
     */
    JSONObject toJSON() throws JSONException {

        JSONObject result = new JSONObject();

        result.put("VERSION", JSON_VERSION);
        // Uses the runtime class, so a subclass instance records its own name and can only be
        // restored into the same class.
        result.put("CLASS", getClass().getCanonicalName());
        // toPlainString avoids exponent notation, so 1E+3 is written as "1000"; the raw amount is
        // written, not the currency-truncated one.
        result.put("amount", amount.toPlainString());
        result.put("amountCashGot", amountCashGot.toPlainString());
        result.put("currency", currency);
        result.put("description", description);
        result.put("transactionID", transactionID);
        result.put("imageFilePath", imageFilePath);
        // Enum fields are read back with getString and valueOf, so they must come out in the text
        // as their constant names.
        result.put("method", this.method);
        result.put("nfcOnly", nfcOnly);
        result.put("linkedCardID", linkedCardID);
        result.put("acquirerCode", acquirerCode);
        result.put("receiptEmail", receiptEmail);
        result.put("receiptPhone", receiptPhone);
        result.put("paymentProductCode", paymentProductCode);
        result.put("paymentProductTextData", paymentProductTextData == null ? null : new JSONObject(paymentProductTextData));
        result.put("paymentProductImageData", paymentProductImageData == null ? null : new JSONObject(paymentProductImageData));
        result.put("auxData", auxData);
        result.put("extID", extID);
        result.put("extTranData", extTranData);
        result.put("ern", ern);
        result.put("suppressSignatureWaiting", suppressSignatureWaiting);
        result.put("skipFiscalization", skipFiscalization);
        result.put("fiscalRouteProfile", fiscalRouteProfile);
        result.put("deferred", deferred);
        result.put("inputType", inputType);
        result.put("readerData", readerData);
        // Stored as epoch milliseconds and rebuilt with new Date(long).
        result.put("created", created == null ? null : created.getTime());
        result.put("deferredInvoice", deferredInvoice);
        // Written as the type's getType() string and read back through ReaderType.FromTypeString.
        result.put("deferredReaderType", deferredReaderType == null ? null : deferredReaderType.getType());
        result.put("readerInfo", readerInfo == null ? null : new JSONObject(readerInfo.values()));

        return result;
    }

    /**
     * Overwrites fields in place from text produced by toJSON. Fields are assigned one by one, so
     * an exception partway through leaves the object partly updated.
     */
    void fromJSON(String json) throws JSONException {

        JSONObject jObject = new JSONObject(json);
        // Only checks that VERSION is present as an int; the value itself is ignored.
        jObject.getInt("VERSION");
        String className = jObject.getString("CLASS");

        try {
            Class<?> objClass = Class.forName(className);
            // Rejects JSON written by any other class, including a subclass or superclass of the
            // receiver.
            if (!objClass.equals(getClass())) throw new JSONException("invalid class " + className);

            // new BigDecimal(String) restores the exact decimal that toPlainString wrote, with no
            // double rounding.
            amount = jObject.isNull("amount") ? BigDecimal.ZERO : new BigDecimal(jObject.getString("amount"));
            amountCashGot = jObject.isNull("amountCashGot") ? BigDecimal.ZERO : new BigDecimal(jObject.getString("amountCashGot"));
            currency = jObject.isNull("currency") ? null : Currency.valueOf(jObject.getString("currency"));
            description = jObject.isNull("description") ? null : jObject.getString("description");
            transactionID = jObject.isNull("transactionID") ? null : jObject.getString("transactionID");
            imageFilePath = jObject.isNull("imageFilePath") ? null : jObject.getString("imageFilePath");
            method = jObject.isNull("method") ? null : PaymentMethod.valueOf(jObject.getString("method"));
            // Required key: getBoolean throws JSONException when it is missing, unlike the
            // isNull-guarded fields.
            nfcOnly = jObject.getBoolean("nfcOnly");
            linkedCardID = jObject.isNull("linkedCardID") ? null : jObject.getInt("linkedCardID");
            acquirerCode = jObject.isNull("acquirerCode") ? null : jObject.getString("acquirerCode");
            receiptEmail = jObject.isNull("receiptEmail") ? null : jObject.getString("receiptEmail");
            receiptPhone = jObject.isNull("receiptPhone") ? null : jObject.getString("receiptPhone");
            paymentProductCode = jObject.isNull("paymentProductCode") ? null : jObject.getString("paymentProductCode");
            paymentProductTextData = null;
            if (!jObject.isNull("paymentProductTextData")) {
                JSONObject data = jObject.getJSONObject("paymentProductTextData");
                Iterator<String> dataKeys = data.keys();
                paymentProductTextData = new HashMap<String, String>();
                while (dataKeys.hasNext()) {
                    String nextKey = dataKeys.next();
                    // Null entries are skipped, so the rebuilt map holds only non-null strings.
                    if (!data.isNull(nextKey)) paymentProductTextData.put(nextKey, data.getString(nextKey));
                }
            }
            paymentProductImageData = null;
            if (!jObject.isNull("paymentProductImageData")) {
                JSONObject data = jObject.getJSONObject("paymentProductImageData");
                Iterator<String> dataKeys = data.keys();
                paymentProductImageData = new HashMap<String, String>();
                while (dataKeys.hasNext()) {
                    String nextKey = dataKeys.next();
                    if (!data.isNull(nextKey)) paymentProductImageData.put(nextKey, data.getString(nextKey));
                }
            }
            auxData = jObject.isNull("auxData") ? null : jObject.getString("auxData");
            extID = jObject.isNull("extID") ? null : jObject.getString("extID");
            extTranData = jObject.isNull("extTranData") ? null : jObject.getString("extTranData");
            // Required key; getInt throws JSONException when it is absent.
            ern = jObject.getInt("ern");
            suppressSignatureWaiting = jObject.getBoolean("suppressSignatureWaiting");
            skipFiscalization = jObject.getBoolean("skipFiscalization");
            fiscalRouteProfile = jObject.isNull("fiscalRouteProfile") ? null : jObject.getString("fiscalRouteProfile");
            deferred = jObject.getBoolean("deferred");
            inputType = jObject.isNull("inputType") ? null : PaymentInputType.valueOf(jObject.getString("inputType"));
            readerData = jObject.isNull("readerData") ? null : jObject.getString("readerData");
            created = jObject.isNull("created") ? null : new Date(jObject.getLong("created"));
            deferredInvoice = jObject.isNull("deferredInvoice") ? null : jObject.getString("deferredInvoice");
            deferredReaderType = jObject.isNull("deferredReaderType") ? null : ReaderType.FromTypeString(jObject.getString("deferredReaderType"));
            // Cleared first so a missing readerInfo key leaves null; the local map below shadows
            // this field's name.
            this.readerInfo = null;
            HashMap<String, String> readerInfo = null;
            if (!jObject.isNull("readerInfo")) {
                JSONObject data = jObject.getJSONObject("readerInfo");
                Iterator<String> dataKeys = data.keys();
                readerInfo = new HashMap<String, String>();
                while (dataKeys.hasNext()) {
                    String nextKey = dataKeys.next();
                    if (!data.isNull(nextKey)) readerInfo.put(nextKey, data.getString(nextKey));
                }
                this.readerInfo = new ReaderInfo(readerInfo);
            }
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded is reported as a JSONException, so callers handle
            // a single checked exception type.
            throw new JSONException("class not found " + className);
        }
    }
}
