/*
 * Runs a cancel or a return of an earlier transaction over AbstractOperation, reading the amount,
 * currency and receipt options from a ReversePaymentContext. setTran2Cancel must be called first,
 * because isPartial, isOrphan and submit read the transaction without a null check; it also fills
 * in any currency or return amount that the context lacks. The transaction's allowed input types
 * and card-not-present flags decide whether a reader is needed and which card entry modes are
 * accepted. After TTK and SOFTPOS readers are handled, submit picks one of three server calls:
 * orphan, card-not-present, or card-present with reader data.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

class ReverseOperation extends AbstractOperation {

    /**
     * The transaction being reversed; almost every decision below reads from it.
     */
    private TransactionItem tran2cancel;
    private ReversePaymentContext reversePaymentContext;

    private String extOperationID;
    /**
     * Set by setTransactionID and reported by getTransactionID ahead of the context's own ID.
     */
    private String resultTranID;

    /**
     * Built lazily and cached by getAllowedInputTypes; it stays null until then, and
     * onlyCardInputAllowed reads that null.
     */
    private HashSet<PaymentInputType> allowedInputTypes;

    ReverseOperation(SessionData sessionData, ReversePaymentContext reversePaymentContext) {
        super(sessionData);

        this.reversePaymentContext = reversePaymentContext;
    }

    ReversePaymentContext getContext() {
        return reversePaymentContext;
    }

    ReverseOperation setTran2Cancel(TransactionItem tran2cancel) {
        this.tran2cancel = tran2cancel;

        // The currency is matched by comparing its numeric code, as a string, with the
        // transaction's currencyId. If nothing matches, the currency stays null; if several match,
        // the last one wins.
        if (reversePaymentContext.getCurrency() == null)
            for (Currency iboxCurrency : Currency.values())
                if (String.valueOf(iboxCurrency.getCode()).equals(tran2cancel.getCurrencyId()))
                    reversePaymentContext.setCurrency(iboxCurrency);

        // By default the return amount is the effective amount, so the reversal is full unless the
        // caller set a smaller amount beforehand.
        if (reversePaymentContext.getReturnAmount() == null) {
            reversePaymentContext.setReturnAmount(tran2cancel.getAmountEff());
        }

        return this;
    }

    TransactionItem getTran2Cancel() {
        return tran2cancel;
    }

    boolean isCNP() {
        TransactionItem tran = getTran2Cancel();
        if (tran != null) {
            ReverseAction action = reversePaymentContext.getAction();
            // A null action is treated as CANCEL. Because && binds tighter than ||, the partial
            // permission is enough on its own, while the full permission counts only when the
            // reversal is not partial.
            if (action == null) action = ReverseAction.CANCEL;

            switch (action) {
                default:
                    return tran.canCancelCNPPartial() || tran.canCancelCNP() && !isPartial();
                case RETURN:
                    return tran.canReturnCNPPartial() || tran.canReturnCNP() && !isPartial();
            }
        }
        return false;
    }

    boolean isPartial() {
        // Both amounts are rounded HALF_UP to the currency's exponent, and the reversal is partial
        // if the return amount is smaller. With exponent 2, 99.999 rounds to 100.00 against
        // 100.00, which is not partial, but 50 is partial. The comparison is against getAmount, so
        // a return amount taken from a lower getAmountEff also counts as partial.
        return BigDecimal.valueOf(reversePaymentContext.getReturnAmount())
                .setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(getTran2Cancel().getAmount()).setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP)) < 0;
    }

    boolean isOrphan() {
        // A transaction with a null or empty ID is orphan, which sends submit down the orphan
        // path.
        return StringUtils.isEmpty(getTran2Cancel().getID());
    }

    HashSet<PaymentInputType> getAllowedInputTypes() {

        // While there is no transaction, the set stays null and is computed again on the next
        // call. Input types supplied by the server come first; otherwise a CHIP or NFC original
        // allows only SWIPE, and any other original allows its own input type.
        if (allowedInputTypes == null) {
            TransactionItem tran = getTran2Cancel();

            if (tran != null) {
                allowedInputTypes = new HashSet<>();

                if (tran.getCancelReturnTypes() != null)
                    allowedInputTypes.addAll(tran.getCancelReturnTypes());
                else {
                    if (tran.getInputType() == PaymentInputType.CHIP || tran.getInputType() == PaymentInputType.NFC) //Если это транзакция по чипу или NFC, то заходить надо только по свайпу
                        allowedInputTypes.add(PaymentInputType.SWIPE);
                    else
                        allowedInputTypes.add(tran.getInputType()); //Иначе заходить надо тем же способом, что и исходная транзакция
                }
            }

        }

        return allowedInputTypes;
    }

    boolean onlyCardInputAllowed() {
        // Reads the field, not the getter, so it returns true until getAllowedInputTypes has built
        // the set. True means none of the five non-card input types is allowed.
        return (allowedInputTypes == null)
                || !allowedInputTypes.contains(PaymentInputType.CASH)
                && !allowedInputTypes.contains(PaymentInputType.PREPAID)
                && !allowedInputTypes.contains(PaymentInputType.CREDIT)
                && !allowedInputTypes.contains(PaymentInputType.OUTER_CARD)
                && !allowedInputTypes.contains(PaymentInputType.OTHER);
    }

    void setAction(ReverseAction action) {
        reversePaymentContext.setAction(action);
    }

    ReverseAction getAction() {
        return reversePaymentContext.getAction();
    }

    @Override
    ChipTransactionType getChipTransactionType() {
        // Only CANCEL maps to the chip CANCEL type; every other action, null included, maps to
        // RETURN.
        return reversePaymentContext.getAction() == ReverseAction.CANCEL ? ChipTransactionType.CANCEL : ChipTransactionType.RETURN;
    }

    @Override
    String getTransactionID() {
        // Before setTransactionID is called, the ID falls back to the one from the context.
        return resultTranID == null ? reversePaymentContext.getTransactionID() : resultTranID;
    }

    @Override
    void setTransactionID(String transactionID) {
        resultTranID = transactionID;
    }

    @Override
    String getExtID() {
        return reversePaymentContext.getExtID();
    }

    @Override
    String getExtOperationID() {
        return extOperationID;
    }

    @Override
    String getExtTranData() {
        return reversePaymentContext.getExtTranData();
    }

    @Override
    void setExtOperationID(String extOperationID) {
        this.extOperationID = extOperationID;
    }

    @Override
    boolean requireReader() {
        // A card-not-present reversal never needs a reader. Otherwise a reader is needed when only
        // card input is allowed, when no input type is set yet, or when the input type is a card
        // type.
        return !isCNP() && (
                onlyCardInputAllowed() || getInputType() == null || getInputType().isCard()
        );
    }

    @Override
    boolean acceptSwipe() {
        // False while there is no transaction, since the allowed set is then null; the same holds
        // for EMV and NFC below.
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentInputType.SWIPE);
    }

    @Override
    boolean acceptEMV() {
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentInputType.CHIP);
    }

    @Override
    boolean acceptNFC() {
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentInputType.NFC);
    }

    @Override
    double getAmount() {
        // A null return amount reports as 0.
        return reversePaymentContext.getReturnAmount() == null ? 0d : reversePaymentContext.getReturnAmount();
    }

    @Override
    Currency getCurrency() {
        return reversePaymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return reversePaymentContext.getErn();
    }

    @Override
    String getDescription() {
        return getTran2Cancel() == null ? null : getTran2Cancel().getDescription();
    }

    @Override
    String getAcquirerCode() {
        // Always null here, while the orphan submit path reads the acquirer code from the context.
        return null;
    }

    @Override
    APIPaymentActionResult submit(Context context) {

        // Works as in a payment: TTK re-submits by RRN under extOperationID with no product or
        // image data, and SOFTPOS reads the transaction back from history.
        if (requireReader()) {
            if (getReaderType() == ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(), extOperationID, 
                    null, null, null, //String paymentProductCode, String paymentProductTextData, String paymentProductImageData, 
                    reversePaymentContext.getAuxData(), //String auxData, 
                    null,//String imagePath, 
                    reversePaymentContext.getReceiptEmail(), 
                    reversePaymentContext.getReceiptPhone(), 
                    reversePaymentContext.getExtID(), 
                    reversePaymentContext.getExtTranData(), 
                    reversePaymentContext.isSuppressSignatureWaiting(),
                    reversePaymentContext.isSkipFiscalization(),
                    reversePaymentContext.getFiscalRouteProfile()
                    );
            else if (getReaderType() == ReaderType.SOFTPOS)
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, getSessionData(), extOperationID));
        }

        PaymentInputType inputType = getInputType();
        String readerType = getReaderTypeString();
        String readerData = getReaderData();
        ReaderInfo readerInfo = getReaderInfo();
        // Swipe-over-chip is sent only for SWIPE input.
        boolean allowSwipeOverChip = isAllowSwipeOverChip() && (inputType == PaymentInputType.SWIPE);
        // For any non-card input, such as cash, the reader type, data and info are dropped, so no
        // reader fields reach the server.
        if (!((inputType == PaymentInputType.SWIPE) || (inputType == PaymentInputType.CHIP) || (inputType == PaymentInputType.NFC))) {
            readerType = null;
            readerData = null;
            readerInfo = null;
        }

        // The orphan check comes before isCNP: an orphan has no original ID to send, so it is
        // reversed by amount and card data alone. A CNP reversal sends the original ID with no
        // reader fields. Otherwise the card-present call sends both. A null action is passed to
        // the server as null.
        if (isOrphan())
            return APIClient.Reverse.submitOrphan(context,
                    getSessionData(),
                    readerType,
                    readerData,
                    readerInfo,
                    allowSwipeOverChip,
                    inputType,
                    reversePaymentContext.getAction(), 
                    reversePaymentContext.getReturnAmountBig(), 
                    reversePaymentContext.getAcquirerCode(), 
                    reversePaymentContext.getAuxData(), 
                    reversePaymentContext.getReceiptEmail(), 
                    reversePaymentContext.getReceiptPhone(), 
                    reversePaymentContext.getExtID(), 
                    reversePaymentContext.getExtTranData(),
                    reversePaymentContext.isSuppressSignatureWaiting(),
                    reversePaymentContext.isSkipFiscalization(),
                    reversePaymentContext.getFiscalRouteProfile()
                    );

        else if (isCNP())
            return APIClient.Reverse.submitCNP(context,
                    getSessionData(),
                    getTran2Cancel().getID(),
                    reversePaymentContext.getAction() == null ? null : reversePaymentContext.getAction().getValue(),
                    isPartial(),
                    reversePaymentContext.getReturnAmountBig(), 
                    reversePaymentContext.getAuxData(), 
                    reversePaymentContext.getReceiptEmail(), 
                    reversePaymentContext.getReceiptPhone(), 
                    reversePaymentContext.getExtID(), 
                    reversePaymentContext.getExtTranData(),
                    reversePaymentContext.isSuppressSignatureWaiting(),
                    reversePaymentContext.isSkipFiscalization(),
                    reversePaymentContext.getFiscalRouteProfile()
                    );

        else
            return APIClient.Reverse.submit(context,
                    getSessionData(),
                    getTran2Cancel().getID(),
                    readerType,
                    readerData,
                    readerInfo,
                    allowSwipeOverChip,
                    inputType,
                    reversePaymentContext.getAction() == null ? null : reversePaymentContext.getAction().getValue(),
                    isPartial(),
                    reversePaymentContext.getReturnAmountBig(), 
                    reversePaymentContext.getAuxData(), 
                    reversePaymentContext.getReceiptEmail(), 
                    reversePaymentContext.getReceiptPhone(), 
                    reversePaymentContext.getExtID(), 
                    reversePaymentContext.getExtTranData(),
                    reversePaymentContext.isSuppressSignatureWaiting(),
                    reversePaymentContext.isSkipFiscalization(),
                    reversePaymentContext.getFiscalRouteProfile()
                    );
    }

    @Override
    Serializable getOperationContext() {
        // Returns the context itself, including the currency and return amount that setTran2Cancel
        // may have filled in.
        return reversePaymentContext;
    }
}
