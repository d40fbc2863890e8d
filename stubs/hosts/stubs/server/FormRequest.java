/*
 * Part of the stand-in for the processing server (not the real server): one request's form
 * fields and file parts, read from a multipart/form-data or an application/x-www-form-urlencoded
 * body. In the url-encoded form the file parts arrive as base64 text and are decoded here.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FormRequest {
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final String encoding;

    static boolean isFileName(String name) {
        return name.equals("Signature") || name.equals("Image") || name.startsWith("Image_") || name.startsWith("ProductImage_");
    }

    FormRequest(String contentType, InputStream body) throws IOException {
        byte[] data = readAll(body);
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            encoding = "multipart/form-data";
            parseMultipart(data, contentType.substring(contentType.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").trim());
        } else {
            encoding = "application/x-www-form-urlencoded";
            for (String pair : new String(data, StandardCharsets.US_ASCII).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (isFileName(name))
                    files.put(name, Base64.getMimeDecoder().decode(value));
                else
                    fields.put(name, value);
            }
        }
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Parts lie between "--boundary" lines; each has headers, a blank line and its content. */
    private void parseMultipart(byte[] data, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int next = indexOf(data, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), start);
            int headersEnd = indexOf(data, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null)
                    files.put(name, content);
                else
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    String get(String name) {
        String value = fields.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    String require(String name) {
        String value = get(name);
        if (value == null) throw new ApiError(400, "Missing parameter " + name);
        return value;
    }

    int integer(String name, int defaultValue) {
        try {
            return get(name) == null ? defaultValue : Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Invalid parameter " + name);
        }
    }

    BigDecimal decimal(String name) {
        try {
            return get(name) == null ? null : new BigDecimal(get(name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Invalid parameter " + name);
        }
    }

    boolean bool(String name) {
        return "true".equalsIgnoreCase(get(name));
    }

    JSONObject json(String name) {
        try {
            return get(name) == null ? null : new JSONObject(get(name));
        } catch (Exception e) {
            throw new ApiError(400, "Invalid parameter " + name);
        }
    }

    JSONArray jsonArray(String name) {
        try {
            return get(name) == null ? null : new JSONArray(get(name));
        } catch (Exception e) {
            throw new ApiError(400, "Invalid parameter " + name);
        }
    }

    /** An error reply: {"Result": {"Error": {"Code", "Message"}}}. */
    static final class ApiError extends RuntimeException {
        final int code;
        final JSONObject result;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, JSONObject result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }
}
