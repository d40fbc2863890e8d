/*
 * Runs the P17 reader through PaymentController over Bluetooth and USB, against a stub processing
 * server and the simulated QPOSService. It checks connection, initialisation and reconnection,
 * then swipe, chip and contactless payments, currency codes, the NFC limit and a declined card.
 * The server and account are started once per class. setUp authenticates and resets the controller
 * and simulator settings, and each test connects its own reader, through connectBluetooth or its
 * own Bluetooth or USB setup. pay starts a payment, presents the card once the reader waits for it
 * and returns the finished transaction; assertCard checks that transaction and the card data
 * event.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.Card;
import com.dspread.xpos.QPOSService.CardTradeMode;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProcessingServer;

/** The P17 reader (simulated by the QPOSService stand-in) through PaymentController. */
@RunWith(RobolectricTestRunner.class)
public class P17ReaderTest {
    private static final String EMAIL = "p17@shop.test", PASSWORD = "p17-secret";
    private static final String VISA = "4111111111111111", MIR = "2202201234567895", MC = "5555444433331111";
    private static ProcessingServer server;
    /**
     * Static so it keeps counting across tests; each connectBluetooth takes the next value for the
     * last address byte.
     */
    private static int addressCounter;

    private Context ctx;
    private PaymentController pc;
    private RecordingListener listener;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ProcessingServer.start();
        server.addAccount(EMAIL, PASSWORD, 1717);
        for (int inputType : new int[]{2, 3, 4})
            server.addPaymentOption(EMAIL, "BANK", inputType);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Set before auth so the controller sends its requests to this class's stub server.
        System.setProperty("sdk.processing.url", server.getUrl());
        ctx = RuntimeEnvironment.getApplication();
        pc = PaymentController.getInstance();
        listener = new RecordingListener();
        pc.setPaymentControllerListener(listener);
        pc.setCredentials(EMAIL, PASSWORD);
        assertTrue(pc.auth(ctx).isValid());
        // These are the defaults every test starts from. chipPaymentInTwoSteps,
        // nfcRefusedAboveLimit and the declined-card test change one of them before or during the
        // test.
        pc.setSingleStepEMV(true);
        pc.setRepeatOnError(false);
        pc.setNfcLimit(null);
        // The simulator's settings are static, so anything a test changes would otherwise carry
        // into the next one: reader presence, wait timeout, or a card left on the reader.
        QPOSService.setReaderPresent(true);
        QPOSService.setCardWaitTimeout(30000);
        QPOSService.presentCard(null);
    }

    @After
    public void tearDown() {
        // Stops the handler after each test, so the next test connects a new one.
        pc.disable();
    }

    /** A fresh reader handler for each test (a new address), enabled and initialised. */
    private void connectBluetooth() throws Exception {
        pc.setReaderType(ctx, ReaderType.P17, String.format("00:11:22:33:44:%02X", ++addressCounter));
        pc.enable();
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        // Drops the connection and init events, so the test's awaits and hasReaderEvent see only
        // what follows.
        listener.clear();
    }

    private PaymentContext payment(double amount) {
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(amount);
        payment.setCurrency(Currency.RUB);
        payment.setDescription("P17 test");
        return payment;
    }

    /**
     * Presents the card only after WAITING_FOR_CARD, so it goes to this payment, then returns the
     * finished transaction.
     */
    private TransactionItem pay(double amount, Card card) throws Exception {
        pc.startPayment(ctx, payment(amount));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(card);
        return listener.awaitFinished().getTransactionItem();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("US-ASCII")))
            hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }

    /**
     * Checks that the ID is set, the amount is within 0.001 and the input type matches. It also
     * checks the upper-case SHA-256 of the PAN, both on the transaction and in the
     * CARD_INFO_RECEIVED data, and that the PAN ending is the last four digits.
     */
    private void assertCard(TransactionItem tran, String pan, double amount, PaymentInputType inputType) throws Exception {
        assertNotNull(tran.getID());
        assertEquals(amount, tran.getAmount(), 0.001);
        assertEquals(inputType, tran.getInputType());
        assertEquals(sha256(pan), tran.getCard().getPanHash());
        assertEquals(pan.substring(pan.length() - 4), tran.getCard().getPanEnding());
        assertEquals(sha256(pan), data(listener.readerEvent(ReaderEvent.CARD_INFO_RECEIVED)).get("panHash"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> data(RecordingListener.Call readerEvent) {
        return (Map<String, String>) readerEvent.arg(1);
    }

    /**
     * Gives the position of the first onReaderEvent call carrying the event, or -1 when there is
     * none; used to check the order of connection events.
     */
    private int indexOf(ReaderEvent event) {
        List<RecordingListener.Call> calls = listener.calls("onReaderEvent");
        for (int i = 0; i < calls.size(); i++)
            if (calls.get(i).arg(0) == event)
                return i;
        return -1;
    }

    @Test
    public void bluetoothConnectsInitialisesAndDisables() throws Exception {
        // The device is made bonded so getBluetoothDevices lists it, and the reader then uses the
        // same address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        assertEquals("00:11:22:33:44:55", pc.getBluetoothDevices(ctx).get(0).getAddress());

        // The reader is absent when enable runs, so the first connection attempt ends in
        // DISCONNECTED.
        QPOSService.setReaderPresent(false);
        QPOSService.setReaderId("P17-BT-0042");
        QPOSService.setBatteryLevel(64);
        pc.setReaderType(ctx, ReaderType.P17, "00:11:22:33:44:55");
        pc.enable();
        listener.awaitReaderEvent(ReaderEvent.DISCONNECTED);
        assertFalse(pc.isConnected());

        QPOSService.setReaderPresent(true); // the handler retries on its own
        Map<String, String> info = data(listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY));
        // The events must come in the order connected, init started, init succeeded.
        assertTrue(indexOf(ReaderEvent.CONNECTED) < indexOf(ReaderEvent.START_INIT));
        assertTrue(indexOf(ReaderEvent.START_INIT) < indexOf(ReaderEvent.INIT_SUCCESSFULLY));
        assertEquals("P17-BT-0042", info.get("posId"));
        assertNotNull(info.get("firmwareVersion"));
        // The simulated battery level of 64 arrives as a Double.
        assertEquals(64.0, (Double) listener.await("onBatteryState").arg(0), 0.001);
        assertTrue(pc.isConnected());
        assertTrue(pc.isEnabled());

        pc.disable();
        assertFalse(pc.isEnabled());
    }

    @Test
    public void enableReconnectsAReaderThatDroppedItsLink() throws Exception {
        connectBluetooth();
        QPOSService.setReaderPresent(false); // switched off while enabled
        listener.awaitReaderEvent(ReaderEvent.DISCONNECTED);
        QPOSService.setReaderPresent(true);
        listener.clear();
        // enable on a handler that lost its link connects and initialises again without a new
        // setReaderType.
        pc.enable();
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        assertTrue(pc.isConnected());
    }

    @Test
    public void usbConnectsThroughUsbManager() throws Exception {
        // A simulated USB device is registered in UsbManager with permission granted. USB_MODE_KEY
        // in place of a Bluetooth address makes the controller use USB.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 2965, 1, 2, 0, 0, "reader", "P17", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        QPOSService.setReaderId("P17-USB-0007");
        pc.setReaderType(ctx, ReaderType.P17, PaymentController.USB_MODE_KEY);
        try {
            pc.enable();
            Map<String, String> info = data(listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY));
            assertTrue(listener.hasReaderEvent(ReaderEvent.CONNECTED));
            assertEquals("P17-USB-0007", info.get("posId"));
            // The init data reports the USB link as the string "true".
            assertEquals("true", info.get("isUsbConnected"));
            assertTrue(pc.isConnected());
        } finally {
            pc.setReaderType(ctx, null, null); // stops the USB handler while this test's context still holds its receiver
        }
    }

    @Test
    public void initialisationEndsWhenTheReaderGivesNoInfo() throws Exception {
        // Without reader info, initialisation still ends with the INIT_SUCCESSFULLY that
        // connectBluetooth waits for. The finally restores the static flag for later tests.
        QPOSService.setInfoAvailable(false);
        try {
            connectBluetooth();
            assertTrue(pc.isConnected());
        } finally {
            QPOSService.setInfoAvailable(true);
        }
    }

    @Test
    public void swipePayment() throws Exception {
        connectBluetooth();
        TransactionItem tran = pay(150.00, Card.swiped(VISA, "3012", "IVANOV/IVAN"));
        assertTrue(listener.hasReaderEvent(ReaderEvent.SWIPE_CARD));
        assertCard(tran, VISA, 150.00, PaymentInputType.SWIPE);
    }

    @Test
    public void swipeReportedInFormatFfIsPaid() throws Exception {
        // The simulator reports swipe data with format id FF; the payment must still be read as a
        // swipe and paid.
        QPOSService.setReportedFormatId("FF");
        try {
            connectBluetooth();
            assertCard(pay(75.00, Card.swiped(VISA, "3012", "IVANOV/IVAN")), VISA, 75.00, PaymentInputType.SWIPE);
        } finally {
            QPOSService.setReportedFormatId(null);
        }
    }

    @Test
    public void chipPaymentOffersMirAppsAndAsksPin() throws Exception {
        connectBluetooth();
        // The listener picks entry 1 of the application list it is offered.
        listener.applicationIndex = 1;
        TransactionItem tran = pay(99.90, Card.inserted(MIR, "2911", "PETROVA/ANNA",
                "VISA-A0000000031010", "MIR DEBIT-A0000006581010", "MIR CREDIT-A0000006582010").withPin("4321"));
        // Only the two Mir applications are offered and the VISA one on the same card is left out,
        // so entry 1 is MIR CREDIT.
        assertEquals(Arrays.asList("MIR DEBIT", "MIR CREDIT"), listener.applicationsOffered);
        assertEquals("A0000006582010", tran.getEMVData().get("4F")); // choice 1 of the Mir list is the card's app 2
        // Tag 9F02 carries 99.90 as 9990 minor units padded to twelve digits; 5F2A carries 643,
        // the ISO 4217 code for the rouble.
        assertEquals("000000009990", tran.getEMVData().get("9F02"));
        assertEquals("0643", tran.getEMVData().get("5F2A"));
        assertTrue(listener.hasReaderEvent(ReaderEvent.EMV_TRANSACTION_STARTED));
        assertNotNull(listener.last("onPinRequest"));
        assertNotNull(listener.last("onPinEntered"));
        assertCard(tran, MIR, 99.90, PaymentInputType.CHIP);
    }

    @Test
    public void chipPaymentInTwoSteps() throws Exception {
        // Two-step EMV is set before connecting. Even with the first confirmation failing, the
        // payment completes with an approval code and no PIN request.
        pc.setSingleStepEMV(false);
        connectBluetooth();
        server.failNext("payment/emv/confirm", -1, "Try again"); // a passing failure: the confirmation is sent again
        TransactionItem tran = pay(42.00, Card.inserted(MC, "2805", "SMITH/JOHN"));
        assertNull(listener.last("onPinRequest"));
        assertCard(tran, MC, 42.00, PaymentInputType.CHIP);
        assertNotNull(tran.getApprovalCode());
        assertEquals("A0000000041010", tran.getEMVData().get("4F"));
    }

    @Test
    public void nfcPayment() throws Exception {
        connectBluetooth();
        TransactionItem tran = pay(12.50, Card.tapped(VISA, "3101", "IVANOV/IVAN"));
        // With no NFC limit, swipe, tap and insert are all offered.
        assertEquals(CardTradeMode.SWIPE_TAP_INSERT_CARD, QPOSService.getCardTradeMode());
        assertTrue(listener.hasReaderEvent(ReaderEvent.NFC_TRANSACTION_STARTED));
        // 12.50 becomes 1250 minor units in twelve digits.
        assertEquals("000000001250", tran.getEMVData().get("9F02"));
        assertCard(tran, VISA, 12.50, PaymentInputType.NFC);
    }

    @Test
    public void nfcPaymentInLiraCarriesItsIsoCode() throws Exception {
        connectBluetooth();
        PaymentContext payment = payment(10.00);
        // The Turkish lira gives 949, its ISO 4217 code, in tag 5F2A.
        payment.setCurrency(Currency.TRY);
        pc.startPayment(ctx, payment);
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(Card.tapped(VISA, "3101", "IVANOV/IVAN"));
        assertEquals("0949", listener.awaitFinished().getTransactionItem().getEMVData().get("5F2A"));
    }

    @Test
    public void nfcRefusedAboveLimit() throws Exception {
        // The payment of 10.00 equals the limit of 1000 and tap is still not offered, so a payment
        // that is not below the limit turns the NFC field off.
        pc.setNfcLimit(1000L); // 10.00
        // A short wait, so the unseen tap ends in CARD_TIMEOUT quickly.
        QPOSService.setCardWaitTimeout(1500);
        connectBluetooth();
        pc.startPayment(ctx, payment(10.00));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.SWIPE_INSERT_CARD, QPOSService.getCardTradeMode());
        QPOSService.presentCard(Card.tapped(VISA, "3101", "IVANOV/IVAN")); // the field is off: not seen
        listener.awaitReaderEvent(ReaderEvent.CARD_TIMEOUT);
        assertFalse(listener.hasReaderEvent(ReaderEvent.NFC_TRANSACTION_STARTED));
        assertNull(listener.last("onTransactionStarted"));
    }

    @Test
    public void declinedCardGivesEmvDeclinedAndIsAskedForAgain() throws Exception {
        connectBluetooth();
        pc.startPayment(ctx, payment(20.00));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(Card.inserted(MC, "1901", "SMITH/JOHN")); // expired: the card declines
        // With repeat on error off, the declined chip read ends the operation with EMV_DECLINED.
        assertEquals(PaymentError.EMV_DECLINED, listener.awaitError().arg(0));

        // Repeat on error is now on and the reader is enabled again after the failure. This time
        // the decline is followed by EJECT_CARD and a new wait for a card.
        pc.setRepeatOnError(true);
        listener.clear();
        pc.enable();
        pc.startPayment(ctx, payment(20.00));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(Card.tapped(MC, "1901", "SMITH/JOHN"));
        assertEquals(PaymentError.EMV_DECLINED, listener.awaitError().arg(0));
        listener.awaitReaderEvent(ReaderEvent.EJECT_CARD);
        listener.clear();
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD); // asked again
        // A card with a later expiry date is paid by swipe within the same operation, for the same
        // 20.00.
        QPOSService.presentCard(Card.swiped(MC, "2805", "SMITH/JOHN"));
        assertCard(listener.awaitFinished().getTransactionItem(), MC, 20.00, PaymentInputType.SWIPE);
    }
}
