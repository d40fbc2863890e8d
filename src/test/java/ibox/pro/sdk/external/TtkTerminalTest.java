package ibox.pro.sdk.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.SettlementResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;
import ibox.pro.sdk.external.hardware.reader.ttk.Settings;
import ibox.pro.sdk.external.hardware.reader.ttk.TtkClient;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProcessingServer;
import stubs.ttk.TtkTerminal;

/** The TTK operations through PaymentController against the terminal stand-in, and the BER-TLV and hex rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TtkTerminalTest {
    private static final String EMAIL = "ttk@example.com", PASSWORD = "ttk-secret";
    private static final int POS_ID = 7301;
    private static ProcessingServer server;
    private static TtkTerminal terminal;

    private Context ctx;
    private PaymentController pc;
    private RecordingListener listener;

    @BeforeClass
    public static void startHosts() throws Exception {
        server = ProcessingServer.start();
        server.addAccount(EMAIL, PASSWORD, POS_ID);
        terminal = TtkTerminal.start(server);
        terminal.addAccount(EMAIL, PASSWORD);
    }

    @AfterClass
    public static void stopHosts() {
        terminal.stop();
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("sdk.processing.url", server.getUrl());
        ctx = RuntimeEnvironment.getApplication();
        pc = PaymentController.getInstance();
        listener = new RecordingListener();
        pc.setPaymentControllerListener(listener);
        pc.setCredentials(EMAIL, PASSWORD);
        pc.setReaderType(ctx, ReaderType.TTK, terminal.getAddress());
        assertTrue(pc.auth(ctx).isValid());
    }

    private void enable() {
        pc.enable();
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        // a connection that submit() closed (auth's settings exchange, a sale) ends quietly
        assertFalse(listener.hasReaderEvent(ReaderEvent.DISCONNECTED));
    }

    private void startSale(double amount) throws Exception {
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(amount);
        payment.setCurrency(Currency.RUB);
        payment.setDescription("TTK test"); // TtkClient sends it as is: null fails the sale
        pc.startPayment(ctx, payment);
    }

    private TransactionItem pay(double amount) throws Exception {
        startSale(amount);
        return listener.awaitFinished().getTransactionItem();
    }

    private TransactionItem reverse(TransactionItem original, ReverseAction action, double amount) throws Exception {
        listener.clear();
        enable(); // a finished payment pauses the reader
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID(original.getID());
        reverse.setAction(action);
        reverse.setReturnAmount(amount);
        reverse.setCurrency(Currency.RUB);
        pc.reversePayment(ctx, reverse);
        return listener.awaitFinished().getTransactionItem();
    }

    @Test
    public void enableConnectsToTerminal() {
        enable();
        assertTrue(pc.isConnected());
    }

    @Test
    public void authAppliesTtkSettings() {
        assertEquals(EMAIL, terminal.getSessionEmail(String.valueOf(POS_ID)));
        Settings settings = (Settings) TtkClient.getInstance(ctx, null).getSettings();
        assertEquals(terminal.getPort(), settings.getPort());
        assertEquals(EMAIL, settings.getEmail());
        assertEquals(String.valueOf(POS_ID), settings.getPosID());
    }

    @Test
    public void salePaysAndIsResubmittedByRrn() throws Exception {
        enable();
        terminal.splitNextAnswer(); // the answer's first byte arrives alone
        TransactionItem tran = pay(12.34);
        assertNotNull(tran.getID());
        assertEquals("PUR", terminal.getLastOperation());
        assertEquals(terminal.getLastRrn(), tran.getRRN());
        assertEquals(12.34, tran.getAmount(), 0.001);
        assertEquals(tran.getID(), pc.getTransactionByRRN(ctx, tran.getRRN()).getTransactions().get(0).getID());
    }

    @Test
    public void cancelVoidsOnTerminal() throws Exception {
        enable();
        TransactionItem sale = pay(20.00);
        TransactionItem voided = reverse(sale, ReverseAction.CANCEL, 20.00);
        assertEquals("VOI", terminal.getLastOperation());
        assertEquals(terminal.getLastRrn(), voided.getRRN());
        assertEquals(2, voided.getJSON().getInt("Type")); // a cancel
        assertNotEquals(sale.getRRN(), voided.getRRN());
        assertNotEquals(sale.getID(), voided.getID());
    }

    @Test
    public void returnRefundsOnTerminal() throws Exception {
        enable();
        TransactionItem sale = pay(30.00);
        TransactionItem refund = reverse(sale, ReverseAction.RETURN, 30.00);
        assertEquals("REF", terminal.getLastOperation());
        assertEquals(terminal.getLastRrn(), refund.getRRN());
        assertEquals(30.00, refund.getAmount(), 0.001);
        assertEquals(3, refund.getJSON().getInt("Type")); // a full refund stays a return
        assertNotEquals(sale.getRRN(), refund.getRRN());
    }

    @Test
    public void settlementClosesBatch() throws Exception {
        enable();
        int batch = terminal.getBatchNumber();
        SettlementResult result = pc.settlement();
        assertTrue(result.isSuccess());
        assertEquals(0, result.getErrorCode());
        assertEquals(batch + 1, terminal.getBatchNumber());
    }

    @Test
    public void settlementRightAfterEnableLeavesNoConnectionOpen() throws Exception {
        pc.enable(); // still connecting when settlement's own connection replaces it
        assertTrue(pc.settlement().isSuccess());
        for (int i = 0; i < 100 && terminal.getOpenConnections() > 0; i++)
            Thread.sleep(50);
        assertEquals(0, terminal.getOpenConnections());
    }

    @Test
    public void declinedAnswerGivesTtkFailed() throws Exception {
        enable();
        terminal.declineNext(51, "Недостаточно средств");
        startSale(5.00);
        RecordingListener.Call error = listener.awaitError();
        assertEquals(PaymentError.TTK_FAILED, error.arg(0));
        assertEquals("Недостаточно средств", error.arg(1));
        assertEquals(51, error.arg(2));
    }

    @Test
    public void malformedAddressGivesInternalError() throws Exception {
        pc.setReaderType(ctx, ReaderType.TTK, "300.1.2.3:" + terminal.getPort());
        pc.enable();
        startSale(5.00);
        RecordingListener.Call error = listener.awaitError();
        assertEquals(PaymentError.INTERNAL_ERROR, error.arg(0));
        assertEquals("invalid host address", error.arg(1));
    }

    @Test
    public void berTlvLongLengthsRoundTrip() {
        for (int length : new int[]{5, 127, 128, 200, 255, 300}) {
            byte[] content = new byte[length];
            Arrays.fill(content, (byte) 0x41);
            byte[] encoded = new BerTLVTag(0x5F0B).putArray(content).value();
            assertArrayEquals(content, BerTLVTag.Parse(encoded).find(0x5F0B).getArray());
        }
        byte[] encoded = new BerTLVTag(0x9B).putArray(new byte[300]).value();
        assertArrayEquals(new byte[]{(byte) 0x9B, (byte) 0x82, 0x01, 0x2C}, Arrays.copyOf(encoded, 4));
        encoded = new BerTLVTag(0x9B).putArray(new byte[200]).value();
        assertArrayEquals(new byte[]{(byte) 0x9B, (byte) 0x81, (byte) 0xC8}, Arrays.copyOf(encoded, 3));
    }

    @Test
    public void hexRoundTrip() {
        byte[] data = {0x00, 0x01, (byte) 0xAB, (byte) 0xFF, 0x7F};
        String hex = Utils.byteArrayToHexString(data);
        assertEquals("00 01 AB FF 7F", hex.trim());
        assertArrayEquals(data, Utils.hexStringToByteArray(hex));
        assertArrayEquals(data, Utils.hexStringToByteArray("0001abff7f"));
        assertEquals("0001ABFF7F", new BerTLVTag(1).putHex("0001abff7f").getHex());
    }
}
