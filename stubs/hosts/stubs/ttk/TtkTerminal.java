/*
 * Stand-in for the TTK payment terminal device, not the real terminal or its firmware.
 * A small TCP server on 127.0.0.1 (free port) that reads frames of a 2-byte big-endian length and
 * BER-TLV content, as TtkClient sends them, and answers from the request: the SRV settings exchange
 * (tag 26 = 45, login checked against the account it knows), settlement (tag 26 = 0x20), and the
 * PUR, VOI and REF operations. A card is "read" as a contact chip. What it approves is kept in its
 * own journal and registered with the processing server stand-in under its RRN, as the terminal's
 * host would hold it.
 */
package stubs.ttk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.ProcessingServer;

public final class TtkTerminal {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset CP1251 = Charset.forName("cp1251");
    private static final int SUBFUNC_SETTINGS = 45;
    private static final int SUBFUNC_SETTLEMENT = 0x20;
    private static final int INPUT_TYPE_CHIP = 3;
    // Extended error codes of this stand-in (tag 0x5F0B).
    public static final int ERR_LOGIN = 101, ERR_NOT_LOGGED_IN = 102, ERR_NOT_FOUND = 103,
            ERR_REVERSE = 104, ERR_FORMAT = 105, ERR_HOST = 106;

    private static long rrnSequence = System.currentTimeMillis() / 1000 % 1000000;

    private static final class Entry {
        String posId, serverId;
        BigDecimal amount, remaining;
        int batch;
    }

    private final ServerSocket serverSocket;
    private final ProcessingServer server;
    private final Map<String, String> accounts = new HashMap<>();   // email -> password
    private final Map<String, String> sessions = new HashMap<>();   // POS ID -> email
    private final Map<String, Entry> journal = new HashMap<>();     // RRN -> entry
    private int batch = 1;
    private Integer declineCode;
    private boolean splitNext;
    private String declineMessage;
    private String lastRrn, lastOperation;
    private final AtomicInteger openConnections = new AtomicInteger();

    /** Starts on 127.0.0.1, free port. Approved payments are registered with server (may be null). */
    public static TtkTerminal start(ProcessingServer server) throws IOException {
        return new TtkTerminal(server);
    }

    private TtkTerminal(ProcessingServer server) throws IOException {
        this.server = server;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        openConnections.incrementAndGet();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "TtkTerminal-connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "TtkTerminal-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** "127.0.0.1:port", the form PaymentController.setReaderType takes for TTK. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** The account whose "email[#instance]:password" the SRV settings exchange must carry. */
    public synchronized void addAccount(String email, String password) {
        accounts.put(email, password);
    }

    /** The next request (any operation) is refused with this code (tag 0x5F0B) and message (tag 0xA0). */
    public synchronized void declineNext(int code, String message) {
        declineCode = code;
        declineMessage = message;
    }

    /** The next answer leaves in two parts: its first byte, then the rest 200 ms later. */
    public synchronized void splitNextAnswer() {
        splitNext = true;
    }

    private synchronized boolean takeSplit() {
        boolean split = splitNext;
        splitNext = false;
        return split;
    }

    /** Email of the account whose settings exchange last logged this POS ID in; null when none did. */
    public synchronized String getSessionEmail(String posId) {
        return sessions.get(posId);
    }

    /** RRN of the last approved sale, void or refund; null before any. */
    public synchronized String getLastRrn() {
        return lastRrn;
    }

    /** Operation code (PUR, VOI or REF) of the last approved sale, void or refund; null before any. */
    public synchronized String getLastOperation() {
        return lastOperation;
    }

    /** Number of the open batch; each settlement closes it and opens the next. */
    public synchronized int getBatchNumber() {
        return batch;
    }

    /** Connections accepted and not yet closed by the client. */
    public int getOpenConnections() {
        return openConnections.get();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] answer = handle(frame);
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                new DataOutputStream(framed).writeShort(answer.length);
                framed.write(answer);
                byte[] bytes = framed.toByteArray();
                int first = takeSplit() ? 1 : bytes.length;
                out.write(bytes, 0, first);
                out.flush();
                if (first < bytes.length) {
                    Thread.sleep(200);
                    out.write(bytes, first, bytes.length - first);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException | InterruptedException e) {
            // connection dropped
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            openConnections.decrementAndGet();
        }
    }

    private synchronized byte[] handle(byte[] frame) {
        Map<Integer, byte[]> request = decode(frame);
        String op = text(request, 0x01);
        String posId = text(request, 0x02);
        Map<Integer, byte[]> answer = new LinkedHashMap<>();
        answer.put(0x81, bytes(op));
        answer.put(0x82, bytes(posId));
        answer.put(0x83, bytes(text(request, 0x03)));
        if (op == null || posId == null || request.get(0x03) == null) {
            return refuse(answer, "FE", ERR_FORMAT, "Invalid message");
        }
        if (declineCode != null) {
            int code = declineCode;
            declineCode = null;
            return refuse(answer, "ER", code, declineMessage);
        }
        if ("SRV".equals(op)) {
            int subfunction = request.get(0x1A) == null ? -1 : Integer.parseInt(hex(request.get(0x1A)));
            if (subfunction == SUBFUNC_SETTINGS) {
                String login = text(request, 0x5F00);
                int colon = login == null ? -1 : login.indexOf(':');
                String email = colon < 0 ? null : login.substring(0, colon).split("#", 2)[0];
                if (email == null || !accounts.containsKey(email) || !accounts.get(email).equals(login.substring(colon + 1))) {
                    return refuse(answer, "ER", ERR_LOGIN, "Неверный логин или пароль");
                }
                sessions.put(posId, email);
                return approve(answer);
            }
            if (subfunction == SUBFUNC_SETTLEMENT) {
                if (!sessions.containsKey(posId)) {
                    return refuse(answer, "ER", ERR_NOT_LOGGED_IN, "Терминал не авторизован");
                }
                answer.put(0x99, bytes(String.valueOf(batch++)));
                return approve(answer);
            }
            return refuse(answer, "FE", ERR_FORMAT, "Unknown service subfunction");
        }
        if (!"PUR".equals(op) && !"VOI".equals(op) && !"REF".equals(op)) {
            return refuse(answer, "FE", ERR_FORMAT, "Unknown operation " + op);
        }
        String email = sessions.get(posId);
        if (email == null) {
            return refuse(answer, "ER", ERR_NOT_LOGGED_IN, "Терминал не авторизован");
        }
        Currency currency = currency(text(request, 0x1B));
        if (request.get(0x04) == null || currency == null) {
            return refuse(answer, "FE", ERR_FORMAT, "Invalid amount or currency");
        }
        BigDecimal amount = new BigDecimal(new BigInteger(text(request, 0x04)), Math.max(0, currency.getDefaultFractionDigits()));
        String rrn = nextRrn(text(request, 0x1E) == null ? null : hex(request.get(0x1E)));
        Entry original = "PUR".equals(op) ? null : journal.get(text(request, 0x18));
        String serverId;
        try {
            if (original == null && !"PUR".equals(op)) {
                return refuse(answer, "NF", ERR_NOT_FOUND, "Транзакция не найдена");
            } else if (original == null) {
                serverId = server == null ? null : server.registerExternalTransaction(email, amount, currency.getCurrencyCode(),
                        text(request, 0x0D), INPUT_TYPE_CHIP, rrn, null);
            } else {
                boolean isVoid = "VOI".equals(op);
                if (!original.posId.equals(posId) || amount.compareTo(original.remaining) > 0
                        || isVoid && (original.batch != batch || original.remaining.compareTo(original.amount) != 0
                        || amount.compareTo(original.amount) != 0)) {
                    return refuse(answer, "ER", ERR_REVERSE, isVoid ? "Отмена невозможна" : "Возврат невозможен");
                }
                serverId = server == null ? null : server.registerExternalReverse(email, original.serverId, amount, rrn, isVoid);
                original.remaining = original.remaining.subtract(amount);
            }
        } catch (RuntimeException e) {
            return refuse(answer, "UN", ERR_HOST, "Хост недоступен");
        }
        Entry entry = new Entry();
        entry.posId = posId;
        entry.serverId = serverId;
        entry.amount = entry.remaining = "PUR".equals(op) ? amount : BigDecimal.ZERO;
        entry.batch = batch;
        journal.put(rrn, entry);
        lastRrn = rrn;
        lastOperation = op;
        answer.put(0x98, bytes(rrn));
        answer.put(0x84, request.get(0x04));
        answer.put(0xC1, request.get(0x1B));
        answer.put(0xC2, new byte[]{(byte) currency.getDefaultFractionDigits()});
        answer.put(0x92, new byte[]{0x21});
        answer.put(0x99, bytes(String.valueOf(batch)));
        return approve(answer);
    }

    /** 12 digits: last digit of the year, day of the year and hour from the request's local time, then a sequence. */
    private static synchronized String nextRrn(String localTime) {
        String prefix = "000000";
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(format.parse(localTime));
            prefix = String.format("%d%03d%02d", calendar.get(java.util.Calendar.YEAR) % 10,
                    calendar.get(java.util.Calendar.DAY_OF_YEAR), calendar.get(java.util.Calendar.HOUR_OF_DAY));
        } catch (Exception ignored) {
            // no or unreadable local time: zero prefix
        }
        rrnSequence = (rrnSequence + 1) % 1000000;
        return prefix + String.format("%06d", rrnSequence);
    }

    private static Currency currency(String numericCode) {
        if (numericCode != null) {
            for (Currency currency : Currency.getAvailableCurrencies()) {
                if (String.valueOf(currency.getNumericCode()).equals(numericCode)) {
                    return currency;
                }
            }
        }
        return null;
    }

    private static byte[] approve(Map<Integer, byte[]> answer) {
        answer.put(0xA1, bytes("Y"));
        return encode(answer);
    }

    private static byte[] refuse(Map<Integer, byte[]> answer, String code, int extCode, String message) {
        answer.put(0xA1, bytes("N"));
        answer.put(0x9B, bytes(code));
        answer.put(0x5F0B, bytes(String.valueOf(extCode)));
        answer.put(0xA0, message == null ? new byte[0] : message.getBytes(CP1251));
        return encode(answer);
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(UTF8);
    }

    private static String text(Map<Integer, byte[]> tags, int tag) {
        return tags.get(tag) == null ? null : new String(tags.get(tag), UTF8);
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    // BER-TLV: a first tag byte with the low five bits set is followed by more tag bytes while bit 8
    // is set; a length of 0x80 or more is 0x80 | count, then that many length bytes.
    static Map<Integer, byte[]> decode(byte[] data) {
        Map<Integer, byte[]> tags = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int next;
                do {
                    next = data[i++] & 0xFF;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            i += length;
            tags.put(tag, value);
        }
        return tags;
    }

    static byte[] encode(Map<Integer, byte[]> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> tag : tags.entrySet()) {
            int t = tag.getKey();
            for (int shift = 24; shift >= 0; shift -= 8) {
                if ((t >>> shift) != 0 || shift == 0) {
                    out.write((t >>> shift) & 0xFF);
                }
            }
            int length = tag.getValue().length;
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x100) {
                out.write(0x81);
                out.write(length);
            } else {
                out.write(0x82);
                out.write(length >> 8);
                out.write(length & 0xFF);
            }
            out.write(tag.getValue(), 0, length);
        }
        return out.toByteArray();
    }
}
