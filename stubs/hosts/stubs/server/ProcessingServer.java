/*
 * Stand-in for the processing server, not the real server: a small in-memory HTTP server on
 * 127.0.0.1 (free port) that answers the calls the SDK's APIClient makes (POST {url}api/v1/{method},
 * multipart or url-encoded), computing every answer from the request and what it stores:
 * accounts, payment options, transactions and their reversals, linked cards, gift card balances,
 * products, schedules, signatures, fiscal data, e-mails and images.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.FormRequest.ApiError;

public final class ProcessingServer {
    /** Error codes of the replies. */
    public static final int BAD_REQUEST = 400, AUTH_FAILED = 401, UNKNOWN_METHOD = 404, INTERNAL = 500,
            NOT_FOUND = 5002, INVALID_AMOUNT = 5004, NOT_REVERSIBLE = 5005, NO_CARD = 5010, DECLINED = 5011,
            CARD_MISMATCH = 5012, CANCEL_TIMEOUT = 5021, NO_LINKED_CARD = 5030, UNKNOWN_PRODUCT = 5040,
            NO_SCHEDULE = 5060, GIFT_CARD_STATE = 5070, NOT_ALLOWED = 6001;
    public static final int PAGE_SIZE = 20;
    static final int SALE = 1, CANCEL = 2, RETURN = 3, BALANCE = 4, GIFT = 5;
    static final int IN_PROCESS = 1, APPROVED = 2, REFUSED = 3;

    /** An e-mail the server was asked to send. */
    public static final class Email {
        public final String to, subject, body;
        public final Map<String, byte[]> images;

        Email(String to, String subject, String body, Map<String, byte[]> images) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.images = images;
        }
    }

    private static final class Account {
        String email, password;
        int id;
        final List<Object[]> options = new ArrayList<>(); // {acquirer code, input type}
        final Map<Integer, JSONObject> linkedCards = new LinkedHashMap<>();
        final Map<String, Object[]> products = new LinkedHashMap<>(); // code -> {title, amount, field codes}
        final Map<Integer, JSONObject> schedules = new LinkedHashMap<>();
        final Map<String, BigDecimal> giftCards = new LinkedHashMap<>(); // PAN hash -> balance
        final List<Email> emails = new ArrayList<>();
        int days = 1, fiscalDocs;

        boolean allows(int inputType, String acquirer) {
            for (Object[] o : options)
                if ((Integer) o[1] == inputType && (acquirer == null || acquirer.equals(o[0]))) return true;
            return false;
        }
    }

    private final class Tran {
        final Account acc;
        final String id, currency, acquirer;
        final int type, inputType;
        final BigDecimal amount;
        BigDecimal remaining;
        int state = APPROVED;
        boolean settled, returned, skipFiscal;
        String panHash;
        Tran original;
        JSONObject fiscal;
        final JSONObject json = new JSONObject();

        Tran(Account acc, String id, int type, int inputType, BigDecimal amount, String currency, String acquirer) {
            this.acc = acc;
            this.id = id;
            this.type = type;
            this.inputType = inputType;
            this.amount = this.remaining = amount;
            this.currency = currency;
            this.acquirer = acquirer;
            put(json, "Date", format(new Date()));
            transactions.add(this);
        }

        void card(JSONObject card) {
            put(json, "Card", card);
            panHash = card == null ? null : card.optString("PANHash", null);
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Tran> transactions = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, ApiError> failures = new LinkedHashMap<>();
    private int sequence;

    private ProcessingServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at a free port and points the SDK at it (system property sdk.processing.url). */
    public static ProcessingServer start() throws IOException {
        ProcessingServer server = new ProcessingServer();
        System.setProperty("sdk.processing.url", server.getUrl());
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addAccount(String email, String password, int accountId) {
        Account acc = new Account();
        acc.email = email;
        acc.password = password;
        acc.id = accountId;
        accounts.put(email, acc);
    }

    /** inputType: 1 manual, 2 swipe, 3 chip, 4 nfc, 7 outer card, 8 prepaid, 9 credit, 10 cash, 30 other. */
    public synchronized void addPaymentOption(String email, String acquirerCode, int inputType) {
        account(email).options.add(new Object[]{acquirerCode, inputType});
    }

    /** A product the server can prepare: its fields must be given; amount (may be null) is prepared as "Amount". */
    public synchronized void addProduct(String email, String code, String title, BigDecimal amount, String... fieldCodes) {
        account(email).products.put(code, new Object[]{title, amount, fieldCodes});
    }

    /** Ends the account's business day: its transactions can no longer be cancelled, only returned (5021). */
    public synchronized void closeDay(String email) {
        Account acc = account(email);
        acc.days++;
        for (Tran t : transactions)
            if (t.acc == acc) t.settled = true;
    }

    /** Serves data as an image; returns its URL. */
    public synchronized String addImage(String name, byte[] data) {
        images.put(name, data);
        return getUrl() + "images/" + name;
    }

    public synchronized String registerExternalTransaction(String email, BigDecimal amount, String currency, String description,
                                                           int inputType, String rrn, String panHash) {
        Tran t = new Tran(account(email), newId(), SALE, inputType, amount, currency, null);
        put(t.json, "Description", description);
        put(t.json, "RRN", rrn == null ? newRrn() : rrn);
        put(t.json, "Invoice", invoice(t.acc));
        t.card(panHash == null ? null : put(new JSONObject(), "PANHash", panHash));
        return t.id;
    }

    /** A cancel or return that a terminal or app carried out, recorded as what it was. */
    public synchronized String registerExternalReverse(String email, String originalId, BigDecimal amount, String rrn, boolean cancel) {
        Tran orig = find(account(email), originalId);
        if (orig == null) throw new IllegalArgumentException("No transaction " + originalId);
        Tran rv = reverse(orig, cancel ? "Cancel" : "Return", amount, orig.inputType, null, null);
        put(rv.json, "RRN", rrn == null ? newRrn() : rrn);
        return rv.id;
    }

    /** A card that an app linked from its PAN, as linkedcard/create would; returns the linked card's ID. */
    public synchronized int registerExternalLinkedCard(String email, String pan) {
        try {
            return link(account(email), CardData.parse(pan + "=")).getInt("ID"); // the PAN as track 2 text
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A transaction as the server sends it, or null. */
    public synchronized JSONObject getTransaction(String id) {
        for (Tran t : transactions)
            if (t.id.equals(id)) return out(t);
        return null;
    }

    /** The signature kept for a transaction ID or a schedule (regular) ID, or null. */
    public synchronized byte[] getSignature(String id) {
        return images.get("signature-" + id);
    }

    public synchronized List<Email> getEmails(String email) {
        return new ArrayList<>(account(email).emails);
    }

    /** The next call of the method (e.g. "payment/emv/confirm") is answered with this error alone. */
    public synchronized void failNext(String method, int code, String message) {
        failures.put(method, new ApiError(code, message));
    }

    /** One line a request: "method content-type", e.g. "payment/submit multipart/form-data". */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    private Account account(String email) {
        Account acc = accounts.get(email);
        if (acc == null) throw new IllegalArgumentException("No account " + email);
        return acc;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        String type = "application/json; charset=UTF-8";
        if (path.startsWith("/images/")) {
            synchronized (this) {
                reply = images.get(path.substring(8));
            }
            type = "application/octet-stream";
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        } else {
            JSONObject result;
            try {
                FormRequest request = new FormRequest(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody());
                String method = path.startsWith("/api/v1/") ? path.substring(8) : path;
                synchronized (this) {
                    requestLog.add(method + " " + request.encoding);
                    result = dispatch(method, request);
                }
                put(result, "Error", put(put(new JSONObject(), "Code", 0), "Message", ""));
            } catch (ApiError e) {
                result = e.result == null ? new JSONObject() : e.result;
                put(result, "Error", put(put(new JSONObject(), "Code", e.code), "Message", e.getMessage()));
            } catch (Exception e) {
                result = put(new JSONObject(), "Error", put(put(new JSONObject(), "Code", INTERNAL), "Message", String.valueOf(e)));
            }
            reply = put(new JSONObject(), "Result", result).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject dispatch(String method, FormRequest r) throws JSONException {
        Account acc = accounts.get(r.get("Email") == null ? "" : r.get("Email"));
        if (acc == null || !acc.password.equals(r.get("Password")))
            throw new ApiError(AUTH_FAILED, "Invalid e-mail or password");
        if (failures.containsKey(method)) throw failures.remove(method);
        switch (method) {
            case "account/auth": return auth(acc);
            case "payment/submit": return pay(acc, r, false);
            case "payment/offline": return pay(acc, r, true);
            case "payment/resubmit": return resubmit(acc, r);
            case "payment/adjust": case "reverse/adjust": return adjust(acc, r, method.startsWith("reverse"));
            case "payment/emv/confirm": return emvConfirm(acc, r);
            case "payment/fiscal": return submitFiscal(acc, r);
            case "payment/status": case "payment/fiscal/info": return fiscalInfo(tran(acc, r));
            case "payment/fiscalize": return fiscalize(tran(acc, r));
            case "payment/prepare": return prepare(acc, r);
            case "reverse/submit": case "reverse/cnp": case "reverse/orphan": return reverse(acc, r, method.substring(8));
            case "schedule/steps": return steps(r, scheduleDates(r));
            case "schedule/submit": return schedule(acc, r);
            case "schedule/adjust": return adjustSchedule(acc, r);
            case "report/history": return history(acc, r);
            case "linkedcard/create": return createLinkedCard(acc, r);
            case "linkedcard/read": return put(new JSONObject(), "LinkedCards", new JSONArray(acc.linkedCards.values()));
            case "linkedcard/delete": return deleteLinkedCard(acc, r);
            case "balance/inquiry": return balance(acc, r);
            case "giftcard/activate": return giftCard(acc, r);
            case "notification/email": return email(acc, r);
            default: throw new ApiError(UNKNOWN_METHOD, "Unknown method " + method);
        }
    }

    private JSONObject auth(Account acc) throws JSONException {
        JSONArray options = new JSONArray();
        for (Object[] o : acc.options)
            options.put(new JSONObject().put("Id", o[1]).put("AcquirerCode", o[0]).put("AcquirerName", o[0]));
        JSONObject account = new JSONObject().put("ID", acc.id).put("Email", acc.email).put("Name", acc.email.split("@")[0])
                .put("TerminalName", terminal(acc)).put("SingleStepAuthMode", false).put("PaymentOptions", options)
                .put("LinkedCards", new JSONArray(acc.linkedCards.values()));
        JSONArray products = new JSONArray();
        for (Map.Entry<String, Object[]> p : acc.products.entrySet()) {
            JSONArray fields = new JSONArray();
            for (String field : (String[]) p.getValue()[2])
                fields.put(new JSONObject().put("Code", field).put("Title", field).put("State", 1).put("Required", true).put("IsPrepareId", true));
            products.put(new JSONObject().put("Code", p.getKey()).put("Title", p.getValue()[0]).put("TitleReceipt", p.getValue()[0])
                    .put("State", 1).put("FieldsDesc", fields));
        }
        return new JSONObject().put("Account", account).put("ProductsDesc", products);
    }

    private JSONObject pay(Account acc, FormRequest r, boolean offline) throws JSONException {
        String id = r.get("TransactionID");
        if (id != null && findAny(id) != null) throw new ApiError(BAD_REQUEST, "Duplicate transaction ID");
        BigDecimal amount = r.decimal("Amount");
        if (amount == null || amount.signum() < 0) throw new ApiError(BAD_REQUEST, "Invalid amount");
        String currency = r.require("Currency");
        int digits = currencyDigits(currency);
        int input = r.integer("InputType", 0);
        String acquirer = r.get("AcquirerCode");
        JSONObject cardJson = null;
        CardData card = null;
        if (r.get("LinkedCardID") != null) {
            cardJson = linkedCard(acc, r.integer("LinkedCardID", 0)).getJSONObject("Card");
        } else {
            if (!acc.allows(input, acquirer)) throw new ApiError(NOT_ALLOWED, "Payment type " + input + " is not available");
            if (isCard(input)) cardJson = (card = readCard(r)).toJson();
        }
        boolean approved = card == null || card.panValid() && card.matches(amount, digits, currencyId(currency));
        Tran t = new Tran(acc, id == null ? newId() : id, SALE, input, amount, currency, acquirer);
        t.state = !approved ? REFUSED : isChip(input) && !r.bool("SingleStepEMV") && !offline ? IN_PROCESS : APPROVED;
        t.card(cardJson);
        put(t.json, "LinkedCardID", r.get("LinkedCardID"));
        put(t.json, "EMVData", card == null ? null : card.emvData());
        details(t, r);
        if (offline && r.get("Created") != null) put(t.json, "Date", r.get("Created"));
        JSONObject result = new JSONObject().put("Transaction", out(t));
        if (isChip(input)) result.put("EMVOnlineProcessingResult", approved ? "8A023030" : "8A023035");
        if (!approved) throw new ApiError(DECLINED, "Transaction declined", result);
        return result;
    }

    /** Receipt, product and external data of a new transaction. */
    private void details(Tran t, FormRequest r) {
        for (String key : new String[]{"Description", "ExtID", "ExtTranData", "ReceiptEmail", "ReceiptPhone", "ProductCode", "ReaderType"})
            if (r.get(key) != null) put(t.json, key, r.get(key));
        put(t.json, "Invoice", r.get("Invoice") == null ? invoice(t.acc) : r.get("Invoice"));
        if (r.json("AuxData") != null) put(t.json, "AuxData", r.json("AuxData"));
        if (r.json("ProductData") != null) put(t.json, "ProductData", r.json("ProductData"));
        if (r.files.get("Image") != null)
            put(t.json, "ImageURL", addImage("photo-" + t.id, r.files.get("Image")));
        if (isCard(t.inputType) || t.inputType == 1) {
            put(t.json, "RRN", newRrn());
            if (t.state == APPROVED) put(t.json, "ApprovalCode", CardData.sha256(t.id).substring(0, 6));
        }
        t.skipFiscal = r.bool("SkipFiscalization");
    }

    private JSONObject resubmit(Account acc, FormRequest r) throws JSONException {
        String rrn = r.require("RRN");
        for (Tran t : transactions)
            if (t.acc == acc && rrn.equals(t.json.optString("RRN"))) {
                for (String key : new String[]{"ExtID", "ExtTranData", "ReceiptEmail", "ReceiptPhone", "ProductCode"})
                    if (r.get(key) != null) put(t.json, key, r.get(key));
                if (r.json("AuxData") != null) put(t.json, "AuxData", r.json("AuxData"));
                if (r.json("ProductData") != null) put(t.json, "ProductData", r.json("ProductData"));
                t.skipFiscal = r.bool("SkipFiscalization");
                return new JSONObject().put("Transaction", out(t));
            }
        throw new ApiError(NOT_FOUND, "Transaction with RRN " + rrn + " not found");
    }

    private JSONObject adjust(Account acc, FormRequest r, boolean reverse) throws JSONException {
        Tran t = tran(acc, r);
        if ((t.type == CANCEL || t.type == RETURN) != reverse)
            throw new ApiError(NOT_FOUND, (reverse ? "Reverse " : "Payment ") + t.id + " not found");
        if (r.get("ReceiptEmail") != null) put(t.json, "ReceiptEmail", r.get("ReceiptEmail"));
        if (r.get("ReceiptPhone") != null) put(t.json, "ReceiptPhone", r.get("ReceiptPhone"));
        if (r.files.get("Signature") != null)
            put(t.json, "SignatureURL", addImage("signature-" + t.id, r.files.get("Signature")));
        return new JSONObject().put("Transaction", out(t));
    }

    private JSONObject emvConfirm(Account acc, FormRequest r) throws JSONException {
        Tran t = tran(acc, r);
        if (r.integer("EMVResult", 0) == 1 && t.state != REFUSED) {
            t.state = APPROVED;
            CardData card = CardData.parse(r.get("EMVData"));
            if (card != null && card.emvData() != null) put(t.json, "EMVData", card.emvData());
            if (t.json.optString("ApprovalCode", null) == null && isCard(t.inputType))
                put(t.json, "ApprovalCode", CardData.sha256(t.id).substring(0, 6));
            return new JSONObject().put("Transaction", out(t));
        }
        if (t.state == APPROVED && t.original != null) t.original.remaining = t.original.remaining.add(t.amount);
        t.state = REFUSED;
        throw new ApiError(DECLINED, "Transaction declined by the card", new JSONObject().put("Transaction", out(t)).put("IsCritical", true));
    }

    private JSONObject submitFiscal(Account acc, FormRequest r) throws JSONException {
        Tran t = tran(acc, r);
        JSONObject fiscal = new JSONObject().put("Status", 2).put("PrinterID", r.require("PrinterID"));
        for (String key : new String[]{"Shift", "DocID", "FDN", "FDM", "FS", "FDT", "CVC"})
            if (r.get(key) != null) fiscal.put(key, r.get(key));
        t.fiscal = fiscal;
        return new JSONObject();
    }

    /** Status 0: not to be fiscalized, 1: waiting, 2: done. */
    private JSONObject fiscalInfo(Tran t) throws JSONException {
        JSONObject fiscal = t.fiscal != null ? t.fiscal : new JSONObject().put("Status", t.skipFiscal ? 0 : 1);
        return new JSONObject().put("Transaction", out(t)).put("FiscalInfo", fiscal);
    }

    private JSONObject fiscalize(Tran t) throws JSONException {
        if (t.state != APPROVED) throw new ApiError(NOT_REVERSIBLE, "Transaction is not approved");
        if (t.fiscal == null) {
            int doc = ++t.acc.fiscalDocs;
            String digits = new java.math.BigInteger(CardData.sha256(t.acc.email), 16).toString();
            t.fiscal = new JSONObject().put("Status", 2).put("PrinterID", "SRV" + t.acc.id).put("Shift", t.acc.days)
                    .put("DocID", doc).put("FDN", String.valueOf(doc)).put("FS", digits.substring(0, 16))
                    .put("FDM", new java.math.BigInteger(CardData.sha256(t.id), 16).toString().substring(0, 10))
                    .put("FDT", format(new Date()));
        }
        return fiscalInfo(t);
    }

    private JSONObject prepare(Account acc, FormRequest r) throws JSONException {
        Object[] product = acc.products.get(r.require("ProductCode"));
        if (product == null) throw new ApiError(UNKNOWN_PRODUCT, "Unknown product " + r.get("ProductCode"));
        JSONObject given = r.json("Fields") == null ? new JSONObject() : r.json("Fields");
        JSONArray prepared = new JSONArray();
        for (String code : (String[]) product[2]) {
            String value = given.optString(code, "").trim();
            if (value.isEmpty()) throw new ApiError(BAD_REQUEST, "Field " + code + " is required");
            prepared.put(new JSONObject().put("Code", code).put("Value", value));
        }
        if (product[1] != null)
            prepared.put(new JSONObject().put("Code", "Amount").put("Value", ((BigDecimal) product[1]).toPlainString()));
        return new JSONObject().put("PreparedFields", prepared);
    }

    private JSONObject reverse(Account acc, FormRequest r, String route) throws JSONException {
        BigDecimal amount = r.decimal("Amount");
        String action = r.require("Action");
        int input = r.integer("InputType", 0);
        CardData card = route.equals("cnp") || !isCard(input) ? null : readCard(r);
        Tran orig = null;
        if (route.equals("orphan")) {
            if (card == null) throw new ApiError(NO_CARD, "Card data required");
            for (Tran t : transactions)
                if (t.acc == acc && t.type == SALE && t.state == APPROVED && card.panHash.equals(t.panHash)
                        && (amount == null ? t.remaining.signum() > 0 : t.remaining.compareTo(amount) >= 0)) orig = t;
            if (orig == null) throw new ApiError(NOT_FOUND, "No transaction of this card to reverse");
        } else {
            orig = tran(acc, r);
            if (route.equals("cnp")) input = orig.inputType;
            if (card == null && isCard(orig.inputType) && !cnp(orig) && !(input > 4 && acc.allows(input, orig.acquirer)))
                throw new ApiError(NOT_REVERSIBLE, "The card is required for this reverse");
        }
        Tran rv = reverse(orig, action, amount, input, card, r);
        JSONObject result = new JSONObject().put("Transaction", out(rv));
        if (isChip(input)) result.put("EMVOnlineProcessingResult", "8A023030");
        return result;
    }

    private Tran reverse(Tran orig, String action, BigDecimal amount, int input, CardData card, FormRequest r) {
        if (orig.type != SALE || orig.state != APPROVED || orig.remaining.signum() <= 0)
            throw new ApiError(NOT_REVERSIBLE, "Transaction " + orig.id + " cannot be reversed");
        if (amount == null) amount = orig.remaining;
        if (amount.signum() <= 0 || amount.compareTo(orig.remaining) > 0)
            throw new ApiError(INVALID_AMOUNT, "Invalid amount: " + orig.remaining.toPlainString() + " left to reverse");
        boolean cancel = "Cancel".equalsIgnoreCase(action);
        if (!cancel && !"Return".equalsIgnoreCase(action)) throw new ApiError(BAD_REQUEST, "Invalid action " + action);
        if (cancel && (orig.settled || orig.returned))
            throw new ApiError(CANCEL_TIMEOUT, "Cancellation is no longer possible, only a return");
        if (card != null && orig.panHash != null && !orig.panHash.equals(card.panHash))
            throw new ApiError(CARD_MISMATCH, "The card is not the transaction's card");
        Tran rv = new Tran(orig.acc, newId(), cancel ? CANCEL : RETURN, input, amount, orig.currency, orig.acquirer);
        rv.original = orig;
        rv.card(orig.json.optJSONObject("Card"));
        put(rv.json, "OriginalID", orig.id);
        put(rv.json, "Description", orig.json.optString("Description", null));
        if (r != null) details(rv, r);
        if (card != null) put(rv.json, "EMVData", card.emvData());
        orig.remaining = orig.remaining.subtract(amount);
        orig.returned |= !cancel;
        return rv;
    }

    /** Card transactions are reversible without the card when the account has the manual (1) input type. */
    private boolean cnp(Tran t) {
        return !isCard(t.inputType) || t.acc.allows(1, null);
    }

    private JSONObject history(Account acc, FormRequest r) throws JSONException {
        int page = Math.max(1, r.integer("Page", 1));
        String[] keys = {"TransactionID", "Invoice", "RRN", "ExtID"};
        List<JSONObject> done = new ArrayList<>();
        JSONArray inProcess = new JSONArray();
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tran t = transactions.get(i);
            boolean match = t.acc == acc && (t.type <= RETURN || r.get("TransactionID") != null);
            for (String key : keys)
                if (r.fields.containsKey(key))
                    match &= r.fields.get(key).equals(key.equals("TransactionID") ? t.id : t.json.optString(key, null));
            if (match && t.state == IN_PROCESS) inProcess.put(out(t));
            else if (match) done.add(out(t));
        }
        int from = Math.min(done.size(), (page - 1) * PAGE_SIZE);
        return new JSONObject().put("Transactions", new JSONArray(done.subList(from, Math.min(done.size(), from + PAGE_SIZE))))
                .put("InProcessTransactions", inProcess).put("Page", page)
                .put("PageCount", (done.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private JSONObject createLinkedCard(Account acc, FormRequest r) throws JSONException {
        int input = r.integer("InputType", 0);
        if (!isCard(input)) throw new ApiError(NO_CARD, "Card data required");
        CardData card = readCard(r);
        JSONObject result = new JSONObject();
        if (isChip(input)) result.put("EMVOnlineProcessingResult", card.panValid() ? "8A023030" : "8A023035");
        if (!card.panValid()) throw new ApiError(DECLINED, "Card declined", result);
        return result.put("LinkedCards", new JSONArray().put(link(acc, card)));
    }

    private JSONObject link(Account acc, CardData card) throws JSONException {
        JSONObject cardJson = card.toJson();
        int id = ++sequence;
        JSONObject linked = new JSONObject().put("ID", id).put("State", 1).put("Status", 3).put("Deleted", false)
                .put("PANMasked", cardJson.optString("PANMasked")).put("PANEnding", cardJson.optString("PANEnding"))
                .put("BIN", cardJson.optString("BIN")).put("Card", cardJson);
        acc.linkedCards.put(id, linked);
        return linked;
    }

    private JSONObject linkedCard(Account acc, int id) {
        JSONObject card = acc.linkedCards.get(id);
        if (card == null) throw new ApiError(NO_LINKED_CARD, "Linked card " + id + " not found");
        return card;
    }

    private JSONObject deleteLinkedCard(Account acc, FormRequest r) {
        linkedCard(acc, r.integer("CardID", 0));
        acc.linkedCards.remove(r.integer("CardID", 0));
        return new JSONObject();
    }

    private JSONObject balance(Account acc, FormRequest r) throws JSONException {
        CardData card = readCard(r);
        BigDecimal balance = acc.giftCards.containsKey(card.panHash) ? acc.giftCards.get(card.panHash) : BigDecimal.ZERO;
        Tran t = new Tran(acc, r.get("TransactionID") == null ? newId() : r.get("TransactionID"), BALANCE,
                r.integer("InputType", 2), balance, null, r.get("AcquirerCode"));
        t.card(card.toJson());
        put(t.json, "Balance", balance.doubleValue());
        return new JSONObject().put("Transaction", out(t));
    }

    private JSONObject giftCard(Account acc, FormRequest r) throws JSONException {
        CardData card = readCard(r);
        boolean active = r.bool("Active");
        BigDecimal amount = active ? r.decimal("Amount") : acc.giftCards.get(card.panHash);
        if (active == acc.giftCards.containsKey(card.panHash))
            throw new ApiError(GIFT_CARD_STATE, active ? "The card is already active" : "The card is not active");
        if (amount == null || amount.signum() < 0) throw new ApiError(BAD_REQUEST, "Invalid amount");
        if (active) acc.giftCards.put(card.panHash, amount);
        else acc.giftCards.remove(card.panHash);
        Tran t = new Tran(acc, r.get("TransactionID") == null ? newId() : r.get("TransactionID"), GIFT,
                r.integer("InputType", 2), amount, null, r.get("AcquirerCode"));
        t.card(card.toJson());
        put(t.json, "Balance", active ? amount.doubleValue() : 0d);
        put(t.json, "ActivationID", r.get("ActivationID"));
        return new JSONObject().put("Transaction", out(t));
    }

    private JSONObject email(Account acc, FormRequest r) {
        String to = r.require("To");
        if (!to.matches("[^@\\s]+@[^@\\s]+")) throw new ApiError(BAD_REQUEST, "Invalid e-mail " + to);
        Map<String, byte[]> attached = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> f : r.files.entrySet())
            if (f.getKey().startsWith("Image_")) attached.put(f.getKey().substring(6), f.getValue());
        acc.emails.add(new Email(to, r.get("Subject"), r.get("Body"), attached));
        return new JSONObject();
    }

    /** The dates of a schedule, from its repeat type, start/end dates, repeat count and day/month/time fields (UTC). */
    private List<Date> scheduleDates(FormRequest r) throws JSONException {
        String type = r.require("RepeatType");
        Date start = r.get("StartDate") == null ? new Date() : parse(r.get("StartDate"));
        Date end = r.get("EndDate") == null ? null : parse(r.get("EndDate"));
        int count = r.integer("RepeatCount", 0);
        boolean byCount = "BY_QUANTITY".equals(r.get("EndType")) || r.get("EndType") == null && end == null;
        List<Date> dates = new ArrayList<>();
        if (type.equals("delayedOnce")) {
            dates.add(start);
        } else if (type.equals("arbitraryDates")) {
            JSONArray days = r.jsonArray("ArbitraryDays");
            for (int i = 0; days != null && i < days.length(); i++) dates.add(parse(days.getString(i)));
            Collections.sort(dates);
        } else {
            if (byCount ? count <= 0 : end == null) throw new ApiError(BAD_REQUEST, byCount ? "Invalid RepeatCount" : "Missing EndDate");
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(start);
            c.set(Calendar.HOUR_OF_DAY, r.integer("Hour", 0));
            c.set(Calendar.MINUTE, r.integer("Minute", 0));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            int day = r.integer("Day", 0) > 0 ? r.integer("Day", 0) : c.get(Calendar.DAY_OF_MONTH);
            int stepMonths = type.equals("monthly") ? 1 : type.equals("quarterly") ? 3 : type.equals("annual") ? 12 : 0;
            if (type.equals("weekly")) {
                int dow = r.integer("DayOfWeek", 0) > 0 ? r.integer("DayOfWeek", 0) : c.get(Calendar.DAY_OF_WEEK);
                while (c.get(Calendar.DAY_OF_WEEK) != dow || c.getTime().before(start)) c.add(Calendar.DATE, 1);
            } else if (stepMonths == 0) {
                throw new ApiError(BAD_REQUEST, "Invalid RepeatType " + type);
            } else {
                c.set(Calendar.DAY_OF_MONTH, 1);
                if (type.equals("quarterly") && r.integer("QuarterMonth", 0) > 0)
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3 + Math.min(3, r.integer("QuarterMonth", 0)) - 1);
                if (type.equals("annual") && r.integer("Month", 0) > 0) c.set(Calendar.MONTH, Math.min(12, r.integer("Month", 0)) - 1);
            }
            for (int k = 0; dates.size() < 120 && (byCount ? dates.size() < count : !c.getTime().after(end)) && k < 1000; k++) {
                Calendar d = (Calendar) c.clone();
                if (stepMonths > 0) {
                    d.add(Calendar.MONTH, k * stepMonths);
                    d.set(Calendar.DAY_OF_MONTH, Math.min(day, d.getActualMaximum(Calendar.DAY_OF_MONTH)));
                } else d.add(Calendar.DATE, 7 * k);
                if (!byCount && d.getTime().after(end)) break;
                if (!d.getTime().before(start)) dates.add(d.getTime());
            }
        }
        if (dates.isEmpty()) throw new ApiError(BAD_REQUEST, "The schedule has no dates");
        return dates;
    }

    private JSONObject steps(FormRequest r, List<Date> dates) throws JSONException {
        BigDecimal amount = r.decimal("Amount");
        if (amount == null || amount.signum() <= 0) throw new ApiError(BAD_REQUEST, "Invalid amount");
        JSONArray steps = new JSONArray();
        for (Date date : dates) steps.put(new JSONObject().put("DateTry", format(date)).put("Amount", amount.doubleValue()));
        return new JSONObject().put("Steps", steps).put("Amount", amount.multiply(BigDecimal.valueOf(dates.size())).doubleValue());
    }

    private JSONObject schedule(Account acc, FormRequest r) throws JSONException {
        List<Date> dates = scheduleDates(r);
        JSONObject steps = steps(r, dates);
        int input = r.integer("InputType", 0);
        CardData card = isCard(input) ? readCard(r) : null;
        JSONObject result = new JSONObject();
        if (isChip(input)) result.put("EMVOnlineProcessingResult", card.panValid() ? "8A023030" : "8A023035");
        if (card != null && !card.panValid()) throw new ApiError(DECLINED, "Card declined", result);
        int id = ++sequence;
        JSONObject schedule = new JSONObject().put("ID", id).put("Amount", r.decimal("Amount").doubleValue())
                .put("Description", r.get("Description")).put("RepeatType", r.get("RepeatType"))
                .put("StartDate", format(dates.get(0))).put("EndDate", format(dates.get(dates.size() - 1)))
                .put("RepeatCount", dates.size()).put("Steps", steps.getJSONArray("Steps"))
                .put("Card", card == null ? null : card.toJson()).put("ReceiptEmail", r.get("ReceiptEmail"))
                .put("ReceiptPhone", r.get("ReceiptPhone")).put("ExtID", r.get("ExtID"));
        acc.schedules.put(id, schedule);
        return result.put("Schedule", schedule);
    }

    private JSONObject adjustSchedule(Account acc, FormRequest r) throws JSONException {
        JSONObject schedule = acc.schedules.get(r.integer("RegularID", 0));
        if (schedule == null) throw new ApiError(NO_SCHEDULE, "Schedule " + r.get("RegularID") + " not found");
        if (r.files.get("Signature") != null)
            schedule.put("SignatureURL", addImage("signature-" + r.get("RegularID"), r.files.get("Signature")));
        return new JSONObject().put("Schedule", schedule);
    }

    /** A transaction as sent: stored data, computed amounts and reverse flags, and its own Result. */
    private JSONObject out(Tran t) {
        try {
            JSONObject o = new JSONObject(t.json.toString());
            boolean reversible = t.type == SALE && t.state == APPROVED && t.remaining.signum() > 0;
            boolean cnp = reversible && cnp(t);
            o.put("ID", t.id).put("Type", t.type).put("State", t.state).put("Amount", t.amount.doubleValue())
                    .put("InputType", t.inputType).put("Currency", t.currency).put("CurrencyID", currencyId(t.currency))
                    .put("AmountEff", t.type == SALE ? t.remaining.doubleValue() : t.amount.doubleValue())
                    .put("CanCancel", reversible).put("CanReturn", reversible)
                    .put("CanCancelCNP", cnp).put("CanCancelCNPPartial", cnp).put("CanReturnCNP", cnp).put("CanReturnCNPPartial", cnp)
                    .put("SignatureRequired", isCard(t.inputType) && t.state == APPROVED && !t.json.has("SignatureURL"))
                    .put("TerminalName", terminal(t.acc))
                    .put("Pos", new JSONObject().put("ID", t.acc.id).put("Email", t.acc.email).put("Name", terminal(t.acc)));
            if (t.type == SALE) {
                JSONArray types = new JSONArray();
                if (isCard(t.inputType)) {
                    // The card types the account takes, then (when it takes some) its other types: a refund paid out otherwise.
                    for (int type : new int[]{2, 3, 4, 7, 8, 9, 10, 30})
                        if ((isCard(type) || types.length() > 0) && t.acc.allows(type, t.acquirer)) types.put(type);
                }
                o.put("ReverseCPInputTypes", types.length() > 0 ? types : new JSONArray().put(t.inputType));
            }
            if (t.fiscal != null) o.put("FiscalInfo", t.fiscal);
            o.put("Result", new JSONObject().put("Code", t.state == REFUSED ? DECLINED : 0)
                    .put("Message", t.state == REFUSED ? "Declined" : t.state == IN_PROCESS ? "In process" : "Approved"));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private CardData readCard(FormRequest r) {
        CardData card = CardData.parse(r.get("ReaderData"));
        if (card == null) throw new ApiError(NO_CARD, "No card in the reader data");
        return card;
    }

    private Tran tran(Account acc, FormRequest r) {
        Tran t = find(acc, r.require("TransactionID"));
        if (t == null) throw new ApiError(NOT_FOUND, "Transaction " + r.get("TransactionID") + " not found");
        return t;
    }

    private Tran find(Account acc, String id) {
        Tran t = findAny(id);
        return t != null && t.acc == acc ? t : null;
    }

    private Tran findAny(String id) {
        for (Tran t : transactions)
            if (t.id.equals(id)) return t;
        return null;
    }

    private static boolean isCard(int inputType) {
        return inputType >= 2 && inputType <= 4;
    }

    private static boolean isChip(int inputType) {
        return inputType == 3 || inputType == 4;
    }

    private String newId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
    }

    private String newRrn() {
        return String.format(Locale.US, "%012d", 100000000000L + ++sequence);
    }

    private String invoice(Account acc) {
        return acc.id + "-" + (++sequence);
    }

    private static String terminal(Account acc) {
        return "POS " + acc.id;
    }

    private static String currencyId(String currency) {
        return currency == null ? null : String.valueOf(Currency.getInstance(currency).getNumericCode());
    }

    private static int currencyDigits(String currency) {
        try {
            return Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        } catch (IllegalArgumentException e) {
            throw new ApiError(BAD_REQUEST, "Unknown currency " + currency);
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String format(Date date) {
        return dateFormat().format(date);
    }

    private static Date parse(String text) {
        try {
            return dateFormat().parse(text);
        } catch (ParseException e) {
            throw new ApiError(BAD_REQUEST, "Invalid date " + text);
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
