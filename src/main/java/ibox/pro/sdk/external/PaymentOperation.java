/*
 * Adapts a PaymentContext to the AbstractOperation contract so that a payment can be run and sent
 * to the server. Most getters read straight from the context, and the setters for input type,
 * reader data and transaction ID write into it, so the context returned by getOperationContext
 * holds what the operation learned. The constructor fixes the input type for the non-card methods,
 * while card payments get theirs later from the reader. submit first handles TTK and SOFTPOS
 * readers by extOperationID; otherwise it builds one APIClient.Payment.submit call, or returns
 * null for a deferred payment.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;

class PaymentOperation extends AbstractOperation {

    /**
     * Kept here rather than in the context; submit uses it as the key for the TTK re-submit and
     * the SOFTPOS lookup, so it must be set before those paths run.
     */
    private String extOperationID;
    private PaymentContext paymentContext;

    PaymentOperation(SessionData sessionData, PaymentContext paymentContext) {
        super(sessionData);
        this.paymentContext = paymentContext;

        // CARD and LINKED_CARD have no case, so their input type stays unset here; a card gets it
        // from the reader, and submit maps LINKED_CARD to SWIPE.
        switch (paymentContext.getMethod()) {
            case CASH: setInputType(PaymentInputType.CASH); break;
            case CREDIT: setInputType(PaymentInputType.CREDIT); break;
            case PREPAID: setInputType(PaymentInputType.PREPAID); break;
            case OUTER_CARD: setInputType(PaymentInputType.OUTER_CARD); break;
            case OTHER: setInputType(PaymentInputType.OTHER); break;
        }
    }

    PaymentContext getContext() {
        return paymentContext;
    }

    @Override
    void setInputType(PaymentInputType inputType) {
        super.setInputType(inputType);
        // Calls super first so the base state is set, then mirrors the value into the context so
        // both stay in step.
        paymentContext.setInputType(inputType);
    }

    @Override
    void setReaderData(ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        super.setReaderData(readerType, readerInfo, readerData);
        paymentContext.setReaderData(readerType, readerInfo, readerData);
    }

    @Override
    String getTransactionID() {
        return paymentContext.getTransactionID();
    }

    @Override
    void setTransactionID(String transactionID) {
        // The transaction ID lives only in the context, so getTransactionID and the submit call
        // both see this value.
        paymentContext.setTransactionID(transactionID);
    }

    @Override
    String getExtID() {
        return paymentContext.getExtID();
    }

    @Override
    void setExtOperationID(String extOperationID) {
        this.extOperationID = extOperationID;
    }

    @Override
    String getExtOperationID() {
        return extOperationID;
    }

    @Override
    String getExtTranData() {
        return paymentContext.getExtTranData();
    }

    @Override
    boolean isDeferred() {
        // Deferral needs three things: the context asks for it, a reader type is known, and that
        // reader supports offline work. With no reader type set, the result is false and submit
        // goes online.
        return paymentContext.isDeferred() && getReaderType() != null && getReaderType().offlineSupported();
    }

    @Override
    boolean requireReader() {
        // A null method counts as a card payment, so a reader is required.
        return paymentContext.getMethod() == null || paymentContext.getMethod() == PaymentMethod.CARD;
    }

    @Override
    boolean acceptSwipe() {
        // The NFC flag in the context turns off both swipe and EMV, so only contactless entry is
        // left.
        return !paymentContext.getNFC();
    }

    @Override
    boolean acceptEMV() {
        return !paymentContext.getNFC();
    }

    @Override
    double getAmount() {
        return paymentContext.getAmount();
    }

    @Override
    Currency getCurrency() {
        return paymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return paymentContext.getErn();
    }

    @Override
    String getDescription() {
        return paymentContext.getDescription();
    }

    @Override
    String getAcquirerCode() {
        return paymentContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // For TTK the reader has already done the transaction, so the server is asked to re-submit
        // it by RRN under extOperationID. For SOFTPOS the result is read back from history by that
        // ID. Any other reader type falls through to the normal submit.
        if (requireReader()) {
            if (getReaderType() == ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(), extOperationID, 
                    paymentContext.getPaymentProductCode(), 
                    paymentContext.getPaymentProductTextData(), 
                    paymentContext.getPaymentProductImageData(), 
                    paymentContext.getAuxData(), 
                    paymentContext.getImagePath(), 
                    paymentContext.getReceiptEmail(), 
                    paymentContext.getReceiptPhone(), 
                    paymentContext.getExtID(), 
                    paymentContext.getExtTranData(),
                    paymentContext.isSuppressSignatureWaiting(),
                    paymentContext.isSkipFiscalization(),
                    paymentContext.getFiscalRouteProfile()
                    );
            else if (getReaderType() == ReaderType.SOFTPOS)
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, getSessionData(), extOperationID));
        }

        PaymentInputType inputType = getInputType();

        // The input type can still be null here for LINKED_CARD, or for CARD with no reader input;
        // CARD has no case below, so it stays null.
        if (inputType == null) { //Определяем входной тип по методу
            switch (paymentContext.getMethod()) {
                case CASH: inputType = PaymentInputType.CASH; break;
                case CREDIT: inputType = PaymentInputType.CREDIT; break;
                case PREPAID: inputType = PaymentInputType.PREPAID; break;
                case OUTER_CARD: inputType = PaymentInputType.OUTER_CARD; break;
                case OTHER: inputType = PaymentInputType.OTHER; break;
                case LINKED_CARD: inputType = PaymentInputType.SWIPE; break;
            }
        }

        // A deferred payment makes no server call, and null is what reports that.
        if (isDeferred()) return null;

        // Method-specific fields are sent only for their own method. For example, a CASH payment
        // sends the cash-received amount, a null reader type and a null linked card ID; any other
        // method sends BigDecimal.ZERO as cash received. Swipe-over-chip is passed only when the
        // input is SWIPE.
        return APIClient.Payment.submit(context,
                getSessionData(),
                paymentContext.getTransactionID(),

                paymentContext.getCurrency().name(),
                paymentContext.getDescription(),
                paymentContext.getAmountBig(),

                (paymentContext.getMethod() == PaymentMethod.CASH ? paymentContext.getAmountCashGotBig() : BigDecimal.ZERO),

                (paymentContext.getMethod() == PaymentMethod.CARD ? getReaderTypeString() : null),
                getReaderData(),
                getReaderInfo(),

                (paymentContext.getMethod() == PaymentMethod.LINKED_CARD ? paymentContext.getLinkedCardID() : null),

                inputType,
                inputType == PaymentInputType.SWIPE && isAllowSwipeOverChip(),

                paymentContext.getImagePath(),
                paymentContext.getPaymentProductCode(),
                paymentContext.getPaymentProductTextData(),
                paymentContext.getPaymentProductImageData(),
                PaymentController.getInstance().isSingleStepEMV(),
                paymentContext.getAuxData(),
                paymentContext.getAcquirerCode(),
                paymentContext.getReceiptEmail(),
                paymentContext.getReceiptPhone(),
                paymentContext.getExtID(),
                paymentContext.getExtTranData(),
                paymentContext.isSuppressSignatureWaiting(),
                paymentContext.isSkipFiscalization(),
                paymentContext.getFiscalRouteProfile()
                );
    }

    @Override
    Serializable getOperationContext() {
        return paymentContext;
    }

}
