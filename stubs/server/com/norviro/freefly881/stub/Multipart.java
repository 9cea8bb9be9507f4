// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. A small multipart/form-data reader for the app's uploads (profile image,
// scheduled voice mail, greeting). Binary-safe: part bodies are kept as bytes.
package com.norviro.freefly881.stub;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern PARAM = Pattern.compile(";\\s*([\\w*-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] BLANK_LINE = {'\r', '\n', '\r', '\n'};

    /** One part: a text field when fileName is null, otherwise an uploaded file. */
    record Part(String name, String fileName, String contentType, byte[] data) {
        String text() {
            String cs = param(contentType, "charset");
            Charset charset = StandardCharsets.UTF_8;
            try {
                if (cs != null) charset = Charset.forName(cs);
            } catch (RuntimeException ignored) {
                // unknown charset name: keep UTF-8
            }
            return new String(data, charset);
        }
    }

    private Multipart() { }

    /** Reads a parameter such as boundary or charset from a header value; null when absent. */
    static String param(String headerValue, String name) {
        if (headerValue == null) return null;
        Matcher m = PARAM.matcher(headerValue);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) return m.group(2) != null ? m.group(2) : m.group(3);
        }
        return null;
    }

    static List<Part> parse(String contentType, byte[] body) throws ApiError {
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) throw new ApiError(ApiError.BAD_INPUT, "Multipart boundary missing");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new ApiError(ApiError.BAD_INPUT, "Multipart body without boundary");
        pos += delimiter.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int lineEnd = indexOf(body, CRLF, pos);
            if (lineEnd < 0) break;
            int headerStart = lineEnd + 2;
            int headerEnd = startsWith(body, CRLF, headerStart) ? headerStart - 2 : indexOf(body, BLANK_LINE, headerStart);
            if (headerEnd < 0) throw new ApiError(ApiError.BAD_INPUT, "Malformed multipart headers");
            Map<String, String> headers = headers(new String(body, headerStart, Math.max(0, headerEnd - headerStart), StandardCharsets.UTF_8));
            int dataStart = headerEnd + 4;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) throw new ApiError(ApiError.BAD_INPUT, "Unterminated multipart part");
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String disposition = headers.get("content-disposition");
            String name = param(disposition, "name");
            if (name != null) parts.add(new Part(name, param(disposition, "filename"), headers.get("content-type"), data));
            pos = dataEnd + nextDelimiter.length;
        }
        return parts;
    }

    private static Map<String, String> headers(String block) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : block.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static boolean startsWith(byte[] data, byte[] prefix, int from) {
        if (from + prefix.length > data.length) return false;
        for (int i = 0; i < prefix.length; i++) if (data[from + i] != prefix[i]) return false;
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            if (startsWith(data, pattern, i)) return i;
        }
        return -1;
    }
}
