/*
 * Checked exception for payment controller failures; its four constructors pass the message and
 * cause unchanged to Exception.
 */
package ibox.pro.sdk.external;

@SuppressWarnings("unused")
public class PaymentControllerException extends Exception {

    public PaymentControllerException() {
        super();
    }
    public PaymentControllerException(String detailMessage) {
        super(detailMessage);
    }
    public PaymentControllerException(Throwable throwable) {
        super(throwable);
    }
    public PaymentControllerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
