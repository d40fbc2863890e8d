/*
 * Serializable settings for turning a gift card on or off. The active flag is fixed at
 * construction. Amount, currency, acquirer code and activation ID are set through chaining
 * setters.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class GiftCardActivationContext implements Serializable {
    private final boolean active;

    public GiftCardActivationContext(boolean active) {
        this.active = active;
    }

    public boolean active() {
        return active;
    }

    private BigDecimal amount;

    public GiftCardActivationContext setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    /**
     * A null amount yields ZERO. With a currency set, the amount is cut down to currency.getE()
     * decimal places; for example, 10.999 with getE() of 2 gives 10.99. Without a currency, the
     * amount comes back exactly as set. Scaling happens on every read, so setting the currency
     * after the amount still applies.
     */
    public BigDecimal getAmount() {
        return amount == null
                ? BigDecimal.ZERO
                : currency == null
                ? amount
                : amount.setScale(currency.getE(), RoundingMode.DOWN);
    }

    private PaymentController.Currency currency;

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public GiftCardActivationContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    private String acquirerCode;

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public GiftCardActivationContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    private String activationId;

    public String getActivationId() {
        return activationId;
    }

    public GiftCardActivationContext setActivationId(String activationId) {
        this.activationId = activationId;
        return this;
    }
}
