/*
 * Drives an external payment app through activity intents and collects its answers from
 * broadcasts. getInstance returns the single instance, and start registers PaymentEventReceiver.
 * sale, void_, refund and createLinkedCard then launch the app and block on mOperationMonitor
 * until the receiver stores mOperationResult and notifies, or until the timeout. Auto-config and
 * registration do not block; their outcomes go to the ReaderListener and the RegistrationCallback.
 * setCustomReaderParams must come before setSettings for its access code to apply, and start needs
 * a listener set first.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.RegistrationCallback;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class SoftposReader implements IExternalAppReaderHandler {
    /**
     * Action names and extra keys of the broadcasts the external app sends back. Notification
     * holds the event name (STARTED, READER_EVENT, FINISHED or ERROR), Data holds a transaction ID
     * or an error message, and ErrorCode is an int read with a default of 0.
     */
    static class Broadcast {
        public static final String ActionPayment = "com.tap2go.softpos.payment.NOTIFICATION";
        public static final String ActionConfig = "com.tap2go.softpos.config.NOTIFICATION";
        public static final String ActionAttach = "com.tap2go.softpos.attach.NOTIFICATION";
        public static final String ActionRegistration = "com.tap2go.softpos.registration.NOTIFICATION";

        private static final String STARTED = "STARTED";
        private static final String READER_EVENT = "READER_EVENT";
        private static final String FINISHED = "FINISHED";
        private static final String ERROR = "ERROR";

        static final String Notification = "Notification";
        static final String Data = "Data";
        static final String ErrorCode = "ErrorCode";

        private static final class RegistrationDetails {
            private static final String AccessCode = "AccessCode";
        }

        public static final class OperationDetails {
            public static final String PANHash = "PANHash";
        }

        /**
         * Bundle extra of a registration FINISHED broadcast; when its AccessCode entry is present,
         * it replaces Data.
         */
        private static final String RegDetails = "RegistrationDetails";
        /**
         * Bundle extra of a payment broadcast; its PANHash entry goes into the sale result.
         */
        public static final String OpDetails = "OperationDetails";
    }

    /**
     * Extra keys and actions of the intents this class sends to open the external app's screens.
     * The shared keys at the top are reused by the payment, reverse, attach, config and
     * registration intents.
     */
    private static class Actions {
        static final String Login = "Login";
        static final String SecretKey = "SecretKey";
        static final String AccessCode = "AccessCode";

        static final String Amount = "Amount";
        static final String Currency = "Currency";
        static final String Description = "Description";
        static final String Purchases = "Purchases";
        static final String ReceiptEmail = "ReceiptEmail";
        static final String ReceiptPhone = "ReceiptPhone";
        static final String ExtID = "ExtID";
        static final String SuppressSignatureWarning = "SuppressSignatureWarning";
        static final String SkipFiscalization = "SkipFiscalization";
        static final String ErrorMessage = "ErrorMessage";
        static final String TranID = "TranID";

        static class Payment {
            static final String Action = "com.tap2go.softpos.acceptpayment";

            static final String ProductCode = "ProductCode";
            static final String ProductTextData = "ProductTextData";
            static final String ProductImageData = "ProductImageData";
        }

        static class Reverse {
            static final String Action = "com.tap2go.softpos.reversepayment";
            static final String TranID = "TranID";
            static final String Mode = "Mode";
        }

        static class Config {
            static final String Action = "com.tap2go.softpos.config";
        }

        static class Attach {
            public static final String Action = "com.tap2go.softpos.attach.new";
        }

        public static class Registration {
            public static final String Action = "com.tap2go.softpos.registration";
        }
    }

    //region Singleton
    private static final String APP_ID = "com.tap2go.softpos";
    /**
     * Double-checked locking: the volatile instance lets the unsynchronized first check see a
     * fully built object, and the second check inside the lock stops two threads from both
     * constructing one. The context from the first call is kept, and later arguments are ignored.
     */
    public static SoftposReader getInstance(Context context) {
        if(instance == null) {
            synchronized (SoftposReader.class) {
                if(instance == null)
                    instance = new SoftposReader(context);
            }
        }
        return instance;
    }
    /**
     * Milliseconds a blocking operation waits for a broadcast: 180000 ms is three minutes.
     */
    private static final int OPERATION_TIMEOUT = 180000;
    private static volatile SoftposReader instance;
    //endregion

    //region Fields
    private Context mContext;
    private Settings mSettings;
    private ReaderListener mReaderListener;

    /**
     * Set by start and cleared by stop and pause. Payment, config and attach broadcasts are
     * handled only while it is true, and isConnected reports it.
     */
    private static volatile boolean mRunning;
    private PaymentEventReceiver softposReceiver = new PaymentEventReceiver();
    /**
     * Guards against registering or unregistering the receiver twice. subscribe and unSubscribe
     * are synchronized, so the check and the change happen together.
     */
    private volatile boolean mSubscribed;

    /**
     * Lock and condition shared by the blocking operations and the receiver. An operation clears
     * the result, launches the app and waits; the receiver sets mOperationResult and calls
     * notifyAll under the same lock.
     */
    private final Object mOperationMonitor = new Object();
    private PaymentOperationResult mOperationResult;
    private volatile boolean mOperationCancelled;

    private RegistrationCallback registrationCallback;
    /**
     * Read only by setSettings, so it must be set before settings are applied.
     */
    private Hashtable<String, Object> customReaderParams;
    //endregion

    //region Constructors
    private SoftposReader(Context context) {
        mContext = context;
    }
    //endregion

    //region Properties
    private Context getContext() {
        return mContext;
    }

    private boolean isRunning() {
        return mRunning;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }
    //endregion

    //region Public
    public synchronized void subscribe() {
        if(!mSubscribed) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Broadcast.ActionPayment);
            intentFilter.addAction(Broadcast.ActionConfig);
            intentFilter.addAction(Broadcast.ActionAttach);
            intentFilter.addAction(Broadcast.ActionRegistration);
            // All four actions go to one receiver, which dispatches by action name.
            mContext.registerReceiver(softposReceiver, intentFilter);
            mSubscribed = true;
        }
    }

    public synchronized void unSubscribe() {
        if(mSubscribed) {
            mContext.unregisterReceiver(softposReceiver);
            mSubscribed = false;
        }
    }
    //endregion

    //region Override methods
    @Override
    public void start() {
        // With no listener, nothing happens and the reader stays not running. With one, the
        // connection and a successful init are reported at once, with no work done between
        // onStartInit and onStopInit(true, null).
        if(mReaderListener != null) {
            Context context = getContext();
            if(context != null) {
                mRunning = true;
                subscribe();

                mReaderListener.onConnectionChanged(true);
                mReaderListener.onStartInit();
                mReaderListener.onStopInit(true, null);
            } else mReaderListener.onConnectionChanged(false);
        }
    }

    @Override
    public void stop() {
        // Unregisters only when registered and a context exists; the running flag is cleared
        // either way.
        if(isSubscribed()) {
            Context context = getContext();
            if(context != null) {
                unSubscribe();
            }
        }
        mRunning = false;
    }

    @Override
    public void pause() {
        // Only clears the flag. The receiver stays registered, so later payment broadcasts are
        // ignored while registration broadcasts are still handled.
        mRunning = false;
    }

    @Override
    public boolean isConnected() {
        return mRunning;
    }

    @Override
    public void setListener(ReaderListener readerListener) {
        mReaderListener = readerListener;
    }

    @Override
    public boolean setSettings(ISettings settings) {
        // Other ISettings types are rejected with false, and the previous settings are kept.
        // Accepted settings take the AccessCode from customReaderParams, if it holds one,
        // overwriting any value already set.
        if(settings instanceof Settings) {
            mSettings = (Settings)settings;
            mSettings.updateFromCustomParams(customReaderParams);
            return true;
        }
        return false;
    }

    @Override
    public ISettings getSettings() {
        return mSettings;
    }

    @Override
    public PaymentOperationResult sale(PaymentContext paymentContext) {
        // Returns null, not a failed result, when start has not run or after pause or stop.
        if(!isRunning()) return null;
        // The monitor is held while the result is reset and the intent is sent, so a broadcast's
        // result cannot be written in between. The wait below then releases the monitor for the
        // receiver.
        synchronized(mOperationMonitor) {
            Context context = getContext();
            if(context != null) {
                // The previous result must be cleared because both the wait condition and the
                // returned value read this field.
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Payment.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                if(paymentContext != null) {
                    intent.putExtra(Actions.Amount, paymentContext.getAmount());
                    intent.putExtra(Actions.Currency, paymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Description, paymentContext.getDescription());
                    // Purchases is always sent as a string; with no aux data it is empty rather
                    // than missing.
                    intent.putExtra(Actions.Purchases, paymentContext.getAuxData() == null ? "" : paymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, paymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, paymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, paymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, paymentContext.isSuppressSignatureWaiting());
                    intent.putExtra(Actions.SkipFiscalization, paymentContext.isSkipFiscalization());
                    // Product extras are sent only with a non-empty product code, and text data is
                    // added only when present.
                    if(StringUtils.isNotEmpty(paymentContext.getPaymentProductCode())) {
                        intent.putExtra(Actions.Payment.ProductCode, paymentContext.getPaymentProductCode());
                        if(paymentContext.getPaymentProductTextData() != null) {
                            intent.putExtra(Actions.Payment.ProductTextData, paymentContext.getPaymentProductTextData());
                        }
                        if(paymentContext.getPaymentProductImageData() != null) {
                        }
                    }
                }
                // Utils.isAccessible decides whether the app can take the intent. When it cannot,
                // the listener hears a lost connection, and execution continues to the wait below.
                if(Utils.isAccessible(context, intent)) context.startActivity(intent);
                else if(mReaderListener != null) mReaderListener.onConnectionChanged(false);

                // the result is delivered by the softpos app via broadcast
                if(mOperationResult == null && !mOperationCancelled)
                    try {
                        // wait releases mOperationMonitor so the receiver can store the result,
                        // and it returns on notifyAll or after the timeout. Receivers registered
                        // this way run on the main thread, so calling sale on the main thread
                        // would hold off the broadcast until the timeout.
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch(InterruptedException e) {
                        // Restores the interrupt flag so callers can see it; the current result,
                        // possibly null, is then returned.
                        Thread.currentThread().interrupt();
                    }
                // After a timeout, mOperationResult is still null, so null is returned. A failed
                // result is built only when the cancelled flag is set or the context is null.
                if(!mOperationCancelled)
                    return mOperationResult;
            }
        } return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Shared body of void_ and refund, which differ only in the Mode extra, set to the action's
     * enum name. It follows the same reset, launch and wait steps as sale.
     */
    private PaymentOperationResult reverse(ReversePaymentContext reversePaymentContext, PaymentController.ReverseAction action) {
        if(!isRunning()) return null;
        synchronized(mOperationMonitor) {
            Context context = getContext();
            if(context != null) {
                mOperationResult = null;

                mOperationCancelled = false;
                Intent intent = new Intent(Actions.Reverse.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                if(reversePaymentContext != null) {
                    intent.putExtra(Actions.Reverse.TranID, reversePaymentContext.getTransactionID());
                    // void_ and refund always pass a constant here, so action is non-null on these
                    // paths.
                    intent.putExtra(Actions.Reverse.Mode, action.name());
                    intent.putExtra(Actions.Amount, reversePaymentContext.getReturnAmount());
                    intent.putExtra(Actions.Currency, reversePaymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Purchases, reversePaymentContext.getAuxData() == null ? "" : reversePaymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, reversePaymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, reversePaymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, reversePaymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, reversePaymentContext.isSuppressSignatureWaiting());
                    intent.putExtra(Actions.SkipFiscalization, reversePaymentContext.isSkipFiscalization());
                }
                if(Utils.isAccessible(context, intent)) context.startActivity(intent);
                else if(mReaderListener != null) mReaderListener.onConnectionChanged(false);

                if(mOperationResult == null && !mOperationCancelled)
                    try {
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch(InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                if(!mOperationCancelled)
                    return mOperationResult;
            }
        } return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    @Override
    public PaymentOperationResult void_(ReversePaymentContext reversePaymentContext) {
        // Uses CANCEL mode; refund passes RETURN, and both go through reverse.
        return reverse(reversePaymentContext, PaymentController.ReverseAction.CANCEL);
    }

    @Override
    public PaymentOperationResult refund(ReversePaymentContext reversePaymentContext) {
        return reverse(reversePaymentContext, PaymentController.ReverseAction.RETURN);
    }

    @Override
    public PaymentOperationResult createLinkedCard(AttachCardContext attachCardContext) {
        // Same blocking flow as sale, but the intent carries only credentials and currency, and
        // the result comes from attach broadcasts without a PAN hash.
        if(!isRunning()) return null;
        synchronized(mOperationMonitor) {
            Context context = getContext();
            if(context != null) {
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Attach.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                intent.putExtra(Actions.Currency, attachCardContext.getCurrency().getCode());
                if(Utils.isAccessible(context, intent)) context.startActivity(intent);
                else if(mReaderListener != null) mReaderListener.onConnectionChanged(false);

                if(mOperationResult == null && !mOperationCancelled)
                    try {
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch(InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                if(!mOperationCancelled)
                    return mOperationResult;
            }
        } return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Launches the configuration screen and returns without waiting. Completion arrives later as a
     * config broadcast handled by onConfigBroadcastReceived. Any failure to launch, including the
     * reader not running, goes to onAutoConfigError.
     */
    public void startAutoConfig() {
        Context context = getContext();
        if(context != null && isRunning()) {
            Intent intent = new Intent(Actions.Config.Action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(mSettings != null) {
                intent.putExtra(Actions.Login, mSettings.getLogin());
                intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
            }
            if(Utils.isAccessible(context, intent)) context.startActivity(intent);
            else if(mReaderListener != null) mReaderListener.onAutoConfigError();
        } else if(mReaderListener != null) mReaderListener.onAutoConfigError();
    }

    public void startRegistration(RegistrationCallback registrationCallback) {
        Context context = getContext();
        // The callback is stored before the context check so both the failure path and later
        // broadcasts can reach it.
        this.registrationCallback = registrationCallback;
        if(context != null) {
            // Subscribes even when start was never called, so the registration broadcast can
            // arrive. onRegistrationBroadcastReceived unsubscribes again if the reader is still
            // not running.
            subscribe();

            Intent intent = new Intent(Actions.Registration.Action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(mSettings != null) {
                intent.putExtra(Actions.Login, mSettings.getLogin());
                // Registration sends the secret key instead of the access code; the access code
                // comes back in the FINISHED broadcast.
                intent.putExtra(Actions.SecretKey, mSettings.getSecretKey());
            }
            if(Utils.isAccessible(context, intent))
                context.startActivity(intent);
            else {
                // softpos app is not installed: open its store page
                try {
                    // The market URI needs a store app to handle it; without one,
                    // ActivityNotFoundException switches to the store's web page in a browser.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_ID)));
                } catch(ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_ID)));
                }
            }
        }
        else if(this.registrationCallback != null)
            registrationCallback.onFailed(null);
    }

    public SoftposReader setCustomReaderParams(Hashtable<String, Object> customReaderParams) {
        this.customReaderParams = customReaderParams;
        return this;
    }
    //endregion

    //region Private
    private class PaymentEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless PaymentController currently uses the SOFTPOS reader
            // type.
            if(PaymentController.getInstance().getReaderType() != PaymentController.ReaderType.SOFTPOS) return;
            if(intent != null && StringUtils.isNotEmpty(intent.getAction())) {
                final String event = intent.getStringExtra(Broadcast.Notification);
                // A broadcast without a Notification event name is ignored.
                if(StringUtils.isNotEmpty(event)) {
                    String data = intent.getStringExtra(Broadcast.Data);
                    int errorCode = intent.getIntExtra(Broadcast.ErrorCode, 0);
                    // Payment, config and attach events need the running flag. Registration,
                    // checked below, does not, since it can run before start.
                    if(isRunning()) {
                        if(intent.getAction().equals(Broadcast.ActionPayment)) {
                            Bundle additionalData = intent.getBundleExtra(Broadcast.OpDetails);
                            onPaymentBroadcastReceived(event, data, errorCode, additionalData);
                        }
                        else if(intent.getAction().equals(Broadcast.ActionConfig))
                            onConfigBroadcastReceived(event, data, errorCode);
                        else if(intent.getAction().equals(Broadcast.ActionAttach))
                            onAttachBroadcastReceived(event, data, errorCode);
                    }
                    if(intent.getAction().equals(Broadcast.ActionRegistration)) {
                        if(Broadcast.FINISHED.equals(event)) {
                            // getString with data as the default keeps the Data extra when the
                            // bundle lacks AccessCode.
                            final Bundle registrationDetails = intent.getBundleExtra(Broadcast.RegDetails);
                            if(registrationDetails != null) {
                                data = registrationDetails.getString(Broadcast.RegistrationDetails.AccessCode, data);
                            }
                        }
                        // Called for every registration event, including STARTED, which reaches no
                        // callback but can still unsubscribe.
                        onRegistrationBroadcastReceived(event, data);
                    }
                }
            }
        }
    }

    private void onPaymentBroadcastReceived(String event, @Nullable String data, int errorCode, @Nullable Bundle additionalData) {
        // With no listener set, results are dropped and the waiting operation runs to the timeout.
        if(mReaderListener != null) {
            // STARTED and READER_EVENT only mark progress and leave the waiting operation blocked.
            switch(event) {
                case Broadcast.STARTED:
                case Broadcast.READER_EVENT:
                    break;
                case Broadcast.FINISHED:
                    synchronized(mOperationMonitor) {
                        // Success depends only on data holding a non-empty transaction ID:
                        // FINISHED with empty data yields a failed result with no error message.
                        mOperationResult = (PaymentOperationResult) new IExternalAppReaderHandler.PaymentOperationResult()
                                .setResultTranID(data)
                                .setPanHash(additionalData == null ? null : additionalData.getString(Broadcast.OperationDetails.PANHash))
                                .setSuccess(StringUtils.isNotEmpty(data));
                        mOperationMonitor.notifyAll();
                    }
                    break;
                case Broadcast.ERROR:
                    synchronized(mOperationMonitor) {
                        // Here data is the error message, and errorCode is 0 when the app sent
                        // none.
                        mOperationResult = (PaymentOperationResult) new IExternalAppReaderHandler.PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(data)
                                .setErrorCode(errorCode);
                        mOperationMonitor.notifyAll();
                    }
                    break;
            }
        }
    }

    private void onConfigBroadcastReceived(String event, @Nullable String data, int errorCode) {
        if(mReaderListener != null) {
            switch(event) {
                case Broadcast.FINISHED:
                    // data and errorCode are not passed on; the listener always gets an empty
                    // string and false.
                    mReaderListener.onAutoConfigFinished("", false);
                    break;
                case Broadcast.ERROR:
                    mReaderListener.onAutoConfigError();
                    break;
            }
        }
    }

    private void onAttachBroadcastReceived(String event, @Nullable String data, int errorCode) {
        if(mReaderListener != null) {
            switch(event) {
                case Broadcast.FINISHED:
                    synchronized(mOperationMonitor) {
                        // Same rule as for payments: success means non-empty data, but no PAN hash
                        // is read.
                        mOperationResult = (PaymentOperationResult) new IExternalAppReaderHandler.PaymentOperationResult()
                                .setResultTranID(data)
                                .setSuccess(StringUtils.isNotEmpty(data));
                        mOperationMonitor.notifyAll();
                    }
                    break;
                case Broadcast.ERROR:
                    synchronized(mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new IExternalAppReaderHandler.PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(data)
                                .setErrorCode(errorCode);
                        mOperationMonitor.notifyAll();
                    }
                    break;
            }
        }
    }

    private void onRegistrationBroadcastReceived(String event, @Nullable String data) {
        // Undoes the subscribe done by startRegistration when start has not been called, so the
        // receiver is not left registered.
        if(!isRunning())
            unSubscribe();
        if(registrationCallback != null) {
            switch(event) {
                case Broadcast.FINISHED:
                    registrationCallback.onFinished(data);
                    break;
                case Broadcast.ERROR:
                    registrationCallback.onFailed(data);
                    break;
            }
        }
    }
    //endregion
}
