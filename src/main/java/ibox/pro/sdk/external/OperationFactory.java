/*
 * Chooses the operation class for a context. Java picks the overload from the argument's static
 * type, so each context type maps directly to one operation class. PaymentContext is the
 * exception: it is checked at run time and becomes a ScheduleOperation when it is a
 * RegularPaymentContext, otherwise a PaymentOperation.
 */
package ibox.pro.sdk.external;

class OperationFactory {
    /**
     * The instanceof check matters because a RegularPaymentContext held in a PaymentContext
     * variable would otherwise pick this overload and become a plain PaymentOperation.
     */
    static AbstractOperation getOperation(SessionData sessionData, PaymentContext paymentContext) {
        if (paymentContext instanceof RegularPaymentContext) {
            return getOperation(sessionData, (RegularPaymentContext)paymentContext);
        } else {
            return new PaymentOperation(sessionData, paymentContext);
        }
    }

    static AbstractOperation getOperation(SessionData sessionData, RegularPaymentContext paymentContext) {
        return new ScheduleOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, ReversePaymentContext paymentContext) {
        return new ReverseOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, AttachCardContext attachCardContext) {
        return new AttachCardOperation(sessionData, attachCardContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
        return new BalanceOperation(sessionData, balanceInquiryContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, GiftCardActivationContext activationContext) {
        return new GiftCardActivationOperation(sessionData, activationContext);
    }
}
