/*
 * Runs the payment SDK end to end inside a JVM test: a local processing server is started and
 * given one account and three payment options, then the shared PaymentController logs in, takes a
 * cash payment, enables a reader, takes a card payment, prints the history and cancels the card
 * payment. Each payment step is asynchronous: the test clears the done flag, starts the call, then
 * pumps the main looper until the listener sets done from onFinished or onError. The listener also
 * records reader events, which waitFor polls, and answers the card prompt by presenting a swiped
 * card. The steps must run in this order, because the cancel uses the card payment's transaction
 * saved from lastTransaction.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dspread.xpos.QPOSService;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProcessingServer;

/**
 * The SDK as an app uses it: log in, pay in cash, pay by card on the P17 reader, list the
 * history and cancel the card payment. Robolectric stands for the Android host; the processing
 * server and the reader are the stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    private static final String EMAIL = "cashier@shop.example", PASSWORD = "secret";

    /**
     * Robolectric's application object serves as the Context that every SDK call in this test
     * takes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is a process-wide singleton, so the listener and credentials set in run()
     * stay on it for every later call.
     */
    private final PaymentController controller = PaymentController.getInstance();
    /**
     * Set by the listener on onFinished or onError and cleared before each asynchronous call;
     * volatile so the polling loop sees a write made from whichever thread calls the listener.
     */
    private volatile boolean done;
    /**
     * Every reader event reported so far; nothing is ever removed, so waitFor returns at once for
     * an event that was already seen.
     */
    private final Set<ReaderEvent> readerEvents = new HashSet<>();
    /**
     * Transaction of the most recent onFinished; the card step copies it right after its wait,
     * before the cancel's onFinished replaces it.
     */
    private TransactionItem lastTransaction;

    /** The app's listener: it prints what the SDK tells it. */
    private final PaymentControllerListener listener = new PaymentControllerListener() {
        public void onTransactionStarted(String transactionID) { print("started " + transactionID); }
        public void onFinished(PaymentResultContext result) {
            // Stored before done is set, so the waiting caller can read the result as soon as
            // idleUntilDone returns.
            lastTransaction = result.getTransactionItem();
            print("finished: " + describe(lastTransaction));
            // Written last: the volatile write to done makes the lastTransaction write above
            // visible to the loop that reads done.
            done = true;
        }
        public void onError(PaymentError reason, String message, int returnCode) {
            print("error " + reason + " " + message + " (" + returnCode + ")");
            // An error ends the wait the same way as success, so done alone does not tell the two
            // apart; lastTransaction keeps whatever value it had before.
            done = true;
        }
        public void onReaderEvent(ReaderEvent event, Map<String, String> data) {
            print("reader " + event + (data == null ? "" : " " + data));
            // Recorded for waitFor, which checks only whether an event has occurred, not in what
            // order.
            readerEvents.add(event);
            if (event == ReaderEvent.WAITING_FOR_CARD) // the customer swipes the card
                QPOSService.presentCard(QPOSService.Card.swiped("4111111111111111", "3012", "IVANOV/IVAN"));
        }
        // These callbacks answer every prompt at once: application 0, schedules accepted, a failed
        // schedule not retried, cancellation timeouts confirmed, so no step waits on a user.
        public int onSelectApplication(List<String> applications) { return 0; }
        public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount) { return true; }
        public boolean onScheduleCreationFailed(PaymentError reason, String message, int returnCode) { return false; }
        public boolean onCancellationTimeout() { return true; }
        public void onPinRequest() { print("enter PIN"); }
        public void onPinEntered() { print("PIN entered"); }
        public void onAutoConfigUpdate(double currentProgress) { }
        public void onAutoConfigFinished(boolean status, String reason, boolean needsRestart) { }
        public void onBatteryState(double charge) { print("reader battery " + charge + "%"); }
        // Takes the first offered input type; an empty list would make get(0) throw
        // IndexOutOfBoundsException.
        public PaymentInputType onSelectInputType(List<PaymentInputType> availableTypes) { return availableTypes.get(0); }
        public void onSwitchedToCNP() { print("cancelled without the card"); }
        public void onSearchMifareCard(Hashtable<String, String> result) { }
        public void onVerifyMifareCard(boolean success) { }
        public void onWriteMifareCard(boolean success) { }
        public void onReadMifareCard(Hashtable<String, String> result) { }
        public void onOperateMifareCard(Hashtable<String, String> result) { }
        public void onTransferMifareData(String apduResponse) { }
        public void onFinishMifareCard(boolean success) { }
        public void onReturnPowerOnNFCResult(boolean succeeded) { }
        public void onReturnNFCApduResult(boolean succeeded, String apdu, int length) { }
        public void onReturnPowerOffNFCResult(boolean succeeded) { }
    };

    @Test
    public void run() throws Exception {
        ProcessingServer server = ProcessingServer.start();
        // The account and its payment options are registered on the server before the controller
        // logs in with the same email.
        server.addAccount(EMAIL, PASSWORD, 101);
        for (int inputType : new int[]{1, 2, 10}) // manual (card-not-present), swipe, cash
            server.addPaymentOption(EMAIL, "BANK", inputType);

        // The listener is registered before any SDK call, so no callback from the calls below is
        // lost.
        controller.setPaymentControllerListener(listener);
        controller.setCredentials(EMAIL, PASSWORD);
        // auth returns its result directly; the outcome is only printed, and a refused login does
        // not stop the run.
        print("login: " + (controller.auth(context).isValid() ? "ok" : "refused"));

        PaymentContext cash = new PaymentContext();
        cash.setMethod(PaymentMethod.CASH);
        cash.setAmount(150.50);
        cash.setCurrency(Currency.RUB);
        cash.setDescription("Coffee");
        // A cash payment needs no reader, so it runs before the reader is configured.
        run(cash);

        controller.setReaderType(context, ReaderType.P17, "00:11:22:33:44:55");
        controller.enable();
        // Blocks, while pumping the looper, until the reader reports INIT_SUCCESSFULLY or 30
        // seconds pass; the card payment starts either way.
        waitFor(ReaderEvent.INIT_SUCCESSFULLY);
        PaymentContext card = new PaymentContext();
        card.setMethod(PaymentMethod.CARD);
        card.setAmount(420.00);
        card.setCurrency(Currency.RUB);
        card.setDescription("Books");
        run(card);
        // Copied now because the cancel's onFinished will overwrite lastTransaction.
        TransactionItem cardPayment = lastTransaction;

        print("history:");
        for (TransactionItem item : controller.getHistory(context, 0).getTransactions())
            print("  " + describe(item));

        ReversePaymentContext cancel = new ReversePaymentContext();
        cancel.setTransactionID(cardPayment.getID());
        cancel.setAction(PaymentController.ReverseAction.CANCEL);
        // Cleared by hand because reversePayment is not started through run(PaymentContext), which
        // normally clears the flag.
        done = false;
        controller.reversePayment(context, cancel);
        idleUntilDone();

        controller.setReaderType(context, null, null);
        server.stop();
    }

    /**
     * Clearing before startPayment keeps a flag left over from the previous operation from ending
     * this wait at once.
     */
    private void run(PaymentContext payment) throws Exception {
        done = false;
        controller.startPayment(context, payment);
        idleUntilDone();
    }

    /** Runs the app's main loop until the reader reports that event. */
    private void waitFor(ReaderEvent event) {
        // 30-second deadline; the loop returns quietly when it runs out, without failing the test.
        long end = System.currentTimeMillis() + 30000;
        while (!readerEvents.contains(event) && System.currentTimeMillis() < end)
            idle();
    }

    /** The app's main loop: Robolectric delivers the SDK's events when the main looper runs. */
    private void idleUntilDone() {
        // 60-second deadline for a whole operation; on timeout the method returns with done still
        // false.
        long end = System.currentTimeMillis() + 60000;
        while (!done && System.currentTimeMillis() < end)
            idle();
    }

    private static void idle() {
        // Runs every task already queued on Robolectric's main looper, then sleeps 20 ms so work
        // on other threads has time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the calling loops keep polling until their deadline.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One line per transaction; the card part is left out when the item has no card or no masked
     * PAN, as with cash.
     */
    private static String describe(TransactionItem item) {
        return item.getID() + " " + item.getAmount() + " " + item.getInputType()
                + (item.getCard() == null || item.getCard().getPanMasked() == null ? "" : " card " + item.getCard().getPanMasked())
                + " \"" + item.getDescription() + "\"";
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
