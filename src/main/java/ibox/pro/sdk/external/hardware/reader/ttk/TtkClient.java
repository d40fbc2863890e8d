/*
 * Drives a payment terminal over TCP. Each sale, void, refund, settlement or settings check
 * becomes a BER-TLV request with a two-byte big-endian length in front, is written to a socket,
 * and is answered by one framed TLV response. submit() opens a connection through ConnectThread if
 * none is open; that thread starts a CommunicationThread once the socket is up. submit() waits up
 * to three seconds for the connection, hands the request to the communication thread and
 * disconnects in a finally block, so a connection serves at most one request. The caller and the
 * reader thread meet on IOMonitor: write() posts the request and waits, and the reader loop fills
 * in the response and wakes it. A response is accepted only when it echoes the message code,
 * device number and ERN that were sent.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVRequest;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class TtkClient implements ITtkReaderHandler {
    public final static String LogTag = "Ttk.Client";
    /**
     * Error code reported when a response cannot be matched to the request, when an exception is
     * caught, or when the terminal gives an error without a numeric detail code.
     */
    private final static int TTK_COMMON_ERROR = 9000;
    /**
     * Formats the current local time as fourteen digits, year down to seconds, for the LOCAL_TIME
     * tag of every request; the one static instance is shared by all calls.
     */
    private final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Volatile, so the double-checked locking in getInstance() never hands out a half-built
     * client.
     */
    private static volatile TtkClient instance;

    /**
     * Three-letter message codes sent in MESSAGE_ID and compared, ignoring case, against the
     * MESSAGE_ID echoed in each response; the flag marks the transaction, journal and RDN codes
     * apart from the service ones.
     */
    private enum Operation {
        TR_PURCHASE("PUR", true),
        TR_REFUND("REF", true),
        TR_VOID("VOI", true),
        JOURNAL("JRN", true),
        RDN("RDN", true),
        SERVICE("SRV", false),
        INFORM("INF", false),
        DIALOG("DLG", false),
        ABORT("ABR", false);

        private String code;
        private boolean financial;

        /**
         * Linear search over the constants; a code that matches none gives null rather than an
         * exception.
         */
        public static Operation FromCode(String code) {
            for (Operation operation : values()) {
                if (operation.getCode().equals(code)) {
                    return operation;
                }
            }
            return null;
        }

        Operation(String code, boolean financial) {
            this.code = code;
            this.financial = financial;
        }

        public String getCode() {
            return code;
        }

        public boolean isFinancial() {
            return financial;
        }
    }

    /**
     * Only the first call builds the client, so the listener passed on later calls is ignored; use
     * setListener() to replace it.
     */
    public static TtkClient getInstance(Context context, ReaderListener readerListener) {
        if (instance == null) {
            synchronized (TtkClient.class) {
                if (instance == null) {
                    instance = new TtkClient(context, readerListener);
                }
            }
        }
        return instance;
    }

    /**
     * Held by ConnectThread.run() for the whole socket open, waited on by waitForOpen(), and
     * notified by CommunicationThread.run() once the reader is live.
     */
    private final Object connectMonitor = new Object();
    /**
     * Guards the request/response handoff between write() on the caller's thread and the reader
     * loop in CommunicationThread.
     */
    private final Object IOMonitor = new Object();

    private Context context;
    private ReaderListener readerListener;
    private ConnectThread connectThread;
    /**
     * True while a connect begun by start() should report onStartInit and onStopInit to the
     * listener; cleared after onStopInit fires or on disconnect().
     */
    private volatile boolean notifyStopInit;
    /**
     * Gate for sale(), void_(), refund() and settlement(), which return null while it is false;
     * setSettings() does not check it.
     */
    private volatile boolean mRunning;

    private TtkClient(Context context, ReaderListener readerListener) {
        this.readerListener = readerListener;
        this.settings = new Settings();
    }

    private void log(String log) {
        if (PaymentController.DEBUG) {
            Log.d(LogTag, log);
        }
    }

    private boolean isRunning() {
        return mRunning;
    }

    /**
     * Opens a connection to the current settings only when none is up, and marks it so the
     * listener hears the init start and stop; the running flag is set even when already connected.
     */
    @Override
    public synchronized void start() {
        if (!isConnected()) {
            log("start");
            notifyStopInit = true;
            connect(settings.getHost(), settings.getPort());
        }
        mRunning = true;
    }

    /**
     * Drops the listener before disconnecting, so the teardown reports nothing to it. The running
     * flag is cleared even if there was no connection.
     */
    @Override
    public synchronized void stop() {
        if (connectThread != null) {
            log("stop");
            readerListener = null;
            disconnect();
        }
        mRunning = false;
    }

    /**
     * Only clears the running flag; any open connection stays as it is.
     */
    @Override
    public void pause() {
        mRunning = false;
    }

    /**
     * All four links must be present: the connect attempt, its reader thread, its socket, and the
     * socket reporting connected.
     */
    @Override
    public boolean isConnected() {
        return connectThread != null
                && connectThread.communicationThread != null
                && connectThread.clientSocket != null
                && connectThread.clientSocket.isConnected();
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    private Settings settings;

    /**
     * Checks candidate settings by sending a SERVICE request to the candidate's host and port and
     * keeps them only if the terminal approves. Any exception or mismatch returns false and leaves
     * the old settings in place.
     */
    @Override
    public boolean setSettings(ISettings candidate) {
        try {
            if (!(candidate instanceof Settings)) {
                log("invalid settings");
                return false;
            }
            log("apply settings");

            // The AUTHORISATION value is email, a colon, then the password. Colons inside the
            // email become '#' so the first colon stays the only separator; for example email
            // "a:b" and password "p" give "a#b:p".
            Settings newSettings = (Settings) candidate;
            // Fixed ERN for this check; the response must echo it back as "999".
            int ERN = 999;
            BerTLVParseResult result = submit(newSettings,
                    new BerTLVRequest()
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.MESSAGE_ID).putString(Operation.SERVICE.getCode()))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.SRV_SUBFUNC).putBCD(45))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.AUTHORISATION).putString(newSettings.getEmail().replace(':', '#') + ":" + newSettings.getPassword()))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ECR_NUM).putString(newSettings.getPosID()))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ERN).putString(String.valueOf(ERN)))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xc2, 0x00}))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
            );
            // Null means the connection did not open in time, the write failed, or no response
            // came before the operation timeout.
            if (result == null) {
                return false;
            }

            BerTLVTag opType = result.find(Consts.Communication.Response.Tag.MESSAGE_ID);
            BerTLVTag idDevice = result.find(Consts.Communication.Response.Tag.ECR_NUM);
            BerTLVTag tranCnt = result.find(Consts.Communication.Response.Tag.ERN);
            BerTLVTag rcResult = result.find(Consts.Communication.Response.Tag.APPROVE);

            // All four tags must be present, the echoes must match what was sent, and APPROVE must
            // be "Y"; only then are the candidate settings stored.
            if (opType != null && idDevice != null && tranCnt != null && rcResult != null) {
                boolean setSettingsResult = Operation.SERVICE.getCode().equalsIgnoreCase(opType.getString()) &&
                        newSettings.getPosID().equalsIgnoreCase(idDevice.getString()) &&
                        String.valueOf(ERN).equalsIgnoreCase(tranCnt.getString()) &&
                        rcResult.getString().equalsIgnoreCase("Y");
                if (setSettingsResult) {
                    settings = newSettings;
                }
                return setSettingsResult;
            }
            else {
                // A response missing any of the four tags is rejected and the connection is torn
                // down.
                disconnect();
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }

    /**
     * Transaction data stored by setTransactionData() and read by the next sale(), void_() or
     * refund(); it stays until it is set again.
     */
    private int ern;
    private String posID;
    private String transactionID;
    private String extID;
    private String extTranData;
    private BigDecimal amount;
    private String currencyCode;
    private String description;

    /**
     * Only stores the values; nothing is sent until sale(), void_() or refund() runs. tranRRN
     * becomes the RRN that void and refund send to name the original transaction.
     */
    @Override
    public void setTransactionData(String posID, int ern, String tranRRN, String extID, String extTranData, BigDecimal amount, String currencyCode, String description) {
        log("setTransactionData " + posID + ", " + ern + ", " + tranRRN + ", " + extID + ", " + extTranData + ", " + amount + ", " + currencyCode + ", " + description);
        this.posID = posID;
        this.ern = ern;
        this.transactionID = tranRRN;
        this.extID = extID;
        this.extTranData = extTranData;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.description = description;
    }

    /**
     * Sends a purchase for the stored transaction data and maps the terminal's answer to a result.
     * It returns null when not running or when no response arrived. It returns success with the
     * response RRN when approved, a failure with the terminal's message and code when declined,
     * and a failure with TTK_COMMON_ERROR when the echoes do not match or an exception is caught.
     */
    @Override
    public PaymentOperationResult sale() {
        try {
            log("sale " + amount);
            // A paused or stopped client sends nothing and returns null, which callers must tell
            // apart from a failed result.
            if (!isRunning()) {
                return null;
            }

            BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.MESSAGE_ID).putString(Operation.TR_PURCHASE.getCode()))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ECR_NUM).putString(String.valueOf(posID)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ERN).putString(String.valueOf(ern)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_AMOUNT).putAmount(amount))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.CURRENCY).putString(currencyCode))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xc2, 0x00}))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ORDER_DETAILS).putString(description))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            // The external id and data tags are optional and are added only when set.
            if (extID != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_ID).putString(extID));
            }
            if (extTranData != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_TRAN_DATA).putString(extTranData));
            }

            BerTLVParseResult result = submit(request);

            if (result == null) {
                return null;
            }

            BerTLVTag opType = result.find(Consts.Communication.Response.Tag.MESSAGE_ID);
            BerTLVTag idDevice = result.find(Consts.Communication.Response.Tag.ECR_NUM);
            BerTLVTag tranCnt = result.find(Consts.Communication.Response.Tag.ERN);
            BerTLVTag rcResult = result.find(Consts.Communication.Response.Tag.APPROVE);

            // The echoed message code, device number and ERN must all match before the approval
            // flag is trusted; a response that fails this check falls through to the common error
            // below.
            if (opType != null && idDevice != null && tranCnt != null &&
                    Operation.TR_PURCHASE.getCode().equalsIgnoreCase(opType.getString()) &&
                    posID.equalsIgnoreCase(idDevice.getString()) &&
                    String.valueOf(ern).equalsIgnoreCase(tranCnt.getString())) {
                // A missing APPROVE tag counts as a decline, not a mismatch.
                if (rcResult != null && rcResult.getString().equalsIgnoreCase("Y")) {
                    return (PaymentOperationResult) new PaymentOperationResult().setRrn(getRrn(result)).setSuccess(true);
                } else {
                    // getErrorCode() may throw if the detail tag is not numeric; the catch below
                    // then turns that into the common error.
                    return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                            .setErrorMsg(getErrorMessage(result))
                            .setErrorCode(getErrorCode(result));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on an unmatched response or after a caught exception.
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorCode(TTK_COMMON_ERROR);
    }

    /**
     * Same flow as sale(), but sends a void that names the original transaction through the RRN
     * tag taken from the stored transaction id.
     */
    @Override
    public PaymentOperationResult void_() {
        try {
            log("void " + transactionID + "; " + amount);
            if (!isRunning()) {
                return null;
            }

            // Same tag set as the purchase, plus RRN; amount and currency are sent again from the
            // stored transaction data.
            BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.MESSAGE_ID).putString(Operation.TR_VOID.getCode()))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ECR_NUM).putString(String.valueOf(posID)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ERN).putString(String.valueOf(ern)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.RRN).putString(transactionID))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_AMOUNT).putAmount(amount))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.CURRENCY).putString(currencyCode))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xc2, 0x00}))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ORDER_DETAILS).putString(description))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            if (extID != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_ID).putString(extID));
            }
            if (extTranData != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_TRAN_DATA).putString(extTranData));
            }

            BerTLVParseResult result = submit(request);

            if (result == null) {
                return null;
            }

            BerTLVTag opType = result.find(Consts.Communication.Response.Tag.MESSAGE_ID);
            BerTLVTag idDevice = result.find(Consts.Communication.Response.Tag.ECR_NUM);
            BerTLVTag tranCnt = result.find(Consts.Communication.Response.Tag.ERN);
            BerTLVTag rcResult = result.find(Consts.Communication.Response.Tag.APPROVE);

            // The response must echo the void code, not the purchase code.
            if (opType != null && idDevice != null && tranCnt != null &&
                    Operation.TR_VOID.getCode().equalsIgnoreCase(opType.getString()) &&
                    posID.equalsIgnoreCase(idDevice.getString()) &&
                    String.valueOf(ern).equalsIgnoreCase(tranCnt.getString())) {
                if (rcResult != null && rcResult.getString().equalsIgnoreCase("Y")) {
                    return (PaymentOperationResult) new PaymentOperationResult().setRrn(getRrn(result)).setSuccess(true);
                } else {
                    return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                            .setErrorMsg(getErrorMessage(result))
                            .setErrorCode(getErrorCode(result));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorCode(TTK_COMMON_ERROR);
    }

    /**
     * Same flow as sale(), but sends a refund that names the original transaction through the RRN
     * tag; the refunded amount is the stored amount.
     */
    @Override
    public PaymentOperationResult refund() {
        try {
            log("refund " + transactionID + "; " + amount);
            if (!isRunning()) {
                return null;
            }

            // Same tags as the void, differing only in the message code.
            BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.MESSAGE_ID).putString(Operation.TR_REFUND.getCode()))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ECR_NUM).putString(String.valueOf(posID)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ERN).putString(String.valueOf(ern)))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.RRN).putString(transactionID))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_AMOUNT).putAmount(amount))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.CURRENCY).putString(currencyCode))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xc2, 0x00}))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ORDER_DETAILS).putString(description))
                    .putTag(new BerTLVTag(Consts.Communication.Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            if (extID != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_ID).putString(extID));
            }
            if (extTranData != null) {
                request.putTag(new BerTLVTag(Consts.Communication.Request.Tag.EXT_TRAN_DATA).putString(extTranData));
            }

            BerTLVParseResult result = submit(request);

            if (result == null) {
                return null;
            }

            BerTLVTag opType = result.find(Consts.Communication.Response.Tag.MESSAGE_ID);
            BerTLVTag idDevice = result.find(Consts.Communication.Response.Tag.ECR_NUM);
            BerTLVTag tranCnt = result.find(Consts.Communication.Response.Tag.ERN);
            BerTLVTag rcResult = result.find(Consts.Communication.Response.Tag.APPROVE);

            if (opType != null && idDevice != null && tranCnt != null &&
                    Operation.TR_REFUND.getCode().equalsIgnoreCase(opType.getString()) &&
                    posID.equalsIgnoreCase(idDevice.getString()) &&
                    String.valueOf(ern).equalsIgnoreCase(tranCnt.getString())) {
                if (rcResult != null && rcResult.getString().equalsIgnoreCase("Y")) {
                    return (PaymentOperationResult) new PaymentOperationResult().setRrn(getRrn(result)).setSuccess(true);
                } else {
                    return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                            .setErrorMsg(getErrorMessage(result))
                            .setErrorCode(getErrorCode(result));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorCode(TTK_COMMON_ERROR);
    }

    /**
     * Sends a SERVICE request for the given device number and uses that argument, not the stored
     * posID, both in the request and when checking the echo.
     */
    @Override
    public Result settlement(String posID) {
        try {
            log("settlement");
            if (!isRunning()) {
                return null;
            }

            // Fixed ERN for settlement; the response must echo "998".
            int ERN = 998;
            BerTLVParseResult result = submit(
                    new BerTLVRequest()
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.MESSAGE_ID).putString(Operation.SERVICE.getCode()))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.SRV_SUBFUNC).putBCD(0x20))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ERN).putString(String.valueOf(ERN)))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.ECR_NUM).putString(posID))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xc2, 0x00}))
                            .putTag(new BerTLVTag(Consts.Communication.Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
            );
            if (result == null) {
                return null;
            }

            BerTLVTag opType = result.find(Consts.Communication.Response.Tag.MESSAGE_ID);
            BerTLVTag idDevice = result.find(Consts.Communication.Response.Tag.ECR_NUM);
            BerTLVTag tranCnt = result.find(Consts.Communication.Response.Tag.ERN);
            BerTLVTag rcResult = result.find(Consts.Communication.Response.Tag.APPROVE);

            // Unlike the purchase path, both a mismatched echo and a missing tag give a failure
            // that carries the terminal's error message and code, not the common error.
            if (opType != null && idDevice != null && tranCnt != null && rcResult != null) {
                boolean success = Operation.SERVICE.getCode().equalsIgnoreCase(opType.getString()) &&
                        posID.equalsIgnoreCase(idDevice.getString()) &&
                        String.valueOf(ERN).equalsIgnoreCase(tranCnt.getString()) &&
                        rcResult.getString().equalsIgnoreCase("Y");
                Result settlementResult = new Result().setSuccess(success);
                if (success) {
                    return settlementResult.setSuccess(true);
                }
                else {
                    return settlementResult
                            .setErrorMsg(getErrorMessage(result))
                            .setErrorCode(getErrorCode(result));
                }
            }
            else {
                // Any of the four tags may be missing here; the error helpers still read whatever
                // error tags the response holds.
                return new Result().setSuccess(false)
                        .setErrorMsg(getErrorMessage(result))
                        .setErrorCode(getErrorCode(result));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return new Result().setSuccess(false).setErrorCode(TTK_COMMON_ERROR);
    }

    /**
     * Blocks up to three seconds for a started connect attempt to become usable.
     * CommunicationThread.run() wakes the wait once the socket is open. If ConnectThread.run()
     * still holds the monitor, entering this block first waits for that attempt to finish. The
     * answer is taken from isConnected() after the wait, so a timeout or an early wake gives
     * false.
     */
    private boolean waitForOpen() {
        synchronized (connectMonitor) {
            // With no attempt under way there is nothing to wait for, and the current state is
            // returned at once.
            if (connectThread != null && !isConnected()) {
                try {
                    connectMonitor.wait(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return isConnected();
        }
    }

    /**
     * Starts a new connect attempt in the background and returns without waiting. Any earlier
     * attempt is interrupted and, once it has left run(), its socket is closed and its reader
     * stopped.
     */
    private void connect(String host, int port) {
        log(String.format(Locale.ENGLISH, "connect %s:%d", host, port));
        if (connectThread != null) {
            ConnectThread replaced = connectThread;
            replaced.interrupt();
            // Once the replaced attempt has left run(), whatever it opened is closed.
            synchronized (connectMonitor) {
                replaced.stopClient();
                if (replaced.communicationThread != null) {
                    replaced.communicationThread.interrupt();
                }
            }
        }

        // The field is replaced before the thread runs, so isConnected() reports false until this
        // attempt's reader thread and socket are in place.
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * Closes the socket, which also unblocks any read on it, and stops the reader thread. Clearing
     * the field makes isConnected() false and makes the next submit() open a fresh connection.
     */
    private void disconnect() {
        if (connectThread != null) {
            log("disconnect");
            connectThread.stopClient();

            if (connectThread.communicationThread != null) {
                connectThread.communicationThread.interrupt();
            }

            connectThread = null;
            notifyStopInit = false;
        }
    }

    /**
     * Sends one request and waits for its response, connecting to the target's host and port only
     * when no connection is already open.
     */
    private BerTLVParseResult submit(Settings target, BerTLVRequest request) {
        log("submit " + request);

        if (!isConnected()) {
            connect(target.getHost(), target.getPort());
        }

        // connect() returns at once, so this waits for the reader thread to come up, up to three
        // seconds.
        if (!isConnected()) {
            if (!waitForOpen()) {
                return null;
            }
        }

        // write() blocks until the reader loop publishes a response or Consts.OPERATION_TIMEOUT
        // passes.
        try {
            return connectThread.communicationThread.write(request);
        }
        finally {
            // Runs on success and failure alike, so each request ends with the connection closed.
            disconnect();
        }
    }

    private BerTLVParseResult submit(BerTLVRequest request) {
        return submit(settings, request);
    }

    /**
     * Opens the TCP socket on its own thread, with three-second connect and read timeouts, and
     * then hands the socket to a new CommunicationThread.
     */
    private class ConnectThread extends Thread {
        private final String host;
        private final int port;
        private Socket clientSocket;
        private CommunicationThread communicationThread;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * The whole open runs under connectMonitor, so connect() cannot close this attempt's
         * socket half-way and waitForOpen() cannot check state mid-open.
         */
        @Override
        public void run() {
            synchronized (connectMonitor) {
                try {
                    log("open socket " + host + ":" + port);
                    clientSocket = new Socket();
                    clientSocket.setSoTimeout(3000);
                    clientSocket.connect(new InetSocketAddress(host, port), 3000);
                    // An attempt that connect() replaced before it got here closes its socket
                    // instead of serving it.
                    if (isInterrupted()) {
                        clientSocket.close();
                        return;
                    }
                    log("socket ok");

                    // Reports the init start only for connects begun by start(); submit()'s own
                    // connects stay silent.
                    if (readerListener != null && notifyStopInit) {
                        readerListener.onStartInit();
                    }

                    // Set while still holding connectMonitor, so isConnected() turns true only
                    // once the reader thread exists.
                    communicationThread = new CommunicationThread(clientSocket);
                    communicationThread.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed open is reported as a lost connection, and disconnect() clears this
                    // attempt so the next submit() tries again.
                    if (readerListener != null) {
                        readerListener.onConnectionChanged(false);
                    }
                    disconnect();
                }
            }
        }

        /**
         * Interrupting first makes a run() that is still connecting close its socket itself;
         * closing here covers a socket that is already open.
         */
        public void stopClient() {
            try {
                interrupt();
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads framed responses from the socket and delivers each one to the write() call waiting for
     * it. One request is in flight at a time, and reading starts only after a request is posted.
     */
    private class CommunicationThread extends Thread {
        private Socket clientSocket;
        private InputStream input;
        private OutputStream output;
        private BerTLVRequest request;
        private BerTLVParseResult response;

        /**
         * Collects the bytes of one frame: a two-byte big-endian length, then that many content
         * bytes. The length is unknown (-1) until two bytes have arrived.
         */
        private class Message {
            int length = -1;
            byte[] content;

            /**
             * Appends bytes and returns any that go past this frame's end, for the next frame; it
             * returns null when nothing is left over or the frame was already finished. For
             * example, with prefix 00 05 and nine bytes held, the length is 5, the frame is cut to
             * 7 bytes and the last 2 are returned.
             */
            byte[] put(byte[] read) {
                if (!isFinished()) {
                    content = ArrayUtils.addAll(content, read);

                    // The length is decoded once, as soon as the prefix is complete, even if it
                    // arrived split across two reads.
                    if (length == -1 && content != null && content.length > 1) {
                        length = decodeLength(Utils.byteArrayToHexString(ArrayUtils.subarray(content, 0, 2)));
                    }

                    if (length >= 0 && content.length > length + 2) {
                        byte[] nextMessage = ArrayUtils.subarray(content, 2 + length, content.length);
                        content = ArrayUtils.subarray(content, 0, 2 + length);
                        return nextMessage;
                    }
                }
                return null;
            }

            /**
             * The two prefix bytes are read as a signed big-endian short, so 01 2C gives 300. A
             * prefix of 0x8000 or more gives a negative length, and such a frame is never reported
             * finished.
             */
            int decodeLength(String lengthHex) {
                return ByteBuffer.wrap(Utils.hexStringToByteArray(lengthHex)).order(ByteOrder.BIG_ENDIAN).getShort();
            }

            boolean isFinished() {
                // Finished only when the length is known and exactly the prefix plus that many
                // bytes are held.
                return content != null && length >= 0 && content.length - 2 == length;
            }

            /**
             * Strips the two-byte prefix and returns only the TLV body; it returns null until the
             * frame is complete.
             */
            byte[] getContent() {
                if (isFinished()) {
                    return ArrayUtils.subarray(content, 2, content.length);
                } else {
                    return null;
                }
            }
        }

        /**
         * Both streams are taken up front, so a socket that is already closed fails here, in
         * ConnectThread, and not later in run().
         */
        public CommunicationThread(Socket clientSocket) throws IOException {
            this.clientSocket = clientSocket;
            input = clientSocket.getInputStream();
            output = clientSocket.getOutputStream();
        }

        /**
         * Announces readiness, then loops: wait for a posted request, poll for data, collect one
         * frame, parse it and hand it to write(). It runs until interrupted or an I/O error
         * occurs.
         */
        @Override
        public void run() {
            log("communication started");
            // Wakes waitForOpen(), which is blocked on connectMonitor until this point.
            synchronized (connectMonitor) {
                connectMonitor.notifyAll();
            }

            // Completes the init report begun in ConnectThread, once per start().
            if (readerListener != null && notifyStopInit) {
                readerListener.onStopInit(true, null);
                notifyStopInit = false;
            }

            byte[] buffer = new byte[1024];

            Message currentResponse = null;
            byte[] nextMessage = null;

            // disconnect() interrupts this thread, which ends the loop here or through the
            // InterruptedException below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Nothing is read while no request is posted; bytes that arrive unasked stay
                    // in the stream until the next request.
                    synchronized (IOMonitor) {
                        while (request == null) {
                            IOMonitor.wait();
                        }
                    }

                    // Polls every 50 ms so that read() below returns data at once instead of
                    // blocking; an interrupt during the sleep ends the loop.
                    while (input.available() == 0) {
                        Thread.sleep(50);
                    }
                    int bytes = input.read(buffer);

                    if (bytes > 0) {
                        byte[] read = ArrayUtils.subarray(buffer, 0, bytes);
                        log("<< " + new String(read) + " [" + Utils.byteArrayToHexString(read).trim() + "]");

                        // Bytes left over from the previous read past the end of the last frame
                        // start the new frame before the fresh bytes are added.
                        if (currentResponse == null) {
                            currentResponse = new Message();

                            if (nextMessage != null) {
                                nextMessage = currentResponse.put(nextMessage);
                            }
                        }

                        // Surplus from this read is added to any surplus already held, so no bytes
                        // of a following frame are dropped.
                        byte[] next = currentResponse.put(read);
                        if (next != null) {
                            if (nextMessage == null) {
                                nextMessage = next;
                            } else if (nextMessage.length > 0) {
                                nextMessage = ArrayUtils.addAll(nextMessage, next);
                            }
                        }

                        // An unfinished frame just waits 50 ms and is completed by later reads.
                        if (currentResponse.isFinished()) {
                            BerTLVParseResult result = BerTLVTag.Parse(currentResponse.getContent());

                            // The result is published under IOMonitor so that the writer waiting
                            // in write() wakes and sees it; the loop then waits for the next request.
                            synchronized (IOMonitor) {
                                response = result;
                                request = null;
                                IOMonitor.notifyAll();
                                currentResponse = null;
                            }
                        }
                        else {
                            Thread.sleep(50);
                        }
                    }
                }
                catch (InterruptedException e) {
                    // On interrupt, a waiting write() is woken with a null response, so submit()
                    // returns null instead of waiting out the full timeout.
                    synchronized (IOMonitor) {
                        request = null;
                        response = null;
                        IOMonitor.notifyAll();
                    }
                    break;
                }
                catch (Exception e) {
                    // Any other failure, such as a closed socket or a parse error, is reported as
                    // a lost connection; it wakes the writer with null and tears down the
                    // connection before the thread ends.
                    synchronized (IOMonitor) {
                        e.printStackTrace();
                        if (readerListener != null) {
                            readerListener.onConnectionChanged(false);
                        }
                        request = null;
                        response = null;
                        IOMonitor.notifyAll();
                        disconnect();
                    }
                    break;
                }
            }
        }

        /**
         * Sends one framed request and blocks up to Consts.OPERATION_TIMEOUT for the matching
         * response. It returns null on timeout, when the reader stops, or on a write failure, and
         * each of these also disconnects.
         */
        public BerTLVParseResult write(BerTLVRequest request) {
            synchronized (IOMonitor) {
                try {
                    // The request is posted before the bytes are sent, and response is cleared, so
                    // a stale answer from an earlier request is never returned.
                    this.request = request;
                    this.response = null;

                    byte[] rawRequest = buildRequest(request);
                    log(">> " + new String(rawRequest) + " [" + Utils.byteArrayToHexString(rawRequest).trim() + "]");
                    output.write(rawRequest);

                    // Wakes the reader loop, which waits on IOMonitor until a request is posted;
                    // it proceeds once wait() below releases the monitor.
                    IOMonitor.notifyAll();

                    // One bounded wait: the reader sets response and notifies, or an interrupt
                    // wakes this wait with response still null.
                    if (response == null) {
                        IOMonitor.wait(Consts.OPERATION_TIMEOUT);
                    }

                    // No response in time leaves the connection in an unknown state, so it is
                    // closed.
                    if (response == null) {
                        disconnect();
                    }

                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                    disconnect();
                }
                return null;
            }
        }

        /**
         * Frames the TLV body with its length as a two-byte big-endian prefix; a 300-byte body is
         * sent as 01 2C followed by the body.
         */
        private byte[] buildRequest(BerTLVRequest request) {
            byte[] content = request.value();
            return ByteBuffer.allocate(2 + content.length)
                    .order(ByteOrder.BIG_ENDIAN) // optional, the initial order of a byte buffer is always BIG_ENDIAN.
                    .putShort((short) content.length)
                    .put(content).array();
        }
    }

    /**
     * Gives 0 when the ERROR_CODE tag is absent, empty or equal to the no-error value. Otherwise
     * it gives the numeric value of tag 0x5f0b, or TTK_COMMON_ERROR when that tag is missing or
     * empty.
     */
    private int getErrorCode(BerTLVParseResult result) {
        BerTLVTag tranResult = result.find(Consts.Communication.Response.Tag.ERROR_CODE);
        if (tranResult != null && StringUtils.isNotEmpty(tranResult.getString()) && !Consts.Communication.Response.Error.NO_ERROR.equalsIgnoreCase(tranResult.getString())) { // '00'
            // Integer.parseInt throws on a non-numeric value; callers catch that inside their own
            // try block.
            BerTLVTag ttkResult = result.find(0x5f0b);
            if (ttkResult != null && StringUtils.isNotEmpty(ttkResult.getString())) {
                return Integer.parseInt(ttkResult.getString());
            } else {
                return TTK_COMMON_ERROR;
            }
        } else {
            return 0;
        }
    }

    /**
     * Decodes the ERROR_MESSAGE bytes with the windows-1251 charset; it returns null when the tag
     * is absent or empty, or when decoding throws.
     */
    private String getErrorMessage(BerTLVParseResult result) {
        String errorMsg = null;
        byte[] b_errorMsg = null;

        if (result.find(Consts.Communication.Response.Tag.ERROR_MESSAGE) != null) {
            b_errorMsg = result.find(Consts.Communication.Response.Tag.ERROR_MESSAGE).getArray();
            if ((b_errorMsg != null) && (b_errorMsg.length > 0)) {
                try {
                    errorMsg = Charset.forName("cp1251").decode(ByteBuffer.wrap(b_errorMsg)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return errorMsg;
    }

    /**
     * Returns the RRN tag's string from an approved response, or null when the terminal sent none.
     */
    private String getRrn(BerTLVParseResult result) {
        String rrn = null;

        BerTLVTag rrnTag = result.find(Consts.Communication.Response.Tag.RRN);
        if (rrnTag != null) {
            rrn = rrnTag.getString();
        }

        return rrn;
    }
}
