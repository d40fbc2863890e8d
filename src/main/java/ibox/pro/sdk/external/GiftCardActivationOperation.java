/*
 * Activates or deactivates a gift card. EMV and NFC are turned off, leaving only swipe among the
 * base's input hooks. submit sends the active flag, the amount, the reader data and the activation
 * ID from the GiftCardActivationContext to APIClient.GiftCard.activate.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

public class GiftCardActivationOperation extends AbstractOperation {

    private GiftCardActivationContext activationContext;

    GiftCardActivationOperation(SessionData sessionData, GiftCardActivationContext activationContext) {
        super(sessionData);

        this.activationContext = activationContext;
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
     * When active, returns the context's amount, already truncated to the currency's decimals and
     * zero if unset; otherwise returns a fixed 1. submit passes this same value, so a deactivation
     * sends 1.
     */
    @Override
    double getAmount() {
        return activationContext.active()
                ? activationContext.getAmount().doubleValue()
                : 1d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return activationContext.getCurrency();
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
        return activationContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        return APIClient.GiftCard.activate(
                context,
                getSessionData(),
                null,
                activationContext.active(),
                getAmount(),
                getReaderTypeString(),
                getReaderData(),
                getReaderInfo(),
                getInputType(),
                getAcquirerCode(),
                activationContext.getActivationId());
    }

    @Override
    Serializable getOperationContext() {
        return activationContext;
    }
}
