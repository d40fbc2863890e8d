/*
 * Drives PaymentController end to end against a stub processing server and the simulated
 * QPOSService reader. It covers reversals, linked cards, gift cards and balance inquiries, regular
 * and deferred payments, PAN reading, reader settings, and Mifare and NFC commands. The server and
 * one account with four payment options are set up once per class. Before each test the controller
 * is authenticated, reset to single-step EMV with no repeats and no NFC limit, and enabled on a
 * reader at a new address. Each test starts an operation, waits on RecordingListener for
 * WAITING_FOR_CARD, presents a simulated card, and checks the result through the listener and the
 * server's stored transaction. The reader pauses after an operation ends, so tests that run
 * several operations call reenable between them.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.Card;
import com.dspread.xpos.QPOSService.CardTradeMode;
import com.dspread.xpos.QPOSService.MifareCard;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.PaymentController.RegularEndType;
import ibox.pro.sdk.external.PaymentController.RegularRepeatType;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.SerializationUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProcessingServer;

/** P17 reader operations beyond a plain payment, with the simulated reader and server. */
@RunWith(RobolectricTestRunner.class)
public class P17OperationsTest {
    private static final String EMAIL = "p17ops@shop.test", PASSWORD = "p17ops-secret";
    private static final String VISA = "4111111111111111", MC = "5555444433331111";
    private static ProcessingServer server;
    /**
     * Static so it keeps counting across tests; each setUp takes the next value for the last byte
     * of the reader address.
     */
    private static int addressCounter;

    private Context ctx;
    private PaymentController pc;
    private RecordingListener listener;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ProcessingServer.start();
        // 1818 is the account's POS number, which deferredNfcPaymentAndLinkingAreSubmittedLater
        // expects to find inside the deferred invoice.
        server.addAccount(EMAIL, PASSWORD, 1818);
        // These four options under acquirer BANK are everything the account offers. The reverse
        // test expects exactly four input types offered back, and the linked-card and balance
        // calls name the same acquirer.
        for (int inputType : new int[]{2, 3, 4, 10})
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
        // The settings that follow are set again on every setUp because tests change them, for
        // example the NFC limit or repeat on error.
        pc = PaymentController.getInstance();
        listener = new RecordingListener();
        pc.setPaymentControllerListener(listener);
        pc.setCredentials(EMAIL, PASSWORD);
        assertTrue(pc.auth(ctx).isValid());
        pc.setSingleStepEMV(true);
        pc.setRepeatOnError(false);
        pc.setNfcLimit(null);
        // The simulator's settings are static. This puts the reader back to present, with a 30 s
        // card wait and no card left over from an earlier test.
        QPOSService.setReaderPresent(true);
        QPOSService.setCardWaitTimeout(30000);
        QPOSService.presentCard(null);
        // A new address per test makes the controller build a fresh reader handler. The 55 byte
        // keeps these addresses apart from the 44 range used by P17ReaderTest.
        pc.setReaderType(ctx, ReaderType.P17, String.format("00:11:22:33:55:%02X", ++addressCounter));
        pc.enable();
        // After initialisation, clear drops the init events, so later awaits and hasReaderEvent
        // see only the test's own events.
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        listener.clear();
    }

    @After
    public void tearDown() {
        // Stops the reader handler before the next setUp enables one at a new address.
        pc.disable();
    }

    /** After an operation finishes the reader is paused: resume it and wait until it is ready again. */
    private void reenable() {
        // Clearing before enable makes the await below match the new INIT_SUCCESSFULLY and not the
        // one recorded at setUp.
        listener.clear();
        pc.enable();
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        listener.clear();
    }

    /** Presents the card once the reader waits for one; returns the operation's result. */
    private PaymentResultContext read(Card card) {
        // Presents the card only after the reader asks for one, so it goes to this operation.
        // awaitFinished returns a result context whose filled-in getter depends on the operation:
        // transaction, linked card, schedule or deferred data.
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(card);
        return listener.awaitFinished();
    }

    /**
     * Used for operations expected to fail: the first argument of the onError call is the
     * PaymentError.
     */
    private PaymentError refused(Card card) {
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(card);
        return (PaymentError) listener.awaitError().arg(0);
    }

    /**
     * Generic so it can fill in both a plain PaymentContext and a RegularPaymentContext and return
     * the same subtype for further setters.
     */
    private static <T extends PaymentContext> T payment(T payment, double amount) {
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(amount);
        payment.setCurrency(Currency.RUB);
        payment.setDescription("P17 operations");
        return payment;
    }

    /**
     * Upper-case hex of the SHA-256 over the PAN's ASCII bytes, the form the card hashes are
     * compared in. The 0xFF mask keeps each byte at two digits instead of a sign-extended eight.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("US-ASCII")))
            hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }

    private static Date utc(int year, int month, int day) {
        // clear zeroes the time fields, so the date is midnight UTC and compares equal to schedule
        // dates. Months are zero based and roll over, so JANUARY + 2 gives March.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /** Deferred data in the SDK's format (serialized, XOR "shemhamforash", hex), for the checks of submitDeferred. */
    private static String deferredData(Serializable data) {
        // The key repeats every magic.length bytes (i % magic.length), and the output is
        // lower-case hex. This lets a test build data that decodes but holds something other than
        // a valid deferred operation.
        byte[] bytes = SerializationUtils.serialize(data), magic = "shemhamforash".getBytes();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            hex.append(String.format("%02x", (bytes[i] ^ magic[i % magic.length]) & 0xFF));
        return hex.toString();
    }

    /**
     * fail throws an AssertionError, which the PaymentException catch does not take, so data that
     * is accepted fails the test. A refusal must carry exactly the given message.
     */
    private void assertSubmitRefused(String data, String message) throws Exception {
        try {
            pc.submitDeferred(ctx, data);
            fail("accepted " + data);
        } catch (PaymentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void reverseWithTheCardOffersTheOriginalsInputTypes() throws Exception {
        // Registered directly on the server as an existing 120.00 sale, tied to the hash of the
        // VISA card that is presented below.
        String original = server.registerExternalTransaction(EMAIL, new BigDecimal("120.00"), "RUB", "Chip sale", 3, null, sha256(VISA));
        // The listener answers onSelectInputType with CHIP, which is why the card is inserted and
        // the cancel reports CHIP.
        listener.inputType = PaymentInputType.CHIP;
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID(original);
        reverse.setAction(ReverseAction.CANCEL);
        pc.reversePayment(ctx, reverse);
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.SWIPE_TAP_INSERT_CARD, QPOSService.getCardTradeMode()); // the card types offered
        TransactionItem cancel = read(Card.inserted(VISA, "3012", "IVANOV/IVAN")).getTransactionItem();

        // The listener recorded exactly these four types as offered for the reverse.
        assertEquals(new HashSet<>(Arrays.asList(PaymentInputType.SWIPE, PaymentInputType.CHIP, PaymentInputType.NFC,
                PaymentInputType.CASH)), new HashSet<>(listener.inputTypesOffered));
        assertTrue(listener.hasReaderEvent(ReaderEvent.EMV_TRANSACTION_STARTED));
        assertEquals("20", cancel.getEMVData().get("9C")); // a refund on the card
        JSONObject stored = server.getTransaction(cancel.getID());
        // The stored type is 2 for this cancel, against 3 for the return in the next test. A full
        // cancel of 120.00 leaves the original's effective amount at 0.
        assertEquals(2, stored.getInt("Type"));
        assertEquals(original, stored.getString("OriginalID"));
        assertEquals(PaymentInputType.CHIP, cancel.getInputType());
        assertEquals(120.00, cancel.getAmount(), 0.001);
        assertEquals(0, server.getTransaction(original).getDouble("AmountEff"), 0.001);
    }

    @Test
    public void orphanReverseIsBuiltFromTheAccountsPaymentOptions() throws Exception {
        // The refund must attach to this 300.00 sale even though the reverse context carries no
        // transaction ID.
        String original = server.registerExternalTransaction(EMAIL, new BigDecimal("300.00"), "RUB", "NFC sale", 4, null, sha256(MC));
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setAction(ReverseAction.RETURN);
        // A return of 100 out of 300, so the original keeps 200 as its effective amount.
        reverse.setReturnAmount(100.0);
        reverse.setCurrency(Currency.RUB);
        reverse.setNFC(true); // of the account's card types only NFC is offered
        pc.reversePayment(ctx, reverse);
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.ONLY_TAP_CARD, QPOSService.getCardTradeMode());
        TransactionItem refund = read(Card.tapped(MC, "3105", "SMITH/JOHN")).getTransactionItem();

        // With NFC fixed on the context, no input type is asked for.
        assertNull(listener.last("onSelectInputType"));
        JSONObject stored = server.getTransaction(refund.getID());
        assertEquals(3, stored.getInt("Type"));
        assertEquals(original, stored.getString("OriginalID")); // found by the card
        assertEquals(100.00, refund.getAmount(), 0.001);
        assertEquals(200.00, server.getTransaction(original).getDouble("AmountEff"), 0.001);
    }

    @Test
    public void addLinkedCardReadsAndLinksTheCard() throws Exception {
        // Counted first so the check is relative to the cards that earlier tests linked on the
        // shared account.
        int before = pc.getLinkedCards(ctx).getLinkedCards().size();
        pc.addLinkedCard(ctx, new AttachCardContext().setCurrency(Currency.RUB).setAcquirerCode("BANK"));
        // The swiped card's PAN ends in 1111; the linked card reports that ending, and the list
        // grows by one.
        LinkedCard card = read(Card.swiped(MC, "2911", "SMITH/JOHN")).getAttachedCard();

        assertNotNull(card);
        assertEquals("1111", card.getPANEnding());
        assertEquals(before + 1, pc.getLinkedCards(ctx).getLinkedCards().size());
    }

    @Test
    public void balanceAndGiftCardsTakeOnlySwipe() throws Exception {
        // Activates 500 on a swipe-only reader. The same gift card is then queried, deactivated
        // and queried again, each after reenable because the reader pauses when an operation ends.
        pc.giftCardActivate(ctx, new GiftCardActivationContext(true).setAmount(new BigDecimal("500")).setCurrency(Currency.RUB));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.ONLY_SWIPE_CARD, QPOSService.getCardTradeMode());
        TransactionItem activation = read(Card.swiped(VISA, "3012", "GIFT/CARD")).getTransactionItem();
        assertEquals(500, activation.getBalance(), 0.001);

        reenable();
        pc.balanceInquiry(ctx, Currency.RUB, "BANK");
        assertEquals(500, read(Card.swiped(VISA, "3012", "GIFT/CARD")).getTransactionItem().getBalance(), 0.001);

        reenable();
        pc.giftCardActivate(ctx, new GiftCardActivationContext(false).setCurrency(Currency.RUB));
        TransactionItem deactivation = read(Card.swiped(VISA, "3012", "GIFT/CARD")).getTransactionItem();
        // Deactivation empties the card: the balance is 0 and the amount shows the 500 that was on
        // it.
        assertEquals(0, deactivation.getBalance(), 0.001);
        assertEquals(500, deactivation.getAmount(), 0.001);

        reenable();
        pc.balanceInquiry(ctx, Currency.RUB, "BANK");
        // In swipe-only mode an inserted card is seen but refused with EMV_NOT_ALLOWED.
        assertEquals(PaymentError.EMV_NOT_ALLOWED, refused(Card.inserted(VISA, "3012", "GIFT/CARD")));

        // A tap is not refused with NFC_NOT_ALLOWED: in swipe-only mode the NFC field is off and the reader never sees it.
        QPOSService.setCardWaitTimeout(1500);
        // The 1.5 s wait set above makes CARD_TIMEOUT arrive quickly. No onError and no
        // onTransactionStarted show that the tap went unseen.
        listener.clear();
        pc.giftCardActivate(ctx, new GiftCardActivationContext(true).setAmount(new BigDecimal("10")).setCurrency(Currency.RUB));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        QPOSService.presentCard(Card.tapped(VISA, "3012", "GIFT/CARD"));
        listener.awaitReaderEvent(ReaderEvent.CARD_TIMEOUT);
        assertNull(listener.last("onError"));
        assertNull(listener.last("onTransactionStarted"));
    }

    @Test
    public void regularPaymentConfirmsTheServersSchedule() throws Exception {
        // The listener declines this first schedule, so the monthly payment stops at
        // onConfirmSchedule without waiting for a card.
        listener.confirmSchedule = false;
        RegularPaymentContext monthly = payment(new RegularPaymentContext(), 250);
        monthly.setRepeatType(RegularRepeatType.Monthly);
        monthly.setRepeatCount(3);
        monthly.setEndType(RegularEndType.BY_QUANTITY);
        // A start date of January 10 with day 15 puts the payments on January 15, February 15 and
        // March 15. That is three payments of 250.00, 750.00 in all.
        monthly.setDay(15);
        monthly.setStartDate(utc(2031, Calendar.JANUARY, 10));
        pc.startPayment(ctx, monthly);
        RecordingListener.Call confirm = listener.await("onConfirmSchedule");
        // The second argument of onConfirmSchedule is the total, 3 x 250 = 750.
        assertEquals(750.0, (Double) confirm.arg(1), 0.001);
        assertEquals(3, listener.scheduleOffered.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(utc(2031, Calendar.JANUARY + i, 15), listener.scheduleOffered.get(i).getKey());
            assertEquals(250.0, listener.scheduleOffered.get(i).getValue(), 0.001);
        }

        RegularPaymentContext weekly = payment(new RegularPaymentContext(), 250);
        weekly.setRepeatType(RegularRepeatType.Weekly); // no repeat count: the server refuses
        pc.startPayment(ctx, weekly); // its worker first waits for the declined one to end
        RecordingListener.Call failed = listener.await("onScheduleCreationFailed");
        assertEquals(PaymentError.SERVER_ERROR, failed.arg(0));
        // The third argument carries the server's status for the refused request.
        assertEquals(ProcessingServer.BAD_REQUEST, failed.arg(2));
        assertFalse(listener.hasReaderEvent(ReaderEvent.WAITING_FOR_CARD)); // the declined schedule started nothing
        assertNull(listener.last("onTransactionStarted"));

        // Accepting now lets the same monthly context go on to the card read, and the schedule
        // comes back on the result.
        listener.confirmSchedule = true;
        listener.clear();
        pc.startPayment(ctx, monthly);
        ScheduleItem schedule = read(Card.swiped(VISA, "3012", "IVANOV/IVAN")).getScheduleItem();
        assertNotNull(schedule);
        assertEquals(250, schedule.getAmount(), 0.001);
        assertEquals(3, schedule.getRepeatCount());
        assertEquals(utc(2031, Calendar.JANUARY, 15), schedule.getStartDate());
        // Only the accepted schedule was submitted; the declined one and the one the server
        // refused left no submit line in the request log.
        assertEquals(1, server.getRequestLog().stream().filter(line -> line.startsWith("schedule/submit")).count());
    }

    @Test
    public void deferredNfcPaymentAndLinkingAreSubmittedLater() throws Exception {
        // A deferred payment reads the card but sends nothing. The result holds encoded data, the
        // transaction ID and the card hash for a later submitDeferred.
        PaymentContext payment = payment(new PaymentContext(), 75.40).setDeferred(true);
        pc.startPayment(ctx, payment);
        PaymentResultContext deferred = read(Card.tapped(VISA, "3012", "IVANOV/IVAN"));
        assertNotNull(deferred.getDeferredData());
        assertNull(deferred.getTransactionItem());
        assertEquals(sha256(VISA), deferred.getCardHash());
        assertNull(server.getTransaction(deferred.getTranId())); // nothing sent yet

        // Submitting sends the stored payment. It comes back under the same ID and invoice, as an
        // NFC payment of 75.40 for the same card.
        TransactionItem tran = pc.submitDeferred(ctx, deferred.getDeferredData()).getTransactionItem();
        assertEquals(deferred.getTranId(), tran.getID());
        assertEquals(payment.getDeferredInvoice(), tran.getInvoice());
        assertEquals("AAB24", payment.getDeferredInvoice().substring(7)); // POS 1818 in five base-32 digits
        assertEquals(PaymentInputType.NFC, tran.getInputType());
        assertEquals(75.40, tran.getAmount(), 0.001);
        assertEquals(sha256(VISA), tran.getCard().getPanHash());

        reenable();
        int before = pc.getLinkedCards(ctx).getLinkedCards().size();
        // Deferred linking likewise leaves the list unchanged until its data is submitted.
        pc.addLinkedCard(ctx, new AttachCardContext().setCurrency(Currency.RUB).setDeferred(true));
        String data = read(Card.tapped(MC, "3105", "SMITH/JOHN")).getDeferredData();
        assertEquals(before, pc.getLinkedCards(ctx).getLinkedCards().size());
        LinkedCard card = pc.submitDeferred(ctx, data).getAttachedCard();
        assertEquals("1111", card.getPANEnding());
        assertEquals(before + 1, pc.getLinkedCards(ctx).getLinkedCards().size());

        // The rest build deferred data by hand: a chip payment, a cash payment, an Integer, text
        // that is not hex, data cut in half, and a URI. Each must be refused with its own message;
        // the decoded Integer gets the lower-case one.
        PaymentContext chip = payment(new PaymentContext(), 10).setDeferred(true).setInputType(PaymentInputType.CHIP);
        assertSubmitRefused(deferredData(chip.toJSON().toString()), "Deferred authorisation is not supported for current input type");
        assertSubmitRefused(deferredData(chip.setInputType(PaymentInputType.CASH).toJSON().toString()), "Deferred authorisation is supported only for card payments");
        assertSubmitRefused(deferredData(42), "invalid data");
        assertSubmitRefused("not deferred data", "Invalid data");
        assertSubmitRefused(data.substring(0, data.length() / 2), "Invalid data"); // cut short
        assertSubmitRefused(deferredData(java.net.URI.create("file:/x")), "Invalid data"); // a class the filter refuses
    }

    @Test
    public void readCardPanReportsThePlainPan() throws Exception {
        // PAN reading accepts only swipes. The plain PAN arrives in the CARD_INFO_RECEIVED data,
        // and no transaction starts.
        pc.readCardPan(Currency.RUB);
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.ONLY_SWIPE_CARD, QPOSService.getCardTradeMode());
        QPOSService.presentCard(Card.swiped(MC, "2911", "SMITH/JOHN").misread());
        listener.awaitReaderEvent(ReaderEvent.BAD_SWIPE); // the card is asked for again, still for its plain PAN
        QPOSService.presentCard(Card.swiped(MC, "2911", "SMITH/JOHN"));
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) listener.awaitReaderEvent(ReaderEvent.CARD_INFO_RECEIVED).arg(1);
        assertEquals(MC, info.get("pan"));
        assertNull(listener.last("onTransactionStarted"));
    }

    @Test
    public void readerBeepSoundAutoConfigAndNotup() throws Exception {
        // Beeps are counted against the simulator's running total. With sound off, readerBeep(3)
        // adds none.
        int beeps = QPOSService.getBeepCount();
        pc.readerBeep(2);
        assertEquals(beeps + 2, QPOSService.getBeepCount());
        pc.setSoundEnabled(false);
        assertFalse(QPOSService.isSoundOn());
        pc.readerBeep(3);
        assertEquals(beeps + 2, QPOSService.getBeepCount());
        pc.setSoundEnabled(true);
        assertTrue(QPOSService.isSoundOn());

        pc.startAutoConfig();
        RecordingListener.Call config = listener.await("onAutoConfigFinished");
        // The first argument reports whether auto configuration succeeded.
        assertEquals(true, config.arg(0));

        Hashtable<String, Object> params = new Hashtable<>();
        // NOTUP set to true through the custom params switches the offered card mode to its _NOTUP
        // variant for the next payment.
        params.put("NOTUP", true);
        pc.setCustomReaderParams(params);
        pc.startPayment(ctx, payment(new PaymentContext(), 5));
        listener.awaitReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        assertEquals(CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP, QPOSService.getCardTradeMode());
    }

    @Test
    public void mifareAndNfcCommandsAnswerFromTheSimulatedCards() throws Exception {
        // A simulated Mifare card with a UID, key A and a 16-byte block 4. Each doMifareCard
        // command answers through its own listener callback.
        MifareCard mifare = new MifareCard("04A1B2C3", "A0A1A2A3A4A5").setBlock(4, "00112233445566778899AABBCCDDEEFF");
        QPOSService.presentMifareCard(mifare);
        pc.doMifareCard("SEARCH", 10);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> found = (Hashtable<String, String>) listener.await("onSearchMifareCard").arg(0);
        assertEquals("04A1B2C3", found.get("UID"));

        // The block address and key are kept by the controller and used by the commands that
        // follow. With the wrong key set first, VERIFY:A answers false.
        pc.setMifareBlockaddr("04");
        pc.setMifareKeyValue("FFFFFFFFFFFF");
        pc.doMifareCard("VERIFY:A", 10);
        assertEquals(false, listener.await("onVerifyMifareCard").arg(0));
        // Drops the failed verify so the next await sees the new answer.
        listener.clear();
        pc.setMifareKeyValue("A0A1A2A3A4A5");
        pc.doMifareCard("VERIFY:A", 10);
        assertEquals(true, listener.await("onVerifyMifareCard").arg(0));

        // A length of 8 reads the first 8 bytes of block 4, which is 16 hex digits.
        pc.setMifareLen(8);
        pc.doMifareCard("READ", 10);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> read = (Hashtable<String, String>) listener.await("onReadMifareCard").arg(0);
        assertEquals("0011223344556677", read.get("IC_MIFARE_DATA_RESPONSE_LIST"));

        // WRITE:CAFE puts its two bytes at the start of block 4 and zeroes the other fourteen.
        pc.doMifareCard("WRITE:CAFE", 10);
        assertEquals(true, listener.await("onWriteMifareCard").arg(0));
        assertEquals("CAFE0000000000000000000000000000", mifare.getBlock(4));

        pc.setMifareBlockaddr("05");
        // ADD:100 works on block 5, whose contents the following TRANSFER reports.
        pc.doMifareCard("ADD:100", 10);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> operated = (Hashtable<String, String>) listener.await("onOperateMifareCard").arg(0);
        assertEquals("100", operated.get("VALUE"));
        pc.doMifareCard("TRANSFER", 10);
        assertEquals(mifare.getBlock(5), listener.await("onTransferMifareData").arg(0));
        assertTrue(mifare.getBlock(5).startsWith("64000000")); // value block of 100
        pc.doMifareCard("FINISH", 10);
        assertEquals(true, listener.await("onFinishMifareCard").arg(0));
        assertEquals("FINISH: halted", pc.getMifareStatusMsg());

        // The NFC APDUs go to the tapped card in order: power on, SELECT, a second command, power
        // off.
        QPOSService.presentCard(Card.tapped(VISA, "3012", "IVANOV/IVAN"));
        pc.powerOnNFC(0, 10);
        assertEquals(true, listener.await("onReturnPowerOnNFCResult").arg(0));
        pc.sendApduByNFC("00A404000E325041592E5359532E444446303100", 10); // SELECT PPSE
        RecordingListener.Call ppse = listener.await("onReturnNFCApduResult");
        String answer = (String) ppse.arg(1);
        assertTrue(answer.contains("4F07A0000000031010") && answer.endsWith("9000"));
        // The third argument is the answer's byte count, half its hex length.
        assertEquals(answer.length() / 2, ppse.arg(2));
        // Clears the PPSE answer so the next await sees only the reply to this command.
        listener.clear();
        pc.sendApduByNFC("80CA9F1700", 10);
        assertEquals("6D00", listener.await("onReturnNFCApduResult").arg(1));
        pc.powerOffNFC(10);
        assertEquals(true, listener.await("onReturnPowerOffNFCResult").arg(0));
    }
}
