/*
 * Checked payment failure that narrows PaymentControllerException, so catching the parent also
 * catches this type.
 */
package ibox.pro.sdk.external;

@SuppressWarnings("unused")
public class PaymentException extends PaymentControllerException {

    public PaymentException() {
    }

    public PaymentException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentException(Throwable throwable) {
        super(throwable);
    }

    public PaymentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
