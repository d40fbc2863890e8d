package ibox.pro.sdk.external;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Records every listener callback as a Call (method name and arguments) and answers the
 * questions the SDK asks with the values a test sets. The awaits idle the main looper, where
 * Robolectric holds the SDK's callbacks.
 */
public class RecordingListener implements PaymentControllerListener {
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }

    public final List<Call> calls = new ArrayList<>();

    /** Answers to the SDK's questions. */
    public int applicationIndex = 0;
    public boolean confirmSchedule = true;
    public boolean retryScheduleCreation = false;
    public boolean retryAsReturn = true;
    public PaymentInputType inputType = null;

    /** The arguments of the questions asked. */
    public List<String> applicationsOffered;
    public List<Map.Entry<Date, Double>> scheduleOffered;
    public List<PaymentInputType> inputTypesOffered;

    private synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                result.add(call);
        return result;
    }

    public synchronized Call last(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public synchronized boolean hasReaderEvent(ReaderEvent event) {
        return readerEvent(event) != null;
    }

    /** The data of the last reader event of that kind, or null when none came. */
    public synchronized Call readerEvent(ReaderEvent event) {
        Call result = null;
        for (Call call : calls("onReaderEvent"))
            if (call.arg(0) == event)
                result = call;
        return result;
    }

    public synchronized void clear() {
        calls.clear();
    }

    public interface Condition {
        boolean met();
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public void await(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out; calls so far: " + calls);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the named callback and returns its last call. */
    public Call await(final String name) {
        await(new Condition() {
            @Override
            public boolean met() {
                return last(name) != null;
            }
        }, 30000);
        return last(name);
    }

    public Call awaitReaderEvent(final ReaderEvent event) {
        await(new Condition() {
            @Override
            public boolean met() {
                return hasReaderEvent(event);
            }
        }, 30000);
        return readerEvent(event);
    }

    /** Waits until the operation ends and returns its result; fails on an error. */
    public PaymentResultContext awaitFinished() {
        await(new Condition() {
            @Override
            public boolean met() {
                return last("onFinished") != null || last("onError") != null;
            }
        }, 30000);
        if (last("onFinished") == null)
            fail("finished with an error: " + last("onError"));
        return (PaymentResultContext) last("onFinished").arg(0);
    }

    /** Waits for an error and returns its reason, message and code; fails when the operation finished. */
    public Call awaitError() {
        await(new Condition() {
            @Override
            public boolean met() {
                return last("onFinished") != null || last("onError") != null;
            }
        }, 30000);
        if (last("onError") == null)
            fail("finished without an error: " + last("onFinished"));
        return last("onError");
    }

    @Override
    public void onTransactionStarted(String transactionID) {
        record("onTransactionStarted", transactionID);
    }

    @Override
    public void onFinished(PaymentResultContext result) {
        record("onFinished", result);
    }

    @Override
    public void onError(PaymentError reason, String message, int returnCode) {
        record("onError", reason, message, returnCode);
    }

    @Override
    public void onReaderEvent(ReaderEvent event, Map<String, String> data) {
        record("onReaderEvent", event, data);
    }

    @Override
    public int onSelectApplication(List<String> applications) {
        applicationsOffered = applications;
        record("onSelectApplication", applications);
        return applicationIndex;
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount) {
        scheduleOffered = schedule;
        record("onConfirmSchedule", schedule, totalAmount);
        return confirmSchedule;
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentError reason, String message, int returnCode) {
        record("onScheduleCreationFailed", reason, message, returnCode);
        return retryScheduleCreation;
    }

    @Override
    public boolean onCancellationTimeout() {
        record("onCancellationTimeout");
        return retryAsReturn;
    }

    @Override
    public void onPinRequest() {
        record("onPinRequest");
    }

    @Override
    public void onPinEntered() {
        record("onPinEntered");
    }

    @Override
    public void onAutoConfigUpdate(double currentProgress) {
        record("onAutoConfigUpdate", currentProgress);
    }

    @Override
    public void onAutoConfigFinished(boolean status, String reason, boolean needsRestart) {
        record("onAutoConfigFinished", status, reason, needsRestart);
    }

    @Override
    public void onBatteryState(double charge) {
        record("onBatteryState", charge);
    }

    @Override
    public PaymentInputType onSelectInputType(List<PaymentInputType> availableTypes) {
        inputTypesOffered = availableTypes;
        record("onSelectInputType", availableTypes);
        return inputType;
    }

    @Override
    public void onSwitchedToCNP() {
        record("onSwitchedToCNP");
    }

    @Override
    public void onSearchMifareCard(Hashtable<String, String> result) {
        record("onSearchMifareCard", result);
    }

    @Override
    public void onVerifyMifareCard(boolean success) {
        record("onVerifyMifareCard", success);
    }

    @Override
    public void onWriteMifareCard(boolean success) {
        record("onWriteMifareCard", success);
    }

    @Override
    public void onReadMifareCard(Hashtable<String, String> result) {
        record("onReadMifareCard", result);
    }

    @Override
    public void onOperateMifareCard(Hashtable<String, String> result) {
        record("onOperateMifareCard", result);
    }

    @Override
    public void onTransferMifareData(String apduResponse) {
        record("onTransferMifareData", apduResponse);
    }

    @Override
    public void onFinishMifareCard(boolean success) {
        record("onFinishMifareCard", success);
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean succeeded) {
        record("onReturnPowerOnNFCResult", succeeded);
    }

    @Override
    public void onReturnNFCApduResult(boolean succeeded, String apdu, int length) {
        record("onReturnNFCApduResult", succeeded, apdu, length);
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean succeeded) {
        record("onReturnPowerOffNFCResult", succeeded);
    }
}
