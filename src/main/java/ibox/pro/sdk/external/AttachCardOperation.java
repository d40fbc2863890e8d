/*
 * Links a card to the account. When the reader flow sets the input type and reader data, they are
 * written both to the base operation and to the AttachCardContext. submit then sends the card data
 * to APIClient.LinkedCard.Create unless the operation is deferred. The amount is a fixed 1, with
 * no ERN or description.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

class AttachCardOperation extends AbstractOperation {

    private AttachCardContext attachCardContext;

    AttachCardOperation(SessionData sessionData, AttachCardContext attachCardContext) {
        super(sessionData);

        this.attachCardContext = attachCardContext;
    }

    /**
     * Both setter overrides write to the base first and then the context, so getOperationContext
     * returns a context that holds the latest card read.
     */
    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        super.setInputType(inputType);
        attachCardContext.setInputType(inputType);
    }

    @Override
    void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        super.setReaderData(readerType, readerInfo, readerData);
        attachCardContext.setReaderData(readerType, readerInfo, readerData);
    }

    /**
     * True only if the caller asked for deferral and the current reader type supports offline use.
     * For example, deferred set to true with a reader whose offlineSupported() is false gives
     * false, so submit calls the server at once.
     */
    @Override
    boolean isDeferred() {
        return attachCardContext.isDeferred() && getReaderType() != null && getReaderType().offlineSupported();
    }

    @Override
    boolean requireReader() {
        return true;
    }

    @Override
    double getAmount() {
        return 1d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return attachCardContext.getCurrency();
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
        return attachCardContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // A deferred attach returns null without a server call, and the card data stays in the
        // context.
        if (isDeferred())
            return null;
        else
            return APIClient.LinkedCard.Create(context, getSessionData(), getAccountID(), getReaderTypeString(), getReaderData(), getReaderInfo(), getInputType(), attachCardContext.getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return attachCardContext;
    }
}
