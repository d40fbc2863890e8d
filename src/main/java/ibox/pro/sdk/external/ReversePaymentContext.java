package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder of the parameters for one reversal. auxData is kept as a JSON string rather than
 * a JSONObject because org.json objects are not Serializable.
 */
public class ReversePaymentContext implements java.io.Serializable{
	private static final long serialVersionUID = 207416240386003887L;

	private String transactionID;
	private String receiptEmail;
	private String receiptPhone;
	private PaymentController.ReverseAction action;
	private BigDecimal returnAmount;
	private PaymentController.Currency currency;
	private String auxData;
    private String extID;
    private String extTranData;
    private int ern;
    private boolean suppressSignatureWaiting;
    private boolean skipFiscalization;
    private String fiscalRouteProfile;
    private String acquirerCode;
    private boolean nfcOnly;

	/**
	 * Returns every field to the state of a new instance: nulls, zero ern, false flags.
	 */
	public void reset() {
		this.transactionID = null;
		this.receiptEmail = null;
		this.receiptPhone = null;
		this.action = null;
		this.returnAmount = null;
		this.currency = null;
		this.auxData = null;
        this.extID = null;
        this.extTranData = null;
        this.ern = 0;
        this.suppressSignatureWaiting = false;
        this.skipFiscalization = false;
        this.fiscalRouteProfile = null;
        this.acquirerCode = null;
        this.nfcOnly = false;
	}
	
	public ReversePaymentContext() {
	}
	
	/**
	 * Copies through the getters, so values may change on the way. The amount passes through a
	 * Double and is already truncated to the currency scale. auxData is re-parsed, so blank or
	 * unparsable text becomes null.
	 */
	public ReversePaymentContext(ReversePaymentContext parent) {
		setTransactionID(parent.getTransactionID());
		setAction(parent.getAction());
		setCurrency(parent.getCurrency());
		setReturnAmount(parent.getReturnAmount());
        setAuxData(parent.getAuxData());
		setReceiptEmail(parent.getReceiptEmail());
		setReceiptPhone(parent.getReceiptPhone());
		setExtID(parent.getExtID());
		setExtTranData(parent.getExtTranData());
		setErn(parent.getErn());
        setSuppressSignatureWaiting(parent.isSuppressSignatureWaiting());
        setSkipFiscalization(parent.isSkipFiscalization());
        setFiscalRouteProfile(parent.getFiscalRouteProfile());
        setAcquirerCode(parent.getAcquirerCode());
        setNFC(parent.getNFC());
	}
	
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
	
	public String getTransactionID() {
		return this.transactionID;
	}
	
	public void setAction(PaymentController.ReverseAction action) {
		this.action = action; 
	}
	
	public PaymentController.ReverseAction getAction() {
		return this.action;
	}
	
	public PaymentController.Currency getCurrency() {
		return currency;
	}

	public void setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
	}

	public Double getReturnAmount() {
        return getReturnAmountBig() == null
                ? null
                : Double.valueOf(getReturnAmountBig().doubleValue());
	}

    /**
     * Truncates on read with RoundingMode.DOWN to currency.getE() digits; if getE() returns 2, a
     * stored 10.129 reads as 10.12. The stored value keeps full precision. Without a currency it
     * is returned unscaled.
     */
    public BigDecimal getReturnAmountBig() {
        return returnAmount == null ? null : currency == null ? returnAmount : returnAmount.setScale( currency.getE(), RoundingMode.DOWN );
    }

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 and not as the
	 * binary expansion of the double.
	 */
	public void setReturnAmount( Double amount ) {
		if( amount != null )
			this.returnAmount = BigDecimal.valueOf(amount);
		else
			this.returnAmount = null;
	}

	private void setAuxData(String auxData) {
		this.auxData = auxData;
	}
	
	/**
	 * Устанавливает объект с данными о дополнительных свойствах операции.<br/>
	 * @param auxData
	 */
	public void setAuxData(JSONObject auxData) {
		this.auxData = auxData == null ? null : auxData.toString();
	}
	
	/**
	 * Blank or unparsable text yields null, never an exception. Each call parses a new object, so
	 * edits to the result do not change this context.
	 */
	public JSONObject getAuxData() {
		if (auxData != null && auxData.trim().length() > 0)
			try {
				return new JSONObject(auxData);
			} catch (JSONException e) {
				return null;
			}

		return null;
	}

	public String getReceiptEmail() {
		return receiptEmail;
	}

	public void setReceiptEmail(String receiptEmail) {
		this.receiptEmail = receiptEmail;
	}

	public String getReceiptPhone() {
		return receiptPhone;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}

    public String getExtID() {
        return extID;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public void setExtTranData(final String extTranData) {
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
     * Подави изчакването на подпис.
     *
     * @param suppressSignatureWaiting true/false
     * Стойности:<br>
     * true - подавяне<br>
     * false- без подавяне<br>
     */
    public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        // Returns this so setters can be chained.
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }

    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }

    /**
     * Потиснете фискализацията.
     *
     * @param skipFiscalization true/false
     * Стойности:<br>
     * true - потиснете фискализация<br>
     * false- без потискане<br>
     */
    public ReversePaymentContext setSkipFiscalization(boolean skipFiscalization) {
        this.skipFiscalization = skipFiscalization;
        return this;
    }

    public boolean isSkipFiscalization() {
        return skipFiscalization;
    }

    /**
     * Задава фискалния профил, който да се използва.
     *
     * @param fiscalRouteProfile
     */
    public void setFiscalRouteProfile(String fiscalRouteProfile) {
        this.fiscalRouteProfile = fiscalRouteProfile;
    }

    public String getFiscalRouteProfile() {
        return fiscalRouteProfile;
    }

    /**
     * Добавете стойност в AuxData свойството от обекта, което представява една покупка. <br/>
     * Добавя стойността към настоящата колекция в AuxData.
     * @param purchase - обект покупка
     * @return <b>true</b> - операцията е успешна, <b>false</b> - неуспешна операция
     */
    public boolean putPurchase(Purchase purchase) {
        // Appends to the "Purchases" array in auxData and keeps the earlier entries.
        try {
            // Взимаме настоящия JSON обект from AuxData
            JSONObject jAux = null;
            if (this.auxData != null && this.auxData.trim().length() > 0) {
                try {
                    jAux = new JSONObject(auxData);
                } catch (JSONException ignored) {
                }
            }

            // Existing auxData that fails to parse is replaced by an empty object, which drops its
            // old contents.
            if (jAux == null) jAux = new JSONObject();

            // Имаме ли предишно добавена колекция от артикули?
            if (!jAux.has("Purchases") || jAux.getJSONArray("Purchases") == null) {
                // Няма. Добавяме празна колекция.
                JSONArray purchases = new JSONArray();
                jAux.put("Purchases", purchases);
            }

            // If "Purchases" holds a non-array value, getJSONArray throws and the method returns
            // false. auxData is written back only after the append, so a failure leaves it
            // unchanged.
            JSONArray purchasesArray = jAux.getJSONArray("Purchases");
            if (purchasesArray == null) return false;
            // Добавяме получения артикул към колекцията.
            purchasesArray.put(purchase.getJSON());
            // Сериализираме получения JSON object и записваме обекта в AuxData.
            this.auxData = jAux.toString();
            return true;

        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Добавете стойност към {@link ReversePaymentContext#auxData} (Tags property) свойство.<br/>
     * @param tag - тагов номер
     * @param value - тагова стойност
     * @return <b>true</b> в случай на успех изпълнение; <b>false</b> - операцията е неуспешна
     */
    public boolean putInvoiceTag( int tag, Object value ) {
        // The tag number becomes a string key, e.g. tag 1008 is stored under "1008". Putting the
        // same tag again overwrites it. With org.json, a null value removes the key.
        try {
            // Взимаме настоящия JSON обект from AuxData
            JSONObject jAux = null;
            if( auxData != null && auxData.trim().length() > 0 ) {
                try {
                    jAux = new JSONObject( auxData );
                } catch (JSONException ignored) {
                }
            }

            if (jAux == null) jAux = new JSONObject();

            // A non-object "Tags" value makes getJSONObject throw, so the method returns false
            // without touching auxData.
            if (!jAux.has("Tags") || jAux.getJSONObject("Tags") == null)
                jAux.put("Tags", new JSONObject());

            JSONObject tags = jAux.getJSONObject("Tags");
            if (tags != null) {
                tags.put(String.valueOf(tag), value);
                // Сериализираме получения JSON object и записваме обекта в AuxData.
                auxData = jAux.toString();
                return true;
            }

        } catch (JSONException ignored) {
        }

        return false;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    /**
     * Задава кода на аквайъра.
     *
     * @param acquirerCode
     */
    public ReversePaymentContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }
    
	public void setNFC(boolean value) {
	    this.nfcOnly = value;
	}

	public boolean getNFC() {
		return this.nfcOnly;
	}	
}
