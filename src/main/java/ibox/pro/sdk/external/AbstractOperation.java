/*
 * Base for card operations that a payment flow runs through a reader and then sends to the server
 * via submit. Subclasses supply the amount, currency, ERN, description, acquirer code and a
 * serializable context. This base keeps the state of one card-read attempt: input type, reader
 * data and info, and hashed PAN. It also keeps a swipe-over-chip flag. The accept and require
 * hooks default to allowing swipe, EMV and NFC and to needing a reader, and subclasses may narrow
 * them. The reader type is not stored here but read from the PaymentController singleton on each
 * call.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

abstract class AbstractOperation {
    private SessionData mSessionData;

    /**
     * The transaction and external ID setters here discard their value and the getters return
     * null, so only an overriding subclass can hold such an ID.
     */
    String getTransactionID() {
        return null;
    }
    void setTransactionID(String transactionID) {
    }

    abstract double getAmount();
    abstract PaymentController.Currency getCurrency();

    abstract int getERN();
    abstract String getDescription();

    abstract String getAcquirerCode();
    abstract APIPaymentActionResult submit(Context context);
    String getExtID() {
        return null;
    }
    String getExtTranData() {
        return null;
    }

    String getExtOperationID() {
        return null;
    }
    void setExtOperationID(String operationID) {
    }
    abstract Serializable getOperationContext();

    AbstractOperation(SessionData sessionData) {
        mSessionData = sessionData;
    }

    final SessionData getSessionData() {
        return mSessionData;
    }

    /**
     * Returns 0 when the session, its auth result or the account is missing, which callers cannot
     * tell apart from an account whose ID is really 0.
     */
    final int getAccountID() {
        if (mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null)
            return mSessionData.getAuthResult().getAccount().getID();
        else return 0;
    }

    /**
     * Each call asks the PaymentController singleton, so the result can differ between calls if
     * the reader type changes mid-operation.
     */
    final PaymentController.ReaderType getReaderType() {
        return PaymentController.getInstance().getReaderType();
    }

    final String getReaderTypeString() {
        return getReaderType() == null ? null: getReaderType().getType();
    }

    private boolean allowSwipeOverChip;
    final void setAllowSwipeOverChip(boolean value) {
        allowSwipeOverChip = value;
    }
    final boolean isAllowSwipeOverChip() {
        return allowSwipeOverChip;
    }

    private PaymentController.PaymentInputType inputType;
    void setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
    }
    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    private String readerData;
    private ReaderInfo readerInfo;
    /**
     * The reader type argument is ignored here; AttachCardOperation overrides this method to keep
     * it in its context.
     */
    void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String data) {
        readerData = data;
        this.readerInfo = readerInfo;
    }
    final String getReaderData() {
        return readerData;
    }
    final ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    private String hashPan;
    String getHashPan() {
        return hashPan;
    }
    void setHashPan(String hashPan) {
        this.hashPan = hashPan;
    }


    /**
     * Clears only the card-read state so the same operation can read a card again; amount,
     * currency, session and the swipe-over-chip flag are kept. Because it goes through the
     * overridable setters, subclass overrides clear their own copies too, e.g. AttachCardOperation
     * clears its context.
     */
    final void prepareRetry() {
        setInputType(null);
        setReaderData(null, null, null);
        setHashPan(null);
    }

    IReaderHandler.ChipTransactionType getChipTransactionType() {
        return IReaderHandler.ChipTransactionType.SALE;
    }

    boolean isDeferred() {
        return false;
    }

    boolean requireReader() {
        return true;
    }

    boolean acceptSwipe() {
        return true;
    }

    boolean acceptEMV() {
        return true;
    }

    boolean acceptNFC() {
        return true;
    }
}
