/*
 * Builds requests for the processing server and turns its JSON answers into result objects. The
 * nested groups only collect named fields and file parts in a Params and hand it to post. post
 * then adds the session's credentials, product code, SDK version and location, writes the body as
 * multipart or URL-encoded according to the static requestType, and builds the requested result
 * class reflectively from the JSON. requestType is shared by all calls, so setRequestType changes
 * the encoding of every later request from any thread. The result classes at the end read extra
 * fields from the answers of specific calls.
 */
package ibox.pro.sdk.external;

import android.content.Context;
import android.util.Base64;

import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.RegularEndType;
import ibox.pro.sdk.external.PaymentController.RegularRepeatType;
import ibox.pro.sdk.external.PaymentController.RequestType;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APICreateLinkedCardResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIPrepareResult;
import ibox.pro.sdk.external.entities.APIReadLinkedCardsResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.AbstractEntity;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the processing server. Every call is a POST to {address}api/v1/{method}, its
 * body encoded as the request type says, carrying the session's credentials. The address is the
 * session's processing host, else the system property sdk.processing.url. Each call returns the
 * parsed answer, or null when the server could not be reached or answered no JSON.
 */
final class APIClient {
    /**
     * Read again at every call through getBaseUrl, so changing the property takes effect on the
     * next request.
     */
    static final String URL_PROPERTY = "sdk.processing.url";
    private static final String API_PATH = "api/v1/";
    /**
     * Milliseconds: 30 s to open the connection and 90 s to wait for data while reading the
     * answer.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 90 * 1000;

    /**
     * Multipart unless changed; writeBody reads it for each request, and volatile makes a change
     * from one thread visible to requests made on others.
     */
    private static volatile RequestType requestType = RequestType.MULTIPART;

    static void setRequestType(RequestType type) {
        // A null argument is ignored and the current encoding stays.
        if (type != null)
            requestType = type;
    }

    /**
     * Dates travel as UTC text.
     */
    private static String formatDate(Date date) {
        if (date == null)
            return null;
        // A new formatter per call, because SimpleDateFormat keeps mutable state; the pattern has
        // no zone designator, so the text is UTC only by agreement with the server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Same pattern and zone as formatDate; any failure, including null or malformed text, yields
     * null instead of an exception.
     */
    private static Date parseDate(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The fields and file parts of one request. Null values are left out.
     */
    private static class Params {
        /**
         * Insertion-ordered, so parts go out in the order the builders added them; putting a key
         * again replaces its value but keeps its first position.
         */
        private final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        private final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();

        Params put(String key, Object value) {
            // Conversions by type: Date becomes UTC text, BigDecimal becomes plain digits (a value
            // of 1E+2 goes out as 100), and a Map becomes a JSON object. Everything else,
            // including JSONObject, JSONArray, numbers and booleans, is sent through toString.
            if (value instanceof Date)
                value = formatDate((Date) value);
            else if (value instanceof BigDecimal)
                value = ((BigDecimal) value).toPlainString();
            else if (value instanceof Map)
                value = new JSONObject((Map<?, ?>) value);
            // Autoboxed primitives are never null, so boolean and int fields always go out, as
            // false or 0 when unset.
            if (value != null)
                fields.put(key, value.toString());
            return this;
        }

        Params file(String key, byte[] data) {
            // Null data adds no part, matching how null fields are handled.
            if (data != null)
                files.put(key, data);
            return this;
        }

        Params imageFile(String key, String path) {
            // A null or empty path adds nothing, and an IOException leaves the Image part out
            // while the request is still sent.
            if (StringUtils.isNotEmpty(path)) {
                try {
                    File file = new File(path);
                    // The array is sized from the file's length up front, and the loop repeats
                    // read because a single read may return fewer bytes than asked for.
                    byte[] data = new byte[(int) file.length()];
                    FileInputStream in = new FileInputStream(file);
                    try {
                        int read = 0;
                        while (read < data.length) {
                            int n = in.read(data, read, data.length - read);
                            if (n < 0) break;
                            read += n;
                        }
                    } finally {
                        // Closed in finally so the stream is released even when a read throws.
                        in.close();
                    }
                    file(key, data);
                } catch (IOException e) {
                    if (PaymentController.DEBUG)
                        e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Product images come as base64 text; each goes as its own file part.
         */
        Params productImages(Map<String, String> images) {
            // Entries with a null value are skipped. Key k becomes part ProductImage_k, and its
            // value is decoded from base64. If decoding throws IllegalArgumentException, the raw
            // characters are sent as bytes instead.
            if (images != null)
                for (Map.Entry<String, String> image : images.entrySet())
                    if (image.getValue() != null) {
                        try {
                            file("ProductImage_" + image.getKey(), Base64.decode(image.getValue(), Base64.DEFAULT));
                        } catch (IllegalArgumentException e) {
                            file("ProductImage_" + image.getKey(), image.getValue().getBytes());
                        }
                    }
            return this;
        }

        Params reader(String readerType, String readerData, ReaderInfo readerInfo) {
            // A null readerInfo leaves ReaderInfo out; otherwise whatever values() returns passes
            // through put's conversions.
            put("ReaderType", readerType);
            put("ReaderData", readerData);
            return put("ReaderInfo", readerInfo == null ? null : readerInfo.values());
        }

        Params receipt(String receiptEmail, String receiptPhone) {
            return put("ReceiptEmail", receiptEmail).put("ReceiptPhone", receiptPhone);
        }

        Params ext(String extID, String extTranData, boolean suppressSignatureWaiting, boolean skipFiscalization, String fiscalRouteProfile) {
            // Only the three strings can be dropped; the two booleans always reach the server as
            // true or false.
            return put("ExtID", extID).put("ExtTranData", extTranData)
                    .put("SuppressSignatureWaiting", suppressSignatureWaiting)
                    .put("SkipFiscalization", skipFiscalization)
                    .put("FiscalRouteProfile", fiscalRouteProfile);
        }

        Params inputType(PaymentInputType inputType) {
            // Sends inputType.getValue(), or leaves InputType out when inputType is null.
            return put("InputType", inputType == null ? null : inputType.getValue());
        }
    }

    private static String getBaseUrl(SessionData session) {
        // The session's processing host takes precedence over the system property. A trailing
        // slash is added when missing so API_PATH can be appended directly. Null here makes post
        // and GetImage give up without connecting.
        String url = session == null ? null : session.getProcessing();
        if (StringUtils.isEmpty(url))
            url = System.getProperty(URL_PROPERTY);
        if (StringUtils.isEmpty(url))
            return null;
        return url.endsWith("/") ? url : url + "/";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            // Copies until read returns 0 or -1; the stream is closed on every path, including a
            // failed read.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static void writeBody(HttpURLConnection connection, Params params) throws IOException {
        // The whole body is built in memory first, so its exact size is known for fixed-length
        // streaming before anything is sent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (requestType == RequestType.URLENCODED) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // URL-encoded mode has no file parts: each file becomes a base64 field without line
            // breaks, placed after the plain fields.
            LinkedHashMap<String, String> all = new LinkedHashMap<>(params.fields);
            for (Map.Entry<String, byte[]> file : params.files.entrySet())
                all.put(file.getKey(), Base64.encodeToString(file.getValue(), Base64.NO_WRAP));
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> field : all.entrySet()) {
                if (text.length() > 0)
                    text.append('&');
                // Keys and values are encoded as UTF-8 form text, so a space becomes + and & or =
                // inside a value is escaped.
                text.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            body.write(text.toString().getBytes("UTF-8"));
        } else {
            // A fresh random boundary for each request: four dashes plus the UUID's 32 hex digits
            // with its own dashes removed.
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Text fields come first, then files; each part is a delimiter line, its headers, a
            // blank line, the content and a closing CRLF.
            for (Map.Entry<String, String> field : params.fields.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                body.write(field.getValue().getBytes("UTF-8"));
                body.write("\r\n".getBytes("UTF-8"));
            }
            for (Map.Entry<String, byte[]> file : params.files.entrySet()) {
                // The file key is used both as the part name and as its filename.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                body.write(file.getValue());
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter is the boundary followed by two dashes; a request with no
            // parts consists of this line alone.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // Must be set before getOutputStream is called; size() is the exact byte count of the
        // finished body.
        connection.setFixedLengthStreamingMode(body.size());
        OutputStream out = connection.getOutputStream();
        try {
            body.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * Sends one call and parses its answer into resultClass, which needs a public (JSONObject)
     * constructor. Null on a connection failure or an answer that is not a result.
     */
    private static <T extends APIResult> T post(SessionData session, String method, Params params, Class<T> resultClass) {
        // The address is checked before anything else, so with no address known the call costs no
        // work and returns null.
        String baseUrl = getBaseUrl(session);
        if (baseUrl == null)
            return null;

        // These fields are added to the caller's Params, so a key the caller already set, such as
        // a getHistory filter entry named Email, is overwritten here. A null email, password or
        // instance is simply left out.
        if (session != null) {
            params.put("Email", session.getEmail());
            params.put("Password", session.getPassword());
            params.put("Instance", session.getInstance());
        }
        params.put("ClientProductCode", PaymentController.getClientProductCode());
        params.put("SDKVersion", PaymentController.VERSIONCODE);
        // Location is optional; without one, the Latitude, Longitude and Accuracy fields are not
        // sent.
        LocationManager.Location location = LocationManager.getInstance().getCurrentLocation();
        if (location != null)
            params.put("Latitude", location.getLatitude()).put("Longitude", location.getLongitude())
                    .put("Accuracy", location.getAccuracy());

        HttpURLConnection connection = null;
        try {
            // The method name, such as payment/submit, is appended to the base address and
            // API_PATH.
            connection = (HttpURLConnection) new URL(baseUrl + API_PATH + method).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            writeBody(connection, params);

            // Answers with status 400 or above are read from the error stream, so a server error
            // with a JSON body still becomes a result object the caller can inspect.
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // No body at all, which getErrorStream can give, means null.
            if (in == null)
                return null;
            // The body must be a JSON object; plain text or a JSON array throws JSONException,
            // which the catch below turns into null.
            JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
            // Found by reflection, so a result class without a public (JSONObject) constructor
            // also ends in null rather than a compile error.
            return resultClass.getConstructor(JSONObject.class).newInstance(json);
        } catch (Exception e) {
            // Network, encoding, parsing and reflection failures all end the same way; the stack
            // trace is printed only when PaymentController.DEBUG is on.
            if (PaymentController.DEBUG)
                e.printStackTrace();
            return null;
        } finally {
            // disconnect runs on every exit path, including the early return when there is no
            // body.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The bytes behind an image URL of the server (absolute, or relative to the server's
     * address), read fully. Null on failure.
     */
    static InputStream GetImage(Context context, SessionData session, String url) {
        // An empty or null url returns null without opening a connection.
        if (StringUtils.isEmpty(url))
            return null;
        HttpURLConnection connection = null;
        try {
            String baseUrl = getBaseUrl(session);
            // A relative url is resolved against the server address by java.net.URL rules, and an
            // absolute one replaces it; with no address known, a relative url makes URL throw,
            // which ends in null.
            URL imageUrl = baseUrl == null ? new URL(url) : new URL(new URL(baseUrl), url);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Any status other than 200 gives null, with no error body read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // The image is read fully into memory before the finally block disconnects, so the
            // returned stream still works after the connection is closed.
            return new ByteArrayInputStream(readAll(connection.getInputStream()));
        } catch (Exception e) {
            if (PaymentController.DEBUG)
                e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    static class Account {
        static APIAuthResult AuthAccount(Context context, SessionData session) {
            // Sends no fields of its own: post adds the session's credentials and the common
            // fields, and the answer carries the server's verdict.
            return post(session, "account/auth", new Params(), APIAuthResult.class);
        }
    }

    static class Payment {
        static APIPaymentActionResult submit(Context context, SessionData session, String transactionID,
                                             String currency, String description, BigDecimal amount, BigDecimal amountCashGot,
                                             String readerType, String readerData, ReaderInfo readerInfo, Integer linkedCardID,
                                             PaymentInputType inputType, boolean allowSwipeOverChip, String imagePath,
                                             String productCode, HashMap<String, String> productTextData,
                                             HashMap<String, String> productImageData, boolean singleStepEMV, JSONObject auxData,
                                             String acquirerCode, String receiptEmail, String receiptPhone, String extID,
                                             String extTranData, boolean suppressSignatureWaiting, boolean skipFiscalization,
                                             String fiscalRouteProfile) {
            // A single builder covers cash, card and linked-card payments: each argument left
            // null, such as linkedCardID, readerData or imagePath, simply leaves its field out.
            // Both amounts go as plain decimal text.
            Params params = new Params().put("TransactionID", transactionID).put("Currency", currency)
                    .put("Description", description).put("Amount", amount).put("AmountCashGot", amountCashGot)
                    .reader(readerType, readerData, readerInfo).put("LinkedCardID", linkedCardID)
                    .inputType(inputType).put("AllowSwipeOverChip", allowSwipeOverChip).imageFile("Image", imagePath)
                    .put("ProductCode", productCode).put("ProductData", productTextData).productImages(productImageData)
                    .put("SingleStepEMV", singleStepEMV).put("AuxData", auxData).put("AcquirerCode", acquirerCode)
                    .receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile);
            return post(session, "payment/submit", params, APIPaymentActionResult.class);
        }

        /**
         * A deferred payment: read earlier, sent now with its invoice and the time it was made.
         */
        static APIPaymentActionResult submitOffline(Context context, SessionData session, String transactionID, String invoice,
                                                    String currency, String description, BigDecimal amount, BigDecimal amountCashGot,
                                                    String readerType, String readerData, ReaderInfo readerInfo,
                                                    PaymentInputType inputType, boolean allowSwipeOverChip, String imagePath,
                                                    String productCode, HashMap<String, String> productTextData,
                                                    HashMap<String, String> productImageData, boolean singleStepEMV, JSONObject auxData,
                                                    String acquirerCode, String receiptEmail, String receiptPhone, String extID,
                                                    String extTranData, boolean suppressSignatureWaiting, boolean skipFiscalization,
                                                    String fiscalRouteProfile, Date created) {
            // The same fields as submit except LinkedCardID, plus Invoice and Created; Created is
            // sent as UTC text through put's Date branch.
            Params params = new Params().put("TransactionID", transactionID).put("Invoice", invoice).put("Currency", currency)
                    .put("Description", description).put("Amount", amount).put("AmountCashGot", amountCashGot)
                    .reader(readerType, readerData, readerInfo)
                    .inputType(inputType).put("AllowSwipeOverChip", allowSwipeOverChip).imageFile("Image", imagePath)
                    .put("ProductCode", productCode).put("ProductData", productTextData).productImages(productImageData)
                    .put("SingleStepEMV", singleStepEMV).put("AuxData", auxData).put("AcquirerCode", acquirerCode)
                    .receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile)
                    .put("Created", created);
            return post(session, "payment/offline", params, APIPaymentActionResult.class);
        }

        /**
         * A card operation carried out elsewhere (TTK terminal), found by its RRN and completed
         * with the receipt data.
         */
        static APIPaymentActionResult reSubmitByRRN(Context context, SessionData session, String rrn, String productCode,
                                                    HashMap<String, String> productTextData, HashMap<String, String> productImageData,
                                                    JSONObject auxData, String imagePath, String receiptEmail, String receiptPhone,
                                                    String extID, String extTranData, boolean suppressSignatureWaiting,
                                                    boolean skipFiscalization, String fiscalRouteProfile) {
            // No amount, currency or reader fields are sent; the RRN alone identifies the
            // operation being completed.
            Params params = new Params().put("RRN", rrn).put("ProductCode", productCode).put("ProductData", productTextData)
                    .productImages(productImageData).put("AuxData", auxData).imageFile("Image", imagePath)
                    .receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile);
            return post(session, "payment/resubmit", params, APIPaymentActionResult.class);
        }

        static APIResult adjust(Context context, SessionData session, String transactionID, String receiptEmail,
                                String receiptPhone, byte[] signature) {
            // The signature goes as a file part in multipart mode or as a base64 field in
            // URL-encoded mode; a null signature is left out.
            Params params = new Params().put("TransactionID", transactionID).receipt(receiptEmail, receiptPhone)
                    .file("Signature", signature);
            return post(session, "payment/adjust", params, APIResult.class);
        }

        static APISendMessageResult emvConfirm(Context context, SessionData session, String transactionID,
                                               ReaderListener.TransactionResult transactionResult, String emvData) {
            // A null transactionResult leaves EMVResult out; otherwise its getValue() is sent.
            Params params = new Params().put("TransactionID", transactionID)
                    .put("EMVResult", transactionResult == null ? null : transactionResult.getValue())
                    .put("EMVData", emvData);
            return post(session, "payment/emv/confirm", params, APISendMessageResult.class);
        }

        static APIResult submitFiscal(Context context, SessionData session, String transactionID, String printerID,
                                      int shift, int docID, String fdn, String fdm, String fs, Date fdt) {
            // Both submitFiscal overloads post to payment/fiscal and differ only in the fields
            // they send; fdt goes as UTC text.
            Params params = new Params().put("TransactionID", transactionID).put("PrinterID", printerID)
                    .put("Shift", shift).put("DocID", docID).put("FDN", fdn).put("FDM", fdm).put("FS", fs).put("FDT", fdt);
            return post(session, "payment/fiscal", params, APIResult.class);
        }

        static APIResult submitFiscal(Context context, SessionData session, String transactionID, String printerID,
                                      int shift, int cvc, int docID) {
            Params params = new Params().put("TransactionID", transactionID).put("PrinterID", printerID)
                    .put("Shift", shift).put("CVC", cvc).put("DocID", docID);
            return post(session, "payment/fiscal", params, APIResult.class);
        }

        static APITryGetPaymentStatusResult tryGetPaymentStatus(Context context, SessionData session, String transactionID) {
            // The status, fiscal-info and fiscalize calls all send only the transaction ID and
            // parse the same answer type.
            return post(session, "payment/status", new Params().put("TransactionID", transactionID), APITryGetPaymentStatusResult.class);
        }

        static APITryGetPaymentStatusResult tryGetFiscalInfo(Context context, SessionData session, String transactionID) {
            return post(session, "payment/fiscal/info", new Params().put("TransactionID", transactionID), APITryGetPaymentStatusResult.class);
        }

        static APITryGetPaymentStatusResult fiscalize(Context context, SessionData session, String transactionID) {
            return post(session, "payment/fiscalize", new Params().put("TransactionID", transactionID), APITryGetPaymentStatusResult.class);
        }

        static APIPrepareResult prepare(Context context, SessionData session, String productCode, Map<String, String> fields) {
            // The fields map travels as one text field named Fields holding a JSON object.
            return post(session, "payment/prepare", new Params().put("ProductCode", productCode).put("Fields", fields),
                    APIPrepareResult.class);
        }
    }

    static class Reverse {
        static APIPaymentActionResult submit(Context context, SessionData session, String transactionID, String readerType,
                                             String readerData, ReaderInfo readerInfo, boolean allowSwipeOverChip,
                                             PaymentInputType inputType, String action, boolean partial, BigDecimal amount,
                                             JSONObject auxData, String receiptEmail, String receiptPhone, String extID,
                                             String extTranData, boolean suppressSignatureWaiting, boolean skipFiscalization,
                                             String fiscalRouteProfile) {
            // Card-present reverse: action is sent exactly as given. Partial always goes out,
            // while Amount only goes out when it is non-null.
            Params params = new Params().put("TransactionID", transactionID).reader(readerType, readerData, readerInfo)
                    .put("AllowSwipeOverChip", allowSwipeOverChip).inputType(inputType).put("Action", action)
                    .put("Partial", partial).put("Amount", amount).put("AuxData", auxData).receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile);
            return post(session, "reverse/submit", params, APIPaymentActionResult.class);
        }

        static APIPaymentActionResult submitCNP(Context context, SessionData session, String transactionID, String action,
                                                boolean partial, BigDecimal amount, JSONObject auxData, String receiptEmail,
                                                String receiptPhone, String extID, String extTranData,
                                                boolean suppressSignatureWaiting, boolean skipFiscalization,
                                                String fiscalRouteProfile) {
            // Card-not-present reverse: the same fields as submit, but with no reader data, input
            // type or swipe flag.
            Params params = new Params().put("TransactionID", transactionID).put("Action", action).put("Partial", partial)
                    .put("Amount", amount).put("AuxData", auxData).receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile);
            return post(session, "reverse/cnp", params, APIPaymentActionResult.class);
        }

        /**
         * A reverse with no original transaction ID: the server finds the original from the card.
         */
        static APIPaymentActionResult submitOrphan(Context context, SessionData session, String readerType, String readerData,
                                                   ReaderInfo readerInfo, boolean allowSwipeOverChip, PaymentInputType inputType,
                                                   ReverseAction action, BigDecimal amount, String acquirerCode,
                                                   JSONObject auxData, String receiptEmail, String receiptPhone, String extID,
                                                   String extTranData, boolean suppressSignatureWaiting,
                                                   boolean skipFiscalization, String fiscalRouteProfile) {
            // Unlike submit and submitCNP, action arrives as an enum and is sent as its
            // getValue(); acquirerCode is sent here but not in the other reverses.
            Params params = new Params().reader(readerType, readerData, readerInfo).put("AllowSwipeOverChip", allowSwipeOverChip)
                    .inputType(inputType).put("Action", action == null ? null : action.getValue()).put("Amount", amount)
                    .put("AcquirerCode", acquirerCode).put("AuxData", auxData).receipt(receiptEmail, receiptPhone)
                    .ext(extID, extTranData, suppressSignatureWaiting, skipFiscalization, fiscalRouteProfile);
            return post(session, "reverse/orphan", params, APIPaymentActionResult.class);
        }

        static APIResult adjust(Context context, SessionData session, String transactionID, String receiptEmail,
                                String receiptPhone, byte[] signature) {
            Params params = new Params().put("TransactionID", transactionID).receipt(receiptEmail, receiptPhone)
                    .file("Signature", signature);
            return post(session, "reverse/adjust", params, APIResult.class);
        }
    }

    static class Schedule {
        /**
         * Fields shared by schedule/steps and schedule/submit. The double amount goes through
         * BigDecimal.valueOf, which uses its shortest decimal text, so 150.5 is sent as 150.5. The
         * int fields always go out, even when 0, and endType is sent by its enum name.
         */
        private static Params schedule(RegularRepeatType repeatType, double amount, int month, int quarterMonth, int day,
                                       int hour, int minute, Date startDate, Date endDate, int dayOfWeek,
                                       ArrayList<Date> arbitraryDays, int repeatCount, RegularEndType endType) {
            JSONArray days = null;
            // A null list sends no ArbitraryDays, while an empty list sends an empty JSON array.
            if (arbitraryDays != null) {
                days = new JSONArray();
                for (Date date : arbitraryDays)
                    days.put(formatDate(date));
            }
            return new Params().put("RepeatType", repeatType == null ? null : repeatType.getValue())
                    .put("Amount", BigDecimal.valueOf(amount)).put("Month", month).put("QuarterMonth", quarterMonth)
                    .put("Day", day).put("Hour", hour).put("Minute", minute).put("StartDate", startDate)
                    .put("EndDate", endDate).put("DayOfWeek", dayOfWeek).put("ArbitraryDays", days)
                    .put("RepeatCount", repeatCount).put("EndType", endType == null ? null : endType.name());
        }

        static class Step {
            static APIScheduleStepResult get(Context context, SessionData session, RegularRepeatType repeatType,
                                             double amount, int month, int quarterMonth, int day, int hour, int minute,
                                             Date startDate, Date endDate, int dayOfWeek, ArrayList<Date> arbitraryDays,
                                             int repeatCount, RegularEndType endType) {
                // Sends only the schedule fields, with no card, receipt or product data.
                return post(session, "schedule/steps", schedule(repeatType, amount, month, quarterMonth, day, hour, minute,
                        startDate, endDate, dayOfWeek, arbitraryDays, repeatCount, endType), APIScheduleStepResult.class);
            }
        }

        static APIScheduleSubmitResult submit(Context context, SessionData session, double amount, String description,
                                              PaymentInputType inputType, String readerType, String readerData,
                                              ReaderInfo readerInfo, String receiptEmail, String receiptPhone, String imagePath,
                                              RegularRepeatType repeatType, int month, int quarterMonth, int day, int hour,
                                              int minute, Date startDate, Date endDate, int dayOfWeek,
                                              ArrayList<Date> arbitraryDays, int repeatCount, RegularEndType endType,
                                              String productCode, HashMap<String, String> productTextData,
                                              HashMap<String, String> productImageData, String extID, String extTranData) {
            // Builds on the schedule fields and adds the description, card read, receipt, image
            // and product data to the same Params.
            Params params = schedule(repeatType, amount, month, quarterMonth, day, hour, minute, startDate, endDate,
                    dayOfWeek, arbitraryDays, repeatCount, endType)
                    .put("Description", description).inputType(inputType).reader(readerType, readerData, readerInfo)
                    .receipt(receiptEmail, receiptPhone).imageFile("Image", imagePath).put("ProductCode", productCode)
                    .put("ProductData", productTextData).productImages(productImageData)
                    .put("ExtID", extID).put("ExtTranData", extTranData);
            return post(session, "schedule/submit", params, APIScheduleSubmitResult.class);
        }

        static APIResult adjust(Context context, SessionData session, int regularID, byte[] signature) {
            // The signature is sent as in the payment adjust, keyed by RegularID instead of a
            // transaction ID.
            return post(session, "schedule/adjust", new Params().put("RegularID", regularID).file("Signature", signature),
                    APIResult.class);
        }
    }

    static class Report {
        /**
         * One page (from 1) of the account's transactions, newest first; filter narrows it by
         * TransactionID, Invoice, RRN or ExtID.
         */
        static APIGetHistoryResult getHistory(Context context, SessionData session, int page, Map<String, String> filter) {
            // Filter entries are added after Page, so a filter key named Page would replace it;
            // post adds its common fields later and would overwrite a filter key that matches one
            // of them.
            Params params = new Params().put("Page", page);
            if (filter != null)
                for (Map.Entry<String, String> entry : filter.entrySet())
                    params.put(entry.getKey(), entry.getValue());
            return post(session, "report/history", params, APIGetHistoryResult.class);
        }

        private static APIGetHistoryResult find(Context context, SessionData session, String key, String value) {
            HashMap<String, String> filter = new HashMap<>();
            // A null value is sent as an empty string rather than dropped, so the filter key
            // always reaches the server.
            filter.put(key, value == null ? "" : value);
            // Only the first page is requested, so a lookup returns no more matches than that page
            // holds.
            return getHistory(context, session, 1, filter);
        }

        static APIGetHistoryResult getTransactionByID(Context context, SessionData session, String transactionID) {
            return find(context, session, "TransactionID", transactionID);
        }

        static APIGetHistoryResult getTransactionByInvoice(Context context, SessionData session, String invoice) {
            return find(context, session, "Invoice", invoice);
        }

        static APIGetHistoryResult getTransactionByRRN(Context context, SessionData session, String rrn) {
            return find(context, session, "RRN", rrn);
        }

        static APIGetHistoryResult getTransactionByExtID(Context context, SessionData session, String extID) {
            return find(context, session, "ExtID", extID);
        }
    }

    static class LinkedCard {
        static APICreateLinkedCardResult Create(Context context, SessionData session, int posID, String readerType,
                                                String readerData, ReaderInfo readerInfo, PaymentInputType inputType,
                                                String acquirerCode) {
            // posID always goes out; the reader fields and input type carry the card to be linked.
            Params params = new Params().put("PosID", posID).reader(readerType, readerData, readerInfo).inputType(inputType)
                    .put("AcquirerCode", acquirerCode);
            return post(session, "linkedcard/create", params, APICreateLinkedCardResult.class);
        }

        static APIReadLinkedCardsResult Read(Context context, SessionData session, int posID) {
            // Only the PosID is sent; credentials come from post.
            return post(session, "linkedcard/read", new Params().put("PosID", posID), APIReadLinkedCardsResult.class);
        }

        static APIResult Delete(Context context, SessionData session, int cardID) {
            // Only the CardID is sent.
            return post(session, "linkedcard/delete", new Params().put("CardID", cardID), APIResult.class);
        }
    }

    static class Balance {
        static APIPaymentActionResult inquiry(Context context, SessionData session, String transactionID, String readerType,
                                              String readerData, ReaderInfo readerInfo, PaymentInputType inputType,
                                              String acquirerCode) {
            // Like a payment submit without amount or description: the transaction ID, the card
            // read and the acquirer.
            Params params = new Params().put("TransactionID", transactionID).reader(readerType, readerData, readerInfo)
                    .inputType(inputType).put("AcquirerCode", acquirerCode);
            return post(session, "balance/inquiry", params, APIPaymentActionResult.class);
        }
    }

    static class GiftCard {
        static APIPaymentActionResult activate(Context context, SessionData session, String transactionID, boolean active,
                                               double amount, String readerType, String readerData, ReaderInfo readerInfo,
                                               PaymentInputType inputType, String acquirerCode, String activationID) {
            // Active always goes out; amount is converted through BigDecimal.valueOf as the
            // schedule amount is, and null readerType, acquirerCode or activationID are left out.
            Params params = new Params().put("TransactionID", transactionID).put("Active", active)
                    .put("Amount", BigDecimal.valueOf(amount)).reader(readerType, readerData, readerInfo).inputType(inputType)
                    .put("AcquirerCode", acquirerCode).put("ActivationID", activationID);
            return post(session, "giftcard/activate", params, APIPaymentActionResult.class);
        }
    }

    static class Notification {
        static APIResult sendEmail(Context context, SessionData session, String email, String subject, String body,
                                   Map<String, byte[]> images) {
            // A null subject or body leaves that field out rather than sending it empty.
            Params params = new Params().put("To", email).put("Subject", subject).put("Body", body);
            if (images != null)
                for (Map.Entry<String, byte[]> image : images.entrySet())
                    params.file("Image_" + image.getKey(), image.getValue());
            return post(session, "notification/email", params, APIResult.class);
        }
    }

    /**
     * Answer of the EMV confirmation. IsCritical tells whether a failed confirmation voids the
     * payment; null when the server sends none.
     */
    public static class APISendMessageResult extends APIPaymentActionResult {
        public APISendMessageResult(JSONObject json) throws JSONException {
            super(json);
        }

        public Boolean isCritical() {
            try {
                // isNull is true both when the key is missing and when it holds JSON null, so both
                // give null; a value getBoolean cannot read also gives null through the catch.
                return getJSON().isNull("IsCritical") ? null : getJSON().getBoolean("IsCritical");
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The payments a schedule would make, as computed by the server, and their total.
     */
    public static class APIScheduleStepResult extends APIResult {
        /**
         * Cache filled by getSteps; transient keeps it out of Java serialization.
         */
        private transient ArrayList<ScheduleStep> mSteps;

        public APIScheduleStepResult(JSONObject json) throws JSONException {
            super(json);
        }

        /**
         * Parsed once and cached; null when the server sends no steps.
         */
        public ArrayList<ScheduleStep> getSteps() {
            // When parsing fails the cache stays null, so every later call tries parsing again.
            if (mSteps == null) {
                try {
                    JSONArray aSteps = getJSON().getJSONArray("Steps");
                    // Pre-sized to the array's length; a step that fails to parse discards the
                    // whole list.
                    mSteps = new ArrayList<>(aSteps.length());
                    for (int i = 0; i < aSteps.length(); i++)
                        mSteps.add(new ScheduleStep(aSteps.getJSONObject(i)));
                } catch (Exception e) {
                    mSteps = null;
                }
            }
            return mSteps;
        }

        public double getAmount() {
            // 0 when the answer has no Amount.
            return getDouble("Amount", 0d);
        }
    }

    public static class ScheduleStep extends AbstractEntity {
        public ScheduleStep(JSONObject json) {
            super(json);
        }

        public Date getDateTry() {
            // Null when DateTry is missing or does not match the UTC pattern of parseDate.
            return parseDate(getString("DateTry", null));
        }

        public double getAmount() {
            return getDouble("Amount", 0d);
        }
    }

    /**
     * Answer of a schedule creation: the transaction of the card read and the schedule made.
     */
    public static class APIScheduleSubmitResult extends APIPaymentActionResult {
        public APIScheduleSubmitResult(JSONObject json) throws JSONException {
            super(json);
        }

        public ScheduleItem getSchedule() {
            try {
                // Null when the answer has no Schedule object or it cannot be read.
                return new ScheduleItem(getJSON().getJSONObject("Schedule"));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
