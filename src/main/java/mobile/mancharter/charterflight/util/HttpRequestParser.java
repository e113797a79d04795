package mobile.mancharter.charterflight.util;

/**
 * Checks an HTTP message held as text (a start line, "Name: value" header lines, a blank line,
 * then the body) and keeps its body. clientcomet reads the push server's reply this way.
 */
public class HttpRequestParser {

    private String messageBody = "";

    /** Thrown when the text is not an HTTP message. */
    public static class HttpFormatException extends Exception {
        public HttpFormatException(String message) {
            super(message);
        }
    }

    /**
     * The start line must be a status line ("HTTP/1.0 200 OK") or a request line
     * ("POST / HTTP/1.0"), each header line must hold a name and a colon, and a blank line must end
     * the headers. The body is the rest, its lines joined by CRLF without a final line break.
     */
    public void parseRequest(String message) throws HttpFormatException {
        if (message == null) {
            throw new HttpFormatException("no message");
        }
        // every line ends with a line break, so the last one does not start another line
        String[] lines = message.replaceFirst("\r?\n\\z", "").split("\r?\n", -1);
        String startLine = lines[0];
        String[] parts = startLine.split(" ", 3);
        boolean statusLine = parts.length >= 2 && parts[0].matches("HTTP/\\d\\.\\d") && parts[1].matches("\\d{3}");
        boolean requestLine = parts.length == 3 && parts[0].matches("[A-Za-z]+") && parts[2].matches("HTTP/\\d\\.\\d");
        if (!statusLine && !requestLine) {
            throw new HttpFormatException("bad start line: " + startLine);
        }
        int i = 1;
        for (; i < lines.length && lines[i].length() > 0; i++) {
            if (lines[i].indexOf(':') <= 0) {
                throw new HttpFormatException("bad header line: " + lines[i]);
            }
        }
        if (i >= lines.length) {
            throw new HttpFormatException("no blank line after the headers");
        }
        StringBuilder body = new StringBuilder();
        for (int j = i + 1; j < lines.length; j++) {
            if (j > i + 1) {
                body.append("\r\n");
            }
            body.append(lines[j]);
        }
        messageBody = body.toString();
    }

    public String getMessageBody() {
        return messageBody;
    }
}
