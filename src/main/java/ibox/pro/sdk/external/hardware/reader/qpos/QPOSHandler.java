/*
 * Adapts a Bluetooth card reader driven through QPOSService to the IReaderHandler interface, and
 * turns the service's callbacks into ReaderListener notifications. start() registers this object
 * as the service listener on a background Handler and begins a delayed connect; once the reader
 * connects, the handler asks for its id, then its info, and reports onStopInit. Card reads begin
 * in requestCardInternal, which picks a trade mode from the accept flags and calls doCheckCard;
 * onDoTradeResult then dispatches swipe, insert and tap results. Chip transactions continue
 * through reader callbacks for amount, application choice, online authorisation, batch data and
 * the final result. The volatile isStopped and isPaused flags are shared with worker threads, and
 * most callbacks return early while either is set.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import static ibox.pro.sdk.external.PaymentController.DEBUG;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.CardTradeMode;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * One object serves both roles: it is the IReaderHandler the SDK calls, and it is the
 * QPOSServiceListener passed to pos.initListener in start(), so reader replies return to this same
 * instance.
 */
public class QPOSHandler implements IReaderHandler, QPOSService.QPOSServiceListener {

    /**
     * Set by the public constructor and returned by getContext(); it stays null when the protected
     * no-argument constructor is used.
     */
    protected Context mContext;

    /**
     * Volatile because worker threads started for online processing and application selection read
     * it. It may be null, so call sites test it before they notify.
     */
    protected volatile ReaderListener readerListener = null;
    @Override
    public void setListener(ReaderListener listener) {
        // The listener can be swapped at any time; the volatile write makes the new value visible
        // to threads that are already running.
        readerListener = listener;
    }

    /**
     * Filled from getService() in the public constructor. The no-argument constructor leaves it
     * null, which is why some pass-through methods test pos == null first.
     */
    protected QPOSService pos;


    /**
     * Rebuilt on each onQposInfoResult and handed to onStopInit; the reader id is copied into it
     * under "posId".
     */
    private ReaderInfo readerInfo;
    /**
     * The "posId" value from onQposIdResult, kept so it can be added to every later ReaderInfo.
     */
    private String readerId;
    /**
     * Starts true, so no callback does anything until start() clears it; stop() sets it again
     * before it sends cancel commands to the reader.
     */
    private volatile boolean isStopped = true;
    /**
     * Set by pause() and cleared by resume() and start(); like isStopped, it makes most callbacks
     * and delayed threads return without acting.
     */
    private volatile boolean isPaused = false;
    /**
     * Raised by requestPin() or by a PIN-entry display during a chip transaction. It is cleared
     * when a PIN result is forwarded, when a new card check cancels the PIN prompt, and by stop().
     */
    private volatile boolean isWaiting4Pin = false;
    /**
     * True while the reset thread started by pause() is running. isConnected() reports true during
     * that time, and getQposInfo() polls until it turns false.
     */
    private volatile boolean resetInProgress;



    //DEFAULT CONTROL FLAGS BEGIN
    public static final String logTag = "QPOS";
    /**
     * Group 1 is greedy, so the split happens at the last hyphen that is followed by at least ten
     * hex digits running to the end: "Visa-Debit-A0000000031010" gives the name "Visa-Debit" and
     * the AID "A0000000031010".
     */
    private final Pattern AID_PATTERN = Pattern.compile("^(.*)[-]([0-9a-fA-F]{10,})$");


    /**
     * Counts card checks requested since the last trade result, capped at 5. onDoTradeResult and
     * resume() reset it to 0, and onError treats CMD_TIMEOUT as a card-wait timeout only while it
     * is above 0.
     */
    private int waitingForCheckCard = 0;
    /**
     * Allows card-timeout and card-inserted events and the single onError report.
     * requestCardInternal, start() and initChipTransaction set it; onError,
     * onRequestTransactionResult and stop() clear it.
     */
    private boolean shouldStartTransaction;
    /**
     * Marks a chip transaction in progress. It decides whether a cancel is reported as an EMV
     * result or as an abandoned card wait, whether onError also reports ERROR, and whether
     * resume() refreshes reader info.
     */
    private boolean emvTransactionStarted;

    /**
     * With the defaults (swipe on, chip and tap off), requestCardInternal selects ONLY_SWIPE_CARD.
     */
    private boolean acceptSwipe = true;
    private boolean acceptEMV = false;
    private boolean acceptNFC = false;
    /**
     * Set only through setCustomReaderParams under the key "NOTUP"; it picks the NOTUP variant of
     * the combined swipe/tap/insert mode.
     */
    private boolean notup = false;

    /**
     * True after readCardPan() and false after requestInsertCard(). It forces swipe-only mode with
     * plaintext PAN status, and it sends a swipe result to onPanReceived instead of
     * onHashPanReceived and onCardSwiped.
     */
    private boolean readPanPlaintext;

    /**
     * One timer, and so one timer thread, per handler; it runs the delayed termination that
     * follows a cancelled application choice.
     */
    private final Timer selectAppDelayedTerminationTimer = new Timer();
    /**
     * The pending termination task, or null. The task's own run() and cancel() clear this field,
     * but only while it still points at that task.
     */
    private TimerTask selectAppDelayedTerminationTask;

    /**
     * Numeric currency code kept as a string; onRequestSetAmount left-pads it to four digits.
     */
    private String mCurrency = null;
    /**
     * Chooses the amount icon in onRequestSetAmount. It is set only through setCurrencyName, so
     * setAmount and stop() leave it unchanged.
     */
    private String mCurrencyName = null; //for display only
    /**
     * Batch TLV from onRequestBatchData, attached to the EMV result in onRequestTransactionResult;
     * cleared when a chip transaction starts and by stop().
     */
    private String mBatchData = null;
    private String mDisplayTextString = "";
    /**
     * GOODS, REFUND or null. It is passed to pos.setAmount, and REFUND also sends NFC_DECLINED
     * taps to online processing.
     */
    private QPOSService.TransactionType transactionType;
    private Date transactionStartDate = new Date();

    /**
     * Number of minor-unit digits used to turn mAmount into an integer amount for the reader.
     */
    private int decimalsCount = Consts.DEF_DECIMALS_COUNT;
    /**
     * Zero means no amount: onRequestSetAmount then cancels the amount prompt and reports
     * ZERO_TRAN_EMV.
     */
    private double mAmount = 0;
    //DEFAULT CONTROL FLAGS END


    protected Handler handler;

    /**
     * Leaves pos, handler, context and the listener unset, so a subclass using it must provide
     * them before start(), which calls pos.initListener(handler, this).
     */
    protected QPOSHandler() {

    }

    /**
     * Gets the service, binds it to the context, and creates the looper thread. Nothing talks to
     * the reader until start() is called.
     */
    public QPOSHandler(Context context, String btAddress, ReaderListener listener) {
        pos = getService();
        pos.setContext(context);

        this.btAddress = btAddress;
        this.mContext = context;

        // The Handler built on this thread's looper is what start() passes to pos.initListener, so
        // it is tied to how reader callbacks are delivered.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        setListener(listener);
    }

    /**
     * Factory hook for subclasses. onRequestQposDisconnected calls it again instead of using pos,
     * so an override affects that path too.
     */
    protected QPOSService getService() {
        return QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
    }

    protected Context getContext() {
        return this.mContext;
    }

    /**
     * Target device for connectBluetoothDevice. When it is non-empty, onRequestQposDisconnected
     * also clears the service's presence flag.
     */
    protected String btAddress;

    /**
     * Blocks overlapping connect() calls. onRequestQposConnected and both no-reader callbacks
     * clear it, as does a delayed attempt that is skipped.
     */
    private volatile boolean isConnectionInProgress;
    /**
     * Shared by the delayed connect thread and the post-disconnect wait, so their 2-second sleeps
     * never overlap and a queued connect attempt starts only after the current holder has
     * finished.
     */
    private final Object connectionLock = new Object();
    /**
     * Returns at once. The real Bluetooth connect runs on a new thread after 2 seconds under
     * connectionLock, and only if the handler is still running and not paused; the outcome comes
     * back through onRequestQposConnected or onRequestNoQposDetected(Unbond).
     */
    protected synchronized void connect() {
        if (isConnectionInProgress) {
            return;
        }
        Log.d(QPOSHandler.logTag, "Connect");
        isConnectionInProgress = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    try {
                        // Delay before connecting; the stop/pause check below runs after it, so a
                        // stop() during the wait cancels the attempt.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!isStopped && !isPaused) {
                        pos.connectBluetoothDevice(true, 25, 3, btAddress);
                    } else {
                        // A skipped attempt must clear the flag here, because no callback will
                        // arrive to clear it and later connect() calls would otherwise return
                        // early.
                        isConnectionInProgress = false;
                    }
                }
            }
        }).start();
    }

    /**
     * The disconnect request is sent at once; the thread then holds connectionLock for 2 seconds,
     * which pushes back any connect attempt waiting for the lock.
     */
    protected void disconnect() {
        pos.disconnectBT();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();

    }

    /**
     * Does nothing when stopped or without a link; times is passed to the reader unchanged.
     */
    public void beep(int times) {
        if (isStopped)
            return;
        if (!isConnected()) {
            if (DEBUG)
                Log.d(logTag, "beep failed - connection lost");
            return;
        }

        if (DEBUG)
            Log.d(logTag, "beep " + times);
        pos.doSetBuzzerOperation(times);
    }
    /**
     * The value sent is inverted: isOn true sends 0 and false sends 1.
     */
    @Override
    public void setSoundEnabled(boolean isOn) {
        if (isStopped)
            return;
        if (!isConnected()) {
            if (DEBUG)
                Log.d(logTag, "beep failed - connection lost");
            return;
        }
        pos.setBuzzerStatus(isOn ? 0 : 1);
    }

    /**
     * Only records the values; the reader receives them later, when it asks through
     * onRequestSetAmount. SALE maps to GOODS, RETURN and CANCEL map to REFUND, and any other type
     * or null leaves transactionType null.
     */
    @Override
    public void setAmount(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (DEBUG) {
            Log.d(logTag, "setAmount " + type + " " + amount + ", " + currency + ", " + this.decimalsCount);
        }

        mAmount = amount;
        mCurrency = currency;
        this.decimalsCount = decimalCount;

        if (type != null) {
            switch (type) {
                case SALE:
                    this.transactionType = QPOSService.TransactionType.GOODS;
                    break;
                case RETURN:
                case CANCEL:
                    this.transactionType = QPOSService.TransactionType.REFUND;
                    break;
                default:
                    this.transactionType = null;
                    break;
            }
        } else {
            this.transactionType = null;
        }
    }

    /**
     * Asks for reader info on a new thread. If a reset is running it polls every 100 ms until the
     * reset ends, otherwise it waits 500 ms. The reply arrives in onQposInfoResult.
     */
    protected void getQposInfo() {
        if (pos == null)
            return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (resetInProgress) {
                        while (resetInProgress)
                            Thread.sleep(100);
                    } else {
                        Thread.sleep(500);
                    }
                    // Checked again after the wait, since pause() or stop() may have run during
                    // it.
                    if (isStopped || isPaused)
                        return;
                    pos.getQposInfo();
                } catch (Exception e) {
                    Log.e(logTag, e.toString());
                }
            }
        }, "QposInfoThread").start();
    }

    /**
     * On a fresh start it clears the amount, registers the listener, resets the card state and
     * connects. An already started handler resumes or reconnects instead.
     */
    @Override
    public void start() {
        if (!isStopped) {
            //already started; a reader that dropped its link meanwhile is connected again
            if (isPaused) {
                resume();
            } else if (!isConnected()) {
                connect();
            }
            return;
        }

        // Clears the amount, currency and type so values left from an earlier session are not
        // offered to the reader.
        setAmount(null, 0, null, Consts.DEF_DECIMALS_COUNT);

        //prepare handler
        pos.initListener(handler, this);
        // Flags are reset before isStopped is cleared, and isStopped is cleared before connect(),
        // because the delayed connect thread and the callbacks check these flags.
        isPaused = false;

        acceptNFC = false;
        waitingForCheckCard = 0;
        shouldStartTransaction = true;
        isStopped = false;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "Started");


        connect();
    }

    /**
     * Does nothing if already stopped. Flags are cleared first, so callbacks caused by the cancel
     * commands below hit the isStopped guard and are ignored.
     */
    @Override
    public void stop() {
        if (isStopped) {
            return;
        }

        isStopped = true;
        waitingForCheckCard = 0;

        acceptNFC = false;

        shouldStartTransaction = false;
        emvTransactionStarted = false;
        isWaiting4Pin = false;
        mBatchData = null;

        setAmount(null, 0, null, Consts.DEF_DECIMALS_COUNT);

        // Cancel and reset commands are sent only while a link exists; disconnect() below runs in
        // either case.
        if (isConnected()) {
            pos.cancelTrade();

            pos.cancelPin();
            pos.cancelSelectEmvApp();
            pos.cancelSetAmount();
            pos.resetQPOS();
            pos.resetQPosStatus();
        }

        disconnect();

        if (DEBUG)
            Log.d(QPOSHandler.logTag, "Stopped");
    }

    /**
     * Pending PIN, amount and application prompts are cancelled at once. The trade cancel and
     * reader reset then run on a separate thread that waits 3 seconds while resetInProgress keeps
     * isConnected() true.
     */
    @Override
    public void pause() {
        if (isStopped || isPaused) {
            return;
        }

        if (DEBUG)
            Log.d(QPOSHandler.logTag, "Pause");
        isPaused = true;
        if (isConnected()) {
            pos.cancelPin();
            pos.cancelSetAmount();
            pos.cancelSelectEmvApp();
        }

        // At most one reset thread runs at a time; a pause() without a link skips the reset.
        if (!resetInProgress && isConnected()) {
            resetInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (DEBUG)
                            Log.d(QPOSHandler.logTag, "start reset");

                        if (isConnected()) {
                            resetInProgress = true;
                            pos.cancelTrade();
                            pos.resetQPosStatus();
                            pos.resetQPOS();
                            try {
                                Thread.sleep(3000);//wait for reset to complete
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (DEBUG)
                            Log.d(QPOSHandler.logTag, "finish reset");
                        // Cleared in finally, so isConnected() stops reporting a link even if a
                        // reader call throws.
                        resetInProgress = false;
                    }
                }
            }, "QposResetThread").start();
        }
    }

    /**
     * A stopped handler is started from scratch. A paused one clears the pause, then reconnects if
     * the link is gone, or otherwise asks for reader info again (leading to onStopInit) unless a
     * chip transaction is in progress.
     */
    @Override
    public void resume() {
        if (isStopped) {
            start();
            return;
        }
        if (!isPaused) {
            return;
        }
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "Resume");
        isPaused = false;
        // Zeroed so a timeout from a card check made before the pause is not reported as a card
        // timeout.
        waitingForCheckCard = 0;
        if (!isConnected()) {
            connect();
        } else if (!emvTransactionStarted) {
            getQposInfo();
        }
    }

    /**
     * Reports a link while a reset is running even if the service no longer sees the reader, which
     * keeps start() and the reconnect paths from dialling in during the reset.
     */
    @Override
    public boolean isConnected() {
        return resetInProgress || pos.isQposPresent();
    }

    /**
     * Fixed capability answers for this handler: wireless, no USB, chip detection, and no
     * PIN-input support.
     */
    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    //Reader support features
    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    //Reader actions
    private void requestCardInternal() {
        // The counter rises by one per request but stops at 5; six requests in a row leave it at
        // 5. It and the flag are updated even when there is no link.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
        shouldStartTransaction = true;
        if (pos == null || !isConnected())
            return;

        // A PIN prompt still open on the reader is cancelled before a new card check starts.
        if (isWaiting4Pin) {
            pos.cancelPin();
            isWaiting4Pin = false;
        }
        // Plaintext PAN reads are always swipe-only. With tap enabled, chip or swipe also gives
        // the combined mode (NOTUP variant if set), and tap alone gives tap-only. Without tap: no
        // chip gives swipe-only, chip without swipe gives insert-only, and both give
        // SWIPE_INSERT_CARD.
        CardTradeMode mode;
        if (readPanPlaintext) {
            mode = CardTradeMode.ONLY_SWIPE_CARD;
        } else if (acceptNFC) {
            if (acceptSwipe || acceptEMV) {
                mode = notup ? CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP : CardTradeMode.SWIPE_TAP_INSERT_CARD;
            } else {
                mode = CardTradeMode.ONLY_TAP_CARD;
            }
        } else if (!acceptEMV) {
            mode = CardTradeMode.ONLY_SWIPE_CARD;
        } else if (!acceptSwipe) {
            mode = CardTradeMode.ONLY_INSERT_CARD;
        } else {
            mode = CardTradeMode.SWIPE_INSERT_CARD;
        }

        pos.setCardTradeMode(mode);
        pos.setPanSalt(true);
        // PAN status is switched to plaintext only on the readCardPan() path; this method never
        // sends another PAN status.
        if (readPanPlaintext) {
            pos.setPanStatus(QPOSService.PanStatus.PLAINTEXT);
        }
        // The outcome arrives in onDoTradeResult, or as a CMD_TIMEOUT error in onError.
        pos.doCheckCard();


    }

    /**
     * Normal card request. Despite the name, the trade mode follows all three accept flags.
     */
    @Override
    public void requestInsertCard() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "requestInsertCard");
        readPanPlaintext = false;
        requestCardInternal();
    }

    /**
     * Requests a swipe whose masked PAN goes straight to onPanReceived, with no track data.
     */
    @Override
    public void readCardPan() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "readCardPan");
        readPanPlaintext = true;
        requestCardInternal();
    }

    /**
     * Called by the reader when it needs the amount. Example: mAmount 10.5 with 2 decimals scales
     * to 10.50 and sends "1050"; with 0 decimals HALF_UP gives 11 and sends "11".
     */
    public void onRequestSetAmount() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestSetAmount");

        if (mAmount != 0) {
            BigDecimal amount = new BigDecimal(mAmount);
            amount = amount.setScale(decimalsCount, RoundingMode.HALF_UP);

            String amountCents = String.format(Locale.ENGLISH, "%d", amount.unscaledValue().longValue());
            // No cashback is ever offered.
            String cashbackAmount = "0";
            // The currency code is sent as four digits: 643 as "0643", 36 as "0036".
            String currencyCode = StringUtils.leftPad(mCurrency, 4, '0');

            // The icon is a one-character string built from a single byte for RUB, "C$" for CAD,
            // and the currency name itself otherwise.
            if (mCurrencyName.equalsIgnoreCase("RUB")) {
                try {
                    pos.setAmountIcon(new String(new byte[]{(byte) 0x04}, "UTF-8"));
                } catch (Exception ex) {
                    if (DEBUG)
                        ex.printStackTrace();
                }
            } else if (mCurrencyName.equalsIgnoreCase("CAD")) {
                pos.setAmountIcon("C$");
            } else {
                pos.setAmountIcon(mCurrencyName);


            }

            // transactionType is null when setAmount was given no type or an unmapped one.
            pos.setAmount(amountCents, cashbackAmount, currencyCode, this.transactionType);
        } else {
            // A zero amount is refused on the reader and reported to the listener as
            // ZERO_TRAN_EMV.
            pos.cancelSetAmount();
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    /**
     * Only marks that a PIN is awaited; the reader collects it and onReturnGetPinResult forwards
     * it. Ignored while stopped or paused.
     */
    @Override
    public void requestPin() {
        if (isStopped || isPaused)
            return;
        isWaiting4Pin = true;
    }

    @Override
    public void cancelRequestPin() { }

    /**
     * Signature policy: always for swipe, never for chip, and tap follows the chip answer.
     */
    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    @Override
    public void setAcceptSwipe(boolean doSwipe) {
        acceptSwipe = doSwipe;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        acceptEMV = doEMV;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    /**
     * Shared setup for chip and tap: stores the amount, drops batch data from any earlier
     * transaction, and marks the transaction as started so later cancels and errors are reported
     * as EMV results.
     */
    private void initChipTransaction(ChipTransactionType type, double amount, String currency, int decimalCount) {
        setAmount(type, amount, currency, decimalCount);
        mBatchData = null;

        this.transactionStartDate = new Date();

        shouldStartTransaction = true;
        emvTransactionStarted = true;
    }

    /**
     * Starts the reader's EMV flow. The reader then calls back for the amount, time, application
     * choice, online processing, batch data and the result.
     */
    @Override
    public void startEMVTransaction(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "StartEMVTransaction " + type);
        initChipTransaction(type, amount, currency, decimalCount);
        pos.doEmvApp(QPOSService.EmvOption.START);
    }

    /**
     * Sends no command to the reader; it only stores the amount and type for the reader's amount
     * request and for the refund test in onDoTradeResult.
     */
    @Override
    public void startNFCTransaction(ChipTransactionType type, double amount, String currency, int decimalCount) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "StartNFCTransaction " + type);
        initChipTransaction(type, amount, currency, decimalCount);
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    /**
     * isNFCSupported() returns true here, so the guard only matters for subclasses that override
     * it.
     */
    @Override
    public void setAcceptNFC(boolean doNFC) {
        if (!isNFCSupported())
            return;
        acceptNFC = doNFC;
    }

    /**
     * After this, a cancel is reported as an abandoned card wait, and resume() refreshes reader
     * info again.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    //Reader initialization
    @Override
    public void startAutoConfig() {
        // Nothing is configured; the listener is told at once that configuration finished, with a
        // null result and true.
        if (readerListener != null) {
            readerListener.onAutoConfigFinished(null, true);
        }
    }


    //Custom MIFARE support


    @Override
    public void setMifareBlockaddr(String blockaddr) {
        // These Mifare and raw NFC calls pass straight to the service; their answers come back
        // through the Mifare and NFC callbacks further down, which forward them to the listener.
        if (pos != null) pos.setBlockaddr(blockaddr);
    }

    @Override
    public void setMifareKeyValue(String keyValue) {
        if (pos != null) pos.setKeyValue(keyValue);
    }

    @Override
    public void setMifareLen(int len) {
        if (pos != null) pos.setMafireLen(len);
    }

    @Override
    public void doMifareCard(String paras, int timeout) {
        if (pos != null) pos.doMifareCard(paras, timeout);
    }

    @Override
    public String getMifareStatusMsg() {
        return pos.getMifareStatusMsg();
    }

    @Override
    public void powerOnNFC(int isEncrypt, int timeout) {
        if (pos != null) pos.powerOnNFC(isEncrypt, timeout);
    }

    @Override
    public void powerOffNFC(int timeout) {
        if (pos != null) pos.powerOffNFC(timeout);
    }

    @Override
    public void sendApduByNFC(String apdu, int timeout) {
        if (pos != null) pos.sendApduByNFC(apdu, timeout);
    }

    //////////////////////  QPOS Listener implementation /////////
    //Status/Info
    public void onRequestQposConnected() {
        // Cleared before the stopped check, so a connect that completes after stop() does not
        // block the next connect().
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestQposConnected");
        if (readerListener != null) {
            // The listener first hears that the link is up, then that initialisation has begun;
            // onStopInit ends it once reader info arrives.
            readerListener.onConnectionChanged(true);
        }
        if (readerListener != null) {
            readerListener.onStartInit();
        }


        pos.setFormatId("0000");


        if (pos != null) {
            // Starts the init chain after 500 ms: getQposId leads to onQposIdResult, which asks
            // for info, and onQposInfoResult reports onStopInit.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);

                        if (isStopped || isPaused)
                            return;
                        pos.getQposId();
                    } catch (Exception e) {
                        Log.e(logTag, e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Uses getService() rather than pos, so a subclass factory applies here too. No reconnect is
     * started; a later start() or resume() reconnects.
     */
    public void onRequestQposDisconnected() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestQposDisconnected");
        if (StringUtils.isNotEmpty(btAddress)) {
            getService().setPosExistFlag(false);
        }
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }

    /**
     * Clears the previous ReaderInfo in place, so anyone still holding it sees it empty. With null
     * results, readerInfo stays the cleared object (or null) and is passed as such to onStopInit.
     */
    public void onQposInfoResult(Hashtable<String, String> results) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onQposInfoResult");
        if (this.readerInfo != null) {
            this.readerInfo.clear();
        }
        if (results != null) {
            this.readerInfo = new ReaderInfo(results);
            if (this.readerId != null) {
                this.readerInfo.put("posId", this.readerId);
            }
        }
        int percentage;
        try {
            // The "%" sign is stripped, so "85%" gives 85. An absent value, or no results at all,
            // becomes "", which throws NumberFormatException and is skipped along with any other
            // unparsable value.
            String battery = results == null || results.get("batteryPercentage") == null ? "" : results.get("batteryPercentage");
            battery = battery.replace("%", "");
            percentage = Integer.parseInt(battery);

            if (readerListener != null) {
                readerListener.onBatteryStatus(percentage);
                // Example: 9 reports the level and LOW_BATTERY; 10 reports only the level.
                if (percentage < 10) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        } catch (NumberFormatException nfe) {
        }


        // onStopInit is sent only if the link still exists, and always with true.
        if (isConnected() && readerListener != null) {
            readerListener.onStopInit(true, this.readerInfo);
        }
    }

    /**
     * The reader is waiting for the card; the listener is told so it can prompt the user.
     */
    public void onRequestWaitingUser() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestWaitingUser");
        if (readerListener != null) {
            readerListener.onWaitingForCard();
        }
    }


    /**
     * Stores the id if present, then asks for reader info on a new thread without the delay used
     * in getQposInfo().
     */
    public void onQposIdResult(Hashtable<String, String> posIdData) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onQposIdResult");

        if (posIdData.containsKey("posId")) {
            this.readerId = posIdData.get("posId");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isStopped || isPaused)
                    return;
                pos.getQposInfo();
            }
        }).start();
    }

    /**
     * KSN results are ignored.
     */
    @Override
    public void onQposKsnResult(Hashtable<String, String> arg0) {
    }

    //Reader actions
    public final void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        // Declared final, so subclasses cannot change how card results are dispatched. Every
        // result zeroes waitingForCheckCard, so a later CMD_TIMEOUT is not taken for a card
        // timeout.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onDoTradeResult: " + result.toString());
        waitingForCheckCard = 0;
        Log.d(logTag, "onDoTradeResult : " + result);


        // Decoded fields are only logged here; each branch below reads what it needs.
        if (decodeData != null) {
            for (String key : decodeData.keySet()) {
                if (DEBUG)
                    Log.d(logTag, key + " : " + decodeData.get(key));
            }

        } else {
            Log.d(logTag, "decodeData is NULL!");
        }
        // No card was read: a card timeout is reported, but only while a card request is still
        // live.
        if (result == QPOSService.DoTradeResult.NONE) {

            if (shouldStartTransaction && readerListener != null) {
                readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
            }

        } else if (result == QPOSService.DoTradeResult.ICC) {
            if (acceptEMV) {
                if (shouldStartTransaction && readerListener != null) {
                    readerListener.onEMVInserted();
                }
            } else {
                if (readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                }
            }
        } else if (result == QPOSService.DoTradeResult.NOT_ICC) {
            if (acceptEMV) {
                if (readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
                }
            } else {
               if (readerListener != null) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                }
            }
        } else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
            if (readerListener != null) {
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }
            // Re-arms the card check in the same mode, so a readCardPan() retry stays plaintext.
            requestCardInternal();
        } else if (result == QPOSService.DoTradeResult.MCR) {

            // Magnetic stripe read. In plaintext mode only the masked PAN is passed on; otherwise
            // the hashed PAN comes first and the track data follows.
            if (readPanPlaintext) {
                String panPlaintext = decodeData.get("maskedPAN");
                if (readerListener != null) {
                    readerListener.onPanReceived(panPlaintext);
                }
            } else {
                String hashPan = decodeData.get("hashPan");// unique pan salt
                if (readerListener != null) {
                    readerListener.onHashPanReceived(hashPan);
                }
                String cardNo = null;
                String ksn = null;
                String encTrack2 = null;
                String encTrack1 = null;

                // Of the fields read below, only ksn, encTrack1 and encTrack2 reach onCardSwiped;
                // they are filled only in the "FF" branch and the final branch.
                String formatID = decodeData.get("formatID");
                if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37") || formatID.equals("17")
                        || formatID.equals("11") || formatID.equals("10")) {
                    cardNo = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    String serviceCode = decodeData.get("serviceCode");
                    String trackblock = decodeData.get("trackblock");
                    String psamId = decodeData.get("psamId");
                    String posId = decodeData.get("posId");
                    String pinblock = decodeData.get("pinblock");
                    String macblock = decodeData.get("macblock");
                    String activateCode = decodeData.get("activateCode");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");

                } else if (formatID.equals("FF")) {
                    String type = decodeData.get("type");
                    encTrack1 = decodeData.get("encTrack1");
                    encTrack2 = decodeData.get("encTrack2");
                    ksn = decodeData.get("trackksn");
                    String encTrack3 = decodeData.get("encTrack3");
                } else {
                    cardNo = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    String serviceCode = decodeData.get("serviceCode");
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");
                    String encTracks = decodeData.get("encTracks");
                    encTrack1 = decodeData.get("encTrack1");
                    encTrack2 = decodeData.get("encTrack2");
                    ksn = decodeData.get("trackksn");
                    String encTrack3 = decodeData.get("encTrack3");
                    String partialTrack = decodeData.get("partialTrack");
                    String pinKsn = decodeData.get("pinKsn");
                    String trackksn = decodeData.get("trackksn");
                    String pinBlock = decodeData.get("pinBlock");
                    String encPAN = decodeData.get("encPAN");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");
                    String pinRandomNumber = decodeData.get("pinRandomNumber");
                }

                // Track KSN and track 2 are joined with no separator: ksn "AB", encTrack2 "CD" and
                // encTrack1 "EF" give "ABCD;EF".
                if (readerListener != null) {
                    // track KSN, encrypted track 2, then encrypted track 1
                    readerListener.onCardSwiped(ksn + encTrack2 + ";" + encTrack1);
                }

            }

        } else if (result == QPOSService.DoTradeResult.NFC_ONLINE || result == QPOSService.DoTradeResult.NFC_OFFLINE
                || (result == QPOSService.DoTradeResult.NFC_DECLINED && transactionType == QPOSService.TransactionType.REFUND)) {

            // Online and offline taps, and declined taps during a refund, all go through
            // onProcessOnline; other declined taps fall through to the next branch.
            if (readerListener != null) {
                readerListener.onNFCDetected();
            }

            // The tap's TLV comes from the service's NFC batch data under the key "tlv"; the
            // hashed PAN still comes from decodeData.
            Hashtable<String, String> nfcBatchDataHashMap = pos.getNFCBatchData();
            if (nfcBatchDataHashMap != null) {
                for (String key : nfcBatchDataHashMap.keySet()) {
                    if (DEBUG)
                        Log.d(logTag, key + " " + nfcBatchDataHashMap.get(key));
                }
                final String tlv = nfcBatchDataHashMap.get("tlv");
                String hashPan = decodeData.get("hashPan");// unique pan salt
                if (readerListener != null) {
                    readerListener.onHashPanReceived(hashPan);
                }

                // The online call runs on its own thread, off the thread delivering this callback.
                // A null answer, or an exception from the online call (printed only under DEBUG),
                // counts as declined.
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = null;
                        try {
                            result = (readerListener == null) ? null :
                                    readerListener.onProcessOnline(tlv);
                        } catch (Exception ex) {
                            if (DEBUG) {
                                ex.printStackTrace();
                            }
                        }
                        if (readerListener == null) {
                            return;
                        }
                        if (result != null && result.toUpperCase().startsWith("8A023030")) { //tag8A = OnlineAuthData, 0x3030 = "00" - approved
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, tlv);
                        } else {
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, tlv);
                        }
                    }
                });
                t.start();
            } else {
                Log.d(logTag, "NFC batch data is NULL");
            }

        } else if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
            //ALL NFC TRANSACTIONS DECLINED BESIDES REFUND
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
            }
        }
    }


    /**
     * The delayed termination is cancelled before the stopped check, so it cannot fire later. The
     * timer task also calls this method. TERMINATED is reported once, because the flag is cleared
     * first.
     */
    @Override
    public void onTradeCancelled() {
        if (this.selectAppDelayedTerminationTask != null) {
            this.selectAppDelayedTerminationTask.cancel();
        }

        if (isStopped || isPaused)
            return;
        Log.i(logTag, "onTradeCancelled");
        if (emvTransactionStarted) {
            emvTransactionStarted = false;
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, null);
            }
        }
    }


    /**
     * onSelectApplication returns the choice synchronously, so the whole selection runs on a new
     * thread instead of the callback thread.
     */
    public void onRequestSelectEmvApp(final ArrayList<String> appList) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestSelectEmvApp");

        this.emvTransactionStarted = true;

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    // Maps each mirCards entry's index in the reader's list to its display name;
                    // insertion order keeps the offered order the same as the reader's.
                    LinkedHashMap<Integer, String> mirCards = new LinkedHashMap<>();


                    for (int i = 0; i < appList.size(); i++) {
                        final String nextApp = appList.get(i);

                        try {
                            Matcher m = AID_PATTERN.matcher(nextApp); //format "Maestro-a0000000043060"
                            if (m.matches()) {
                                String parsedAppName = m.group(1);
                                String aid = m.group(2);

                                // Entries whose AID starts with MIR_AID_HEADER (case-insensitive)
                                // are collected. Other matched entries are shortened in place to
                                // their name, unless the name is empty.
                                if (aid != null && aid.toUpperCase().startsWith(Consts.MIR_AID_HEADER)) {
                                    mirCards.put(i, parsedAppName);
                                } else {
                                    if (StringUtils.isNotEmpty(parsedAppName)) {
                                        appList.set(i, parsedAppName);//show only the app name
                                    }
                                }
                            } else if (nextApp.toLowerCase().startsWith("mir")) {
                                mirCards.put(i, nextApp);
                            }
                        } catch (Exception ex) {
                            if (DEBUG) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // If any mirCards entries exist, only they are offered; otherwise the whole,
                    // shortened list is. Example: ["Maestro-a0000000043060", "mir debit"] offers
                    // ["mir debit"].
                    ArrayList<String> offeredApps = mirCards.size() > 0
                            ? new ArrayList<>(mirCards.values())
                            : appList;

                    int result = readerListener.onSelectApplication(offeredApps);

                    // Maps the choice back to the reader's index: in the example, choice 0 becomes
                    // 1. Choices outside the offered range are left unchanged.
                    if (offeredApps != appList && (result >= 0 && result < offeredApps.size())) {
                        result = mirCards.keySet().toArray(new Integer[0])[result];
                    }
                    if (DEBUG)
                        Log.d(QPOSHandler.logTag, "onRequestSelectEmvApp result = " + result);

                    // 9999 or any negative value counts as a cancel.
                    if (result == 9999 || result < 0) {
                        pos.cancelSelectEmvApp();

                        if (DEBUG)
                            Log.d(QPOSHandler.logTag, "onRequestSelectEmvApp canceled");
                        if (selectAppDelayedTerminationTask != null) {
                            selectAppDelayedTerminationTask.cancel();
                        }

                        //terminate the transaction if no result arrives within 5 seconds
                        selectAppDelayedTerminationTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (DEBUG)
                                    Log.w(QPOSHandler.logTag, "timed emv termination");
                                onTradeCancelled();
                                if (selectAppDelayedTerminationTask == this)
                                    selectAppDelayedTerminationTask = null;
                            }

                            @Override
                            public boolean cancel() {
                                if (selectAppDelayedTerminationTask == this)
                                    selectAppDelayedTerminationTask = null;
                                return super.cancel();
                            }
                        };
                        // Fires after 5 seconds unless onTradeCancelled or
                        // onRequestTransactionResult cancels it first.
                        selectAppDelayedTerminationTimer.schedule(selectAppDelayedTerminationTask, 5000);
                    } else {
                        // The index refers to the reader's own list, not to the shortened names.
                        pos.selectEmvApp(result);
                        if (DEBUG)
                            Log.d(QPOSHandler.logTag, "onRequestSelectEmvApp selected");
                    }
                } else {
                    if (DEBUG)
                        Log.d(QPOSHandler.logTag, "onRequestSelectApplication readerListener = null");
                }

            }
        });
        t.start();
    }

    public void onRequestIsServerConnected() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestIsServerConnected");
        // The reader is always told that the server is reachable.
        pos.isServerConnected(true);
    }

    public void onRequestFinalConfirm() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestFinalConfirm");
        // The final confirmation is always accepted, and it marks the chip transaction as started.
        this.emvTransactionStarted = true;
        pos.finalConfirm(true);
    }

    /**
     * Reports the hashed PAN taken from tag 0xD0 of the reader's TLV; it is reported as "" if the
     * tag is absent or parsing fails, and not at all if hexData is empty. The online call then
     * runs on its own thread.
     */
    public void onRequestOnlineProcess(final String hexData) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestOnlineProcess");
        this.emvTransactionStarted = true;
        if (StringUtils.isNotEmpty(hexData)) {
            String hashPan = "";
            try {
                BerTLVParseResult tlvs = BerTLVTag.Parse(Utils.hexStringToByteArray(hexData));
                if (tlvs.find(0xD0) != null) {
                    BerTLVTag tlvCardPan = tlvs.find(0xD0);
                    hashPan = tlvCardPan.getHex();
                }
            } catch (Exception ex) {
                if (DEBUG) {
                    ex.printStackTrace();
                }
            }
            if (readerListener != null) {
                readerListener.onHashPanReceived(hashPan);
            }
        }

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = (readerListener == null) ? null :
                            readerListener.onProcessOnline(hexData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The reply is sent even when it is null, which happens when there is no listener
                // or the online call threw.
                pos.sendOnlineProcessResult(result);
            }
        });
        t.start();
    }

    public void onRequestTime() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestTime");

        // 14 ASCII digits from year to second, in the device's default time zone.
        String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        pos.sendTime(terminalTime);
    }

    /**
     * Cancels any delayed termination first. A CANCEL before a chip transaction started means the
     * card wait was abandoned. Other results are mapped to the listener's codes with the stored
     * batch data: FALLBACK and NFC_TERMINATED become TERMINATED, and CARD_BLOCKED_OR_NO_EMV_APPS
     * becomes CARD_BLOCKED. Results not listed send nothing.
     */
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestTransactionResult : " + transactionResult);

        if (selectAppDelayedTerminationTask != null) {
            selectAppDelayedTerminationTask.cancel();
        }

        if (!emvTransactionStarted && transactionResult == QPOSService.TransactionResult.CANCEL) {
            if (readerListener != null) {
                readerListener.onWaitingForCardCanceled();
            }
            return;
        }
        // Cleared so a later onError for the same request reports nothing more.
        this.shouldStartTransaction = false;
        if (readerListener != null) {
            switch (transactionResult) {
                case APPROVED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, mBatchData);
                    break;
                case DECLINED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, mBatchData);
                    break;
                case TERMINATED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                case DEVICE_ERROR:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DEVICE_ERROR, mBatchData);
                    break;
                case CARD_NOT_SUPPORTED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, mBatchData);
                    break;
                case MISSING_MANDATORY_DATA:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.MISSING_MANDATORY_DATA, mBatchData);
                    break;
                case CARD_BLOCKED_OR_NO_EMV_APPS:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_BLOCKED, mBatchData);
                    break;
                case INVALID_ICC_DATA:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.INVALID_ICC_DATA, mBatchData);
                    break;
                case FALLBACK:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                case NFC_TERMINATED:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                case CANCEL:
                    if (emvTransactionStarted) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, mBatchData);
                    } else {
                        readerListener.onWaitingForCardCanceled();
                    }
                    break;
                case CAPK_FAIL:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CAPK_FAIL, mBatchData);
                    break;
                case NOT_ICC:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, mBatchData);
                    break;
                case SELECT_APP_FAIL:
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.SELECT_APP_FAIL, mBatchData);
                    break;
            }

        }
    }


    /**
     * Transaction logs are ignored apart from logging.
     */
    public void onRequestTransactionLog(String resultStr) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestTransactionLog");


    }

    public void onRequestBatchData(String resultStr) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestBatchData");

        // Read only by onRequestTransactionResult, so batch data is included only if it arrives
        // before that callback.
        mBatchData = resultStr;
    }

    //Communication
    public void onRequestNoQposDetected() {
        // Cleared before the stopped check for the same reason as in onRequestQposConnected.
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestNoQposDetected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }

        // Retries after 2.5 seconds if still running, unpaused and unlinked. Each failed attempt
        // calls back here, so retries continue until the reader is found or the handler is paused
        // or stopped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isStopped && !isPaused && !isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    public void onRequestNoQposDetectedUnbond() {
        // Handled the same way as onRequestNoQposDetected: report the lost link, then retry after
        // 2.5 seconds.
        isConnectionInProgress = false;
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestNoQposDetectedUnbond");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isStopped && !isPaused && !isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    /**
     * Checked in order: a command timeout during a card wait is a card timeout (or falls through
     * once a chip transaction started); TIMEOUT reconnects; INPUT_INVALID reports ZERO_TRAN_EMV;
     * any other error is reported once per request.
     */
    public void onError(QPOSService.Error errorState) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onError: " + errorState.toString());

        if (errorState == QPOSService.Error.CMD_TIMEOUT && this.waitingForCheckCard > 0) {
            waitingForCheckCard = 0;

            if (!emvTransactionStarted) {
                if (readerListener != null) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                }
                return;
            }
            //emv timeout
        }



        // The 500 ms wait runs on the thread that delivered this callback; connect() then adds its
        // own 2-second delay.
        if (errorState == QPOSService.Error.TIMEOUT && !isStopped && !isPaused) {
            disconnect();
            try {
                Thread.sleep(500);
                connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        if (errorState == QPOSService.Error.INPUT_INVALID) {
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
            return;
        }

        // Reported once: the flag stays false until requestCardInternal or a new chip transaction
        // sets it again.
        if (shouldStartTransaction) {
            shouldStartTransaction = false;
            if (readerListener != null) {

                readerListener.onError();
                if (emvTransactionStarted) {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                }
            }
        }


    }

    /**
     * Of all displays, only PIN entry during a chip transaction matters; it marks a PIN result as
     * expected.
     */
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestDisplay : " + displayMsg);

        if (emvTransactionStarted && displayMsg == QPOSService.Display.INPUT_PIN_ING) {
            isWaiting4Pin = true;
        }
    }

    public void onReturnReversalData(String tlv) {
        // Reversal data is only logged and never reaches the listener.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnReversalData");

    }

    public void onReturnGetPinResult(Hashtable<String, String> result) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnGetPinResult");

        // A PIN result is forwarded only while one is expected; the listener receives the PIN KSN
        // and PIN block joined with no separator.
        if (readerListener != null && isWaiting4Pin) {

            isWaiting4Pin = false;
            readerListener.onPinEntered(result.get("pinKsn") + result.get("pinBlock"));
        }
    }

    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        // ICC power, APDU, sleep-time and card-number replies from here on are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnPowerOnIccResult");

    }

    public void onReturnPowerOffIccResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnPowerOffIccResult");

    }

    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnApduResult");

    }

    public void onReturnSetSleepTimeResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnSetSleepTimeResult");

    }

    public void onGetCardNoResult(String cardNo) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onGetCardNoResult");
    }

    public void onRequestSignatureResult(byte[] arg0) {
        // Signature, MAC and work-key replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestSignatureResult");

    }

    public void onRequestCalculateMac(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestCalculateMac");

    }

    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestUpdateWorkKeyResult");

    }

    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnCustomConfigResult");
    }

    public void onRequestSetPin() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onRequestSetPin");
        // The reader's PIN request is passed on so the listener can handle it.
        if (readerListener != null) {
            readerListener.onPinRequest();
        }
    }

    public void onReturnSetMasterKeyResult(boolean isSuccess) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnSetMasterKeyResult");
    }

    public void onRequestUpdateKey(String arg0) {

    }

    public void onReturnBatchSendAPDUResult(
            LinkedHashMap<Integer, String> resultMap) {
        // Batch APDU and Bluetooth bonding events are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnBatchSendAPDUResult");
    }

    public void onBluetoothBonding() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onBluetoothBonding");

    }

    public void onBluetoothBonded() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onBluetoothBonded");

    }

    public void onWaitingforData(String arg0) {

    }


    public void onBluetoothBondFailed() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onBluetoothBondFailed");

    }

    public void onBluetoothBondTimeout() {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onBluetoothBondTimeout");

    }

    public void onReturniccCashBack(Hashtable<String, String> result) {
        // Cashback, custom display, firmware, key and parameter replies from here on are only
        // logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturniccCashBack");

    }

    public void onLcdShowCustomDisplay(boolean isSuccess) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onLcdShowCustomDisplay");

    }

    public void onUpdatePosFirmwareResult(
            QPOSService.UpdateInformationResult result) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onUpdatePosFirmwareResult");

    }

    public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnDownloadRsaPublicKey");

    }

    public void onGetPosComm(int mod, String amount, String posid) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onGetPosComm");

    }

    public void onUpdateMasterKeyResult(boolean arg0,
                                        Hashtable<String, String> arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onUpdateMasterKeyResult");

    }

    public void onPinKey_TDES_Result(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onPinKey_TDES_Result");

    }

    public void onEmvICCExceptionData(String arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onEmvICCExceptionData");

    }

    public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onSetParamsResult");

    }

    public void onGetInputAmountResult(boolean arg0, String arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onGetInputAmountResult");

    }

    public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnNFCApduResult");

        // Raw NFC APDU replies are forwarded whole, unlike the power-on reply below, which keeps
        // only the success flag.
        if (readerListener != null) {
            readerListener.onReturnNFCApduResult(arg0, arg1, arg2);
        }

    }

    public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
        if (isStopped || isPaused)
            return;

        if (readerListener != null) {
            // Only the success flag reaches the listener; the other three values are dropped.
            readerListener.onReturnPowerOnNFCResult(arg0);
        }
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnPowerOnNFCResult");

    }

    public void onReturnPowerOffNFCResult(boolean arg0) {
        if (isStopped || isPaused)
            return;

        if (readerListener != null) {
            // Power-off forwards its success flag only while running and not paused.
            readerListener.onReturnPowerOffNFCResult(arg0);
        }

        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnPowerOffNFCResult");
    }

    public void onCbcMacResult(String arg0) {
        // MAC and business-card replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onCbcMacResult");
    }

    public void onReadBusinessCardResult(boolean arg0, String arg1) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReadBusinessCardResult");
    }

    public void onWriteBusinessCardResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onWriteBusinessCardResult");
    }

    @Override
    public void onConfirmAmountResult(boolean arg0) {
        // Amount confirmation, card presence and buzzer replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onConfirmAmountResult");

    }

    @Override
    public void onQposIsCardExist(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onQposIsCardExists");
    }

    @Override
    public void onRequestDeviceScanFinished() {
    }

    @Override
    public void onSetBuzzerResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onSetBuzzerResult");
    }

    @Override
    public void onQposDoTradeLog(boolean arg0) {
    }

    @Override
    public void onQposDoGetTradeLogNum(String arg0) {
    }

    @Override
    public void onQposDoGetTradeLog(String arg0, String arg1) {
    }

    @Override
    public void onRequestDevice() {

    }

    @Override
    public void onGetKeyCheckValue(List<String> checkValue) {
    }

    @Override
    public void onGetDevicePubKey(String devicePubKey) {
    }

    @Override
    public void onSetPosBlePinCode(boolean arg0) {
    }

    @Override
    public void onReturnSetAESResult(boolean arg0, String arg1) {
    }

    @Override
    public void onReturnAESTransmissonKeyResult(boolean arg0, String arg1) {
    }

    @Override
    public void onReturnSignature(boolean arg0, String arg1) {
    }

    @Override
    public void onReturnConverEncryptedBlockFormat(String arg0) {
    }

    @Override
    public void onQposIsCardExistInOnlineProcess(boolean arg0) {
    }

    @Override
    public void onMPPESLMessageResult(byte arg0, byte[] arg1) {

    }

    @Override
    public void onSetManagementKey(boolean arg0) {
        // Management-key and IPEK replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onSetManagementKey");

    }

    @Override
    public void onReturnUpdateIPEKResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnUpdateIPEKResult");

    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> cardData) {
        // Unlike most callbacks, the Mifare forwards have no stopped or paused check, so results
        // of the pass-through calls reach the listener in any state.
        if (readerListener != null) {
            readerListener.onSearchMifareCardResult(cardData);
        }
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onSearchMifareCardResult");

    }

    @Override
    public void onBatchReadMifareCardResult(String msg,
                                            Hashtable<String, List<String>> cardData) {

    }

    @Override
    public void onBatchWriteMifareCardResult(String msg,
                                             Hashtable<String, List<String>> cardData) {

    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean arg0) {
        // EMV configuration update replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnUpdateEMVRIDResult");

    }

    @Override
    public void onReturnUpdateEMVResult(boolean arg0) {
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onReturnUpdateEMVResult");

    }

    @Override
    public void onReturnGetQuickEmvResult(boolean arg0) {

    }

    @Override
    public void onReturnGetEMVListResult(String arg0) {

    }

    @Override
    public void onSetSleepModeTime(boolean arg0) {
        // Sleep-mode replies are only logged.
        if (isStopped || isPaused)
            return;
        if (DEBUG)
            Log.d(QPOSHandler.logTag, "onSetSleepModeTime");

    }

    @Override
    public void onEncryptData(String arg0) {
    }

    @Override
    public void onAddKey(boolean arg0) {
    }

    @Override
    public void onBluetoothBoardStateResult(boolean arg0) {
    }

    @Override
    public void onDeviceFound(BluetoothDevice arg0) {
    }

    @Override
    public void verifyMifareULData(Hashtable<String, String> arg0) {
    }

    @Override
    public void onFinishMifareCardResult(boolean arg0) {
        // Mifare finish, verify, read, write and operate results are forwarded unchanged.
        if (readerListener != null) {
            readerListener.onFinishMifareCardResult(arg0);
        }
    }

    @Override
    public void onVerifyMifareCardResult(boolean arg0) {
        if (readerListener != null) {
            readerListener.onVerifyMifareCardResult(arg0);
        }
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> arg0) {
        if (readerListener != null) {
            readerListener.onReadMifareCardResult(arg0);
        }
    }

    @Override
    public void onWriteMifareCardResult(boolean arg0) {
        if (readerListener != null) {
            readerListener.onWriteMifareCardResult(arg0);
        }
    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> arg0) {
        if (readerListener != null) {
            readerListener.onOperateMifareCardResult(arg0);
        }
    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> arg0) {
    }

    @Override
    public void getMifareReadData(Hashtable<String, String> arg0) {
    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> arg0) {
    }

    @Override
    public void writeMifareULData(String arg0) {
    }

    @Override
    public void onGetShutDownTime(String shutdownTime) {
    }

    @Override
    public void onGetSleepModeTime(String sleepModeTime) {
    }

    @Override
    public void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0) {
    }

    @Override
    public void onQposDoSetRsaPublicKey(boolean arg0) {
    }

    @Override
    public void transferMifareData(String arg0) {
        // Mifare transfer data is forwarded unchanged, with no stopped or paused check.
        if (readerListener != null) {
            readerListener.onTransferMifareData(arg0);
        }
    }

    @Override
    public void onReturnRSAResult(String arg0) {
    }

    @Override
    public void onGetBuzzerStatusResult(String result) {
    }

    @Override
    public void onSetBuzzerStatusResult(boolean flag) {
    }

    @Override
    public void onSetBuzzerTimeResult(boolean flag) {
    }

    @Override
    public void setCustomReaderParams(Hashtable<String, Object> params) {
        // Only "NOTUP" is read, and it must hold a Boolean. A null map, a null value or another
        // type throws; the exception is logged and notup keeps its old value.
        try {
            if (params.containsKey("NOTUP")) {
                notup = (Boolean)params.get("NOTUP");
            }
        } catch (Exception ex) {
            Log.i(logTag, ex.toString());
        }
    }
}
