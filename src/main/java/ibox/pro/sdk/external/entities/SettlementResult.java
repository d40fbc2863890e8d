/*
 * Plain serializable holder of a settlement outcome: a success flag, an error code and an error
 * message, filled in through setters.
 */
package ibox.pro.sdk.external.entities;

import java.io.Serializable;

/**
 * Outcome of a terminal settlement (TTK): unsuccessful until the terminal answers.
 */
public class SettlementResult implements Serializable {
    private static final long serialVersionUID = 4410517240952265735L;

    private boolean success;
    /**
     * 0 and null until set; nothing here ties them to the success flag.
     */
    private int errorCode;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
