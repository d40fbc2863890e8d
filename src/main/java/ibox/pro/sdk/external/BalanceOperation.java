/*
 * Balance inquiry on a card. EMV and NFC are turned off, so of the base's input hooks only swipe
 * stays accepted. submit sends the read card data, the reader type and the acquirer code from the
 * BalanceInquiryContext to APIClient.Balance.inquiry.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class BalanceOperation extends AbstractOperation {
    private BalanceInquiryContext balanceInquiryContext;

    BalanceOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
        super(sessionData);

        this.balanceInquiryContext = balanceInquiryContext;
    }

    @Override
    boolean acceptEMV() {
        return false;
    }

    @Override
    boolean acceptNFC() {
        return false;
    }

    /**
     * A fixed 1, because the base requires every operation to report an amount; submit passes no
     * amount to the inquiry call.
     */
    @Override
    double getAmount() {
        return 1d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return balanceInquiryContext.getCurrency();
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    String getDescription() {
        return null;
    }

    @Override
    String getAcquirerCode() {
        return balanceInquiryContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        return APIClient.Balance.inquiry(context, getSessionData(), null, getReaderTypeString(), getReaderData(), getReaderInfo(), getInputType(), getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return balanceInquiryContext;
    }
}
