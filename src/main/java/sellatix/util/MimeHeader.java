package sellatix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * The head of an HTTP message: read from a stream (status line and header fields), or
 * generated as a request head.
 */
public class MimeHeader
{
    private String method;
    private String file;
    private Hashtable fields = new Hashtable();
    private int responseCode = -1;

    /**
     * A header to be filled by read(InputStream).
     */
    public MimeHeader()
    {
    }

    /**
     * A request header for generateRequest(PrintStream).
     */
    public MimeHeader(String method, String file, String contentType, long length)
    {
        this.method = method;
        this.file = file;
        fields.put("content-type", contentType);
        fields.put("content-length", Long.toString(length));
    }

    /**
     * Reads a status line and the header fields up to the empty line, and no further, so the
     * body stays in the stream.
     */
    public void read(InputStream is) throws IOException
    {
        fields.clear();
        responseCode = -1;
        String status = readLine(is);
        while (status != null && status.length() == 0)
            status = readLine(is);
        if (status == null)
            throw new IOException("No response header");
        int sp = status.indexOf(' ');
        if (!status.startsWith("HTTP/") || sp < 0)
            throw new IOException("Bad status line: " + status);
        String rest = status.substring(sp + 1).trim();
        int end = rest.indexOf(' ');
        try
        {
            responseCode = Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Bad status line: " + status);
        }
        String line;
        while ((line = readLine(is)) != null && line.length() > 0)
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                fields.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
    }

    private static String readLine(InputStream is) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = is.read()) != -1 && c != '\n')
        {
            if (c != '\r')
                sb.append((char)c);
        }
        if (c == -1 && sb.length() == 0)
            return null;
        return sb.toString();
    }

    /**
     * Writes the request line and header fields, ending with the empty line.
     */
    public void generateRequest(PrintStream ps)
    {
        ps.print(method + " " + file + " HTTP/1.1\r\n");
        ps.print("Content-Type: " + fields.get("content-type") + "\r\n");
        ps.print("Content-Length: " + fields.get("content-length") + "\r\n");
        ps.print("\r\n");
        ps.flush();
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * @return the Content-Length field, or -1 if there is none.
     */
    public int getContentLength()
    {
        String length = (String)fields.get("content-length");
        if (length == null)
            return -1;
        try
        {
            return Integer.parseInt(length);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public String toString()
    {
        return "MimeHeader code=" + responseCode + " " + fields;
    }
}
