/*
 * Serializable holder of the currency and acquirer code for a balance inquiry, with chaining
 * setters; package-private, so only code in this package builds it.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;

class BalanceInquiryContext implements Serializable {
    private PaymentController.Currency currency;
    private String acquirerCode;

    PaymentController.Currency getCurrency() {
        return currency;
    }

    BalanceInquiryContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    String getAcquirerCode() {
        return acquirerCode;
    }

    BalanceInquiryContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }
}
