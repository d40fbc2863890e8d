/*
 * Exception for failed operations that can carry a numeric error code; without one, the code stays
 * -1.
 */
package ibox.pro.sdk.external;

import java.util.Locale;

/**
 * Исключительная ситуация при проведении операций
 *
 */
public class ProcessingException extends PaymentControllerException {

    private int errorCode  = -1;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(int errorCode, String message) {
        // For example, (42, "Declined") gives the message "Declined(42)"; Locale.ENGLISH keeps the
        // number formatting fixed.
        super(String.format(Locale.ENGLISH, "%s(%d)", message, errorCode));
        this.errorCode = errorCode;
    }

    /**
     * Получение кода ошибки
     * @return int
     */
    public int getErrorCode() {
        return errorCode;
    }
}
