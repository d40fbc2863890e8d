/*
 * A stand-in for the card reader vendor's SDK class com.dspread.xpos.QPOSService: a plain simulated
 * reader held in memory. It is not the vendor's code. It holds only what this SDK's QPOS handlers
 * use, written from their calls, plus a static API through which tests and the example app act as
 * the cardholder:
 *
 *   setReaderPresent(b)             a reader is (not) in reach; connecting fails without one
 *   setReaderId(id), setBatteryLevel(percent), setCardWaitTimeout(ms)
 *   presentCard(Card)               the card the next card check sees (one card, one check):
 *       Card.swiped(pan, "YYMM", holder), Card.inserted(pan, "YYMM", holder, "Name-AID"...),
 *       Card.tapped(pan, "YYMM", holder, "Name-AID"...), each optionally .withPin("1234");
 *       a swiped card's .misread() ends its check in BAD_SWIPE
 *   setInfoAvailable(b)             false: info requests are answered with null
 *   setReportedFormatId(id)         swipes are reported in this format (e.g. "FF"), whatever was asked
 *   presentMifareCard(MifareCard)   a Mifare Classic 1K card in the field (null removes it)
 *   getCardTradeMode(), getBeepCount(), isSoundOn()   what the reader was told
 *
 * Every answer goes through the Handler and listener given to initListener, never inside the call.
 * Data it reports (nothing is encrypted here):
 *   hashPan  = SHA-256 of the PAN digits, upper-case hex (also TLV tag D0 of chip data)
 *   swipe: trackksn = 20 characters ("FFFF", 8 hex digits from the reader ID, an 8-digit counter);
 *          encTrack2/encTrack1 = the tracks as text with their sentinels (not encrypted):
 *          ";PAN=YYMM" + service code + "00000?" and "%B" + PAN + "^" + HOLDER + "^YYMM" + service code + "0000000?",
 *          so the SDK's swipe data is trackksn + encTrack2 + ";" + encTrack1
 *   chip/NFC: BER-TLV hex with 5A PAN, 57 track 2 equivalent, 5F24, 5F20, 4F AID, 50 label, 9F02 amount,
 *          9F03, 5F2A currency, 9A, 9F21, 9C, 9F36, 9F37, 9F27, 9F26, D0 PAN hash; batch data adds 8A
 * Mifare commands (doMifareCard paras): SEARCH, VERIFY[:A|B], READ, WRITE:hex, ADD:n, REDUCE:n, RESTORE,
 * TRANSFER, FINISH; the block address (hex) and key (hex) come from setBlockaddr/setKeyValue.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulates a card reader in memory: one instance per connection mode is kept in a static map, and
 * all instances share the static reader state (presence, ID, trade mode, sound, the presented
 * card). Each instance tracks a trade with a generation counter and a Stage. The post method drops
 * any delayed answer whose generation no longer matches, so endTrade, cancelTrade, disconnectBT or
 * a new doCheckCard silences everything still queued. A chip trade must advance in this order:
 * doCheckCard, doEmvApp, setAmount, selectEmvApp (only when the card has several applications),
 * the PIN, sendTime, finalConfirm, and then sendOnlineProcessResult; a call made at the wrong
 * stage is ignored or ends the trade. For Mifare commands, SEARCH must select the card and VERIFY
 * must authenticate the block's sector before READ, WRITE or value operations are accepted.
 */
public class QPOSService {

    public enum CommunicationMode { BLUETOOTH, USB_OTG_CDC_ACM }
    public enum CardTradeMode { ONLY_SWIPE_CARD, ONLY_INSERT_CARD, ONLY_TAP_CARD, SWIPE_INSERT_CARD, SWIPE_TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD_NOTUP }
    public enum DoTradeResult { NONE, MCR, ICC, NOT_ICC, BAD_SWIPE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED }
    public enum TransactionResult { APPROVED, DECLINED, TERMINATED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA,
        CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL }
    public enum TransactionType { GOODS, REFUND }
    public enum Display { INPUT_PIN_ING }
    public enum Error { CMD_TIMEOUT, TIMEOUT, INPUT_INVALID }
    public enum EmvOption { START }
    public enum PanStatus { DEFAULT, PLAINTEXT }
    public enum UsbOTGDriver { CDCACM }
    public enum UpdateInformationResult { UPDATE_SUCCESS, UPDATE_FAIL }

    public interface QPOSServiceListener {
        void onRequestSetAmount();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onQposInfoResult(Hashtable<String, String> results);
        void onRequestWaitingUser();
        void onQposIdResult(Hashtable<String, String> posIdData);
        void onQposKsnResult(Hashtable<String, String> arg0);
        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);
        void onTradeCancelled();
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestIsServerConnected();
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String hexData);
        void onRequestTime();
        void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);
        void onRequestTransactionLog(String resultStr);
        void onRequestBatchData(String resultStr);
        void onRequestNoQposDetected();
        void onRequestNoQposDetectedUnbond();
        void onError(QPOSService.Error errorState);
        void onRequestDisplay(QPOSService.Display displayMsg);
        void onReturnReversalData(String tlv);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
        void onReturnPowerOffIccResult(boolean arg0);
        void onReturnApduResult(boolean arg0, String arg1, int arg2);
        void onReturnSetSleepTimeResult(boolean arg0);
        void onGetCardNoResult(String cardNo);
        void onRequestSignatureResult(byte[] arg0);
        void onRequestCalculateMac(String arg0);
        void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result);
        void onReturnCustomConfigResult(boolean isSuccess, String result);
        void onRequestSetPin();
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onRequestUpdateKey(String arg0);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> resultMap);
        void onBluetoothBonding();
        void onBluetoothBonded();
        void onWaitingforData(String arg0);
        void onBluetoothBondFailed();
        void onBluetoothBondTimeout();
        void onReturniccCashBack(Hashtable<String, String> result);
        void onLcdShowCustomDisplay(boolean isSuccess);
        void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
        void onGetPosComm(int mod, String amount, String posid);
        void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);
        void onPinKey_TDES_Result(String arg0);
        void onEmvICCExceptionData(String arg0);
        void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1);
        void onGetInputAmountResult(boolean arg0, String arg1);
        void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);
        void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);
        void onReturnPowerOffNFCResult(boolean arg0);
        void onCbcMacResult(String arg0);
        void onReadBusinessCardResult(boolean arg0, String arg1);
        void onWriteBusinessCardResult(boolean arg0);
        void onConfirmAmountResult(boolean arg0);
        void onQposIsCardExist(boolean arg0);
        void onRequestDeviceScanFinished();
        void onSetBuzzerResult(boolean arg0);
        void onQposDoTradeLog(boolean arg0);
        void onQposDoGetTradeLogNum(String arg0);
        void onQposDoGetTradeLog(String arg0, String arg1);
        void onRequestDevice();
        void onGetKeyCheckValue(List<String> checkValue);
        void onGetDevicePubKey(String devicePubKey);
        void onSetPosBlePinCode(boolean arg0);
        void onReturnSetAESResult(boolean arg0, String arg1);
        void onReturnAESTransmissonKeyResult(boolean arg0, String arg1);
        void onReturnSignature(boolean arg0, String arg1);
        void onReturnConverEncryptedBlockFormat(String arg0);
        void onQposIsCardExistInOnlineProcess(boolean arg0);
        void onMPPESLMessageResult(byte arg0, byte[] arg1);
        void onSetManagementKey(boolean arg0);
        void onReturnUpdateIPEKResult(boolean arg0);
        void onSearchMifareCardResult(Hashtable<String, String> cardData);
        void onBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardData);
        void onBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardData);
        void onReturnUpdateEMVRIDResult(boolean arg0);
        void onReturnUpdateEMVResult(boolean arg0);
        void onReturnGetQuickEmvResult(boolean arg0);
        void onReturnGetEMVListResult(String arg0);
        void onSetSleepModeTime(boolean arg0);
        void onEncryptData(String arg0);
        void onAddKey(boolean arg0);
        void onBluetoothBoardStateResult(boolean arg0);
        void onDeviceFound(BluetoothDevice arg0);
        void verifyMifareULData(Hashtable<String, String> arg0);
        void onFinishMifareCardResult(boolean arg0);
        void onVerifyMifareCardResult(boolean arg0);
        void onReadMifareCardResult(Hashtable<String, String> arg0);
        void onWriteMifareCardResult(boolean arg0);
        void onOperateMifareCardResult(Hashtable<String, String> arg0);
        void getMifareCardVersion(Hashtable<String, String> arg0);
        void getMifareReadData(Hashtable<String, String> arg0);
        void getMifareFastReadData(Hashtable<String, String> arg0);
        void writeMifareULData(String arg0);
        void onGetShutDownTime(String shutdownTime);
        void onGetSleepModeTime(String sleepModeTime);
        void onQposGenerateSessionKeysResult(Hashtable<String, String> arg0);
        void onQposDoSetRsaPublicKey(boolean arg0);
        void transferMifareData(String arg0);
        void onReturnRSAResult(String arg0);
        void onGetBuzzerStatusResult(String result);
        void onSetBuzzerStatusResult(boolean flag);
        void onSetBuzzerTimeResult(boolean flag);
    }

    /** A card as the cardholder presents it. */
    public static final class Card {
        public enum Entry { SWIPE, INSERT, TAP }

        final Entry entry;
        final String pan, expiry, holder;
        final String[] apps;
        String pin;
        boolean misread;
        int atc;

        private Card(Entry entry, String pan, String expiry, String holder, String[] apps) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.holder = holder == null ? "" : holder;
            // Without named applications the card carries one, named after its PAN's network.
            this.apps = apps != null && apps.length > 0 ? apps.clone() : new String[]{pan.startsWith("2") ? "MIR-A0000006581010"
                    : pan.startsWith("4") ? "VISA-A0000000031010" : pan.startsWith("5") ? "MASTERCARD-A0000000041010" : "CARD-A0000000000001"};
        }

        public static Card swiped(String pan, String expiryYYMM, String holder) {
            return new Card(Entry.SWIPE, pan, expiryYYMM, holder, null);
        }

        /** apps: "Name-AID" entries, as the reader lists them for selection. */
        public static Card inserted(String pan, String expiryYYMM, String holder, String... apps) {
            return new Card(Entry.INSERT, pan, expiryYYMM, holder, apps);
        }

        public static Card tapped(String pan, String expiryYYMM, String holder, String... apps) {
            return new Card(Entry.TAP, pan, expiryYYMM, holder, apps);
        }

        /** The PIN the cardholder types on the reader when a chip card asks for it. */
        public Card withPin(String pin) {
            this.pin = pin;
            return this;
        }

        /** The swipe head fails to read this card: its check ends in BAD_SWIPE. */
        public Card misread() {
            this.misread = true;
            return this;
        }

        String aid(int i) {
            return apps[i].substring(apps[i].lastIndexOf('-') + 1).toUpperCase(Locale.ENGLISH);
        }

        String label(int i) {
            int dash = apps[i].lastIndexOf('-');
            return dash > 0 ? apps[i].substring(0, dash) : apps[i];
        }
    }

    /** A Mifare Classic 1K card: 64 blocks of 16 bytes; every sector trailer holds key A, access bits, key B. */
    public static final class MifareCard {
        final String uid;
        final byte[][] blocks = new byte[64][16];

        public MifareCard(String uidHex, String keyHex) {
            uid = uidHex.toUpperCase(Locale.ENGLISH);
            byte[] u = bytes(uid), k = bytes(keyHex);
            byte bcc = 0;
            for (int i = 0; i < u.length; i++) {
                blocks[0][i] = u[i];
                bcc ^= u[i];
            }
            blocks[0][u.length] = bcc;
            for (int s = 0; s < 16; s++) {
                byte[] t = blocks[s * 4 + 3];
                System.arraycopy(k, 0, t, 0, 6);
                System.arraycopy(bytes("FF078069"), 0, t, 6, 4);
                System.arraycopy(k, 0, t, 10, 6);
            }
        }

        public MifareCard setBlock(int addr, String hex) {
            byte[] b = bytes(hex);
            Arrays.fill(blocks[addr], (byte) 0);
            System.arraycopy(b, 0, blocks[addr], 0, Math.min(16, b.length));
            return this;
        }

        public String getBlock(int addr) {
            return hex(blocks[addr]);
        }
    }

    // ---- the simulated device, shared by both connection modes ----
    private static final Map<CommunicationMode, QPOSService> INSTANCES = new EnumMap<>(CommunicationMode.class);
    private static volatile boolean readerPresent = true;
    private static volatile String readerId = "SIMREADER001";
    private static volatile int batteryLevel = 80;
    private static volatile boolean infoAvailable = true;
    private static volatile String reportedFormatId;
    private static volatile long cardWaitTimeout = 30000;
    private static volatile CardTradeMode tradeMode = CardTradeMode.SWIPE_INSERT_CARD;
    private static volatile boolean soundOn = true;
    private static volatile int beeps;
    private static volatile MifareCard mifareCard;
    private static Card pendingCard;
    private static int ksnCounter;
    private static final Random RANDOM = new Random();
    private static final Timer TIMER = new Timer("SimulatedReader", true);

    public static void setReaderPresent(boolean present) {
        readerPresent = present;
        if (!present) {
            for (QPOSService s : instances()) {
                if (s.isQposPresent()) {
                    s.disconnectBT();
                }
            }
        }
    }

    public static void setReaderId(String id) {
        readerId = id;
    }

    public static void setBatteryLevel(int percent) {
        batteryLevel = percent;
    }

    /** false: the reader answers an info request with no results (null). */
    public static void setInfoAvailable(boolean available) {
        infoAvailable = available;
    }

    /** A reader that reports its swipes in this format whatever setFormatId asked (null: as asked). */
    public static void setReportedFormatId(String formatId) {
        reportedFormatId = formatId;
    }

    public static void setCardWaitTimeout(long ms) {
        cardWaitTimeout = ms;
    }

    /** The card the next card check reads (null takes a presented card away). */
    public static void presentCard(Card card) {
        synchronized (QPOSService.class) {
            pendingCard = card;
        }
        for (QPOSService s : instances()) {
            s.takeCard();
        }
    }

    public static void presentMifareCard(MifareCard card) {
        mifareCard = card;
    }

    public static CardTradeMode getCardTradeMode() {
        return tradeMode;
    }

    public static int getBeepCount() {
        return beeps;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    private static synchronized List<QPOSService> instances() {
        return new ArrayList<>(INSTANCES.values());
    }

    public static synchronized QPOSService getInstance(CommunicationMode mode) {
        QPOSService s = INSTANCES.get(mode);
        if (s == null) {
            INSTANCES.put(mode, s = new QPOSService());
        }
        return s;
    }

    // ---- one connection to the reader ----
    private enum Stage { IDLE, CHECK, INSERTED, NFC_AMOUNT, EMV_AMOUNT, EMV_APP, EMV_PIN, EMV_TIME, EMV_CONFIRM, EMV_ONLINE }

    private interface Call {
        void on(QPOSServiceListener l);
    }

    private volatile Handler handler;
    private volatile QPOSServiceListener listener;
    private volatile boolean connected;
    private volatile UsbDevice usbDevice;
    private String formatId = "0000";
    private boolean panSalt;
    private PanStatus panStatus = PanStatus.DEFAULT;

    private int trade;
    private Stage stage = Stage.IDLE;
    private Card card;
    private int app;
    private String amount = "0", cashback = "0", currency = "0000", time;
    private TransactionType type;
    private String onlineTlv;
    private Hashtable<String, String> nfcBatch;

    private int mifareAddr, mifareLen = 16, mifareSector = -1;
    private String mifareKey = "", mifareStatus = "";
    private MifareCard mifareSelected;
    private Integer mifareBuffer;
    private Card nfcCard;

    protected QPOSService() {
    }

    /** Runs the call on the listener's handler after delay ms, unless the trade gen has ended (gen < 0: always). */
    private void post(final int gen, long delay, final Call call) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        final Runnable task = () -> {
            QPOSServiceListener l = listener;
            if (l != null && (gen < 0 || current(gen))) {
                call.on(l);
            }
        };
        if (delay <= 0) {
            h.post(task);
        } else {
            // Waits in real time (a device's pace), then answers through the handler.
            TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    h.post(task);
                }
            }, delay);
        }
    }

    private synchronized boolean current(int gen) {
        return gen == trade;
    }

    /** Ends the running trade, so its pending answers are dropped; true when one was running. */
    private synchronized boolean endTrade() {
        boolean running = stage != Stage.IDLE;
        stage = Stage.IDLE;
        trade++;
        return running;
    }

    private void finish(int gen, TransactionResult result) {
        synchronized (this) {
            if (gen != trade) {
                return;
            }
            stage = Stage.IDLE;
        }
        post(gen, 0, l -> l.onRequestTransactionResult(result));
    }

    public void setContext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    // ---- connection ----
    public void connectBluetoothDevice(boolean auto, int timeout, int retries, String address) {
        open(null);
    }

    public void setUsbSerialDriver(UsbOTGDriver driver) {
    }

    public void openUsb(UsbDevice device) {
        open(device);
    }

    private void open(UsbDevice device) {
        final boolean found = readerPresent;
        connected = found;
        usbDevice = found ? device : null;
        post(-1, 100, l -> {
            if (found) {
                l.onRequestQposConnected();
            } else {
                l.onRequestNoQposDetected();
            }
        });
    }

    public void disconnectBT() {
        boolean was = connected;
        connected = false;
        usbDevice = null;
        endTrade();
        if (was) {
            post(-1, 0, QPOSServiceListener::onRequestQposDisconnected);
        }
    }

    public void closeUsb() {
        disconnectBT();
    }

    public boolean isQposPresent() {
        return connected;
    }

    public void setPosExistFlag(boolean exists) {
        connected = exists;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void getQposId() {
        if (!connected) {
            return;
        }
        final Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", readerId);
        post(-1, 50, l -> l.onQposIdResult(id));
    }

    public void getQposInfo() {
        if (!connected) {
            return;
        }
        final Hashtable<String, String> info = new Hashtable<>();
        info.put("bootloaderVersion", "SIM-BOOT-1");
        info.put("firmwareVersion", "SIM-FW-1");
        info.put("hardwareVersion", "SIM-HW-1");
        info.put("serialNumber", readerId);
        info.put("batteryPercentage", batteryLevel + "%");
        info.put("isUsbConnected", String.valueOf(usbDevice != null));
        post(-1, 50, l -> l.onQposInfoResult(infoAvailable ? info : null));
    }

    // ---- sound ----
    public void doSetBuzzerOperation(int times) {
        if (soundOn) {
            beeps += times;
        }
        post(-1, 0, l -> l.onSetBuzzerResult(true));
    }

    /** 0 turns the reader's sound on, 1 off. */
    public void setBuzzerStatus(int status) {
        soundOn = status == 0;
        post(-1, 0, l -> l.onSetBuzzerStatusResult(true));
    }

    // ---- card check ----
    public void setCardTradeMode(CardTradeMode mode) {
        tradeMode = mode;
    }

    public synchronized void setPanSalt(boolean salt) {
        panSalt = salt;
    }

    public synchronized void setPanStatus(PanStatus status) {
        panStatus = status;
    }

    public synchronized void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public void setAmountIcon(String icon) {
    }

    public void isServerConnected(boolean connected) {
    }

    public void doCheckCard() {
        final int gen;
        synchronized (this) {
            endTrade();
            gen = trade;
            stage = Stage.CHECK;
            nfcBatch = null;
        }
        post(gen, 0, QPOSServiceListener::onRequestWaitingUser);
        post(gen, cardWaitTimeout, l -> {
            synchronized (this) {
                if (stage != Stage.CHECK) {
                    return;
                }
                stage = Stage.IDLE;
            }
            l.onDoTradeResult(DoTradeResult.NONE, null);
        });
        takeCard();
    }

    /** A waiting card check reads the presented card. The swipe head and chip slot always sense a card;
     *  the NFC field is on only in the tap modes, so a tap in another mode goes unseen. */
    private void takeCard() {
        final Card c;
        final int gen;
        synchronized (this) {
            if (stage != Stage.CHECK) {
                return;
            }
            synchronized (QPOSService.class) {
                c = pendingCard;
                pendingCard = null;
            }
            if (c == null) {
                return;
            }
            CardTradeMode m = tradeMode;
            boolean tap = m == CardTradeMode.ONLY_TAP_CARD || m == CardTradeMode.SWIPE_TAP_INSERT_CARD
                    || m == CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP;
            boolean insert = m != CardTradeMode.ONLY_SWIPE_CARD && m != CardTradeMode.ONLY_TAP_CARD;
            boolean swipe = m != CardTradeMode.ONLY_INSERT_CARD && m != CardTradeMode.ONLY_TAP_CARD;
            if (c.entry == Card.Entry.TAP && !tap) {
                return;
            }
            gen = trade;
            card = c;
            stage = c.entry == Card.Entry.TAP ? Stage.NFC_AMOUNT : c.entry == Card.Entry.INSERT && insert ? Stage.INSERTED : Stage.IDLE;
            if (c.entry == Card.Entry.SWIPE && !swipe) {
                // A magnetic read the mode refuses: the reader asks for the chip.
                post(gen, 0, l -> l.onDoTradeResult(DoTradeResult.NOT_ICC, null));
                return;
            }
        }
        if (c.entry == Card.Entry.SWIPE && c.misread) {
            post(gen, 0, l -> l.onDoTradeResult(DoTradeResult.BAD_SWIPE, null));
        } else if (c.entry == Card.Entry.SWIPE) {
            final Hashtable<String, String> data = decodeData(c);
            post(gen, 0, l -> l.onDoTradeResult(DoTradeResult.MCR, data));
        } else if (c.entry == Card.Entry.INSERT) {
            post(gen, 0, l -> l.onDoTradeResult(DoTradeResult.ICC, null));
        } else {
            post(gen, 0, QPOSServiceListener::onRequestSetAmount);
        }
    }

    private synchronized Hashtable<String, String> decodeData(Card c) {
        Hashtable<String, String> d = new Hashtable<>();
        String svc = c.entry == Card.Entry.SWIPE ? "101" : "201";
        String track2 = ";" + c.pan + "=" + c.expiry + svc + "00000?";
        String track1 = "%B" + c.pan + "^" + c.holder.toUpperCase(Locale.ENGLISH) + "^" + c.expiry + svc + "0000000?";
        d.put("formatID", reportedFormatId != null ? reportedFormatId : formatId);
        d.put("maskedPAN", panStatus == PanStatus.PLAINTEXT ? c.pan : mask(c.pan));
        d.put("expiryDate", c.expiry);
        d.put("cardholderName", c.holder);
        d.put("serviceCode", svc);
        if (c.entry == Card.Entry.SWIPE) {
            d.put("track1Length", String.valueOf(track1.length()));
            d.put("track2Length", String.valueOf(track2.length()));
            d.put("track3Length", "0");
            d.put("encTrack1", track1);
            d.put("encTrack2", track2);
            d.put("trackksn", ksn());
        }
        if (panSalt) {
            d.put("hashPan", hashPan(c.pan));
        }
        return d;
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        final int gen;
        final Stage at;
        final Card c;
        synchronized (this) {
            gen = trade;
            at = stage;
            c = card;
            if (at != Stage.NFC_AMOUNT && at != Stage.EMV_AMOUNT) {
                return;
            }
            if (amount == null || !amount.matches("\\d{1,12}") || Long.parseLong(amount) == 0) {
                endTrade();
                post(-1, 0, l -> l.onError(Error.INPUT_INVALID));
                return;
            }
            this.amount = amount;
            this.cashback = cashbackAmount == null || !cashbackAmount.matches("\\d{1,12}") ? "0" : cashbackAmount;
            String cur = currencyCode == null ? "" : currencyCode.replaceAll("\\D", "");
            this.currency = pad(cur.length() > 4 ? cur.substring(cur.length() - 4) : cur, 4);
            this.type = type;
            this.app = 0;
            this.time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
            if (at == Stage.NFC_AMOUNT) {
                // A contactless read completes at once: the data goes online through the SDK, unless
                // the card declines itself (expired).
                stage = Stage.IDLE;
                nfcBatch = new Hashtable<>();
                nfcBatch.put("tlv", chipTlv(expired(c) ? "00" : "80"));
            } else if (c.apps.length > 1) {
                stage = Stage.EMV_APP;
            }
        }
        if (at == Stage.NFC_AMOUNT) {
            final Hashtable<String, String> data = decodeData(c);
            final DoTradeResult result = expired(c) ? DoTradeResult.NFC_DECLINED : DoTradeResult.NFC_ONLINE;
            post(gen, 0, l -> l.onDoTradeResult(result, data));
        } else if (c.apps.length > 1) {
            final ArrayList<String> apps = new ArrayList<>(Arrays.asList(c.apps));
            post(gen, 0, l -> l.onRequestSelectEmvApp(apps));
        } else {
            askPin(gen);
        }
    }

    public synchronized Hashtable<String, String> getNFCBatchData() {
        return nfcBatch == null ? null : new Hashtable<>(nfcBatch);
    }

    public void cancelSetAmount() {
        synchronized (this) {
            if (stage == Stage.NFC_AMOUNT || stage == Stage.EMV_AMOUNT) {
                endTrade();
            }
        }
    }

    public void cancelTrade() {
        if (endTrade()) {
            post(trade(), 0, l -> l.onRequestTransactionResult(TransactionResult.CANCEL));
        }
    }

    private synchronized int trade() {
        return trade;
    }

    public void resetQPOS() {
        endTrade();
        synchronized (this) {
            panStatus = PanStatus.DEFAULT;
        }
    }

    public void resetQPosStatus() {
        endTrade();
    }

    // ---- chip ----
    public void doEmvApp(EmvOption option) {
        final int gen;
        synchronized (this) {
            gen = trade;
            if (stage != Stage.INSERTED) {
                finish(gen, TransactionResult.NOT_ICC);
                return;
            }
            stage = Stage.EMV_AMOUNT;
        }
        post(gen, 0, QPOSServiceListener::onRequestSetAmount);
    }

    public void selectEmvApp(int index) {
        final int gen;
        synchronized (this) {
            gen = trade;
            if (stage != Stage.EMV_APP) {
                return;
            }
            if (index < 0 || index >= card.apps.length) {
                finish(gen, TransactionResult.SELECT_APP_FAIL);
                return;
            }
            app = index;
        }
        askPin(gen);
    }

    public void cancelSelectEmvApp() {
        cancelAt(Stage.EMV_APP);
    }

    public void cancelPin() {
        cancelAt(Stage.EMV_PIN);
    }

    private void cancelAt(Stage at) {
        int gen;
        synchronized (this) {
            if (stage != at) {
                return;
            }
            gen = trade;
        }
        finish(gen, TransactionResult.CANCEL);
    }

    /** A card with a PIN asks for it; the cardholder types it on the reader's keypad. */
    private void askPin(final int gen) {
        final Card c;
        synchronized (this) {
            if (gen != trade) {
                return;
            }
            c = card;
            stage = c.pin == null ? Stage.EMV_TIME : Stage.EMV_PIN;
        }
        if (c.pin != null) {
            post(gen, 0, QPOSServiceListener::onRequestSetPin);
            post(gen, 0, l -> l.onRequestDisplay(Display.INPUT_PIN_ING));
            final Hashtable<String, String> pin = new Hashtable<>();
            pin.put("pinKsn", ksn());
            pin.put("pinBlock", pinBlock(c.pin, c.pan));
            post(gen, 200, l -> {
                synchronized (this) {
                    if (stage != Stage.EMV_PIN) {
                        return;
                    }
                    stage = Stage.EMV_TIME;
                }
                l.onReturnGetPinResult(pin);
                l.onRequestTime();
            });
        } else {
            post(gen, 0, QPOSServiceListener::onRequestTime);
        }
    }

    public void sendTime(String terminalTime) {
        final int gen;
        synchronized (this) {
            if (stage != Stage.EMV_TIME) {
                return;
            }
            if (terminalTime != null && terminalTime.matches("\\d{14}")) {
                time = terminalTime;
            }
            stage = Stage.EMV_CONFIRM;
            gen = trade;
        }
        post(gen, 0, QPOSServiceListener::onRequestFinalConfirm);
    }

    public void finalConfirm(boolean confirmed) {
        final int gen;
        final String tlv;
        synchronized (this) {
            if (stage != Stage.EMV_CONFIRM) {
                return;
            }
            gen = trade;
            if (!confirmed) {
                finish(gen, TransactionResult.CANCEL);
                return;
            }
            if (expired(card)) {
                // The card declines offline (its first cryptogram is an AAC): no online request.
                final String batch = chipTlv("00");
                post(gen, 0, l -> l.onRequestBatchData(batch));
                finish(gen, TransactionResult.DECLINED);
                return;
            }
            stage = Stage.EMV_ONLINE;
            tlv = onlineTlv = chipTlv("80");
        }
        post(gen, 0, l -> l.onRequestOnlineProcess(tlv));
    }

    /** The issuer's answer: its tag 8A "00" (8A023030) approves, anything else declines. */
    public void sendOnlineProcessResult(String answer) {
        final int gen;
        final String batch;
        final boolean approved;
        synchronized (this) {
            if (stage != Stage.EMV_ONLINE) {
                return;
            }
            gen = trade;
            String a = answer == null ? "" : answer.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
            approved = a.startsWith("8A023030");
            // No answer at all is "Z3" (unable to go online); an answer without 8A counts as "05".
            String arc = a.startsWith("8A02") && a.length() >= 8 ? a.substring(4, 8) : a.isEmpty() ? "5A33" : "3035";
            batch = onlineTlv + tlv("8A", arc);
        }
        post(gen, 0, l -> l.onRequestBatchData(batch));
        finish(gen, approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
    }

    /** Expired cards decline themselves: expiry (YYMM) before the trade's month. */
    private synchronized boolean expired(Card c) {
        return c.expiry.compareTo(time.substring(2, 6)) < 0;
    }

    /** The card's data for this trade as BER-TLV hex, with cryptogram type cid and a cryptogram computed over it. */
    private String chipTlv(String cid) {
        Card c = card;
        String t2 = c.pan + "D" + c.expiry + "201" + "00000";
        StringBuilder b = new StringBuilder()
                .append(tlv("5A", c.pan.length() % 2 == 0 ? c.pan : c.pan + "F"))
                .append(tlv("57", t2.length() % 2 == 0 ? t2 : t2 + "F"))
                .append(tlv("5F24", c.expiry + lastDay(c.expiry)))
                .append(tlv("5F20", hex(c.holder.getBytes(Charset.forName("US-ASCII")))))
                .append(tlv("5F34", "01"))
                .append(tlv("4F", c.aid(app)))
                .append(tlv("50", hex(c.label(app).getBytes(Charset.forName("US-ASCII")))))
                .append(tlv("9F02", pad(amount, 12)))
                .append(tlv("9F03", pad(cashback, 12)))
                .append(tlv("5F2A", currency))
                .append(tlv("9A", time.substring(2, 8)))
                .append(tlv("9F21", time.substring(8, 14)))
                .append(tlv("9C", type == TransactionType.REFUND ? "20" : "00"))
                .append(tlv("9F36", String.format(Locale.ENGLISH, "%04X", ++c.atc & 0xFFFF)))
                .append(tlv("9F37", String.format(Locale.ENGLISH, "%08X", RANDOM.nextInt())))
                .append(tlv("9F27", cid));
        b.append(tlv("9F26", sha256(b.toString()).substring(0, 16)));
        if (panSalt) {
            b.append(tlv("D0", hashPan(c.pan)));
        }
        return b.toString();
    }

    // ---- Mifare ----
    public synchronized void setBlockaddr(String blockAddr) {
        mifareAddr = Integer.parseInt(blockAddr.trim(), 16) & 0x3F;
    }

    public synchronized void setKeyValue(String keyValue) {
        mifareKey = keyValue == null ? "" : keyValue.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
    }

    public synchronized void setMafireLen(int len) {
        mifareLen = Math.max(0, Math.min(16, len));
    }

    public synchronized String getMifareStatusMsg() {
        return mifareStatus;
    }

    public void doMifareCard(String paras, int timeout) {
        String[] p = (paras == null ? "" : paras.trim()).split(":", 2);
        final String cmd = p[0].toUpperCase(Locale.ENGLISH);
        final String arg = p.length > 1 ? p[1].trim() : "";
        final Hashtable<String, String> r = new Hashtable<>();
        boolean ok = false;
        String msg;
        synchronized (this) {
            MifareCard m = mifareSelected;
            int a = mifareAddr;
            int sector = a / 4;
            if ("SEARCH".equals(cmd)) {
                m = mifareSelected = mifareCard;
                mifareSector = -1;
                ok = m != null;
                msg = ok ? "card " + m.uid : "no card";
                if (ok) {
                    r.put("UID", m.uid);
                }
            } else if (m == null) {
                msg = "no card selected";
            } else if ("FINISH".equals(cmd)) {
                mifareSelected = null;
                mifareSector = -1;
                ok = true;
                msg = "halted";
            } else if ("VERIFY".equals(cmd)) {
                byte[] t = m.blocks[sector * 4 + 3];
                String key = hex("B".equalsIgnoreCase(arg) ? Arrays.copyOfRange(t, 10, 16) : Arrays.copyOf(t, 6));
                ok = key.equals(mifareKey);
                mifareSector = ok ? sector : -1;
                msg = ok ? "sector " + sector + " authenticated" : "wrong key";
            } else if (mifareSector != sector) {
                msg = "sector " + sector + " not authenticated";
            } else if ("READ".equals(cmd)) {
                ok = true;
                r.put("ADDR", String.valueOf(a));
                r.put("IC_MIFARE_DATA_RESPONSE_LIST", hex(Arrays.copyOf(m.blocks[a], mifareLen)));
                msg = "read " + mifareLen + " bytes";
            } else if ("WRITE".equals(cmd)) {
                ok = a != 0 && arg.matches("([0-9A-Fa-f]{2}){1,16}");
                if (ok) {
                    Arrays.fill(m.blocks[a], (byte) 0);
                    byte[] d = bytes(arg);
                    System.arraycopy(d, 0, m.blocks[a], 0, d.length);
                }
                msg = ok ? "written" : "write refused";
            } else if ("ADD".equals(cmd) || "REDUCE".equals(cmd) || "RESTORE".equals(cmd)) {
                int value = (m.blocks[a][0] & 0xFF) | (m.blocks[a][1] & 0xFF) << 8 | (m.blocks[a][2] & 0xFF) << 16 | m.blocks[a][3] << 24;
                ok = "RESTORE".equals(cmd) || arg.matches("\\d{1,9}");
                if (ok) {
                    mifareBuffer = "ADD".equals(cmd) ? value + Integer.parseInt(arg) : "REDUCE".equals(cmd) ? value - Integer.parseInt(arg) : value;
                    r.put("VALUE", String.valueOf(mifareBuffer));
                }
                msg = ok ? cmd + " done" : "bad value";
            } else if ("TRANSFER".equals(cmd)) {
                ok = mifareBuffer != null && a != 0;
                if (ok) {
                    int v = mifareBuffer;
                    byte[] b = m.blocks[a];
                    for (int i = 0; i < 4; i++) {
                        b[i] = b[i + 8] = (byte) (v >> (8 * i));
                        b[i + 4] = (byte) ~(v >> (8 * i));
                    }
                    b[12] = b[14] = (byte) a;
                    b[13] = b[15] = (byte) ~a;
                    mifareBuffer = null;
                }
                msg = ok ? "transferred" : "nothing to transfer";
            } else {
                msg = "unknown command " + cmd;
            }
            if (ok && "TRANSFER".equals(cmd)) {
                r.put("DATA", hex(m.blocks[a]));
            }
            mifareStatus = cmd + ": " + msg;
        }
        r.put("SUCCESS", String.valueOf(ok));
        r.put("MESSAGE", msg);
        final boolean success = ok;
        switch (cmd) {
            case "SEARCH":
                post(-1, 0, l -> l.onSearchMifareCardResult(r));
                break;
            case "VERIFY":
                post(-1, 0, l -> l.onVerifyMifareCardResult(success));
                break;
            case "READ":
                post(-1, 0, l -> l.onReadMifareCardResult(r));
                break;
            case "WRITE":
                post(-1, 0, l -> l.onWriteMifareCardResult(success));
                break;
            case "ADD":
            case "REDUCE":
            case "RESTORE":
                post(-1, 0, l -> l.onOperateMifareCardResult(r));
                break;
            case "TRANSFER":
                post(-1, 0, l -> l.transferMifareData(r.get("DATA")));
                break;
            case "FINISH":
                post(-1, 0, l -> l.onFinishMifareCardResult(success));
                break;
            default:
                break;
        }
    }

    // ---- contactless card APDU exchange ----
    /** Powers the field; the card presented as tapped (presentCard(Card.tapped(...))) answers. */
    public void powerOnNFC(int isEncrypt, int timeout) {
        final Card c;
        synchronized (QPOSService.class) {
            c = pendingCard != null && pendingCard.entry == Card.Entry.TAP ? pendingCard : null;
            if (c != null) {
                pendingCard = null;
            }
        }
        synchronized (this) {
            nfcCard = c;
        }
        if (c == null) {
            post(-1, 0, l -> l.onReturnPowerOnNFCResult(false, "", "", 0));
            return;
        }
        // A contactless ATR: 3B 8n 80 01, n historical bytes (taken from the PAN hash), check byte.
        byte[] hist = Arrays.copyOf(bytes(hashPan(c.pan)), 4);
        byte[] atr = new byte[5 + hist.length];
        atr[0] = 0x3B;
        atr[1] = (byte) (0x80 | hist.length);
        atr[2] = (byte) 0x80;
        atr[3] = 0x01;
        System.arraycopy(hist, 0, atr, 4, hist.length);
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        final String atrHex = hex(atr);
        post(-1, 0, l -> l.onReturnPowerOnNFCResult(true, ksn(), atrHex, atrHex.length() / 2));
    }

    /** SELECT by name is answered from the card's applications (PPSE lists them); other commands are not supported. */
    public void sendApduByNFC(String apdu, int timeout) {
        final Card c;
        synchronized (this) {
            c = nfcCard;
        }
        if (c == null) {
            post(-1, 0, l -> l.onReturnNFCApduResult(false, "", 0));
            return;
        }
        String a = apdu == null ? "" : apdu.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
        String resp = "6D00";
        if (a.length() >= 10 && a.startsWith("00A404")) {
            int lc = Integer.parseInt(a.substring(8, 10), 16);
            String name = a.length() >= 10 + 2 * lc ? a.substring(10, 10 + 2 * lc) : "";
            resp = "6A82";
            if (name.equals(hex("2PAY.SYS.DDF01".getBytes(Charset.forName("US-ASCII"))))) {
                StringBuilder entries = new StringBuilder();
                for (int i = 0; i < c.apps.length; i++) {
                    entries.append(tlv("61", tlv("4F", c.aid(i)) + tlv("50", hex(c.label(i).getBytes(Charset.forName("US-ASCII"))))
                            + tlv("87", String.format(Locale.ENGLISH, "%02X", i + 1))));
                }
                resp = tlv("6F", tlv("84", name) + tlv("A5", tlv("BF0C", entries.toString()))) + "9000";
            } else {
                for (int i = 0; i < c.apps.length && !name.isEmpty(); i++) {
                    if (c.aid(i).startsWith(name)) {
                        resp = tlv("6F", tlv("84", c.aid(i)) + tlv("A5", tlv("50", hex(c.label(i).getBytes(Charset.forName("US-ASCII")))))) + "9000";
                        break;
                    }
                }
            }
        }
        final String r = resp;
        post(-1, 0, l -> l.onReturnNFCApduResult(true, r, r.length() / 2));
    }

    public void powerOffNFC(int timeout) {
        final boolean was;
        synchronized (this) {
            was = nfcCard != null;
            nfcCard = null;
        }
        post(-1, 0, l -> l.onReturnPowerOffNFCResult(was));
    }

    // ---- helpers ----
    private static synchronized String ksn() {
        return "FFFF" + sha256(readerId).substring(0, 8) + String.format(Locale.ENGLISH, "%08d", ++ksnCounter % 100000000);
    }

    static String hashPan(String pan) {
        return sha256Bytes(pan.getBytes(Charset.forName("US-ASCII")));
    }

    private static String sha256(String hexOrText) {
        return sha256Bytes(hexOrText.getBytes(Charset.forName("US-ASCII")));
    }

    private static String sha256Bytes(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mask(String pan) {
        StringBuilder b = new StringBuilder(pan.substring(0, Math.min(6, pan.length())));
        for (int i = 10; i < pan.length(); i++) {
            b.append('*');
        }
        return b.append(pan.substring(Math.max(pan.length() - 4, Math.min(6, pan.length())))).toString();
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit. */
    private static String pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0" + Integer.toHexString(pin.length()) + pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = pan.substring(0, pan.length() - 1);
        String panField = pad(digits.substring(Math.max(0, digits.length() - 12)), 16);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            b.append(Integer.toHexString(Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)).toUpperCase(Locale.ENGLISH));
        }
        return b.toString();
    }

    private static String lastDay(String yymm) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)) - 1, 1);
        return String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private static String pad(String digits, int len) {
        StringBuilder b = new StringBuilder();
        while (b.length() + digits.length() < len) {
            b.append('0');
        }
        return b.append(digits).toString();
    }

    private static String tlv(String tag, String value) {
        int n = value.length() / 2;
        return tag + (n < 0x80 ? "" : "81") + String.format(Locale.ENGLISH, "%02X", n) + value;
    }

    static String hex(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte x : data) {
            b.append(String.format(Locale.ENGLISH, "%02X", x & 0xFF));
        }
        return b.toString();
    }

    static byte[] bytes(String hex) {
        String h = hex.replaceAll("\\s", "");
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
