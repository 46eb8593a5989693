/*
 * Checks MimeHeader reading a response head from a stream and writing a request head.
 */
package sellatix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class MimeHeaderTest {
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test public void readStopsAtTheBody() throws Exception {
        // read consumes the head only up to the blank line, leaving the body "42" in the stream;
        // without Content-Length the length reads as -1.
        InputStream is = in("HTTP/1.1 100 Continue\r\nContent-Length: 2\r\n\r\n42");
        MimeHeader mh = new MimeHeader();
        mh.read(is);
        assertEquals(100, mh.getResponseCode());
        assertEquals(2, mh.getContentLength());
        assertEquals('4', is.read());
        mh.read(in("HTTP/1.1 200 OK\r\n\r\n"));
        assertEquals(-1, mh.getContentLength());
        // Empty input, a line without an HTTP status, and a status line without a numeric code
        // must each throw IOException.
        String[] bad = {"", "garbage\r\n\r\n", "HTTP/1.1 OK\r\n\r\n"};
        for (int i = 0; i < bad.length; i++) {
            try {
                mh.read(in(bad[i]));
                fail(bad[i]);
            } catch (IOException e) {
            }
        }
    }

    @Test public void requestHeadIsWritten() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments are method, path, content type and length; each line ends in CRLF and a blank
        // line closes the head.
        new MimeHeader("POST", "/fs/x", "application/binary", 5).generateRequest(new PrintStream(out));
        assertEquals("POST /fs/x HTTP/1.1\r\nContent-Type: application/binary\r\n"
            + "Content-Length: 5\r\n\r\n", out.toString());
    }
}
