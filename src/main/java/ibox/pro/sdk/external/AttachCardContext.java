/*
 * Serializable settings for attaching a card. The caller sets the currency, acquirer code and
 * deferred flag through chaining setters, and AttachCardOperation fills in the reader data, reader
 * type, reader info and input type once a card is read. Since this object is the operation's
 * context, the card-read results travel with it when it is serialized.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

public class AttachCardContext implements Serializable {
    private static final long serialVersionUID = -6342012222801223727L;

    private PaymentController.Currency currency;
    private String acquirerCode;
    private boolean deferred;

    public AttachCardContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public AttachCardContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public AttachCardContext setDeferred(boolean value) {
        deferred = value;
        return this;
    }

    private String readerData;
    /**
     * Only this copy keeps the reader type; AbstractOperation.setReaderData drops it.
     */
    private PaymentController.ReaderType deferredReaderType;
    private PaymentController.PaymentInputType inputType;
    private ReaderInfo readerInfo;

    /**
     * Package-private and called from AttachCardOperation.setReaderData, so the context mirrors
     * the operation's reader state; the nulls passed by prepareRetry clear it.
     */
    AttachCardContext setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        deferredReaderType = readerType;
        this.readerInfo = readerInfo;
        this.readerData = readerData;
        return this;
    }
    String getReaderData() {
        return readerData;
    }
    PaymentController.ReaderType getDeferredReaderType() {
        return deferredReaderType;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }
    ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    AttachCardContext setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }
}
