/*
 * Drives card and non-card payments for an Android app through one PaymentController instance that
 * owns the session, the selected reader and the current operation. Public calls validate input,
 * build an operation and start a PaymentWorker thread. The worker waits for card events that
 * ReaderHelper receives from the reader handlers, talks to the server through APIClient and
 * reports the outcome. Every listener callback is posted through PaymentHandler, so callbacks
 * arrive on that handler's Looper thread. The volatile mIsPaymentInProgress flag makes most public
 * calls throw while a payment runs, and deferred card results are packed into hex strings for a
 * later submitDeferred call.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APICreateLinkedCardResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIPrepareResult;
import ibox.pro.sdk.external.entities.APIReadLinkedCardsResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.Configuration;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.entities.SettlementResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.SoftposReader;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSHandler;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSMiniHandler;
import ibox.pro.sdk.external.hardware.reader.ttk.Settings;
import ibox.pro.sdk.external.hardware.reader.ttk.TtkClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController {
    /**
     * Milliseconds retry() sleeps after asking the user to remove a chip or NFC card, before it
     * starts the next worker.
     */
    private static final int EMV_RETRY_TIMEOUT = 5000;
    /**
     * Server error code that lets a failed reverse be turned from a cancel into a return, when the
     * listener agrees through onCancellationTimeout.
     */
    private static final int CANCELLATION_TIMEOUT_ERROR = 5021;
    /**
     * Upper bound for card amounts in startPayment; a card amount equal to or above it is rejected
     * as invalid input.
     */
    private static final double MAX_READER_AMOUNT = Double.MAX_VALUE;
    /**
     * Decimal places that purchase quantities are rounded to, HALF_UP, when startPayment sums the
     * purchase lines.
     */
    private static final int QUANTITY_SCALE = 3;
    /**
     * Milliseconds onSelectApplication waits for the listener's choice before it returns whatever
     * index it holds.
     */
    private static final int READER_RESPONSE_TIMEOUT = 30 * 1000;
    private static final boolean PARAM_SUPPRESS_EMV_ERROR = false;

    /**
     * Matches dotted IPv4 hosts of four parts, each 0 to 255, with optional leading zeros;
     * applyTtkSettings checks the host part of a host[:port] string with it.
     */
    private static final Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Key bytes XOR-ed over serialized deferred data, cycled by byte index modulo its length, in
     * both serializeDeferredData and deserializeDeferredData; changing it makes deferred strings
     * produced earlier unreadable.
     */
    private static final byte[] MAGIC = "shemhamforash".getBytes();

    /**
     * Client product code kept in a static field; it is saved and restored with the instance
     * state.
     */
    private static String ProductCode;

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private static volatile PaymentController instance;

    public static final String VERSIONCODE = "1.9.8-light";

    public static final String USB_MODE_KEY = "usb_mode";

    /**
     * When true, exceptions caught throughout the controller print their stack trace; otherwise
     * they are dropped silently.
     */
    public static boolean DEBUG = true;

    public static void setRequestType(RequestType type) {
        APIClient.setRequestType(type);
    }

    /**
     * Number of counted chip attempts after which swipe over chip is allowed and reverses may fall
     * back to swipe; compared against mEmvRetriesCount.
     */
    public static int MAX_EMV_RETRIES = 3;
    /**
     * Number of lookups handleOperationResult makes for a lost payment result when
     * CONNECTION_LOST_TIMEOUT is zero or less.
     */
    public static int CONNECTION_LOST_RETRIES = 3;
    /**
     * When positive, handleOperationResult polls the server for up to this many seconds for a
     * payment whose result was lost.
     */
    public static int CONNECTION_LOST_TIMEOUT = 30; //sec

    public enum RequestType {
        MULTIPART,
        URLENCODED
    }

    /**
     * Listener-facing reader events; they cross PaymentHandler as their ordinal in Message.arg1
     * and are rebuilt there with values()[arg1].
     */
    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        EJECT_CARD_TIMEOUT,
        SWIPE_CARD,
        EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED,
        WAITING_FOR_CARD,
        PAYMENT_CANCELED,
        EJECT_CARD,
        BAD_SWIPE, LOW_BATTERY,
        CARD_TIMEOUT,
        CARD_INFO_RECEIVED,
        PIN_TIMEOUT
    };

    /**
     * Error kinds passed to the listener; like ReaderEvent they cross the handler as an ordinal,
     * stored in the message bundle.
     */
    public enum PaymentError {
        CONNECTION_ERROR, SERVER_ERROR,
        TRANSACTION_NULL_OR_EMPTY,
        TTK_FAILED, EXT_APP_FAILED,
        BLOCKLISTED,
        NO_SUCH_TRANSACTION,
        INVALID_INPUT_TYPE,
        INVALID_AMOUNT,
        EMV_ERROR,
        EMV_TERMINATED,
        EMV_DECLINED,
        EMV_CANCEL,
        EMV_CARD_ERROR,
        EMV_CARD_BLOCKED,
        EMV_DEVICE_ERROR,
        EMV_CARD_NOT_SUPPORTED,
        EMV_ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED,
        NFC_NOT_ALLOWED,
        NFC_LIMIT_EXCEEDED,
        SWIPE_NOT_ALLOWED,
        RESUBMIT_FAILED,
        DEFERRED_FAILED,
        INTERNAL_ERROR
    }

    /**
     * Input types with the numeric codes returned by getValue and read by fromValue, also written
     * into the orphan reverse JSON; codes such as 5, 6 or 11 have no constant.
     */
    public enum PaymentInputType {
        /// Manual input
        MANUAL(1),
        /// Magnetic stripe
        SWIPE(2),
        /// Chip card
        CHIP(3),
        /// Contactless (NFC)
        NFC(4),
        /// outer card (bank)
        OUTER_CARD(7),
        /// prepaid card
        PREPAID(8),
        /// balance transfering to bank client account internal
        CREDIT(9),
        /// cash
        CASH(10),
        /// other method payment
        OTHER(30);

        private int value;

        PaymentInputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a numeric code back to its constant; any code without a constant, such as 5, gives
         * null, so callers must handle null.
         */
        public static PaymentInputType fromValue(int value) {
            switch(value) {
                case 1:
                    return MANUAL;
                case 2:
                    return SWIPE;
                case 3:
                    return CHIP;
                case 4:
                    return NFC;
                case 7:
                    return OUTER_CARD;
                case 8:
                    return PREPAID;
                case 9:
                    return CREDIT;
                case 10:
                    return CASH;
                case 30:
                    return OTHER;
                default:
                    return null;
            }
        }

        /**
         * Card-present types only; MANUAL is not counted here, though PaymentMethod.FromInputType
         * still maps it to CARD.
         */
        protected boolean isCard() {
            return (this == SWIPE || this == CHIP || this == NFC);
        }
    }

    public enum PaymentMethod {
        /// bank plastic card
        CARD,
        /// credit
        CREDIT,
        /// cash
        CASH,
        /// other method payments
        OTHER,
        /// rebill
        LINKED_CARD,
        /// terminal
        OUTER_CARD,
        /// prepaid card
        PREPAID;

        /**
         * Collapses SWIPE, CHIP, NFC and MANUAL into CARD; every other input type maps by constant
         * name, e.g. CASH to CASH and OUTER_CARD to OUTER_CARD, which works because each of those
         * names exists in both enums.
         */
        static PaymentMethod FromInputType(PaymentInputType inputType) {
            if (inputType.isCard() || inputType == PaymentInputType.MANUAL)
                return PaymentMethod.CARD;
            else
                return PaymentMethod.valueOf(inputType.toString());
        }
    }

    public enum PrintResult {
        SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, TIMEOUT, PRINTER_ERROR
    }

    /**
     * Recurrence options; getValue gives each option's string form, e.g. Never gives delayedOnce.
     */
    public enum RegularRepeatType {
        /// One-time, non-recurrent payment
        Never("delayedOnce"),
        /// Weekly recurring payment
        Weekly("weekly"),
        /// Monthly recurring payment
        Monthly("monthly"),
        /// Once in three months, quarterly
        Quarterly("quarterly"),
        /// Once a year; annually
        Annual("annual"),
        /// any dates you enter
        ArbitraryDates("arbitraryDates");

        private String value;

        RegularRepeatType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum RegularEndType {
        /// Number of payments
        BY_QUANTITY, /// Cancel at day
        AT_DAY
    }

    /**
     * Reverse kinds; processTtk and processExtApp run a void for CANCEL and a refund for RETURN,
     * and handleOperationResult may switch a CANCEL to RETURN.
     */
    public enum ReverseAction {
        CANCEL("Cancel"), RETURN("Return");

        private String value;

        ReverseAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Currencies with their numeric code and e, the number of minor-unit digits. e sets the scale
     * of amounts: with e 2, 12.345 becomes 12.35 in purchase sums (HALF_UP) and 12.34 for TTK
     * (ROUND_DOWN); code goes to the reader as a string.
     */
    public enum Currency {
        AED(784, 2),
        AFN(971, 2),
        ALL(8, 2),
        AMD(51, 2),
        ANG(532, 2),
        AOA(973, 2),
        ARS(32, 2),
        AUD(36, 2),
        AWG(533, 2),
        AZN(944, 2),
        BAM(977, 2),
        BBD(52, 2),
        BDT(50, 2),
        BGN(975, 2),
        BHD(48, 3),
        BIF(108, 0),
        BMD(60, 2),
        BND(96, 2),
        BOB(68, 2),
        BRL(986, 2),
        BSD(44, 2),
        BTN(64, 2),
        BWP(72, 2),
        BYR(974, 0),
        BZD(84, 2),
        CAD(124, 2),
        CDF(976, 2),
        CHF(756, 2),
        CLP(152, 0),
        CNY(156, 2),
        COP(170, 2),
        CRC(188, 2),
        CUP(192, 2),
        CVE(132, 2),
        CZK(203, 2),
        DJF(262, 0),
        DKK(208, 2),
        DOP(214, 2),
        DZD(12, 2),
        EGP(818, 2),
        ERN(232, 2),
        ETB(230, 2),
        EUR(978, 2),
        FJD(242, 2),
        FKP(238, 2),
        GBP(826, 2),
        GEL(981, 2),
        GHC(936, 2),
        GIP(292, 2),
        GMD(270, 2),
        GNF(324, 2),
        GTQ(320, 2),
        GYD(328, 2),
        HKD(344, 0),
        HNL(340, 2),
        HRK(191, 2),
        HTG(332, 2),
        HUF(348, 2),
        IDH(360, 2),
        IDR(360, 2),
        ILS(376, 2),
        INR(356, 2),
        IQD(368, 2),
        IRR(364, 2),
        ISK(352, 2),
        JMD(388, 3),
        JOD(400, 2),
        JPY(392, 0),
        KES(404, 2),
        KGS(417, 3),
        KHR(116, 0),
        KMF(174, 2),
        KPW(408, 2),
        KRW(410, 2),
        KWD(414, 0),
        KYD(136, 2),
        KZT(398, 2),
        LAK(418, 3),
        LBP(422, 2),
        LKR(144, 2),
        LRD(430, 2),
        LSL(426, 2),
        LTL(440, 2),
        LVL(428, 2),
        LYD(434, 2),
        MAD(504, 2),
        MDL(498, 3),
        MGA(969, 2),
        MKD(807, 2),
        MMK(104, 2),
        MNT(496, 2),
        MOP(446, 2),
        MRO(478, 2),
        MUR(480, 2),
        MVR(462, 2),
        MWK(454, 2),
        MXN(484, 2),
        MXV(979, 2),
        MYR(458, 2),
        MZN(943, 2),
        NAD(516, 2),
        NGN(566, 2),
        NIO(558, 2),
        NOK(578, 2),
        NPR(524, 2),
        NZD(554, 2),
        OMR(512, 2),
        PAB(590, 2),
        PEN(604, 2),
        PGK(598, 3),
        PHP(608, 2),
        PKR(586, 2),
        PLN(985, 2),
        PYG(600, 2),
        QAR(634, 2),
        RON(946, 2),
        RUB(643, 2),
        RWF(646, 2),
        SAR(682, 2),
        SBD(90, 2),
        SCR(690, 0),
        SEK(752, 2),
        SGD(702, 2),
        SHP(654, 2),
        SLL(694, 2),
        SOS(706, 2),
        SRD(968, 2),
        STD(678, 2),
        SVC(222, 2),
        SYP(760, 2),
        THB(764, 2),
        TJS(972, 2),
        TMT(934, 2),
        TND(788, 2),
        TOP(776, 2),
        TRY(949, 2),
        TTD(780, 3),
        TWD(901, 2),
        TZS(834, 2),
        UAH(980, 2),
        UGX(800, 2),
        USD(840, 2),
        UYU(858, 2),
        UZS(860, 2),
        VND(704, 0),
        VUV(548, 2),
        WST(882, 2),
        XAF(950, 0),
        XCD(951, 0),
        XOF(952, 0),
        XPF(953, 0),
        YER(886, 0),
        ZMK(894, 2),
        ZWD(932, 2);

        private int code;
        private int e;

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        public int getCode() {
            return code;
        }

        public int getE() {
            return e;
        }
    }

    /**
     * Supported readers with a display name, the type string passed to the server calls, and
     * capability flags; only P17 reports offline support, so only it allows deferred operations.
     */
    public enum ReaderType {
        P17("CHIP&PIN NFC (P17)", "DSPREAD_QPOSMINI", true, true, true),
        TTK("TTK", "AZUR_KS8223", false, true, false),
        SOFTPOS("SOFTPOS", "com.tap2go.softpos", false, true, false);

        private String name;
        private String type;
        private boolean isWireless;
        private boolean nfcSupported;
        private boolean usbSupported;

        /**
         * Linear search by type string; an unknown or null type gives null.
         */
        public static ReaderType FromTypeString(String type) {
            for (ReaderType rt : values()) {
                if (rt.getType().equals(type))
                    return rt;
            }
            return null;
        }

        ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
            this.name = name;
            this.type = type;
            this.isWireless = isWireless;
            this.nfcSupported = nfcSupported;
            this.usbSupported = usbSupported;
        }

        String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public boolean isWireless() {
            return this.isWireless;
        }

        public boolean isNfcSupported() {
            return nfcSupported;
        }

        public boolean isUsbSupported() {
            return this.usbSupported;
        }

        /**
         * True for every type, so prepareReverse never clears the chosen input type when it adds
         * swipe as a fallback.
         */
        public boolean isMultiInputSupported() {
            return true;
        }

        public boolean isTTK() {
            return this == TTK;
        }

        public boolean isExternalApp() {return this == SOFTPOS;}

        public boolean isConfigSupported() {
            return false;
        }

        public boolean offlineSupported()
        {
            return this == P17;
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be read back under
     * the key it was saved with.
     */
    private static class SaveKey {
        private static final String SESSION    = "ibox.pro.sdk.external.PaymentController.session";
        private static final String READER     = "ibox.pro.sdk.external.PaymentController.reader";
        private static final String ADDRESS    = "ibox.pro.sdk.external.PaymentController.address";
        private static final String CONFIG     = "ibox.pro.sdk.external.PaymentController.config";
        private static final String SINGLESTEP = "ibox.pro.sdk.external.PaymentController.singlestep";
        private static final String PRODUCTCODE = "ibox.pro.sdk.external.PaymentController.productcode";
        private static final String REPEAT_ON_ERROR = "ibox.pro.sdk.external.PaymentController.repeat_on_error";
        private static final String NFC_LIMIT = "ibox.pro.sdk.external.PaymentController.nfc_limit";
    }

    /**
     * Builds the 12-character deferred invoice: 7 base-32 digits of seconds since a fixed UTC
     * origin, followed by 5 base-32 digits of the POS ID.
     */
    private static class InvoiceBuilder {
        /**
         * Origin instant for invoice seconds; the static block clears every field before setting
         * the day, so no time of day or milliseconds from class loading remain.
         */
        private static final Calendar origin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        /**
         * 32 digit characters, so the base is 32; the first character, A, stands for zero and is
         * also the padding character.
         */
        private static final String baseChars = "ABCDEFGHKLMNOPQRSTUVXYZ123456789";

        static {
            origin.clear();
            origin.set(2012, Calendar.FEBRUARY, 1);
        }

        /**
         * Writes num in base 32, most significant digit first, left-pads with the zero digit and
         * keeps the last digitsCount characters, so larger values lose their high digits. Example:
         * 33 with 3 digits gives digits 1 and 1, that is BB, padded to AAABB and cut to ABB.
         */
        private static String numToString(long num, int digitsCount) {
            String result = "";
            long cbase = baseChars.length();
            do {
                result = String.valueOf(baseChars.charAt((int) (num % cbase))) + result;
                num /= cbase;
            } while (num > 0);
            char[] padding = new char[digitsCount];
            Arrays.fill(padding, baseChars.charAt(0));
            result = new String(padding) + result;
            return result.substring(result.length() - digitsCount, result.length());
        }

        /**
         * Seconds come from integer division of milliseconds. The POS ID is reduced modulo 32^5 =
         * 33554432 so it always fits 5 digits, and 7 digits hold up to 32^7 - 1 seconds before
         * numToString starts dropping high digits.
         */
        private static String build(int posID, Date date) {
            StringBuilder sb = new StringBuilder();
            long seconds = (date.getTime() - origin.getTimeInMillis()) / 1000;

            sb.append(numToString(seconds, 7));              // 7 chars
            sb.append(numToString(posID % (long) Math.pow(baseChars.length(), 5), 5)); // 5 chars

            return sb.toString();
        }
    }

    /**
     * Single reader helper created in the constructor; every reader access goes through it.
     */
    private ReaderHelper mReaderHelper;

    /**
     * Owns the active reader handler, of which at most one of the three handler fields is non-null
     * after setup. It also implements ReaderListener, turning reader callbacks into PaymentWorker
     * notifications and PaymentHandler messages.
     */
    private class ReaderHelper implements ReaderListener {
        private class ConfigData {
            String host;
            String readerInjectId;
            Hashtable<String, String> keysData;
            Hashtable<String, Object> configData;
        }

        /**
         * True after start or resume and false after stop or disable; startPayment and the worker
         * refuse reader operations while it is false.
         */
        private boolean enabled;
        private Configuration configuration;

        private IReaderHandler readerHandler;
        private ITtkReaderHandler ttkReaderHandler;
        private IExternalAppReaderHandler extAppReaderHandler;
        private ReaderType readerType;
        /**
         * When true, a chip insert or NFC tap starts the worker's flow. startEMV sets it false
         * while an explicit EMV runs, and processChip sets it back in its finally block.
         */
        private boolean startEMVonInsert = true;
        /**
         * Processing response computed by the worker and handed back to the reader thread blocked
         * in onProcessOnline; reset clears it before each attempt.
         */
        private String processOnlineResult;
        private ConfigData configData;
        /**
         * Monitor the reader thread waits on in onProcessOnline until the worker stores
         * processOnlineResult and notifies it; the controller's interrupt also notifies it.
         */
        private final Object lock = new Object();
        /**
         * Reader details reported by onStopInit and attached to the reader data by
         * PaymentWorker.setReaderData.
         */
        private ReaderInfo readerInfo;

        public ReaderHelper() {
            try {
                configuration = Configuration.getDefault();
            } catch (JSONException ex) {
                if (DEBUG)
                    ex.printStackTrace();
            }
        }

        /**
         * Replaces the reader handler on the main thread. Off the main thread the caller holds
         * initMonitor while posting and then waits on it, so the posted runnable can only enter
         * once wait has released the monitor and its notifyAll cannot be missed; the finally block
         * notifies even when init throws.
         */
        private synchronized void setReaderHandler(final Context context, final ReaderType readerType, final String deviceAddress, final String readerConfig) {
            final Object initMonitor = new Object();

            Runnable init = new Runnable() {
                @Override
                public void run() {
                    // Same type and same non-null address: the current handler is kept and nothing
                    // is restarted.
                    if (ReaderHelper.this.readerType == readerType && deviceAddress != null && deviceAddress.equals(mBtReaderAddress)) {
                        if (ReaderHelper.this.readerType.isTTK())
                            mBtReaderAddress = deviceAddress;
                        return;
                    }
                    // Old handlers lose their listener before they stop, so late callbacks from
                    // them no longer reach this helper.
                    ReaderHelper.this.enabled = false;
                    if (readerHandler != null) {
                        readerHandler.setListener(null);
                        readerHandler.stop();
                    }
                    if (ttkReaderHandler != null) {
                        ttkReaderHandler.setListener(null);
                        ttkReaderHandler.stop();
                    }
                    if (extAppReaderHandler != null) {
                        extAppReaderHandler.setListener(null);
                        extAppReaderHandler.stop();
                    }

                    String config = readerConfig;

                    // Without an explicit config, one for the device manufacturer and model is
                    // looked up from the default configuration.
                    if (config == null && configuration != null)
                        config = configuration.getConfiguration(Build.MANUFACTURER, Build.MODEL);

                    ReaderHelper.this.readerType = readerType;

                    readerHandler = null;
                    ttkReaderHandler = null;
                    extAppReaderHandler = null;
                    readerInfo = null;

                    // Stored on the controller, where onSaveInstanceState saves it and the TTK
                    // calls read it as host[:port].
                    mBtReaderAddress = deviceAddress;

                    // USB mode is not available for this reader type
                    if (readerType != null &&
                            !readerType.isUsbSupported() &&
                            mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY)) {
                        mBtReaderAddress = "";
                    }

                    if (readerType != null) {
                        switch (readerType) {
                            case P17:
                                // The last argument turns USB mode on when the address equals
                                // usb_mode, ignoring case.
                                readerHandler = new QPOSMiniHandler(context, mBtReaderAddress, ReaderHelper.this, mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY));
                                break;
                            case TTK:
                                // TTK and SoftPOS handlers come from shared getInstance calls; the
                                // SoftPOS handler gets its listener only when start or resume
                                // runs.
                                ttkReaderHandler = TtkClient.getInstance(context, ReaderHelper.this);
                                break;
                            case SOFTPOS:
                                extAppReaderHandler = SoftposReader.getInstance(context);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            // Already on the main thread, init runs directly, since posting and then waiting here
            // would block the very thread that must run the post.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                init.run();
            } else {
                synchronized (initMonitor) {
                    try {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (initMonitor) {
                                    try {
                                        init.run();
                                    } catch (Exception e) {
                                        if (DEBUG)
                                            e.printStackTrace();
                                    } finally {
                                        initMonitor.notifyAll();
                                    }
                                }
                            }
                        });

                        initMonitor.wait();

                    } catch (Exception e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Wireless readers take the address of the bonded Bluetooth device at this index, which
         * must lie within the list from getBluetoothDevices; non-wireless readers are set with a
         * null address.
         */
        public void setReaderHandler(Context context, ReaderType readerType, int selectedBtDevice, String config) {
            if (readerType == null)
                return;

            String addr = null;

            if (readerType.isWireless()) {
                ArrayList<BluetoothDevice> devList = getBluetoothDevices(context);
                addr = devList.get(selectedBtDevice).getAddress();
            }

            setReaderHandler(context, readerType, addr, config);
        }

        public boolean isTTK() {
            return ttkReaderHandler != null;
        }
        public boolean isExtApp() {
            return extAppReaderHandler != null;
        }

        public boolean applyTtkSettings(String address) throws PaymentControllerException {
            return applyTtkSettings(address, false);
        }

        /**
         * Builds TTK settings from the session: the login is the email, or email:instance when an
         * instance is set, and the POS ID comes from getPosID. A host or host:port address
         * overrides the default host and port; a non-IPv4 host, a non-numeric port or one above
         * 65535 throws. Settings are pushed only when they differ from the handler's or
         * forceTtkAuth is set.
         */
        public boolean applyTtkSettings(String address, boolean forceTtkAuth) throws PaymentControllerException {
            String email = mSessionData == null ? "" : mSessionData.getInstance() == null ?
                    mSessionData.getEmail() : mSessionData.getEmail() + ":" + mSessionData.getInstance();
            String password = mSessionData == null ? "" : mSessionData.getPassword();
            int id = getPosID(getContext());

            Settings settings = new Settings()
                    .setEmail(email)
                    .setPassword(password)
                    .setPosID(String.valueOf(id));

            int port = settings.getPort();
            String ip = settings.getHost();

            if (address != null && address.trim().length() > 0) {
                String parts[] = address.split(":", 2);

                if (parts.length <= 0)
                    throw new PaymentControllerException("invalid address");

                if (!ipPattern.matcher(parts[0]).matches())
                    throw new PaymentControllerException("invalid host address");

                ip = parts[0];

                if (parts.length > 1) {
                    try {
                        port = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException ex) {
                        throw new PaymentControllerException("invalid port");
                    }
                }

                if (port > 65535)
                    throw new PaymentControllerException("invalid port");
            }

            settings.setHost(ip);
            settings.setPort(port);

            // The short-circuit keeps unchanged settings from being sent again; a forced call
            // always reaches setSettings and returns its answer.
            return (settings.equals(ttkReaderHandler.getSettings()) && !forceTtkAuth) || ttkReaderHandler.setSettings(settings);
        }

        /**
         * Pushes the session login, built as in applyTtkSettings, and the password as secret key
         * to the SoftPOS handler. Any other reader type gives false, which makes the extApp calls
         * below return null.
         */
        public boolean applyExtAppSettings() {
            if (readerType == ReaderType.SOFTPOS) {
                String email = mSessionData == null ? "" : mSessionData.getInstance() == null ?
                        mSessionData.getEmail() : mSessionData.getEmail() + ":" + mSessionData.getInstance();
                String secretKey = mSessionData == null ? null : mSessionData.getPassword();
                ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings settings =
                        new ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings().setLogin(email).setSecretKey(secretKey);

                return extAppReaderHandler.setSettings(settings);
            }

            return false;
        }

        /**
         * Checks the external app first, then TTK, then the card reader; false when no handler
         * exists.
         */
        public boolean isConnected() {
            if (isExtApp())
                return extAppReaderHandler.isConnected();
            if (isTTK())
                return ttkReaderHandler.isConnected();

            return readerHandler != null && readerHandler.isConnected();
        }

        /**
         * Copies an operation into the active handler before a card is read. Accepted input types
         * start from the operation's flags and, for card readers, are narrowed to the account's
         * payment options whose code matches the operation's acquirer code; an exception while
         * reading options leaves the flags unnarrowed. The amount then goes to TTK as a
         * BigDecimal, or to the card reader as a double with the currency's decimals.
         */
        public void setPaymentData(AbstractOperation operation) {
            if (readerHandler != null || isTTK()) {
                boolean acceptEMV = false, acceptNFC = false, acceptSwipe = false;

                if (readerHandler!=null) {
                    acceptEMV = operation.acceptEMV();
                    acceptNFC = operation.acceptNFC();
                    acceptSwipe = operation.acceptSwipe();

                    if (!isTTK() && !isExtApp()) {
                        String acquirerCode = operation.getAcquirerCode();

                        if (acquirerCode != null && acquirerCode.length() > 0 && mSessionData != null && mSessionData.getAuthResult() != null) {
                            List<Account.PaymentOption> paymentOptions = null;

                            try {
                                paymentOptions = mSessionData.getAuthResult().getAccount().getPaymentOptions();

                                if (paymentOptions != null) {
                                    // Example: if the options for this acquirer list only CHIP and
                                    // NFC, swipe is turned off even when the operation accepts it.
                                    Set<PaymentInputType> allowed = new HashSet<PaymentInputType>();

                                    for (Account.PaymentOption option : paymentOptions) {
                                        if (option.getCode().equals(acquirerCode))
                                            allowed.add(option.getInputType());
                                    }

                                    acceptNFC &= allowed.contains(PaymentInputType.NFC);
                                    acceptEMV &= allowed.contains(PaymentInputType.CHIP);
                                    acceptSwipe &= allowed.contains(PaymentInputType.SWIPE);
                                }

                            } catch (Exception e) {
                                if (DEBUG)
                                    e.printStackTrace();
                            }
                        }
                    }

                    readerHandler.setAcceptEMV(acceptEMV);
                    readerHandler.setAcceptNFC(acceptNFC);
                    readerHandler.setAcceptSwipe(acceptSwipe);
                }

                if (operation != null) {
                    double amount = operation.getAmount();
                    // Without a currency two decimals are used, and code and name stay null.
                    int decimals = operation.getCurrency() == null ? 2 : operation.getCurrency().getE();
                    String code = operation.getCurrency() == null ? null : String.valueOf(operation.getCurrency().getCode());
                    String currencyName = operation.getCurrency() == null ? null : operation.getCurrency().name();
                    String tranRRN = null;
                    int ern = operation.getERN();
                    String description = operation.getDescription();
                    // A reverse passes the RRN of the transaction being reversed; other operations
                    // pass null.
                    tranRRN = isPaymentReverse() ? ((ReverseOperation)operation).getTran2Cancel().getRRN() : null;
                    String extID = operation.getExtID();
                    String extTranData = operation.getExtTranData();

                    if (!isExtApp()) {
                        if (isTTK()) {
                            String posID = String.valueOf(getPosID(getContext()));
                            // ROUND_DOWN truncates extra digits, e.g. 10.567 with two decimals
                            // becomes 10.56.
                            ttkReaderHandler.setTransactionData(posID, ern, tranRRN, extID, extTranData, BigDecimal.valueOf(amount).setScale(decimals, BigDecimal.ROUND_DOWN), code, description);
                        }
                        else {
                            // mNfcLimitUnscaled is in minor units: with 2 decimals a limit of
                            // 100000 becomes 1000.00. NFC is turned off when the limit is at or
                            // below the amount, so an amount of 1000.00 disables it and 999.99
                            // keeps it.
                            if (mNfcLimitUnscaled != null &&
                                    mNfcLimitUnscaled.setScale(decimals, RoundingMode.HALF_UP).scaleByPowerOfTen(-1*decimals)
                                            .compareTo(BigDecimal.valueOf(amount).setScale(decimals, RoundingMode.HALF_UP)) <= 0) {
                                readerHandler.setAcceptNFC(false);
                            }

                            readerHandler.setAmount(operation.getChipTransactionType(), amount, code, decimals);
                            readerHandler.setCurrencyName(currencyName);
                        }
                    }
                }
            }
        }

        /**
         * Clears the stored online result so a new attempt can never return the previous attempt's
         * response.
         */
        public void reset() {
            processOnlineResult = null;
        }

        /**
         * Starts only the handler that exists. An already connected TTK terminal gets a
         * synthesized successful onStopInit instead of a restart, so the listener still sees
         * INIT_SUCCESSFULLY.
         */
        public void start() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                readerHandler.start();
                enabled = true;
            } else if (ttkReaderHandler != null) {
                ttkReaderHandler.setListener(this);

                if (ttkReaderHandler.isConnected())
                    onStopInit(true, null);
                else
                    ttkReaderHandler.start();

                enabled = true;
            } else if (extAppReaderHandler != null) {
                extAppReaderHandler.setListener(this);
                extAppReaderHandler.start();
                enabled = true;
            }
        }

        /**
         * Stops every handler present and marks the helper disabled; listeners stay attached.
         */
        public void stop() {
            if (readerHandler != null) {
                readerHandler.stop();
            }

            if (isTTK()) {
                ttkReaderHandler.stop();
            }

            if (isExtApp()) {
                extAppReaderHandler.stop();
            }

            enabled = false;
        }

        /**
         * Like start, except that an existing card reader is resumed rather than started.
         */
        public void resume() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                readerHandler.resume();
                enabled = true;
            } else if (isTTK()) {
                ttkReaderHandler.setListener(this);

                if (ttkReaderHandler.isConnected())
                    onStopInit(true, null);
                else
                    ttkReaderHandler.start();

                enabled = true;
            } else if (isExtApp()) {
                extAppReaderHandler.setListener(this);
                extAppReaderHandler.start();
                enabled = true;
            }
        }

        /**
         * TTK and external app handlers lose the listener while paused; the card reader keeps it.
         * The enabled flag is not changed here.
         */
        public void pause() {
            if (readerHandler != null) {
                readerHandler.pause();
            } else if (isTTK()) {
                ttkReaderHandler.setListener(null);
                ttkReaderHandler.pause();
            } else if (isExtApp()) {
                extAppReaderHandler.setListener(null);
                extAppReaderHandler.pause();
            }
        }

        /**
         * Each TTK call first re-applies settings from the current address; null means no TTK
         * handler is set or the settings were refused.
         */
        public ITtkReaderHandler.PaymentOperationResult ttkSale() throws PaymentControllerException {
            if (isTTK() && applyTtkSettings(mBtReaderAddress))
                return ttkReaderHandler.sale();

            return null;
        }

        public ITtkReaderHandler.PaymentOperationResult ttkVoid() throws PaymentControllerException {
            if (isTTK() && applyTtkSettings(mBtReaderAddress))
                return ttkReaderHandler.void_();

            return null;
        }

        public ITtkReaderHandler.PaymentOperationResult ttkRefund() throws PaymentControllerException {
            if (isTTK() && applyTtkSettings(mBtReaderAddress))
                return ttkReaderHandler.refund();

            return null;
        }

        /**
         * Tries up to three times and sleeps 3 seconds after each null result; it stops early and
         * returns null when settings fail or the sleep is interrupted.
         */
        public ITtkReaderHandler.Result ttkSettlement(String posID) throws PaymentControllerException {
            ITtkReaderHandler.Result result = null;

            int retry = 0;
            while (result == null && retry++<3 && isTTK() && applyTtkSettings(mBtReaderAddress)) {
                result = ttkReaderHandler.settlement(posID);

                if (result != null)
                    break;

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    if (DEBUG)
                        ex.printStackTrace();
                    break;
                }
            }

            return result;
        }

        /**
         * External app calls apply SoftPOS settings first; null means there is no external handler
         * or its settings were refused.
         */
        public IExternalAppReaderHandler.PaymentOperationResult extAppSale(PaymentContext paymentContext) {
            if (isExtApp() && applyExtAppSettings())
                return extAppReaderHandler.sale(paymentContext);

            return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppVoid(ReversePaymentContext reversePaymentContext) {
            if (isExtApp() && applyExtAppSettings())
                return extAppReaderHandler.void_(reversePaymentContext);

            return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppRefund(ReversePaymentContext reversePaymentContext) {
            if (isExtApp() && applyExtAppSettings())
                return extAppReaderHandler.refund(reversePaymentContext);

            return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppCreateLinkedCard(AttachCardContext attachCardContext) {
            if (isExtApp() && applyExtAppSettings())
                return extAppReaderHandler.createLinkedCard(attachCardContext);

            return null;
        }

        /**
         * Only QPOS handlers can beep; other readers ignore the call.
         */
        public void beep(int count) {
            if (readerHandler != null && readerHandler instanceof QPOSHandler)
                ((QPOSHandler) readerHandler).beep(count);
        }

        /**
         * A disconnect interrupts any running payment before DISCONNECTED is reported;
         * insert-triggered EMV is armed only while connected.
         */
        @Override
        public void onConnectionChanged(boolean connected) {
            if (!connected) {
                interrupt();
            }

            handleReaderEvent(connected ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);
            startEMVonInsert = connected;
        }

        /**
         * Swipes during a payment are ignored; a swipe the operation does not accept is reported
         * as SWIPE_NOT_ALLOWED and never reaches the worker.
         */
        @Override
        public void onCardSwiped(String cardData) {
            if (isPaymentInProgress())
                return;

            if (!mOperation.acceptSwipe()) {
                handleError(PaymentError.SWIPE_NOT_ALLOWED);
                return;
            }

            handleReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);

            if (mPaymentWorker != null)
                mPaymentWorker.notifyCardSwiped(cardData);
        }

        /**
         * Inserts during a payment are ignored. The worker is notified only when the reader can
         * detect a chip, insert-triggered EMV is armed and a worker exists.
         */
        @Override
        public void onEMVInserted() {
            if (isPaymentInProgress())
                return;

            if (!mOperation.acceptEMV()) {
                handleError(PaymentError.EMV_NOT_ALLOWED);
                return;
            }

            if (!readerHandler.canDetectChip()) {
                return;
            }

            if (startEMVonInsert && mPaymentWorker != null) {
                handleReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
                mPaymentWorker.notifyCardInserted();
            }
        }

        /**
         * Taps follow the same rules as inserts, without the chip detection check, and are
         * reported as NFC_TRANSACTION_STARTED.
         */
        @Override
        public void onNFCDetected() {
            if (isPaymentInProgress())
                return;

            if (!mOperation.acceptNFC()) {
                handleError(PaymentError.NFC_NOT_ALLOWED);
                return;
            }

            if (startEMVonInsert && mPaymentWorker != null) {
                handleReaderEvent(PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED);
                mPaymentWorker.notifyCardTapped();
            }
        }

        @Override
        public void onEMVFinished(TransactionResult result, String batchData) {
            if (mPaymentWorker != null)
                mPaymentWorker.notifyEmvFinished(result, batchData);
        }

        /**
         * Returns 0 for one application or none. For several, handleSelectApplication runs on a
         * separate thread and the reader thread waits up to READER_RESPONSE_TIMEOUT; if that time
         * passes first, the holder still has -1 and -1 is returned.
         */
        @Override
        public int onSelectApplication(final List<String> apps) {
            int result = 0;

            if (apps.size() > 1) {
                // Mutable holder so the anonymous thread can write the chosen index back to this
                // method.
                class ResultWrapper {
                    Integer index = -1;
                }

                final ResultWrapper resultWrapper = new ResultWrapper();
                final CountDownLatch selectAppLatch = new CountDownLatch(1);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resultWrapper.index = handleSelectApplication(apps);
                        selectAppLatch.countDown();
                    }
                }, "SelectAppThread").start();

                try {
                    selectAppLatch.await(READER_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    if (DEBUG) ex.printStackTrace();
                }

                result = resultWrapper.index;
            }

            return result;
        }

        @Override
        public void onBatteryStatus(int percentage) {
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.CHARGE_LEVEL, new Double(percentage)));
        }

        /**
         * Reader errors only matter for a pending PAN read, which finishes with a null PAN so the
         * listener still gets CARD_INFO_RECEIVED.
         */
        @Override
        public void onError() {
            if (mReaderServiceOperation != null) {
                switch (mReaderServiceOperation) {
                    case READ_CARD_PAN:
                        onPanReceived(null);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onPinRequest() {
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.PIN_REQUEST));
        }

        /**
         * Only bad swipe, low battery and card timeout are forwarded; other reader events are
         * dropped. Unlike handleReaderEvent, these are posted even while a payment runs.
         */
        @Override
        public void onEvent(ReaderListener.ReaderEvent readerEvent) {
            if (mPaymentHandler != null) {
                if (readerEvent == ReaderListener.ReaderEvent.BAD_SWIPE)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0));
                else if (readerEvent == ReaderListener.ReaderEvent.LOW_BATTERY)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0));
                else if (readerEvent == ReaderListener.ReaderEvent.CARD_TIMEOUT)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.CARD_TIMEOUT.ordinal(), 0));
            }
        }

        @Override
        public void onPinEntered(String pin) {
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.PIN_ENTERED));
        }

        /**
         * Only the cancel key acts: the reader transaction is finalized and PAYMENT_CANCELED is
         * posted.
         */
        @Override
        public void onPinPadPressed(PinPadKeyCode keyCode) {
            if (keyCode == PinPadKeyCode.KEY_CANCEL) {
                mReaderHelper.readerHandler.finalizeTransaction();
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
            }
        }

        @Override
        public void onPinTimeout() {
            mReaderHelper.readerHandler.finalizeTransaction();
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PIN_TIMEOUT.ordinal(), 0));
        }

        /**
         * Runs on the reader's thread. It hands the reader request to the worker, wakes the worker
         * waiting on paymentLock, then blocks on lock until processChip stores the server response
         * and notifies, and returns that response. An interrupted wait returns null; a wake from
         * the controller's interrupt returns the stored result, possibly null.
         */
        @Override
        public String onProcessOnline(String request) {
            synchronized (lock) {
                synchronized (mPaymentWorker.paymentLock) {
                    mPaymentWorker.setReaderData(request);
                    mPaymentWorker.paymentLock.notifyAll();

                    if (mPaymentWorker.operation.getInputType() == PaymentInputType.NFC) {
                        mPaymentWorker.paymentLock.notifyAll();
                    }
                }

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    if (DEBUG) e.printStackTrace();
                    return null;
                }
            }
            return processOnlineResult;
        }

        @Override
        public void onStartInit() {
            if (!isPaymentInProgress()) {
                handleReaderEvent(PaymentController.ReaderEvent.START_INIT);
            }
        }

        /**
         * Reader info is stored only when no payment runs, because the assignment sits inside the
         * same check as the event.
         */
        @Override
        public void onStopInit(boolean success, ReaderInfo readerInfo) {
            if (!isPaymentInProgress()) {
                handleReaderEvent(success ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED, readerInfo == null ? null : readerInfo.values());
                this.readerInfo = readerInfo;
            }
        }

        @Override
        public void onWaitingForCard() {
            if (!isPaymentInProgress()) {
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
            }
        }

        /**
         * Cancelling the wait for a card ends the reader transaction and reports PAYMENT_CANCELED,
         * even during a payment.
         */
        @Override
        public void onWaitingForCardCanceled() {
            mReaderHelper.readerHandler.finalizeTransaction();
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
        }

        /**
         * Disarms insert-triggered start so an insert does not notify the worker a second time
         * while this explicit EMV runs.
         */
        public void startEMV(IReaderHandler.ChipTransactionType chipTransactionType, double amount, String currencyCode, int decimalCount) {
            startEMVonInsert = false;

            if (readerHandler != null) {
                readerHandler.startEMVTransaction(chipTransactionType, amount, currencyCode, decimalCount);
            }
        }

        public void requestInsertCard() {
            if (readerHandler != null)
                readerHandler.requestInsertCard();
        }

        /**
         * Card readers run their own auto-config and a SoftPOS app does so once its settings are
         * accepted; otherwise a failed result is posted at once through onAutoConfigError.
         */
        public void autoConfig() {
            if (readerHandler != null) {
                readerHandler.startAutoConfig();
            } else if (extAppReaderHandler instanceof SoftposReader && PaymentController.this.mReaderHelper.applyExtAppSettings()) {
                ((SoftposReader) extAppReaderHandler).startAutoConfig();
            } else {
                onAutoConfigError();
            }
        }

        /**
         * Registration needs a SoftPOS handler whose settings were accepted; otherwise the
         * callback fails at once with null.
         */
        public void requestSoftposRegistration(RegistrationCallback callback) {
            if (extAppReaderHandler instanceof SoftposReader && PaymentController.this.mReaderHelper.applyExtAppSettings()) {
                ((SoftposReader) extAppReaderHandler).startRegistration(callback);
            } else if (callback != null) {
                callback.onFailed(null);
            }
        }

        /**
         * Sets up a swipe-only read with a nominal amount of 1 in the given currency before asking
         * for the PAN, which arrives through onPanReceived, or as null after a reader error.
         */
        public void readCardPan(Currency currency) {
            if (readerHandler != null) {
                readerHandler.setAcceptSwipe(true);
                readerHandler.setAcceptEMV(false);
                readerHandler.setAcceptNFC(false);
                readerHandler.setAmount(IReaderHandler.ChipTransactionType.SALE, 1, String.valueOf(currency.code), currency.e);
                readerHandler.setCurrencyName(currency.name());
                readerHandler.readCardPan();
            }
        }

        @Override
        public void onAutoConfigProgress(double percent) {
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_PROGRESS, new Double(percent)));
        }

        /**
         * Completion clears the in-progress flag and sends success, config string and default flag
         * to the listener in a bundle.
         */
        @Override
        public void onAutoConfigFinished(String config, boolean isDefault) {
            mIsPaymentInProgress = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, true);
            bundle.putString(PaymentHandler.AutoconfigString, config);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, isDefault);
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        /**
         * Failure uses the same message with success false and no config.
         */
        @Override
        public void onAutoConfigError() {
            mIsPaymentInProgress = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, false);
            bundle.putString(PaymentHandler.AutoconfigString, null);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, false);
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        public void setCustomReaderParams(Hashtable<String, Object> data) {
            if (readerHandler != null) {
                readerHandler.setCustomReaderParams(data);
            }

            if (extAppReaderHandler != null && extAppReaderHandler instanceof SoftposReader) {
                ((SoftposReader)extAppReaderHandler).setCustomReaderParams(data);
            }
        }

        @Override
        public void onSearchMifareCardResult(Hashtable<String, String> cardData) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.SEARCHMIFARECARD);
            msg.obj = cardData;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onVerifyMifareCardResult(boolean flag) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.VERIFYMIFARECARD);
            msg.obj = flag;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onWriteMifareCardResult(boolean flag) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.WRITEMIFARECARD);
            msg.obj = flag;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onReadMifareCardResult(Hashtable<String, String> data) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.READMIFARECARD);
            msg.obj = data;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onOperateMifareCardResult(Hashtable<String, String> data) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.OPERATEMIFARECARD);
            msg.obj = data;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onTransferMifareData(String data) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.TRANSFERMIFAREDATA);
            msg.obj = data;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onFinishMifareCardResult(boolean flag) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.FINISHMIFARECARD);
            msg.obj = flag;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean result) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.POWERONNFC);
            msg.obj = result;
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onReturnNFCApduResult(boolean result, String apdu, int apduLen) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.NFCresult, result);
            bundle.putString(PaymentHandler.NFCapdu, apdu);
            bundle.putInt(PaymentHandler.NFCapdulen, apduLen);
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.APDUNFC);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean result) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.POWEROFFNFC);
            msg.obj = result;
            mPaymentHandler.sendMessage(msg);
        }

        /**
         * For deferred operations the PAN hash is kept on the operation so it ends up in the
         * deferred result; it is always forwarded to the listener as panHash.
         */
        @Override
        public void onHashPanReceived(String hashPan) {
            if (PaymentController.this.isDeferred())
                mOperation.setHashPan(hashPan);

            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.CARDINFORECEIVED);
            msg.arg1 = PaymentHandler.CARDINFORECEIVED_ARG_PAN_HASH;
            msg.obj = hashPan;
            mPaymentHandler.sendMessage(msg);
        }

        /**
         * Forwarded to the listener as pan; null after a reader error during READ_CARD_PAN.
         */
        @Override
        public void onPanReceived(String pan) {
            Message msg = mPaymentHandler.obtainMessage(PaymentHandler.CARDINFORECEIVED);
            msg.arg1 = PaymentHandler.CARDINFORECEIVED_ARG_PAN_PLAINTEXT;
            msg.obj = pan;
            mPaymentHandler.sendMessage(msg);
        }
    }

    /**
     * Posts reader handler setup to the main thread in setReaderHandler.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Session used by all server calls; final, so onCreate restores into it with assignFrom
     * instead of replacing it.
     */
    private final SessionData mSessionData;

    /**
     * Single-step finishes from the submit result and sends confirmation in the background;
     * otherwise finishEMV waits for confirmation first. Attach, schedule and reverse operations
     * always use single step.
     */
    private volatile boolean mSingleStepEMV = true;
    /**
     * When true, EMV errors and failed card submissions start a new attempt through retry.
     */
    private volatile boolean mRepeatOnError = true;
    /**
     * NFC limit in minor units as a scale-0 BigDecimal, or null for no limit; setPaymentData
     * compares it with the amount.
     */
    private BigDecimal mNfcLimitUnscaled = null;

    /**
     * Operation the reader callbacks check; reset clears it and each start call replaces it.
     */
    private AbstractOperation mOperation;
    /**
     * Reader address as given to setReaderType: a Bluetooth address, usb_mode, a TTK host[:port],
     * or empty.
     */
    private String mBtReaderAddress;
    private String mReaderConfig;

    /**
     * Non-payment reader task in progress; onError uses it to finish a READ_CARD_PAN.
     */
    private ReaderServiceOperation mReaderServiceOperation;

    /**
     * Weak reference to the application context; getContext may return null after onDestroy or
     * once the context is collected.
     */
    private WeakReference<Context> mAppContext;

    /**
     * Counts chip and NFC attempts; processChip increments it, and initPaymentSession and
     * handlePaymentFinish reset it. At MAX_EMV_RETRIES it enables the swipe fallbacks.
     */
    private int mEmvRetriesCount;

    /**
     * Set when a transaction starts, cleared when the worker ends, on interrupt and on auto-config
     * results; most public calls throw while it is true.
     */
    private volatile boolean mIsPaymentInProgress;
    /**
     * Current worker; the worker sets it once the previous one has ended and clears it in its
     * finally block.
     */
    private PaymentWorker mPaymentWorker;
    private PaymentHandler mPaymentHandler;

    private static String LogTag = "sdk.external";

    /**
     * Creating PaymentHandler here binds it to the Looper of the thread that first calls
     * getInstance, so that thread needs a Looper and receives every listener callback.
     */
    private PaymentController() {
        Log.i(LogTag, "PaymentController created. Version: " + VERSIONCODE);

        mSessionData = new SessionData();
        mReaderHelper = new ReaderHelper();
        mPaymentHandler = new PaymentHandler();
    }

    /**
     * Stops the current attempt: interrupts the worker, wakes a reader thread blocked in
     * onProcessOnline, ends any reader transaction and clears the in-progress flag.
     */
    private void interrupt() {
        if (mPaymentWorker != null) {
            mPaymentWorker.interrupt();
        }

        if (mReaderHelper != null) {
            synchronized (mReaderHelper.lock) {
                mReaderHelper.lock.notifyAll();
            }

            if (mReaderHelper.readerHandler != null)
                mReaderHelper.readerHandler.finalizeTransaction();
        }

        mIsPaymentInProgress = false;
    }

    /**
     * Forgets the current operation, service task and reader config data before a new operation
     * starts.
     */
    private void reset() {
        mOperation = null;
        mReaderServiceOperation = null;
        if (mReaderHelper != null) {
            mReaderHelper.configData = null;
        }
    }

    /**
     * The POS ID comes from the authenticated account, else from the ID stored for the session
     * email by an earlier auth, else 0; callers treat 0 as unauthorised.
     */
    private int getPosID(Context context) {
        if (mSessionData != null) {
            if (mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null) {
                return mSessionData.getAuthResult().getAccount().getID();
            } else if (context != null) {
                return Preferences.getPosId(context, mSessionData.getEmail());
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private void setContext(Context context) {
        mAppContext = context == null ? null : new WeakReference<Context>(context.getApplicationContext());
    }

    private Context getContext() {
        return mAppContext == null ? null : mAppContext.get();
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static PaymentController getInstance() {
        if (instance == null) {
            synchronized (PaymentController.class) {
                if (instance == null) {
                    instance = new PaymentController();
                }
            }
        }
        return instance;
    }

    public static void setClientProductCode(String clientProductCode) {
        ProductCode = clientProductCode;
    }

    public static String getClientProductCode() {
        return ProductCode;
    }

    /**
     * Restores state saved by onSaveInstanceState and recreates the reader handler for the saved
     * type and address; a bundle without a saved type clears the handlers. A SoftPOS reader is
     * then subscribed whether or not state was restored.
     */
    public void onCreate(Context context, Bundle savedInstanceState) {
        setContext(context);

        if (savedInstanceState != null) {
            SessionData sessionData = (SessionData) savedInstanceState.getSerializable(SaveKey.SESSION);

            if (sessionData != null) {
                mSessionData.assignFrom(sessionData);
            }

            mReaderConfig = savedInstanceState.getString(PaymentController.SaveKey.CONFIG);

            final String readerTypeName = savedInstanceState.getString(PaymentController.SaveKey.READER);

            if (readerTypeName != null) {
                // valueOf throws for a name that is not a ReaderType constant.
                ReaderType readerType = ReaderType.valueOf(readerTypeName);
                mReaderHelper.setReaderHandler(context, readerType, savedInstanceState.getString(PaymentController.SaveKey.ADDRESS), mReaderConfig);
            } else
                mReaderHelper.setReaderHandler(context, null, null, null);

            // Missing keys read as false, so a bundle without these values turns single-step EMV
            // and repeat-on-error off.
            mSingleStepEMV = savedInstanceState.getBoolean(PaymentController.SaveKey.SINGLESTEP);
            mRepeatOnError = savedInstanceState.getBoolean(PaymentController.SaveKey.REPEAT_ON_ERROR);
            PaymentController.setClientProductCode(savedInstanceState.getString(PaymentController.SaveKey.PRODUCTCODE));
            mNfcLimitUnscaled = (BigDecimal) savedInstanceState.getSerializable(PaymentController.SaveKey.NFC_LIMIT);
        }

        if (mReaderHelper.readerType == ReaderType.SOFTPOS) {
            ((SoftposReader)mReaderHelper.extAppReaderHandler).subscribe();
        }
    }

    /**
     * Saves session, reader type name, address, config, flags, product code and NFC limit under
     * SaveKey keys for onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SaveKey.SESSION, mSessionData);
        outState.putString(SaveKey.READER, mReaderHelper.readerType == null ? null : mReaderHelper.readerType.name());
        outState.putString(SaveKey.ADDRESS, mBtReaderAddress);
        outState.putString(SaveKey.CONFIG, mReaderConfig);

        outState.putBoolean(SaveKey.SINGLESTEP, mSingleStepEMV);
        outState.putBoolean(SaveKey.REPEAT_ON_ERROR, mRepeatOnError);
        outState.putString(SaveKey.PRODUCTCODE, PaymentController.getClientProductCode());
        outState.putSerializable(SaveKey.NFC_LIMIT, mNfcLimitUnscaled);
    }

    /**
     * Unsubscribes a SoftPOS reader, stops every reader handler and drops the context.
     */
    public void onDestroy() {
        if (mReaderHelper.readerType == ReaderType.SOFTPOS) {
            ((SoftposReader)mReaderHelper.extAppReaderHandler).unSubscribe();
        }

        mReaderHelper.stop();
        setContext(null);
    }

    /**
     * Resets the attempt count so swipe fallback starts fresh for a new payment session.
     */
    public void initPaymentSession() throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");

        mEmvRetriesCount = 0;
    }

    /**
     * A connected reader is resumed; otherwise it is started.
     */
    public void enable() {
        if (!mReaderHelper.isConnected())
            mReaderHelper.start();
        else
            mReaderHelper.resume();
    }

    /**
     * Pauses the reader, marks the controller disabled so reader operations are refused, and
     * interrupts any running attempt.
     */
    public void disable() {
        mReaderHelper.pause();
        mReaderHelper.enabled = false;
        interrupt();
    }

    public boolean isEnabled() {
        return mReaderHelper != null && mReaderHelper.enabled;
    }

    public boolean isConnected() {
        return mReaderHelper != null && mReaderHelper.isConnected();
    }

    /**
     * Returns the bonded devices of the default adapter; an empty list when there is no adapter,
     * no bonded set, or any exception.
     */
    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
                return new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            }
        } catch (Exception ex) {
            if (DEBUG)
                ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        mPaymentHandler.setListener(listener);
    }

    /**
     * Replaces the session with new credentials and clears the processing setting; refused while a
     * payment runs.
     */
    public void setCredentials(String email, String password) throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");

        mSessionData.clear();
        mSessionData.setEmail(email);
        mSessionData.setPassword(password);
        mSessionData.setProcessing(null, false);
    }

    public void setReaderType(Context context, ReaderType readerType, String deviceAddress)
            throws PaymentControllerException {
        setReaderType(context, readerType, deviceAddress, null);
    }

    /**
     * Keeps config for onSaveInstanceState and rebuilds the handler with it.
     */
    public void setReaderType(Context context, ReaderType readerType, String deviceAddress, String config)
            throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");

        mReaderConfig = config;
        mReaderHelper.setReaderHandler(context, readerType, deviceAddress, mReaderConfig);
    }

    /**
     * Reports the type only when a handler exists for it.
     */
    public ReaderType getReaderType() {
        if (mReaderHelper != null && (
                (mReaderHelper.readerHandler != null) || mReaderHelper.isTTK() || mReaderHelper.isExtApp()))
            return mReaderHelper.readerType;

        return null;
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
        mSingleStepEMV = singleStepEMV;
    }

    public boolean isSingleStepEMV() {
        return mSingleStepEMV;
    }

    public void setRepeatOnError(boolean repeatOnError) {
        mRepeatOnError = repeatOnError;
    }

    public boolean isRepeatOnError() {
        return mRepeatOnError;
    }

    /**
     * Takes the limit in minor units; null removes it. Zero is accepted and then turns NFC off for
     * every amount of zero or more, because NFC is disabled when the limit is at or below the
     * amount.
     */
    public void setNfcLimit(Long scaledValue) throws PaymentControllerException {
        if (scaledValue != null && scaledValue < 0)
            throw new PaymentControllerException("NFC limit must be positive");

        mNfcLimitUnscaled = scaledValue == null ? null : new BigDecimal(scaledValue);
    }

    /**
     * Returns the minor-unit limit as given to setNfcLimit.
     */
    public Long getNfcLimit() {
        return mNfcLimitUnscaled == null ? null : mNfcLimitUnscaled.toBigInteger().longValue();
    }

    /**
     * Validates in order: state, amount and currency, method, deferred rules, card amount limit
     * and purchase totals. It then replaces the operation and starts a worker; later errors reach
     * the listener instead of being thrown here.
     */
    public void startPayment(Context context, PaymentContext paymentContext)
            throws PaymentException {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        if (paymentContext == null || paymentContext.getAmount() < 0 || paymentContext.getCurrency() == null)
            throw new PaymentException("invalid input data");
        if (paymentContext.getMethod() == null)
            throw new PaymentException("payment method not defined");

        // Deferred payments need an offline-capable reader, which only P17 is, a card method and a
        // non-zero POS ID, because the deferred invoice is built from it.
        if (paymentContext.isDeferred()) {
            if (getReaderType() == null || getReaderType().offlineSupported() == false) {
                throw new PaymentException("Deferred authorisation is not supported for current reader type");
            }
            if (paymentContext.getMethod() != PaymentMethod.CARD) {
                throw new PaymentException("Deferred authorisation is supported only for card payments");
            }
            if (getPosID(context) == 0) {
                throw new PaymentException("Account data not found, auth required");
            }
        }

        if (paymentContext.getMethod() == PaymentMethod.CARD &&
                paymentContext.getAmount() >= MAX_READER_AMOUNT)
            throw new PaymentException("invalid input data");

        JSONObject auxData = paymentContext.getAuxData();

        // Each purchase line counts as its title amount, or price times quantity, rounded to the
        // currency's decimals. Example with two decimals: price 10.00 and quantity 2.000 give
        // 20.00000 and then 20.00, so a total of 25.00 is rejected while 20.00 passes; a total
        // below the sum is allowed.
        if (auxData != null && auxData.has("Purchases")) {
            try {
                BigDecimal total = paymentContext.getAmountBig();
                JSONArray purchases = paymentContext.getAuxData().getJSONArray("Purchases");
                BigDecimal pricesum = BigDecimal.ZERO;
                if (purchases != null && purchases.length() > 0) {
                    for (int i = 0; i < purchases.length(); i++) {
                        Purchase nextPurchase = new Purchase((JSONObject) purchases.get(i));
                        pricesum = pricesum.add(
                                (nextPurchase.getTitleAmount() == null ?
                                        BigDecimal.valueOf(nextPurchase.getPrice()).setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(nextPurchase.getQuantity()).setScale(QUANTITY_SCALE, RoundingMode.HALF_UP)) :
                                        BigDecimal.valueOf(nextPurchase.getTitleAmount().doubleValue()).setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP)).setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP)
                        );
                    }

                    if (total.compareTo(pricesum) > 0)
                        throw new PaymentException("invalid payment data");
                }
            } catch (Exception e) {
                // Any failure inside, including the PaymentException thrown above, is rethrown
                // wrapped as Invalid payment data.
                throw new PaymentException("Invalid payment data", e);
            }
        }

        reset();
        setContext(context);

        mOperation = OperationFactory.getOperation(mSessionData, paymentContext);

        // Reader readiness is checked here and again in the worker, which reports failures through
        // the listener.
        if (mOperation.requireReader()) {
            if (getReaderType() == null)
                throw new PaymentException("Reader is not defined");
            if (mReaderHelper == null || !mReaderHelper.enabled)
                throw new PaymentException("Payment controller is not enabled");
        }

        // The new worker interrupts and waits for any earlier worker before it runs.
        new PaymentWorker(getContext(), mOperation).start();
    }

    @Deprecated
    public void reversePayment(Context context,
                               String transactionID,
                               ReverseAction action,
                               Double amountToReverse,
                               Currency currency,
                               String receiptPhone,
                               String receiptEmail) throws PaymentException {
        reversePayment(context,
                transactionID,
                action,
                amountToReverse,
                currency,
                null,
                receiptPhone,
                receiptEmail);
    }

    @Deprecated
    public void reversePayment(Context context,
                               String transactionID,
                               ReverseAction action,
                               Double amountToReverse,
                               Currency currency,
                               JSONObject auxData,
                               String receiptPhone,
                               String receiptEmail) throws PaymentException {
        ReversePaymentContext reversePaymentContext = new ReversePaymentContext();
        reversePaymentContext.setTransactionID(transactionID);
        reversePaymentContext.setAction(action);
        reversePaymentContext.setReturnAmount(amountToReverse);
        reversePaymentContext.setCurrency(currency);
        reversePaymentContext.setAuxData(auxData);
        reversePaymentContext.setReceiptPhone(receiptPhone);
        reversePaymentContext.setReceiptEmail(receiptEmail);

        reversePayment(context, reversePaymentContext);
    }

    /**
     * Without a transaction ID the reverse targets an orphan transaction built locally from the
     * request; with one, prepareReverse looks the transaction up on the server.
     */
    public void reversePayment(Context context, ReversePaymentContext reversePaymentContext) throws PaymentException {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        if (reversePaymentContext == null || reversePaymentContext.getAction() == null)
            throw new PaymentException("invalid input data");
        if (reversePaymentContext.getReturnAmount() != null && reversePaymentContext.getReturnAmount() <= 0)
            throw new PaymentException("invalid amount");

        reset();
        setContext(context);

        ReverseOperation operation = (ReverseOperation) OperationFactory.getOperation(mSessionData, reversePaymentContext);
        mOperation = operation;
        if (reversePaymentContext.getTransactionID() == null) {
            operation.setTran2Cancel(GetOrphanReverseTransaction(reversePaymentContext));
        }

        // Clears any stored online result before the new worker starts.
        mReaderHelper.reset();
        new PaymentWorker(getContext(), mOperation).start();
    }

    public APIResult adjust(Context context,
                            String transactionID,
                            String receiptPhone,
                            String receiptEmail,
                            final byte[] signature
    ) {
        return APIClient.Payment.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIResult adjust(Context context, int regularID, final byte[] signature) {
        return APIClient.Schedule.adjust(context, mSessionData, regularID, signature);
    }

    public APIResult adjustReverse(Context context,
                                   String transactionID,
                                   String receiptPhone,
                                   String receiptEmail,
                                   final byte[] signature) {
        return APIClient.Reverse.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIGetHistoryResult getHistory(Context context, int page) {
        return APIClient.Report.getHistory(context, mSessionData, page, null);
    }

    public APIGetHistoryResult getTransactionByID(Context context, String transactionID) {
        return APIClient.Report.getTransactionByID(context, mSessionData, transactionID);
    }

    public APIGetHistoryResult getTransactionByInvoice(Context context, String invoice) {
        return APIClient.Report.getTransactionByInvoice(context, mSessionData, invoice);
    }

    public APIGetHistoryResult getTransactionByRRN(Context context, String rrn) {
        return APIClient.Report.getTransactionByRRN(context, mSessionData, rrn);
    }

    public APIGetHistoryResult getTransactionByExtID(Context context, String extID) {
        return APIClient.Report.getTransactionByExtID(context, mSessionData, extID);
    }

    public APIResult submitFiscal(Context context, String transactionID, String printerID, int shift, int docID,
                                  String fdn, String fdm, String fs, Date fdt) {
        return APIClient.Payment.submitFiscal(context, mSessionData, transactionID, printerID, shift, docID, fdn, fdm, fs, fdt);
    }

    public APIResult submitFiscal(Context context, String transactionID, String printerID, int docID, int CVC, int shift) {
        return APIClient.Payment.submitFiscal(context, mSessionData, transactionID, printerID, shift, CVC, docID);
    }

    public APIResult submitEmailNotification(Context context, String email, String subj, String body, Map<String, byte[]> images) {
        return APIClient.Notification.sendEmail(context, mSessionData, email, subj, body, images);
    }

    /**
     * Authenticates the session, stores the result and, when valid, saves the POS ID for the
     * email. It then re-sends TTK settings with forced auth and SoftPOS settings so they use the
     * new session; settings errors are swallowed and the auth result, possibly null, is returned.
     */
    public APIAuthResult auth(Context context) throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");

        setContext(context);
        APIAuthResult result = APIClient.Account.AuthAccount(context, mSessionData);

        if (mSessionData != null) {
            mSessionData.setAuthResult(result);
            if (result != null && result.isValid() && result.getAccount() != null) {
                Preferences.setPosId(context, mSessionData.getEmail(), result.getAccount().getID());
            }
        }

        try {
            if (mReaderHelper != null && mReaderHelper.isTTK()) {
                mReaderHelper.applyTtkSettings(mBtReaderAddress, true);
            }

            if (mReaderHelper != null && mReaderHelper.isExtApp()) {
                mReaderHelper.applyExtAppSettings();
            }
        } catch (PaymentControllerException ex) {
            if (DEBUG)
                ex.printStackTrace();
        }

        return result;
    }

    /**
     * Submits a cash payment synchronously with a fresh upper-case UUID as transaction ID. It
     * throws Connection error for no response, the server's code and message for an invalid
     * result, and Data error when the transaction or its ID is missing.
     */
    public PaymentResultContext submitCash(Context context, PaymentContext paymentContext) throws ProcessingException {
        String trID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        paymentContext.setTransactionID(trID);
        APIPaymentActionResult result = APIClient.Payment.submit(
                context, mSessionData, trID,
                paymentContext.getCurrency().name(),
                paymentContext.getDescription(),
                paymentContext.getAmountBig(),
                paymentContext.getAmountCashGotBig(),
                null, null, null, null,
                PaymentInputType.CASH, false,
                paymentContext.getImagePath(),
                paymentContext.getPaymentProductCode(),
                paymentContext.getPaymentProductTextData(),
                paymentContext.getPaymentProductImageData(),
                false,
                paymentContext.getAuxData(),
                paymentContext.getAcquirerCode(),
                paymentContext.getReceiptEmail(),
                paymentContext.getReceiptPhone(),
                paymentContext.getExtID(),
                paymentContext.getExtTranData(),
                paymentContext.isSuppressSignatureWaiting(),
                paymentContext.isSkipFiscalization(),
                paymentContext.getFiscalRouteProfile());

        if (result != null) {
            if (result.isValid()) {
                if (result.getTransaction() != null && StringUtils.isNotEmpty(result.getTransaction().getID())) {
                    TransactionItem resultTran = result.getTransaction();
                    PaymentResultContext paymentResultContext = new PaymentResultContext();
                    paymentResultContext.setTransactionItem(resultTran);
                    return paymentResultContext;
                }
                else {
                    throw new ProcessingException("Data error");
                }
            }
            else {
                throw new ProcessingException(result.getErrorCode(), result.getErrorMessage());
            }
        }
        else {
            throw new ProcessingException("Connection error");
        }
    }

    public APITryGetPaymentStatusResult tryGetPaymentStatus(Context context, String transactionID) {
        return APIClient.Payment.tryGetPaymentStatus(context, mSessionData, transactionID);
    }

    public APITryGetPaymentStatusResult tryGetFiscalInfo(Context context, String transactionID) {
        return APIClient.Payment.tryGetFiscalInfo(context, mSessionData, transactionID);
    }

    public APITryGetPaymentStatusResult fiscalize(Context context, String transactionID) {
        return APIClient.Payment.fiscalize(context, mSessionData, transactionID);
    }

    public APIPrepareResult prepareProduct(Context context, String productCode, Map<String, String> fields) {
        return APIClient.Payment.prepare(context, mSessionData, productCode, fields);
    }

    /**
     * Submits data produced by a deferred payment or card attach. The hex string is decoded; a
     * JSON string whose CLASS names PaymentContext is rebuilt as one, the form
     * handleOperationResult stores payments in. Payments must be NFC on an offline reader,
     * attaches create a linked card, and decoding problems become PaymentException Invalid data.
     */
    public PaymentResultContext submitDeferred(Context context, String data)
            throws PaymentException, ProcessingException {
        APIPaymentActionResult result = null;

        try {
            Object deferredObj = deserializeDeferredData(data);
            if (deferredObj instanceof String) {
                try {
                    JSONObject jobj = new JSONObject((String) deferredObj);
                    if (jobj.has("CLASS")) {
                        Class<?> jClass = Class.forName(jobj.getString("CLASS"));
                        if (jClass.equals(PaymentContext.class)) {
                            PaymentContext paymentContext = new PaymentContext();
                            paymentContext.fromJSON((String) deferredObj);
                            deferredObj = paymentContext;
                        }
                    }
                } catch (Exception ex) {
                    // not a serialized payment context, keep as is
                }
            }

            if (deferredObj instanceof PaymentContext) {
                PaymentContext paymentContext = (PaymentContext) deferredObj;
                // Data without a reader type is treated as P17.
                ReaderType readerType = paymentContext.getDeferredReaderType() == null ? ReaderType.P17 : paymentContext.getDeferredReaderType();

                if (readerType.offlineSupported() == false) {
                    throw new PaymentException("invalid reader");
                }

                // Together with the next check only NFC input gets through: non-card types fail
                // here and other card types fail below.
                if (paymentContext.getInputType() == null || paymentContext.getInputType().isCard() == false) {
                    throw new PaymentException("Deferred authorisation is supported only for card payments");
                }

                if (paymentContext.getInputType() != PaymentInputType.NFC) {
                    throw new PaymentException("Deferred authorisation is not supported for current input type");
                }

                result = APIClient.Payment.submitOffline(
                        context, mSessionData,
                        paymentContext.getTransactionID(),
                        paymentContext.getDeferredInvoice(),
                        paymentContext.getCurrency().name(),
                        paymentContext.getDescription(),
                        paymentContext.getAmountBig(),
                        paymentContext.getAmountCashGotBig(),
                        readerType.getType(),
                        paymentContext.getReaderData(),
                        paymentContext.getReaderInfo(),
                        paymentContext.getInputType(), true,
                        paymentContext.getImagePath(),
                        paymentContext.getPaymentProductCode(),
                        paymentContext.getPaymentProductTextData(),
                        paymentContext.getPaymentProductImageData(),
                        true,
                        paymentContext.getAuxData(),
                        paymentContext.getAcquirerCode(),
                        paymentContext.getReceiptEmail(),
                        paymentContext.getReceiptPhone(),
                        paymentContext.getExtID(),
                        paymentContext.getExtTranData(),
                        paymentContext.isSuppressSignatureWaiting(),
                        paymentContext.isSkipFiscalization(),
                        paymentContext.getFiscalRouteProfile(),
                        paymentContext.getCreated()
                );
            } else if (deferredObj instanceof AttachCardContext) {
                AttachCardContext attachCardContext = (AttachCardContext) deferredObj;
                int posID = getPosID(context);
                ReaderType readerType = attachCardContext.getDeferredReaderType() == null ? ReaderType.P17 : attachCardContext.getDeferredReaderType();

                if (readerType.offlineSupported() == false) {
                    throw new PaymentException("invalid reader");
                }

                result = APIClient.LinkedCard.Create(
                        context, mSessionData, posID,
                        readerType.getType(),
                        attachCardContext.getReaderData(),
                        attachCardContext.getReaderInfo(),
                        attachCardContext.getInputType(),
                        attachCardContext.getAcquirerCode()
                );
            } else {
                throw new PaymentException("invalid data");
            }

            if (result == null) {
                throw new ProcessingException("Connection error");
            }

            if (!result.isValid()) {
                throw new ProcessingException(result.getErrorCode(), result.getErrorMessage());
            }

            if (deferredObj instanceof PaymentContext) {
                TransactionItem resultTran = result.getTransaction();
                PaymentResultContext paymentResultContext = new PaymentResultContext();
                paymentResultContext.setTransactionItem(resultTran);
                return paymentResultContext;
            } else {
                // Any other accepted object is an AttachCardContext here; its result is read as
                // APICreateLinkedCardResult and the first created card, if any, is returned.
                APICreateLinkedCardResult createResult = (APICreateLinkedCardResult) result;
                PaymentResultContext paymentResultContext = new PaymentResultContext();
                if (createResult.getCreatedCards() != null && createResult.getCreatedCards().size() > 0) {
                    LinkedCard linkedCard = createResult.getCreatedCards().get(0);
                    paymentResultContext.setAttachedCard(linkedCard);
                }
                return paymentResultContext;
            }
        } catch (IllegalArgumentException | ClassCastException | SerializationException e) {
            throw new PaymentException("Invalid data");
        }
    }

    @Deprecated
    public void addLinkedCard(Context context, Currency currency) throws PaymentException {
        addLinkedCard(context, currency, null);
    }

    @Deprecated
    public void addLinkedCard(Context context, Currency currency, String acquirerCode)
            throws PaymentException {
        AttachCardContext attachCardContext = new AttachCardContext().setCurrency(currency).setAcquirerCode(acquirerCode);
        addLinkedCard(context, attachCardContext);
    }

    /**
     * Deferred attaching needs an offline-capable reader; reader presence and enabled state are
     * checked later in the worker.
     */
    public void addLinkedCard(Context context, AttachCardContext attachCardContext) throws PaymentException {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        if (attachCardContext.isDeferred()) {
            if (getReaderType() == null || getReaderType().offlineSupported() == false) {
                throw new PaymentException("Deferred authorisation is not supported for current reader type");
            }
        }

        reset();
        setContext(context);
        mOperation = OperationFactory.getOperation(mSessionData, attachCardContext);

        new PaymentWorker(getContext(), mOperation).start();
    }

    public APIResult removeLinkedCard(Context context, int cardID) {
        return APIClient.LinkedCard.Delete(context, mSessionData, cardID);
    }

    /**
     * Linked cards are read for the POS ID from getPosID, which may be 0 before any auth.
     */
    public APIReadLinkedCardsResult getLinkedCards(Context context) {
        int posID = getPosID(context);
        return APIClient.LinkedCard.Read(context, mSessionData, posID);
    }

    public InputStream getImage(Context context, String url) {
        return APIClient.GetImage(context, mSessionData, url);
    }

    @Deprecated
    public void balanceInquiry(Context context, Currency currency) throws PaymentException
    {
        balanceInquiry(context, currency, null);
    }

    public void balanceInquiry(Context context, Currency currency, String acquirerCode) throws PaymentException
    {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        reset();
        setContext(context);
        BalanceInquiryContext balanceInquiryContext = new BalanceInquiryContext().setCurrency(currency).setAcquirerCode(acquirerCode);
        mOperation = OperationFactory.getOperation(mSessionData, balanceInquiryContext);
        new PaymentWorker(getContext(), mOperation).start();
    }

    public void giftCardActivate(Context context, GiftCardActivationContext activationContext) throws PaymentException
    {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        reset();
        setContext(context);
        mOperation = OperationFactory.getOperation(mSessionData, activationContext);
        new PaymentWorker(getContext(), mOperation).start();
    }

    /**
     * Only TTK terminals support settlement; for other readers, or when every attempt fails, an
     * unfilled SettlementResult is returned.
     */
    public SettlementResult settlement() throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");

        SettlementResult controllerResult = new SettlementResult();

        if (mReaderHelper != null && mReaderHelper.isTTK()) {
            String posID = String.valueOf(getPosID(getContext()));

            ITtkReaderHandler.Result result = mReaderHelper.ttkSettlement(posID);

            if (result != null) {
                controllerResult.setSuccess(result.isSuccess());
                controllerResult.setErrorCode(result.getErrorCode());
                controllerResult.setErrorMessage(result.getErrorMsg());
            }
        }

        return controllerResult;
    }

    /**
     * Marks AUTOCONFIG as the service task; the result arrives through onAutoConfigFinished or
     * onAutoConfigError.
     */
    public void startAutoConfig() throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");
        reset();
        mReaderServiceOperation = ReaderServiceOperation.AUTOCONFIG;
        mReaderHelper.autoConfig();
    }

    public void startSoftposRegistration(RegistrationCallback callback) throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");

        reset();
        mReaderServiceOperation = ReaderServiceOperation.SOFTPOS_REGISTRATION;
        mReaderHelper.requestSoftposRegistration(callback);
    }

    /**
     * Clears the current operation before passing the parameters to the card reader and, if
     * present, a SoftPOS reader.
     */
    public void setCustomReaderParams(Hashtable<String, Object> data)
            throws PaymentControllerException {
        if (isPaymentInProgress())
            throw new PaymentControllerException("payment is in progress");
        reset();
        mReaderHelper.setCustomReaderParams(data);
    }

    public void readerBeep( int count)
    {
        if(mReaderHelper != null)
        {
            mReaderHelper.beep(count);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        if (mReaderHelper == null || mReaderHelper.readerHandler == null)
            return;

        mReaderHelper.readerHandler.setSoundEnabled(enabled);
    }

    /**
     * Starts a swipe-only read; the PAN reaches the listener as a CARD_INFO_RECEIVED event.
     */
    public void readCardPan(Currency currency) throws PaymentException {
        if (isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        reset();
        mReaderServiceOperation = ReaderServiceOperation.READ_CARD_PAN;
        mReaderHelper.readCardPan(currency);
    }

    /**
     * Mifare and raw NFC calls go to the card reader when one exists and are silently ignored
     * otherwise; their results come back through the matching ReaderListener callbacks and
     * PaymentHandler messages.
     */
    public void setMifareBlockaddr(String blockaddr)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.setMifareBlockaddr(blockaddr);
    }
    public void setMifareKeyValue(String keyValue)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.setMifareKeyValue(keyValue);
    }
    public void setMifareLen(int dataLen)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.setMifareLen(dataLen);
    }
    public void doMifareCard(String paras, int timeout)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.doMifareCard(paras, timeout);
    }
    public String getMifareStatusMsg()
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            return mReaderHelper.readerHandler.getMifareStatusMsg();
        return null ;
    }
    public void powerOnNFC(int isEncrypt,int timeout)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.powerOnNFC(isEncrypt,timeout);
    }
    public void powerOffNFC(int timeout)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.powerOffNFC(timeout);
    }

    public void sendApduByNFC(String apduString,int timeout)
    {
        if(mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.sendApduByNFC(apduString,timeout);
    }

    public boolean isPaymentInProgress() {
        return mIsPaymentInProgress;
    }

    /**
     * Operation type tests by the class of mOperation; each is false when no operation is set.
     */
    private boolean isPayment() {
        return mOperation instanceof PaymentOperation;
    }

    private boolean isRegularPayment() {
        return mOperation instanceof ScheduleOperation;
    }

    private boolean isPaymentReverse() {
        return mOperation instanceof ReverseOperation;
    }

    private boolean isAttach() {
        return mOperation instanceof AttachCardOperation;
    }

    private boolean isBalanceInquiry() {
        return mOperation instanceof BalanceOperation;
    }

    private boolean isServiceOperation() { return mReaderServiceOperation != null; }

    private boolean isDeferred() { return mOperation.isDeferred(); }

    /**
     * Sets the in-progress flag before posting STARTED, so reader events from then on are hidden
     * from the listener.
     */
    private void handleTransactionStarted(String transactionID) {
        mIsPaymentInProgress = true;
        mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED, transactionID));
    }

    private boolean handleError(PaymentError error) {
        return handleError(error, null, 0);
    }

    /**
     * Ends any reader transaction before posting the error; returns whether the message was
     * queued.
     */
    private boolean handleError(PaymentError error, String errorMessage, int errorCode) {
        Message message = mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
        Bundle bundle = new Bundle();
        bundle.putInt(PaymentHandler.ErrorOrdinal, error.ordinal());
        bundle.putString(PaymentHandler.ErrorMessage, errorMessage);
        bundle.putInt(PaymentHandler.ErrorCode, errorCode);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.finalizeTransaction();

        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Null means no response and is reported as CONNECTION_ERROR with null returned. Otherwise the
     * message is the server text followed by each validation message plus a semicolon, e.g. Bad
     * data with validations a and b gives Bad data;a;b; which is posted as SERVER_ERROR and
     * returned.
     */
    private String handleServerError(APIResult result) {
        if (result == null) {
            handleError(PaymentError.CONNECTION_ERROR);
            return null;
        } else {
            StringBuilder errorBuilder = new StringBuilder(result.getErrorMessage());

            if (result.getValidation() != null && result.getValidation().size() > 0) {
                errorBuilder.append(";");
                for (APIResult.Validation val : result.getValidation())
                    errorBuilder.append(val.getMessage()).append(";");
            }

            handleError(PaymentError.SERVER_ERROR, errorBuilder.toString(), result.getErrorCode());
            return errorBuilder.toString();
        }
    }

    private void handleReaderEvent(ReaderEvent readerEvent) {
        handleReaderEvent(readerEvent, null);
    }

    /**
     * During a payment only CONNECTED and DISCONNECTED reach the listener; params such as reader
     * info travel in msg.obj.
     */
    private void handleReaderEvent(ReaderEvent readerEvent, Map<String, String> params) {
        if (!isPaymentInProgress() || (readerEvent == ReaderEvent.CONNECTED || readerEvent == ReaderEvent.DISCONNECTED)) {
            Message message = mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, readerEvent.ordinal(), 0, params);
            mPaymentHandler.sendMessage(message);
        }
    }

    /**
     * Clears the operation and attempt count, pauses the reader and ends its transaction before
     * posting FINISHED with the result in a bundle.
     */
    private boolean handlePaymentFinish(PaymentResultContext paymentResult) {
        reset();
        mEmvRetriesCount = 0;
        mReaderHelper.pause();
        Message message = mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PaymentHandler.PaymentResult, paymentResult);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null)
            mReaderHelper.readerHandler.finalizeTransaction();

        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Returns the listener's answer; true makes the worker retry schedule creation.
     */
    private boolean handleScheduleCreationFailed(PaymentError error, String errorMessage, int errorCode) {
        return mPaymentHandler.mListener != null && mPaymentHandler.mListener.onScheduleCreationFailed(error, errorMessage, errorCode);
    }

    /**
     * False without a listener, which leaves the schedule unconfirmed and stops the worker.
     */
    private boolean handleConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalToCharge) {
        if (mPaymentHandler.mListener == null)
            return false;

        return mPaymentHandler.mListener.onConfirmSchedule(steps, totalToCharge);
    }

    /**
     * Applications whose name starts with mir, ignoring case, are offered alone; a single one is
     * chosen without asking, otherwise the listener picks from the filtered list and the index is
     * mapped back. Example: X, MIR A, mir B give the list MIR A, mir B, and a choice of 1 maps to
     * index 2. Without a listener 0 is used.
     */
    private int handleSelectApplication(final List<String> apps) {
        if (apps.size() == 1)
            return 0;

        // Mir applications take priority in the selection
        LinkedHashMap<Integer, String> mirCards = new LinkedHashMap<Integer, String>();

        for (int i=0; i<apps.size(); ++i) {
            String nextApp = apps.get(i);
            if (nextApp.toLowerCase().startsWith("mir")) {
                mirCards.put(i, nextApp);
            }
        }

        List<String> appsToSelect = mirCards.size() > 0 ? new ArrayList<String>(mirCards.values()) : apps;
        int result = appsToSelect.size() == 1 ? 0 :
                mPaymentHandler.mListener == null ? 0 : mPaymentHandler.mListener.onSelectApplication(appsToSelect);

        // A choice outside the filtered list, such as -1, is returned unmapped.
        if (appsToSelect != apps && (result >= 0 && result < appsToSelect.size())) {
            result = mirCards.keySet().toArray(new Integer[] {})[result];
        }

        return result;
    }

    /**
     * False without a listener, so the failed reverse is not switched to a return.
     */
    private boolean handleCancellationTimeout() {
        if (mPaymentHandler.mListener == null)
            return false;

        return mPaymentHandler.mListener.onCancellationTimeout();
    }

    /**
     * Without a listener nothing is posted and false is returned; a null result is reported with
     * no message and code 0.
     */
    private boolean handleTtkFailed(ITtkReaderHandler.PaymentOperationResult result) {
        if (mPaymentHandler.mListener == null)
            return false;

        return handleError(PaymentError.TTK_FAILED, result == null ? null : result.getErrorMsg(), result == null ? 0 : result.getErrorCode());
    }

    private boolean handleExtAppFailed(IExternalAppReaderHandler.PaymentOperationResult result) {
        if (mPaymentHandler.mListener == null)
            return false;

        return handleError(PaymentError.EXT_APP_FAILED, result == null ? null : result.getErrorMsg(), result == null ? 0 : result.getErrorCode());
    }

    /**
     * Serializes the object with Java serialization, XORs each byte with MAGIC cycled by position,
     * and returns lower-case hex without spaces; deserializeDeferredData applies the same XOR to
     * restore the bytes.
     */
    private String serializeDeferredData(Serializable object) {
        byte[] data = SerializationUtils.serialize(object);

        for (int i=0; i<data.length; i++) {
            data[i] ^= MAGIC[i % MAGIC.length];
        }

        return Utils.byteArrayToHexString(data).replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Decodes hex, undoes the XOR and reads one object through a stream that resolves only classes
     * accepted by isDeferredDataClass and refuses proxy classes. Read or class errors are rethrown
     * as SerializationException, which submitDeferred turns into Invalid data.
     */
    private Object deserializeDeferredData(String input) {
        byte[] result = Utils.hexStringToByteArray(input);

        for (int i=0; i<result.length; i++) {
            result[i] ^= MAGIC[i % MAGIC.length];
        }

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(result)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isDeferredDataClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unexpected class in deferred data");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy", "unexpected class in deferred data");
                }
            };
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Strips array brackets from a class descriptor name; a single remaining letter is a primitive
     * element type, e.g. [I, and an L...; element is unwrapped, e.g. [Ljava.lang.String; becomes
     * java.lang.String. The name is then accepted only under the SDK, java.lang, java.util or
     * java.math packages.
     */
    private static boolean isDeferredDataClass(String name) {
        String n = name;
        while (n.startsWith("["))
            n = n.substring(1);
        if (n.length() == 1)
            return true;
        if (n.startsWith("L") && n.endsWith(";"))
            n = n.substring(1, n.length() - 1);
        return n.startsWith("ibox.pro.sdk.external.") || n.startsWith("java.lang.") ||
                n.startsWith("java.util.") || n.startsWith("java.math.");
    }

    /**
     * Builds a local TransactionItem with an empty ID for a reverse without transaction ID,
     * holding the return amount, aux data, a CanCancel or CanReturn flag for the action and, when
     * the account is known, ReverseCPInputTypes. Returns null if building fails.
     */
    private final TransactionItem GetOrphanReverseTransaction(ReversePaymentContext controllerContext) {
        TransactionItem orpTran = null;

        try {
            JSONObject jTransaction = new JSONObject();
            jTransaction.put("ID", "");
            jTransaction.put("Amount", controllerContext.getReturnAmount());
            if (controllerContext.getAuxData() != null)
                jTransaction.put("AuxData", controllerContext.getAuxData());

            if (controllerContext.getAction() == ReverseAction.CANCEL)
                jTransaction.put("CanCancel", true);
            else if (controllerContext.getAction() == ReverseAction.RETURN)
                jTransaction.put("CanReturn", true);

            if (mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null) {
                Account account = mSessionData.getAuthResult().getAccount();
                Set<PaymentInputType> nfcAndCardOrNFC = new HashSet<PaymentInputType>();

                // With an acquirer code, options for other codes are skipped. NFC options are
                // always taken; swipe and chip only when the request is not NFC. Example: options
                // SWIPE and NFC with NFC off give codes 2 and 4, in HashSet order.
                for (Account.PaymentOption option : account.getPaymentOptions()) {
                    if (controllerContext.getAcquirerCode() != null &&
                            !controllerContext.getAcquirerCode().equals(option.getCode())) {
                        continue;
                    }

                    if (option.getInputType() == PaymentInputType.NFC ||
                            (!controllerContext.getNFC() && (option.getInputType() == PaymentInputType.SWIPE || option.getInputType() == PaymentInputType.CHIP))) {
                        nfcAndCardOrNFC.add(option.getInputType());
                    }
                }

                JSONArray jNFCAndCardOrNFC = new JSONArray();

                for (PaymentInputType paymentInputType : nfcAndCardOrNFC) {
                    jNFCAndCardOrNFC.put(paymentInputType.value);
                }

                jTransaction.put("ReverseCPInputTypes", jNFCAndCardOrNFC);
            }

            orpTran = new TransactionItem(jTransaction);
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }

        return orpTran;
    }

    /**
     * Stores the last POS ID per email in private shared preferences named after this class.
     */
    private static class Preferences {
        private static void setString(Context context, String key, String value) {
            // commit writes synchronously, so the value is stored before auth returns.
            context.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putString(key, value).commit();
        }

        private static String getString(Context context, String key) {
            return context.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE).getString(key, "");
        }

        static void setPosId(Context context, String email, int posID) {
            setString(context, email + "/posID", String.valueOf(posID));
        }

        /**
         * A missing value reads as an empty string, which fails parsing, so missing and
         * non-numeric values both give 0.
         */
        static Integer getPosId(Context context, String email) {
            String value = getString(context, email + "/posID");

            try {
                return Integer.parseInt(value);
            } catch(NumberFormatException ex) {
                return 0;
            }
        }
    }

    /**
     * Delivers every listener callback on this handler's Looper thread. Enums are rebuilt from
     * ordinals, so senders and this handler rely on the same PaymentError and ReaderEvent order.
     */
    private static class PaymentHandler extends Handler {
        public static final int ERROR = 0x0001;
        public static final int READER_EVENT = 0x0002;
        public static final int FINISHED = 0x0003;
        public static final int STARTED = 0x0004;
        public static final int PIN_REQUEST = 0x0005;
        public static final int PIN_ENTERED = 0x0006;
        public static final int AUTOCONFIG_PROGRESS = 0x0007;
        public static final int AUTOCONFIG_FINISHED = 0x0008;
        public static final int CHARGE_LEVEL = 0x0009;
        public static final int SWITCH_TO_CNP = 0x000A;
        public static final int INJECTION_FINISHED = 0x000B;
        public static final int EMV_CONFIG_FINISHED = 0x000C;
        public static final int CAPK_CONFIG_FINISHED = 0x000D;
        public static final int BARCODE_SCANNED = 0x000E;
        public static final int CONFIG_FINISHED = 0x000F;

        public static final int SEARCHMIFARECARD = 50;
        public static final int VERIFYMIFARECARD = 51;
        public static final int WRITEMIFARECARD = 52;
        public static final int READMIFARECARD = 53;
        public static final int OPERATEMIFARECARD = 54;
        public static final int TRANSFERMIFAREDATA = 55;
        public static final int FINISHMIFARECARD = 56;
        public static final int POWERONNFC = 57;
        public static final int POWEROFFNFC = 58;
        public static final int APDUNFC = 59;
        public static final int CARDINFORECEIVED = 60;
        /**
         * arg1 values telling whether a CARDINFORECEIVED message carries a PAN hash or a plain
         * PAN.
         */
        public static final int CARDINFORECEIVED_ARG_PAN_HASH = 1;
        public static final int CARDINFORECEIVED_ARG_PAN_PLAINTEXT = 2;

        public static final String ErrorOrdinal = "errorOrdinal";
        public static final String ErrorMessage = "errorMessage";
        public static final String ErrorCode = "errorCode";
        public static final String PaymentResult = "paymentResult";
        public static final String AutoconfigSuccess = "autoconfigSuccess";
        public static final String AutoconfigString = "autoconfigString";
        public static final String AutoconfigDefault = "autoconfigDefault";

        public static final String NFCresult = "NFCresult";
        public static final String NFCapdu = "NFCapdu";
        public static final String NFCapdulen = "NFCapdulen";

        private PaymentControllerListener mListener;

        public void setListener(PaymentControllerListener listener) {
            this.mListener = listener;
        }

        /**
         * Messages are dropped while no listener is set, so events posted before
         * setPaymentControllerListener are lost; codes without a branch here are ignored.
         */
        public void handleMessage(Message msg) {
            if (mListener == null)
                return;

            if (msg.what == ERROR) {
                Bundle errBundle = msg.getData();
                PaymentError error = PaymentError.values()[errBundle.getInt(ErrorOrdinal)];
                String errorMessage = errBundle.getString(ErrorMessage);
                int errorCode = errBundle.getInt(ErrorCode, 0);

                mListener.onError(error, errorMessage, errorCode);
            } else if (msg.what == READER_EVENT) {
                ReaderEvent readerEvent = ReaderEvent.values()[msg.arg1];
                @SuppressWarnings("unchecked") Map<String, String> params = (Map<String, String>) msg.obj;

                mListener.onReaderEvent(readerEvent, params);
            } else if (msg.what == FINISHED) {
                Bundle bundle = msg.getData();
                PaymentResultContext paymentResult = (PaymentResultContext) bundle
                        .getSerializable(PaymentResult);

                mListener.onFinished(paymentResult);
            } else if (msg.what == STARTED) {
                String transactionID = (String) msg.obj;

                mListener.onTransactionStarted(transactionID);
            } else if (msg.what == PIN_REQUEST) {
                mListener.onPinRequest();
            } else if (msg.what == PIN_ENTERED) {
                mListener.onPinEntered();
            } else if (msg.what == AUTOCONFIG_PROGRESS) {
                mListener.onAutoConfigUpdate((Double) msg.obj);
            } else if (msg.what == AUTOCONFIG_FINISHED) {
                Bundle bundle = msg.getData();
                mListener.onAutoConfigFinished(
                        bundle.getBoolean(AutoconfigSuccess),
                        bundle.getString(AutoconfigString),
                        bundle.getBoolean(AutoconfigDefault)
                );
            } else if (msg.what == CHARGE_LEVEL) {
                mListener.onBatteryState((Double) msg.obj);
            } else if(msg.what == SEARCHMIFARECARD){
                mListener.onSearchMifareCard((Hashtable<String, String> )msg.obj);
            } else if(msg.what == VERIFYMIFARECARD){
                mListener.onVerifyMifareCard((Boolean) msg.obj);
            } else if(msg.what == WRITEMIFARECARD){
                mListener.onWriteMifareCard((Boolean) msg.obj);
            } else if(msg.what == READMIFARECARD){
                mListener.onReadMifareCard((Hashtable<String, String> )msg.obj);
            } else if(msg.what == OPERATEMIFARECARD){
                mListener.onOperateMifareCard((Hashtable<String, String> )msg.obj);
            } else if(msg.what == TRANSFERMIFAREDATA){
                mListener.onTransferMifareData((String)msg.obj);
            } else if(msg.what == FINISHMIFARECARD){
                mListener.onFinishMifareCard((Boolean)msg.obj);
            } else if(msg.what == POWERONNFC){
                mListener.onReturnPowerOnNFCResult((Boolean) msg.obj);
            } else if(msg.what == POWEROFFNFC){
                mListener.onReturnPowerOffNFCResult((Boolean)msg.obj);
            } else if (msg.what == SWITCH_TO_CNP) {
                mListener.onSwitchedToCNP();
            } else if (msg.what == CARDINFORECEIVED) {
                // An unknown arg1 leaves args null.
                Map<String, String> args = null;

                switch (msg.arg1) {
                    case CARDINFORECEIVED_ARG_PAN_HASH:
                        args= new HashMap<String, String>();
                        args.put("panHash", (String)msg.obj);
                        break;
                    case CARDINFORECEIVED_ARG_PAN_PLAINTEXT:
                        args= new HashMap<String, String>();
                        args.put("pan", (String)msg.obj);
                        break;
                }

                mListener.onReaderEvent(ReaderEvent.CARD_INFO_RECEIVED, args);
            } else if (msg.what == APDUNFC) {
                Bundle bundle = msg.getData();
                mListener.onReturnNFCApduResult(bundle.getBoolean(NFCresult), bundle.getString(NFCapdu), bundle.getInt(NFCapdulen));
            }
        }
    }

    /**
     * One attempt of an operation, on its own thread. It prepares schedules and reverses, waits
     * for a card event on paymentLock, submits to the server and reports the result; retry starts
     * a new worker for the same operation.
     */
    private class PaymentWorker extends Thread {

        /**
         * Monitor the worker waits on for card events, reader data and EMV results; each notify
         * method updates state and calls notifyAll under it.
         */
        private final Object paymentLock = new Object();
        private final Context appContext;
        private final AbstractOperation operation;

        /**
         * Result of the online submit in processOnline; finishEMV and finishSingleStep base their
         * outcome on it.
         */
        private APIPaymentActionResult emvSubmitResult;

        /**
         * Final EMV outcome and batch data from notifyEmvFinished; emvConfirm sends both to the
         * server.
         */
        private ReaderListener.TransactionResult trResult;
        private String batchData;

        public PaymentWorker(Context appContext, AbstractOperation operation) {
            this.setName("PaymentWorker");
            this.appContext = appContext;
            this.operation = operation;
        }

        /**
         * Attaches the reader type and reader info to the raw reader data on the operation.
         */
        public void setReaderData(String readerData) {
            operation.setReaderData(mReaderHelper.readerType, mReaderHelper.readerInfo, readerData);
        }

        public void setInputType(PaymentInputType inputType) {
            operation.setInputType(inputType);
        }

        /**
         * Valid results pass. An invalid result with a criticality flag passes when it is not
         * critical and its code is not -1; without the flag, only codes 0, 5028, 5006 and 5000
         * pass. A null result never passes.
         */
        private boolean isEMVConfirmValid(APIClient.APISendMessageResult result)
        {
            if(result == null)
                return false;
            if(!result.isValid()){
                if(result.isCritical() != null)
                {
                    return !result.isCritical() && !(result.getErrorCode() == -1);
                }
                else{
                    return result.getErrorCode() == 0 ||
                            result.getErrorCode() == 5028 ||
                            result.getErrorCode() == 5006 ||
                            result.getErrorCode() == 5000;
                }
            }
            else
                return true;
        }

        /**
         * Maps the reader's transaction result to a PaymentError, with EMV_ERROR for null or
         * unlisted results, then retries when repeat-on-error is on.
         */
        private void handleEMVError() {
            if (trResult == null) {
                handleError(PaymentError.EMV_ERROR);
            } else {
                switch (trResult) {
                    case ZERO_TRAN_EMV:
                        handleError(PaymentError.EMV_ZERO_TRAN_EMV);
                        break;
                    case TERMINATED:
                        handleError(PaymentError.EMV_TERMINATED);
                        break;
                    case DECLINED:
                    case CONDITION_NOT_SATISFIED:
                        handleError(PaymentError.EMV_DECLINED);
                        break;
                    case CANCEL:
                        handleError(PaymentError.EMV_CANCEL);
                        break;
                    case CAPK_FAIL:
                    case NOT_ICC:
                    case MISSING_MANDATORY_DATA:
                    case INVALID_ICC_DATA:
                    case NO_EMV_APPS:
                        handleError(PaymentError.EMV_CARD_ERROR);
                        break;
                    case CARD_BLOCKED:
                    case APPLICATION_BLOCKED:
                        handleError(PaymentError.EMV_CARD_BLOCKED);
                        break;
                    case DEVICE_ERROR:
                        handleError(PaymentError.EMV_DEVICE_ERROR);
                        break;
                    case CARD_NOT_SUPPORTED:
                        handleError(PaymentError.EMV_CARD_NOT_SUPPORTED);
                        break;
                    case EMV_NOT_ALLOWED:
                        handleError(PaymentError.EMV_NOT_ALLOWED);
                        break;
                    case NFC_LIMIT_EXCEEDED:
                        handleError(PaymentError.NFC_LIMIT_EXCEEDED);
                        break;
                    case BLOCKLISTED:
                        handleError(PaymentError.BLOCKLISTED);
                        break;

                    default:
                        handleError(PaymentError.EMV_ERROR);
                        break;
                }
            }

            if (isRepeatOnError())
                retry();
        }

        /**
         * An unknown input type with a non-approved result is treated as chip, so error handling
         * and retry see a card attempt.
         */
        public void notifyEmvFinished(ReaderListener.TransactionResult transactionResult, String emvData) {
            synchronized (paymentLock) {
                if (operation.getInputType() == null && transactionResult != ReaderListener.TransactionResult.APPROVED)
                    setInputType(PaymentInputType.CHIP);

                trResult = transactionResult;
                batchData = emvData;
                paymentLock.notifyAll();
            }
        }

        /**
         * Swipe data arrives with the event, so reader data is set at once; chip and tap only set
         * the input type, and their data comes later through onProcessOnline.
         */
        public void notifyCardSwiped(String readerData) {
            synchronized (paymentLock) {
                setInputType(PaymentInputType.SWIPE);
                setReaderData(readerData);
                paymentLock.notifyAll();
            }
        }

        public void notifyCardInserted() {
            synchronized (paymentLock) {
                setInputType(PaymentInputType.CHIP);
                paymentLock.notifyAll();
            }
        }

        public void notifyCardTapped() {
            synchronized (paymentLock) {
                setInputType(PaymentInputType.NFC);
                paymentLock.notifyAll();
            }
        }

        /**
         * Requests the schedule steps and asks the listener to confirm them with the total;
         * returns true only when confirmed. On failure it reports and retries when
         * handleScheduleCreationFailed returns true, then returns false.
         */
        private boolean prepareSchedule() {
            ScheduleOperation operation = (ScheduleOperation) this.operation;
            APIClient.APIScheduleStepResult stepsResult = operation.requestSteps(appContext);

            if (stepsResult == null) {
                if (handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null, 0)) {
                    retry();
                }

            } else if (stepsResult.isValid()) {
                ArrayList<APIClient.ScheduleStep> scheduleSteps = stepsResult.getSteps();
                List<Map.Entry<Date, Double>> steps = new ArrayList<>(scheduleSteps.size());
                for (int i = 0; i < scheduleSteps.size(); i++) {
                    steps.add(new AbstractMap.SimpleEntry(scheduleSteps.get(i).getDateTry(), Double.valueOf(scheduleSteps.get(i).getAmount())));
                }

                operation.setStepsConfirmed(handleConfirmSchedule(steps, stepsResult.getAmount()));
                return operation.isStepsConfirmed();
            } else {
                String errorMsg = handleServerError(stepsResult);

                if (handleScheduleCreationFailed(PaymentError.SERVER_ERROR, errorMsg, stepsResult.getErrorCode())) {
                    retry();
                }
            }

            return false;
        }

        /**
         * Resolves the transaction to reverse, from the server when not given, and chooses the
         * input type; true means continue. The amount may not exceed the transaction's effective
         * amount. Types the reader cannot handle are removed, swipe is added as a fallback when
         * the original allows chip or NFC but attempts are exhausted or nothing is left, and
         * several types go to the listener.
         */
        private boolean prepareReverse() {
            ReverseOperation reverseOperation = (ReverseOperation)operation;

            if (reverseOperation.getTran2Cancel() == null) {
                APIGetHistoryResult findTransaction = APIClient.Report.getTransactionByID(appContext, mSessionData, reverseOperation.getTransactionID());

                if (findTransaction == null || !findTransaction.isValid()) {
                    handleServerError(findTransaction);
                    return false;
                } else if (findTransaction.getTransactions() != null && findTransaction.getTransactions().size() == 1) {
                    TransactionItem foundTran = findTransaction.getTransactions().get(0);
                    reverseOperation.setTran2Cancel(foundTran);
                }
            }

            TransactionItem tran2Cancel = reverseOperation.getTran2Cancel();

            if (tran2Cancel != null) {
                if (reverseOperation.getAmount() > tran2Cancel.getAmountEff())
                    handleError(PaymentError.INVALID_AMOUNT);
                else {
                    HashSet<PaymentInputType> allowedInputTypes = reverseOperation.getAllowedInputTypes();

                    if (mReaderHelper.readerHandler != null && !mReaderHelper.readerHandler.isEMVSupported())
                        allowedInputTypes.remove(PaymentInputType.CHIP);

                    if (mReaderHelper.readerHandler != null && !mReaderHelper.readerHandler.isNFCSupported())
                        allowedInputTypes.remove(PaymentInputType.NFC);

                    boolean fallback = false;

                    if (tran2Cancel.getCancelReturnTypes() != null) {
                        fallback = (tran2Cancel.getCancelReturnTypes().contains(PaymentInputType.CHIP) ||
                                tran2Cancel.getCancelReturnTypes().contains(PaymentInputType.NFC)) &&
                                (mEmvRetriesCount >= MAX_EMV_RETRIES || allowedInputTypes.isEmpty());
                    }

                    if (fallback && !allowedInputTypes.contains(PaymentInputType.SWIPE)) {
                        if (!getReaderType().isMultiInputSupported())
                            setInputType(null);

                        allowedInputTypes.add(PaymentInputType.SWIPE);
                    }

                    // No type is only allowed for card-not-present reverses. When
                    // onlyCardInputAllowed is true, no type is set here and the card the user
                    // presents decides.
                    if (allowedInputTypes.size() == 0 && !reverseOperation.isCNP())
                        handleError(PaymentError.INVALID_INPUT_TYPE);
                    else if (allowedInputTypes.size() == 1 &&
                            !reverseOperation.onlyCardInputAllowed()) {
                        setInputType(allowedInputTypes.iterator().next());
                        return true;
                    } else if (allowedInputTypes.size() > 1 && !reverseOperation.onlyCardInputAllowed()) {
                        // Without a listener the worker continues with no type set.
                        if (mPaymentHandler.mListener != null) {
                            PaymentInputType inputType = mPaymentHandler.mListener.onSelectInputType(new ArrayList<>(allowedInputTypes));

                            if (inputType == null || !allowedInputTypes.contains(inputType)) {
                                handleError(PaymentError.INVALID_INPUT_TYPE);
                                return false;
                            }

                            setInputType(inputType);
                        }
                        return true;
                    } else {
                        return true;
                    }
                }
            } else {
                handleError(PaymentError.NO_SUCH_TRANSACTION);
            }

            return false;
        }

        /**
         * Ends any earlier worker, prepares a schedule or reverse, checks the reader, then hands
         * off to TTK or external app processing or waits for a card. Afterwards non-reverses get a
         * new transaction ID, chip and NFC go to processChip and other inputs submit directly.
         * Controller exceptions become INTERNAL_ERROR, and the finally block always clears the
         * in-progress flag and the current worker.
         */
        @Override
        public void run() {
            // Stops the previous attempt and waits for its thread, so only one worker holds
            // mPaymentWorker; if this wait is interrupted the new attempt is dropped.
            PaymentController.this.interrupt();

            if (mPaymentWorker != null) {
                try {
                    mPaymentWorker.join();
                } catch (InterruptedException ex) {
                    if (DEBUG)
                        ex.printStackTrace();

                    return;
                }
            }

            mPaymentWorker = this;

            try {
                // Handle schedule preparing; It can be set by client previously
                if (isRegularPayment() && !((ScheduleOperation) operation).isPrepared() && !prepareSchedule()) {
                    return;
                }

                // handle reverse operation
                if (isPaymentReverse() && !prepareReverse()) {
                    return;
                }

                if (operation.requireReader()) {
                    if (getReaderType() == null)
                        throw new PaymentException("Reader is not defined");
                    if (!isEnabled())
                        throw new PaymentException("Payment controller is not enabled");
                }

                if (operation.requireReader() && mReaderHelper.isTTK()) {
                    mIsPaymentInProgress = true;
                    mReaderHelper.setPaymentData(operation);
                    processTtk();
                    return;
                }

                if (operation.requireReader() && mReaderHelper.isExtApp()) {
                    mIsPaymentInProgress = true;
                    mReaderHelper.setPaymentData(operation);
                    processExtApp();
                    return;
                }

                if (operation.requireReader()) {
                    synchronized (paymentLock) {
                        try {
                            // Swipe over chip is allowed once MAX_EMV_RETRIES attempts have been
                            // counted, e.g. from the fourth attempt with the default of 3.
                            operation.setAllowSwipeOverChip(mEmvRetriesCount >= MAX_EMV_RETRIES);
                            mReaderHelper.reset();
                            mReaderHelper.startEMVonInsert = true;
                            mReaderHelper.setPaymentData(operation);
                            mReaderHelper.requestInsertCard();

                            // Skips waiting if an EMV result already arrived; otherwise a card
                            // event, an EMV result or an interrupt wakes the worker.
                            if (trResult == null)
                                paymentLock.wait();
                        } catch (InterruptedException e) {
                            if (DEBUG)
                                e.printStackTrace();

                            return;
                        }
                    }
                }

                mIsPaymentInProgress = true;

                // Each new attempt of a non-reverse gets a fresh upper-case UUID; reverses keep
                // the ID they already have.
                if (!isPaymentReverse())
                    operation.setTransactionID(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));

                // Deferred operations accept only NFC among card inputs; a null type, swipe or
                // chip throws and is reported as INTERNAL_ERROR.
                if (isDeferred() && (operation.getInputType() == null || (operation.getInputType().isCard() && operation.getInputType() != PaymentInputType.NFC))) {
                    throw new PaymentException("Deferred authorisation is not supported for current input type");
                }

                if (operation.getInputType() == PaymentInputType.NFC || operation.getInputType() == PaymentInputType.CHIP) {
                    processChip();
                } else {
                    handleTransactionStarted(operation.getTransactionID());

                    // For a card-not-present reverse of a card or unknown-type transaction, the
                    // listener is told about the switch to CNP before submitting.
                    if (isPaymentReverse() &&
                            ((ReverseOperation) operation).isCNP()) {
                        TransactionItem tran2Cancel = ((ReverseOperation) operation).getTran2Cancel();

                        if (tran2Cancel.getInputType() == null || tran2Cancel.getInputType().isCard())
                            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.SWITCH_TO_CNP));
                    }

                    APIPaymentActionResult result = operation.submit(PaymentController.this.getContext());
                    handleOperationResult(result);
                }
            } catch (PaymentControllerException e) {
                if (DEBUG)
                    e.printStackTrace();

                handleError(PaymentError.INTERNAL_ERROR, e.getMessage(), 0);
            } finally {
                mIsPaymentInProgress = false;
                mPaymentWorker = null;
            }
        }

        /**
         * Chip and NFC path. Without an EMV result yet, a chip attempt starts EMV, the worker
         * waits for reader data or a result, answers the reader's online request through
         * processOnline and then waits for the final EMV result. The outcome is finished in one or
         * two steps, or as deferred data; each call counts one attempt and re-arms
         * insert-triggered EMV.
         */
        private void processChip() {
            try {
                boolean interrupted = false;

                IReaderHandler.ChipTransactionType chipTransactionType = operation.getChipTransactionType();

                if (trResult == null) {
                    synchronized (paymentLock) {
                        try {
                            if (operation.getInputType() == PaymentInputType.CHIP)
                                mReaderHelper.startEMV(chipTransactionType, operation.getAmount(),
                                        String.valueOf(operation.getCurrency().getCode()),
                                        operation.getCurrency().getE());

                            // The loop repeats the wait after wakeups that bring neither reader
                            // data nor an EMV result.
                            while (operation.getReaderData() == null && trResult == null) {
                                paymentLock.wait();
                            }
                        } catch (InterruptedException e) {
                            if (DEBUG)
                                e.printStackTrace();

                            interrupted = true;
                        }
                    }

                    if (!interrupted && operation.getReaderData() != null && trResult == null) {
                        // Lock order here is paymentLock then lock. The response is stored before
                        // notifying the reader thread waiting in onProcessOnline, then the worker
                        // waits for notifyEmvFinished.
                        synchronized (paymentLock) {
                            synchronized (mReaderHelper.lock) {
                                mReaderHelper.processOnlineResult = processOnline();
                                mReaderHelper.lock.notifyAll();
                            }

                            try {
                                paymentLock.wait();
                            } catch (InterruptedException e) {
                                if (DEBUG)
                                    e.printStackTrace();
                            }
                        }
                    }
                }

                // Deferred operations skip confirmation: without reader data it is an EMV error,
                // otherwise handleOperationResult packs the deferred data.
                if (!isDeferred()) {
                    boolean singleStepEMV = isSingleStepEMV() ||
                            isAttach() || isRegularPayment() || isPaymentReverse();

                    if (singleStepEMV) {
                        finishSingleStep();
                    } else {
                        finishEMV();
                    }
                }
                else {
                    if (operation.getReaderData() == null)
                        handleEMVError();
                    else
                        handleOperationResult(null);
                }
            } finally {
                mEmvRetriesCount++;
                mReaderHelper.startEMVonInsert = true;
            }
        }

        /**
         * Posts STARTED and submits the reader data, returning the server's processing result for
         * the reader or null on failure; a successful submit replaces the transaction ID with the
         * server's. Deferred operations return a fixed response string without any server call.
         */
        private String processOnline() {
            String result = null;

            handleTransactionStarted(operation.getTransactionID());
            if (isDeferred()) {
                return "8A023030";
            }

            emvSubmitResult = operation.submit(getContext());
            if (emvSubmitResult != null && emvSubmitResult.isValid()) {
                result = emvSubmitResult.getProcessingResult();

                if (emvSubmitResult.getTransaction() != null) {
                    TransactionItem transaction = emvSubmitResult.getTransaction();
                    operation.setTransactionID(transaction.getID());
                }
            }
            return result;
        }

        /**
         * Sends the final EMV result up to three times while the response is missing or has code
         * -1, waiting one second between tries; an interrupt stops retrying. Returns the last
         * response, possibly null.
         */
        private APIClient.APISendMessageResult emvConfirm() {
            int retry = 0;
            APIClient.APISendMessageResult confirmResult = null;

            while ((confirmResult == null || confirmResult.getErrorCode() == -1) && retry++ < 3) {
                confirmResult =
                        APIClient.Payment.emvConfirm(getContext(),
                                mSessionData,
                                operation.getTransactionID(),
                                trResult, batchData);

                if (confirmResult == null || confirmResult.getErrorCode() == -1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }

            return confirmResult;
        }

        /**
         * Two-step finish with confirmation awaited first. After a valid submit, an approved
         * result is handled through the confirmation; a non-approved one reports the confirmation
         * error, or an EMV error if no confirmation came. After a failed submit, missing reader
         * data is an EMV error, else the submit result is handled.
         */
        private void finishEMV() {
            APIClient.APISendMessageResult confirmResult = emvConfirm();

            if (emvSubmitResult != null && emvSubmitResult.isValid()) {
                if (trResult != ReaderListener.TransactionResult.APPROVED) {
                    if (confirmResult != null) {
                        handleServerError(confirmResult);

                        if (isRepeatOnError())
                            retry();
                    } else {
                        handleEMVError();
                    }
                } else {
                    handleOperationResult(confirmResult);
                }
            } else {
                if (operation.getReaderData() == null)
                    handleEMVError();
                else
                    handleOperationResult(emvSubmitResult);
            }
        }

        /**
         * Single-step finish: confirmation runs on its own thread and its answer is not used; the
         * outcome comes from the submit result, or an EMV error when there is neither a submit
         * result nor reader data.
         */
        private void finishSingleStep() {
            // Confirmation is sent in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    emvConfirm();
                }
            }, "SingleStepFinalizeThread").start();

            if (emvSubmitResult == null && operation.getReaderData() == null)
                handleEMVError();
            else
                handleOperationResult(emvSubmitResult);
        }

        /**
         * STARTED is posted with no transaction ID, then the terminal runs a sale, void or refund.
         * A success with a non-blank RRN is submitted with the RRN as the external operation ID;
         * other operation types fail as TTK_FAILED, and non-controller exceptions are wrapped as
         * PaymentException.
         */
        private void processTtk() throws PaymentControllerException {
            if (isPayment() || isPaymentReverse()) {
                try {
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED));

                    ITtkReaderHandler.PaymentOperationResult paymentTerminalResult;

                    if (isPaymentReverse()) {
                        paymentTerminalResult = ((ReverseOperation)operation).getAction() == ReverseAction.CANCEL ?
                                mReaderHelper.ttkVoid() : mReaderHelper.ttkRefund();
                    } else
                        paymentTerminalResult = mReaderHelper.ttkSale();

                    if (paymentTerminalResult != null && paymentTerminalResult.isSuccess() &&
                            paymentTerminalResult.getRrn() != null && paymentTerminalResult.getRrn().trim().length() > 0) {
                        operation.setExtOperationID(paymentTerminalResult.getRrn());
                        APIPaymentActionResult result = operation.submit(appContext);
                        handleOperationResult(result);
                    } else {
                        handleTtkFailed(paymentTerminalResult);
                    }
                } catch (PaymentControllerException e) {
                    throw e;
                } catch (Exception e) {
                    throw new PaymentException(e);
                }
            } else // NO MORE TTK METHODS
                handleTtkFailed(null);
        }

        /**
         * Attach creates a linked card in the app and builds the result locally. Payments and
         * reverses run in the app, and a success with a transaction ID is submitted with that ID
         * and the app's PAN hash; everything else is reported as EXT_APP_FAILED.
         */
        private void processExtApp() {
            if (isAttach()) {
                IExternalAppReaderHandler.PaymentOperationResult result = mReaderHelper.extAppCreateLinkedCard((AttachCardContext) operation.getOperationContext());

                if (result != null && result.isSuccess()) {
                    handleOperationResult(APICreateLinkedCardResult.FromExtApp(result));
                } else
                    handleExtAppFailed(result);
            } else if (isPayment() || isPaymentReverse()) {
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED));

                IExternalAppReaderHandler.PaymentOperationResult result;

                if (isPaymentReverse()) {
                    result = ((ReverseOperation)operation).getAction() == ReverseAction.CANCEL ?
                            mReaderHelper.extAppVoid((ReversePaymentContext) operation.getOperationContext()) :
                            mReaderHelper.extAppRefund((ReversePaymentContext) operation.getOperationContext());
                } else
                    result = mReaderHelper.extAppSale((PaymentContext) operation.getOperationContext());

                if (result != null && result.isSuccess() && StringUtils.isNotEmpty(result.getResultTranID())) {
                    operation.setExtOperationID(result.getResultTranID());
                    operation.setHashPan(result.getPanHash());
                    APIPaymentActionResult opResult = operation.submit(appContext);
                    handleOperationResult(opResult);
                } else
                    handleExtAppFailed(result);
            } else // NO MORE APP METHODS
                handleExtAppFailed(null);
        }

        /**
         * Turns a server result into a finish or an error. Deferred operations are packed instead:
         * a payment gets an invoice from the POS ID and creation date and its context is stored as
         * JSON text, and that text, or the context object for other operations, is serialized into
         * the deferred data string.
         */
        private void handleOperationResult(APIPaymentActionResult result) {
            if (isDeferred()) {
                PaymentResultContext paymentResultContext = new PaymentResultContext().setCardHash(operation.getHashPan())
                        .setTranId(operation.getTransactionID());
                String deferredData = null;

                if (operation.getOperationContext() instanceof PaymentContext) {
                    try {
                        PaymentContext paymentCon = (PaymentContext) operation.getOperationContext();
                        Date created = paymentCon.getCreated();
                        int posID = getPosID(getContext());

                        // InvoiceBuilder needs both values, so a missing one fails the deferred
                        // payment with DEFERRED_FAILED.
                        if (created == null || posID <= 0) {
                            throw new ProcessingException("Account data not found, auth required");
                        } else {
                            paymentCon.setDeferredInvoice(InvoiceBuilder.build(posID, created));
                            JSONObject jDeferredData = paymentCon.toJSON();
                            deferredData = jDeferredData == null ? null : jDeferredData.toString();
                        }

                    } catch (Exception e) {
                        handleError(PaymentError.DEFERRED_FAILED, e.getMessage(), 0);
                        return;
                    }
                }

                deferredData = serializeDeferredData(deferredData == null ? operation.getOperationContext() : deferredData);
                paymentResultContext.setDeferredData(deferredData);
                handlePaymentFinish(paymentResultContext);
            } else {
                ReaderType readerType = getReaderType();
                // TTK and external app payments are identified by their external operation ID, all
                // others by the transaction ID.
                boolean ttkOrExtApp = operation.requireReader() && (readerType.isTTK() || readerType.isExternalApp());

                // A payment without a result may still have reached the server, so its state is
                // looked up before failing.
                if (result == null && isPayment() && !StringUtils.isEmpty(ttkOrExtApp ? operation.getExtOperationID() : operation.getTransactionID())) {
                    // A background task polls every 500 ms until a lookup returns with no
                    // in-process transactions, while the worker waits at most
                    // CONNECTION_LOST_TIMEOUT seconds. TTK payments are looked up by RRN, external
                    // app payments by their ID, others by transaction ID; the task is cancelled
                    // and the executor shut down in every case.
                    if(CONNECTION_LOST_TIMEOUT > 0) {
                        APIGetHistoryResult requestResult = null;
                        Callable<APIGetHistoryResult> requestCallable = new Callable<APIGetHistoryResult>() {
                            public APIGetHistoryResult call() throws Exception {
                                APIGetHistoryResult requestResult = null;

                                while (true) {
                                    requestResult = ttkOrExtApp && readerType.isTTK() ?
                                            APIClient.Report.getTransactionByRRN(appContext, mSessionData, operation.getExtOperationID()) :
                                            APIClient.Report.getTransactionByID(appContext, mSessionData, ttkOrExtApp ? operation.getExtOperationID() : operation.getTransactionID());

                                    if (requestResult == null ||
                                            (requestResult.getInProcessTransactions() != null &&
                                                    requestResult.getInProcessTransactions().size() > 0))
                                        Thread.sleep(500);
                                    else
                                        return requestResult;
                                }
                            }
                        };

                        FutureTask<APIGetHistoryResult> requestTask = null;
                        ExecutorService service = null;

                        try {
                            requestTask = new FutureTask<APIGetHistoryResult>(requestCallable);
                            service = Executors.newFixedThreadPool(1);
                            service.execute(requestTask);

                            requestResult = requestTask.get(CONNECTION_LOST_TIMEOUT, TimeUnit.SECONDS);

                            if (requestResult != null)
                                result = APIPaymentActionResult.FromGetHistory(requestResult);
                        } catch (Exception ex) {
                            if (DEBUG)
                                ex.printStackTrace();
                        } finally {
                            if (requestTask != null && !requestTask.isDone())
                                requestTask.cancel(true);
                            if (service != null)
                                service.shutdown();
                        }
                    } else if (CONNECTION_LOST_RETRIES > 0) {
                        // Without a timeout, up to CONNECTION_LOST_RETRIES immediate lookups by
                        // transaction ID are made, stopping at the first response.
                        APIGetHistoryResult checkResult;

                        for (int i = 0; i < CONNECTION_LOST_RETRIES; i++) {
                            checkResult = APIClient.Report.getTransactionByID(appContext, mSessionData, operation.getTransactionID());

                            if (checkResult != null) {
                                result = APIPaymentActionResult.FromGetHistory(checkResult);
                                break;
                            }
                        }
                    }

                    // A lookup that found no transaction ends the attempt: RESUBMIT_FAILED with
                    // the external ID for terminal and app payments, CONNECTION_ERROR otherwise. A
                    // null lookup result falls through and is handled as invalid below.
                    if (result != null && result.getTransaction() == null) {
                        if (ttkOrExtApp) {
                            handleError(PaymentError.RESUBMIT_FAILED, operation.getExtOperationID(), result.getErrorCode());
                        } else {
                            handleError(PaymentError.CONNECTION_ERROR);
                        }

                        return;
                    }
                }

                boolean isValid = result != null && result.isValid();

                // Confirmation responses are judged by the looser isEMVConfirmValid rules instead
                // of isValid.
                if (result instanceof APIClient.APISendMessageResult) {
                    isValid = isEMVConfirmValid((APIClient.APISendMessageResult)result);
                }

                if (isValid) {
                    PaymentResultContext paymentResultContext = new PaymentResultContext();

                    if (isAttach()) {
                        APICreateLinkedCardResult createResult = (APICreateLinkedCardResult) result;
                        if (createResult.getCreatedCards() != null && createResult.getCreatedCards().size() > 0) {
                            LinkedCard linkedCard = createResult.getCreatedCards().get(0);
                            paymentResultContext.setAttachedCard(linkedCard);
                        }
                    } else if (isRegularPayment()) {
                        // Schedule results are read as APIScheduleSubmitResult, and the listener
                        // is told a signature is required.
                        paymentResultContext.setScheduleItem(((APIClient.APIScheduleSubmitResult) result).getSchedule());
                        paymentResultContext.setRequiresSignature(true);
                    } else {
                        TransactionItem resultTran = result.getTransaction();

                        if (resultTran == null || StringUtils.isEmpty(resultTran.getID())) {
                            handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY);
                            return;
                        } else if (operation.getExtOperationID() != null) {
                            String tranExtOperationID = null;

                            if (mReaderHelper.isTTK()) {
                                tranExtOperationID = resultTran.getRRN();
                            } else if (mReaderHelper.isExtApp()) {
                                tranExtOperationID = resultTran.getID();
                            }

                            if (!operation.getExtOperationID().equals(tranExtOperationID)) {
                                handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY);
                                return;
                            }
                        }

                        paymentResultContext.setTransactionItem(resultTran);

                        // Only SoftPOS results carry the card hash.
                        if (operation.getReaderType() == ReaderType.SOFTPOS)
                            paymentResultContext.setCardHash(operation.getHashPan());
                    }

                    handlePaymentFinish(paymentResultContext);
                } else {
                    // A reverse that failed with the cancellation timeout code becomes a RETURN
                    // and is retried if the listener agrees. Other failures are reported, as
                    // RESUBMIT_FAILED for terminal and app payments, and card attempts are retried
                    // when repeat-on-error is on.
                    if (isPaymentReverse() && result != null &&
                            result.getErrorCode() == CANCELLATION_TIMEOUT_ERROR &&
                            handleCancellationTimeout()) {
                        ((ReverseOperation) operation).setAction(ReverseAction.RETURN);
                        retry();
                    } else {
                        if (ttkOrExtApp) {
                            handleError(PaymentError.RESUBMIT_FAILED, operation.getExtOperationID(), result == null ? 0 : result.getErrorCode());
                        } else {
                            handleServerError(result);
                        }

                        if (isRepeatOnError() && operation.getInputType() != null &&
                                operation.getInputType().isCard()) {
                            retry();
                        }
                    }
                }
            }
        }

        /**
         * For chip and NFC the user is asked to remove the card and the retry waits
         * EMV_RETRY_TIMEOUT first; an interrupt during that wait cancels the retry. prepareRetry
         * resets the operation and a new worker runs it after this one ends.
         */
        private void retry() {
            if (operation.getInputType() == PaymentInputType.CHIP || operation.getInputType() == PaymentInputType.NFC) {
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.EJECT_CARD.ordinal(), 0));

                try {
                    Thread.sleep(EMV_RETRY_TIMEOUT);
                } catch (InterruptedException e) {
                    if (DEBUG)
                        e.printStackTrace();

                    return;
                }
            }

            operation.prepareRetry();
            new PaymentWorker(appContext, operation).start();
        }
    }

    /**
     * Reader tasks outside payments, kept in mReaderServiceOperation; only READ_CARD_PAN changes
     * how onError behaves.
     */
    private enum ReaderServiceOperation {
        AUTOCONFIG,
        INJECT_KEYS,
        @Deprecated CONFIG_EMV,
        @Deprecated CONFIG_CAPK,
        CONFIG,
        SOFTPOS_REGISTRATION,
        READ_CARD_PAN
    }
}
