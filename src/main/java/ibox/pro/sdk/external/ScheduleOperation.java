/*
 * Wraps a regular-payment context as an operation that either asks the server for the planned
 * schedule steps or submits the schedule itself. Most answers are read live from the held
 * RegularPaymentContext, so changes made to it after construction show up in later calls. A caller
 * would use requestSteps to preview the steps, then setStepsConfirmed(true); isPrepared is also
 * true at once when the context is managed, with no confirmation. Submit sends the schedule fields
 * together with the card-reader data gathered by the base operation.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class ScheduleOperation extends AbstractOperation {
	/**
	 * Held by reference, not copied; getContext and getOperationContext hand out this same object.
	 */
	private RegularPaymentContext regPaymentContext;
	/**
	 * Starts false and is changed only through setStepsConfirmed.
	 */
	private boolean stepsConfirmed;

	ScheduleOperation(SessionData sessionData, RegularPaymentContext regPaymentContext) {
		super(sessionData);
		this.regPaymentContext = regPaymentContext;
	}

	RegularPaymentContext getContext() {
		return this.regPaymentContext;
	}

	@Override
	double getAmount() {
		return 1;
	}

	@Override
	PaymentController.Currency getCurrency() {
		return regPaymentContext.getCurrency();
	}

	@Override
	int getERN() {
		return 0;
	}

	@Override
	String getDescription() {
		return null;
	}

	/**
	 * Builds the schedule-step request only from the context's repeat settings and amount; no
	 * reader data is sent at this stage.
	 */
	APIClient.APIScheduleStepResult requestSteps(Context context) {
		return APIClient.Schedule.Step.get(context, getSessionData(),
				regPaymentContext.getRepeatType(), regPaymentContext.getAmount(), regPaymentContext.getMonth(),
				regPaymentContext.getMonth(), regPaymentContext.getDay(), regPaymentContext.getHour(),
				regPaymentContext.getMinute(), regPaymentContext.getStartDate(), regPaymentContext.getEndDate(),
				regPaymentContext.getDayOfWeek(), regPaymentContext.getArbitraryDays(),
				regPaymentContext.getRepeatCount(), regPaymentContext.getEndType());
	}

	boolean isStepsConfirmed() {
		return stepsConfirmed;
	}

	void setStepsConfirmed(boolean stepsConfirmed) {
		this.stepsConfirmed = stepsConfirmed;
	}

	/**
	 * Either condition is enough: a managed context counts as prepared even if the steps were
	 * never confirmed.
	 */
	boolean isPrepared() {
		return isStepsConfirmed() || regPaymentContext.isManaged();
	}

    @Override
    String getAcquirerCode() {
        return regPaymentContext.getAcquirerCode();
    }

    @Override
	APIPaymentActionResult submit(Context context) {
		// The argument order must match APIClient.Schedule.submit exactly, since many neighbouring
		// parameters share a type and a swap would still compile.
		return APIClient.Schedule.submit(context, getSessionData(), regPaymentContext.getAmount(),
				regPaymentContext.getDescription(), getInputType(), getReaderTypeString(), getReaderData(),
				getReaderInfo(), regPaymentContext.getReceiptEmail(), regPaymentContext.getReceiptPhone(),
				regPaymentContext.getImagePath(), regPaymentContext.getRepeatType(), regPaymentContext.getMonth(),
				regPaymentContext.getMonth(), regPaymentContext.getDay(), regPaymentContext.getHour(),
				regPaymentContext.getMinute(), regPaymentContext.getStartDate(), regPaymentContext.getEndDate(),
				regPaymentContext.getDayOfWeek(), regPaymentContext.getArbitraryDays(), regPaymentContext.getRepeatCount(),
				regPaymentContext.getEndType(), regPaymentContext.getPaymentProductCode(),
				regPaymentContext.getPaymentProductTextData(), regPaymentContext.getPaymentProductImageData(),
				regPaymentContext.getExtID(), regPaymentContext.getExtTranData());
	}

	@Override
	java.io.Serializable getOperationContext() {
		return regPaymentContext;
	}
}
