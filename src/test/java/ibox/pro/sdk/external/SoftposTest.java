package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.SoftposReader;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProcessingServer;
import stubs.softpos.SoftposApp;

/** The SOFTPOS reader, through PaymentController and the SOFTPOS app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoftposTest {
    private static final String EMAIL = "softpos@example.com";
    private static final String PASSWORD = "softpos-secret";
    private static final String CARD = "5536913700001234";
    private static final String NOTIFICATION = "com.tap2go.softpos.payment.NOTIFICATION";

    private Application ctx;
    private ProcessingServer server;
    private SoftposApp app;
    private RecordingListener listener;
    private PaymentController pc;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = ProcessingServer.start();
        server.addAccount(EMAIL, PASSWORD, 7001);
        app = SoftposApp.install(server).setCard(CARD);
        listener = new RecordingListener();
        pc = PaymentController.getInstance();
        pc.setPaymentControllerListener(listener);
        pc.setCredentials(EMAIL, PASSWORD);
        pc.setReaderType(SoftposApp.hostContext(), ReaderType.SOFTPOS, null);
        pc.setCustomReaderParams(null);
        pc.enable();
    }

    @After
    public void tearDown() {
        pc.onDestroy();
        app.uninstall();
        server.stop();
    }

    private TransactionItem pay(double amount, String description) throws Exception {
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(amount);
        payment.setCurrency(Currency.RUB);
        payment.setDescription(description);
        pc.enable();
        pc.startPayment(ctx, payment);
        return listener.awaitFinished().getTransactionItem();
    }

    private PaymentResultContext reverse(String id, ReverseAction action, Double amount) throws Exception {
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID(id);
        reverse.setAction(action);
        reverse.setReturnAmount(amount);
        listener.clear();
        pc.enable();
        pc.reversePayment(ctx, reverse);
        return listener.awaitFinished();
    }

    @Test
    public void enableConnectsAndSubscribes() {
        listener.awaitReaderEvent(ReaderEvent.INIT_SUCCESSFULLY);
        assertTrue(listener.hasReaderEvent(ReaderEvent.CONNECTED));
        assertEquals(ReaderType.SOFTPOS, pc.getReaderType());
        assertTrue(pc.isConnected());
        assertTrue(shadowOf(ctx).hasReceiverForIntent(new Intent(NOTIFICATION)));
    }

    @Test
    public void authAppliesSettings() throws Exception {
        assertTrue(pc.auth(ctx).isValid());
        Settings settings = (Settings) SoftposReader.getInstance(ctx).getSettings();
        assertEquals(EMAIL, settings.getLogin());
        assertEquals(PASSWORD, settings.getSecretKey());
    }

    @Test
    public void payment() throws Exception {
        TransactionItem tran = pay(150.25, "coffee");
        PaymentResultContext result = (PaymentResultContext) listener.last("onFinished").arg(0);
        Intent request = app.lastIntent();
        assertEquals(EMAIL, request.getStringExtra("Login"));
        assertEquals(643, request.getIntExtra("Currency", 0));
        assertEquals(app.lastData(), tran.getID());
        assertEquals(SoftposApp.panHash(CARD), result.getCardHash());

        TransactionItem stored = pc.getTransactionByID(ctx, tran.getID()).getTransactions().get(0);
        assertEquals(150.25, stored.getAmount(), 0.001);
        assertEquals("coffee", stored.getDescription());
        assertEquals(SoftposApp.panHash(CARD), stored.getCard().getPanHash());
    }

    @Test
    public void voidAndRefund() throws Exception {
        String paid = pay(300, "void me").getID();
        TransactionItem voided = reverse(paid, ReverseAction.CANCEL, null).getTransactionItem();
        assertEquals("CANCEL", app.lastIntent().getStringExtra("Mode"));
        assertEquals(paid, app.lastIntent().getStringExtra("TranID"));
        assertEquals(app.lastData(), voided.getID());
        assertNotEquals(paid, voided.getID());

        listener.clear();
        String paid2 = pay(200, "refund me").getID();
        TransactionItem refunded = reverse(paid2, ReverseAction.RETURN, 200d).getTransactionItem();
        assertEquals("RETURN", app.lastIntent().getStringExtra("Mode"));
        assertEquals(200d, ((Number) app.lastIntent().getExtras().get("Amount")).doubleValue(), 0.001);
        assertEquals(app.lastData(), refunded.getID());
        assertNotEquals(paid2, refunded.getID());
        assertEquals(2, voided.getJSON().getInt("Type")); // a cancel
        assertEquals(3, refunded.getJSON().getInt("Type")); // a full refund stays a return
    }

    @Test
    public void addLinkedCard() throws Exception {
        pc.addLinkedCard(ctx, Currency.RUB);
        LinkedCard card = listener.awaitFinished().getAttachedCard();
        String[] data = app.lastData().split(";");
        assertEquals(Integer.parseInt(data[0]), card.getID());
        assertEquals(SoftposApp.maskPan(CARD), card.getJSON().getString("PANMasked"));
        assertEquals(643, app.lastIntent().getIntExtra("Currency", 0));
        assertEquals(CARD.substring(12), pc.getLinkedCards(ctx).getLinkedCards().get(0).getPANEnding());

        PaymentContext payment = new PaymentContext(); // the linked card is charged through the server
        payment.setMethod(PaymentMethod.LINKED_CARD);
        payment.setLinkedCardID(card.getID());
        payment.setAmount(25);
        payment.setCurrency(Currency.RUB);
        listener.clear();
        pc.startPayment(ctx, payment);
        assertEquals(25, listener.awaitFinished().getTransactionItem().getAmount(), 0.001);
    }

    @Test
    public void autoConfigFinishedAndError() throws Exception {
        pc.startAutoConfig();
        assertEquals(true, listener.await("onAutoConfigFinished").arg(0));
        assertEquals(EMAIL, app.lastIntent().getStringExtra("Login"));

        listener.clear();
        app.failNext("terminal not configured", 12);
        pc.startAutoConfig();
        assertEquals(false, listener.await("onAutoConfigFinished").arg(0));
    }

    @Test
    public void registrationAccessCodeIsSentWithOperations() throws Exception {
        final String[] outcome = new String[2];
        pc.startSoftposRegistration(new RegistrationCallback() {
            @Override
            public void onFinished(String info) {
                outcome[0] = info;
            }

            @Override
            public void onFailed(String info) {
                outcome[1] = "failed: " + info;
            }
        });
        listener.await(() -> outcome[0] != null || outcome[1] != null, 30000);
        assertEquals(PASSWORD, app.lastIntent().getStringExtra("SecretKey"));
        assertNull(outcome[1]);
        assertEquals(app.getAccessCode(EMAIL), outcome[0]);

        Hashtable<String, Object> params = new Hashtable<>();
        params.put("AccessCode", outcome[0]);
        pc.setCustomReaderParams(params);
        pay(10, "with access code");
        assertEquals(outcome[0], app.lastIntent().getStringExtra("AccessCode"));
    }

    @Test
    public void appErrorIsReported() throws Exception {
        app.failNext("Card declined", 51);
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(99);
        payment.setCurrency(Currency.RUB);
        pc.startPayment(ctx, payment);
        RecordingListener.Call error = listener.awaitError();
        assertEquals(PaymentError.EXT_APP_FAILED, error.arg(0));
        assertEquals("Card declined", error.arg(1));
        assertEquals(51, error.arg(2));
    }

    @Test
    public void appNotInstalled() throws Exception {
        app.uninstall();
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentMethod.CARD);
        payment.setAmount(99);
        payment.setCurrency(Currency.RUB);
        pc.startPayment(ctx, payment);
        listener.awaitReaderEvent(ReaderEvent.DISCONNECTED);
        assertEquals(PaymentError.EXT_APP_FAILED, listener.awaitError().arg(0));

        // registration without the app opens its store page
        pc.startSoftposRegistration(null);
        Intent store = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + SoftposApp.PACKAGE));
    }

    @Test
    public void onCreateAndOnDestroySubscribe() {
        SoftposReader reader = SoftposReader.getInstance(ctx);
        Intent notification = new Intent(NOTIFICATION);
        pc.onDestroy();
        assertFalse(reader.isSubscribed());
        assertFalse(shadowOf(ctx).hasReceiverForIntent(notification));
        pc.onCreate(ctx, null);
        assertTrue(reader.isSubscribed());
        assertTrue(shadowOf(ctx).hasReceiverForIntent(notification));
    }
}
