/*
 * A stand-in for the external SOFTPOS payment app (com.tap2go.softpos), not the real thing: a plain
 * helper for Robolectric tests. Installed, it makes the app's activities resolvable, takes each
 * intent the SDK starts for them and answers, on its own thread, with the broadcast that the SDK's
 * receiver reads. Payments, voids and refunds it completes, and the cards it links, are created on
 * the processing server stand-in (as the app's own backend would hold them); their ID leads the Data it returns.
 */
package stubs.softpos;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.ProcessingServer;

public final class SoftposApp {
    public static final String PACKAGE = "com.tap2go.softpos";

    // the activities' actions, and the broadcast each one answers with
    static final String PAYMENT = PACKAGE + ".acceptpayment";
    static final String REVERSE = PACKAGE + ".reversepayment";
    static final String CONFIG = PACKAGE + ".config";
    static final String ATTACH = PACKAGE + ".attach.new";
    static final String REGISTRATION = PACKAGE + ".registration";
    private static final String[][] ACTIVITIES = {
            {PAYMENT, "PaymentActivity", PACKAGE + ".payment.NOTIFICATION"},
            {REVERSE, "ReverseActivity", PACKAGE + ".payment.NOTIFICATION"},
            {CONFIG, "ConfigActivity", PACKAGE + ".config.NOTIFICATION"},
            {ATTACH, "AttachActivity", PACKAGE + ".attach.NOTIFICATION"},
            {REGISTRATION, "RegistrationActivity", PACKAGE + ".registration.NOTIFICATION"},
    };
    private static final int NFC = 4;

    private final ProcessingServer server;
    private final Thread thread;
    private volatile boolean installed = true;

    private String pan = "4276380012345678";
    private String failMessage;
    private int failCode;
    private int registrations;
    private final Map<String, String> accessCodes = new HashMap<>();
    private volatile Intent lastIntent;
    private volatile String lastData;

    private SoftposApp(ProcessingServer server) {
        this.server = server;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] activity : ACTIVITIES) {
            ComponentName component = new ComponentName(PACKAGE, PACKAGE + "." + activity[1]);
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(activity[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, filter);
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "SoftposApp");
        thread.setDaemon(true);
        thread.start();
    }

    /** Installs the app into the running test's application; it serves until uninstall(). */
    public static SoftposApp install(ProcessingServer server) {
        return new SoftposApp(server);
    }

    /** Removes the app: its activities no longer resolve and it answers nothing more. */
    public void uninstall() {
        if (!installed)
            return;
        installed = false;
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException ignored) {
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] activity : ACTIVITIES) {
            ComponentName component = new ComponentName(PACKAGE, PACKAGE + "." + activity[1]);
            pm.clearIntentFilterForActivity(component);
            pm.removeActivity(component);
        }
        pm.removePackage(PACKAGE);
    }

    /** The card the next operations are made with. */
    public synchronized SoftposApp setCard(String pan) {
        this.pan = pan;
        return this;
    }

    /** The next operation (of any kind) ends in ERROR with this message and code. */
    public synchronized void failNext(String message, int code) {
        failMessage = message;
        failCode = code;
    }

    /** The access code issued to the login by its last registration, or null. */
    public synchronized String getAccessCode(String login) {
        return accessCodes.get(login);
    }

    /** The last intent the app took from the SDK, or null. */
    public Intent lastIntent() {
        return lastIntent;
    }

    /** The Data of the last FINISHED answer, or null. */
    public String lastData() {
        return lastData;
    }

    public static String panHash(String pan) {
        return sha256(pan);
    }

    public static String maskPan(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++)
            masked.append('*');
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * The host application's context to hand to the SDK. SoftposReader, a singleton, keeps the first
     * context it is given, while Robolectric makes a new application for each test: this one follows
     * the application of the running test.
     */
    public static Context hostContext() {
        return HostContext.INSTANCE;
    }

    private void serve() {
        while (installed) {
            Application application = RuntimeEnvironment.getApplication();
            Intent next = shadowOf(application).peekNextStartedActivity();
            if (next != null && broadcastFor(next.getAction()) != null) {
                shadowOf(application).getNextStartedActivity();
                lastIntent = next;
                answer(application, next);
            } else try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String broadcastFor(String action) {
        for (String[] activity : ACTIVITIES)
            if (activity[0].equals(action))
                return activity[2];
        return null;
    }

    private void answer(Context context, Intent request) {
        String action = request.getAction();
        Intent reply = new Intent(broadcastFor(action));
        if (PAYMENT.equals(action) || REVERSE.equals(action))
            context.sendBroadcast(new Intent(reply.getAction()).putExtra("Notification", "STARTED"));

        String failure;
        int code;
        synchronized (this) {
            failure = failMessage;
            code = failCode;
            failMessage = null;
        }
        String data = null;
        if (failure == null) try {
            data = perform(request, reply);
            if (data == null && !CONFIG.equals(action))
                failure = "operation refused";
        } catch (RuntimeException e) {
            failure = String.valueOf(e.getMessage());
            code = -1;
        }

        if (failure != null) {
            reply.putExtra("Notification", "ERROR").putExtra("Data", failure).putExtra("ErrorCode", code);
        } else {
            reply.putExtra("Notification", "FINISHED");
            if (data != null && !REGISTRATION.equals(action))
                reply.putExtra("Data", data);
            lastData = data;
        }
        context.sendBroadcast(reply);
    }

    /** Carries out the request; returns its Data, or null when it cannot be done. */
    private String perform(Intent request, Intent reply) {
        String action = request.getAction();
        String login = request.getStringExtra("Login");
        String card;
        synchronized (this) {
            card = pan;
        }
        if (PAYMENT.equals(action)) {
            String id = server.registerExternalTransaction(login, amount(request), currency(request),
                    request.getStringExtra("Description"), NFC, null, panHash(card));
            Bundle details = new Bundle();
            details.putString("PANHash", panHash(card));
            reply.putExtra("OperationDetails", details);
            return id;
        } else if (REVERSE.equals(action)) {
            return server.registerExternalReverse(login, request.getStringExtra("TranID"), amount(request), null,
                    "CANCEL".equals(request.getStringExtra("Mode")));
        } else if (ATTACH.equals(action)) {
            return server.registerExternalLinkedCard(login, card) + ";" + maskPan(card);
        } else if (REGISTRATION.equals(action)) {
            String secretKey = request.getStringExtra("SecretKey");
            if (login == null || login.isEmpty() || secretKey == null || secretKey.isEmpty())
                return null;
            String accessCode;
            synchronized (this) {
                accessCode = sha256(login + ":" + secretKey + ":" + (++registrations)).substring(0, 16);
                accessCodes.put(login, accessCode);
            }
            Bundle details = new Bundle();
            details.putString("AccessCode", accessCode);
            reply.putExtra("RegistrationDetails", details);
            return accessCode;
        }
        return null; // CONFIG: nothing to return
    }

    private static BigDecimal amount(Intent request) {
        Object amount = request.getExtras().get("Amount");
        return amount == null ? null : BigDecimal.valueOf(((Number) amount).doubleValue());
    }

    /** The ISO code of the intent's numeric currency code, as the server takes it. */
    private static String currency(Intent request) {
        int code = request.getIntExtra("Currency", 0);
        for (java.util.Currency currency : java.util.Currency.getAvailableCurrencies())
            if (currency.getNumericCode() == code)
                return currency.getCurrencyCode();
        return null;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
