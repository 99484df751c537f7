// Stand-in support code (not the real eKYC backend): reads a multipart/form-data body as the SDK's HttpRequest writes it.
package stubs.ekycserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields and file parts of one multipart/form-data body. */
public class Multipart {

    /** Plain fields, by name, in the order sent. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts' bytes, by part name, in the order sent. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** File parts' file names, by part name. */
    public final Map<String, String> fileNames = new LinkedHashMap<>();

    /** Content-Type header value → its boundary, or null when it has none. */
    static String boundaryOf(String contentType) {
        if (contentType == null) return null;
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.startsWith("boundary=")) return p.substring("boundary=".length()).replace("\"", "");
        }
        return null;
    }

    /** Splits body at "--boundary" lines; each part is headers, a blank line, then the content up to CRLF. */
    static Multipart parse(byte[] body, String boundary) {
        Multipart result = new Multipart();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipCrlf(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            readPart(result, body, start, end);
            pos = next;
        }
        return result;
    }

    private static void readPart(Multipart result, byte[] body, int start, int end) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, blank, start);
        if (headerEnd < 0 || headerEnd > end) return;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        int contentStart = headerEnd + blank.length;
        byte[] content = new byte[Math.max(0, end - contentStart)];
        System.arraycopy(body, contentStart, content, 0, content.length);
        String name = attribute(headers, "name");
        String fileName = attribute(headers, "filename");
        if (name == null) return;
        if (fileName != null) {
            result.files.put(name, content);
            result.fileNames.put(name, fileName);
        } else {
            result.fields.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.substring(line.indexOf(':') + 1).split(";")) {
                String p = piece.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') return i + 2;
        return i;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
