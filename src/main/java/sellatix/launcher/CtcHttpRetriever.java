/*
 * Fetches short text replies from a device's HTTP server and streams larger downloads and uploads,
 * turning each reply into a result code or an IOException. The static text queries build a URL
 * from a host and a path and pass through getContentFrom. That method serves replies from a
 * one-minute cache keyed by URL, and on a miss it runs fetches one at a time per host through a
 * reference-counted lock. The instance transferContent methods copy bytes between the connection
 * and a caller's stream while advancing a DownloadState. They add database, session and Basic
 * authorization headers parsed from the login string, and abort stops them between reads. Every
 * connection is opened through ctcURL, and final codes pass through getExpectedErrorCode.
 */
package sellatix.launcher;

import sellatix.util.CtcHttpURLConnection;
import sellatix.util.CtcURLStreamHandler;
import sellatix.util.KDebug;
import sellatix.util.MimeHeader;
import sellatix.version.VersionFormatEnum;
import sellatix.version.VersionFormatFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import java.util.Base64;

/**
 * Provides HTTP-based retrieval and transfer functionality
 */
public class CtcHttpRetriever {

    /**
     * Passed to setSoTimeout on the upload connection once its body is flushed, and on the
     * activation connection before its reply is read.
     */
    private static final int _responseTimeout = 0;
    /**
     * Reply cache mapping URL to TimedEntry; every read and write synchronizes on the map itself,
     * and invalidate clears it per host.
     */
    private static final HashMap _contents = new HashMap();
    /**
     * Maps a host name to the RefCount that both counts the callers fetching from that host and
     * serves as that host's lock; always accessed while holding this map's monitor.
     */
    private static final HashMap _retrievers = new HashMap();
    private static String firewallProps = System.getProperty("ctc.firewall.enable");
    /**
     * A missing property counts as enabled; any value other than exactly "true" disables it.
     */
    private static boolean firewallEnable = firewallProps == null || firewallProps.equals("true");

    /**
     * Passing DONOTCARE to getPMStats leaves the history segment out of the URL; otherwise
     * 15-minute history must lie in MINHIST..MAX15HIST and day history in MINHIST..MAXDAYHIST.
     */
    public static final int DONOTCARE = -1;
    public static final int MINHIST = 0;
    public static final int MAX15HIST = 32;
    public static final int MAXDAYHIST = 1;

    /* Use the Java HTTP proxy setup by default */
    private static boolean _useProxy = true;

    /**
     * Volatile so that abort called on another thread is seen by the read loops of a transfer on
     * this instance; it is never reset, so later transfers on an aborted instance stop at their
     * first check.
     */
    private volatile boolean aborted = false;

    private static final Debug db = new Debug("CtcHttpRetriever");

    /**
     * Drops every cached reply whose URL host equals the given string exactly, so the next query
     * for that host goes to the network instead of waiting out the one-minute expiry.
     */
    public static void invalidate(String host) {
        synchronized (_contents) {
            Iterator it = _contents.keySet().iterator();
            while (it.hasNext()) {
                URL url = (URL)it.next();
                if (url.getHost().equals(host)) {
                    // Removing through the iterator lets entries go while the key set is being
                    // walked.
                    it.remove();
                }
            }
        }
    }

    /**
     * Cached like every getContentFrom reply, so the text may be up to a minute old.
     */
    public static String getSwVersion(String host) throws IOException, MalformedURLException {
        URL url = new URL("http://" + host  + "/getSwVersion");
        return getContentFrom(url);
    }

    public static String getApiVersion(String host) throws IOException, MalformedURLException {
        String content;
        try {
            URL url = new URL("http://" + host + "/getApiVersion");
            // Any IOException from this query, including a 404 surfaced as FileNotFoundException,
            // falls back to the software version query.
            content = getContentFrom(url);
        }
        catch (IOException e) {
            // fall back to the getSwVersion call in this case
            content = getSwVersion(host);
        }
        return content;
    }

    public static String getFullSwVersion(String host) throws IOException, MalformedURLException {
        // Same path as getSwVersion, so both calls share one cache entry for a given host.
        URL url = new URL("http://" + host + "/getSwVersion");
        return getContentFrom(url);
    }

    public static String getNeType(String host) throws IOException, MalformedURLException {
        URL url = new URL("http://" + host + "/getNeType");
        String content;
        try {
            content = getContentFrom(url);
            // work around obnoxious spaces in the reply
            int spaceIndex = content.lastIndexOf(" ");
            if (spaceIndex > 0) {
                content = content.substring(spaceIndex+1);
            }
        }
        catch (FileNotFoundException ex) {
            // getNeType is not implemented; assume 15xxx
            content = "15454";
            if (db.on()) {
                db.printStackTrace(ex);
            }
        }
        catch (IOException ex) {
            // versions from 2.3 on implement getNeType, so
            // rethrow this exception for them
            String versionInfo = getSwVersion(host);
            // version returns strings shaped like "02.30" that compare by characters, so "02.40"
            // counts as new and "02.20" as old; an unparseable version yields "99.99" and the
            // exception is rethrown.
            boolean isNew = version(versionInfo).compareTo("02.30") >= 0 ;
            if (isNew) {
                throw ex;
            }
            else {
                // older versions are 15xxx
                content = "15454";
                if (db.on()) {
                    db.printStackTrace(ex);
                }
            }
        }
        return content;
    }

    public static String getLegalDisclaimer(String host) throws IOException, MalformedURLException {
        URL url = new URL("http://" + host + "/getLegalDisclaimer");
        return getContentFrom(url);
    }

    public static String getPMStats(String host, Interval interval, int history,String login) throws IOException, MalformedURLException {
        StringBuffer pmURL = new StringBuffer("http://" + host + "/pm/");
        Integer hist = new Integer(history);
        if (interval != null) {
            pmURL.append(interval.toString()).append("/");
            if (history != DONOTCARE) {
                // Only the two known interval values append a history number; any other value
                // leaves the URL ending at the interval name.
                switch (interval.value()) {
                    case Interval._PM15MIN:
                        // For example, history 33 with the 15-minute interval throws here before
                        // any connection is opened.
                        if (history < MINHIST || history > MAX15HIST) {
                            throw new IllegalArgumentException("15Minute PM history value out of range(0-32)");
                        }
                        pmURL.append(hist.toString());
                        break;
                    case Interval._PMDAY:
                        if (history < MINHIST || history > MAXDAYHIST) {
                            throw new IllegalArgumentException("Day PM history value out of range(0,1)");
                        }
                        pmURL.append(hist.toString());
                        break;
                    default:
                }
            }
        }

        URL url = new URL(pmURL.toString());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DownloadState dls = new DownloadState("getPMStats");
        CtcHttpRetriever retriever = new CtcHttpRetriever();
        // throwException is false, so a failing getInputStream does not escape directly and the
        // response code is read afterwards instead.
        int errcode = retriever.transferContent(url, null, login, os, dls, false);
        if (errcode != HttpURLConnection.HTTP_OK) {
            // A non-OK code comes back as its decimal text, for example "401", in place of the
            // body.
            return (new Integer(errcode)).toString();
        }

        // transferContent closed os in its finally block, but closing a ByteArrayOutputStream has
        // no effect, so its bytes are still readable; they are decoded with the platform default
        // charset.
        return os.toString();
    }

    /**
     * Sets the process-wide flag returned by useProxy(); it starts as true.
     */
    public static void useProxy(boolean flag) {
        _useProxy = flag;
    }

    public static boolean useProxy() {
        return _useProxy;
    }

    /**
     * Only "http" URLs are rebuilt with CtcURLStreamHandler, keeping host, port and file (path
     * plus query); any other protocol is returned unchanged and opens with its default handler.
     */
    private static URL ctcURL(URL url) throws IOException, MalformedURLException {
        String protocol = url.getProtocol();

        if (protocol.equals("http")) {
            return new URL(protocol, url.getHost(), url.getPort(), url.getFile(), new CtcURLStreamHandler());
        }

        return url;
    }

    public static String getIOR(String host, String ior) throws IOException, MalformedURLException {
        // The ior argument is appended as the path, so it may contain slashes for nested paths.
        URL url = new URL("http://" + host + "/" + ior);
        String content = null;

        try {
            content = getContentFrom(url);

            // work around obnoxious leading spaces
            int iorIndex = content.indexOf("IOR:");
            // Removes any text before "IOR:", so "  IOR:0A1B" becomes "IOR:0A1B"; a reply without
            // "IOR:" is returned whole.
            if (iorIndex > 0) {
                content = content.substring(iorIndex);
            }
        }
        catch (FileNotFoundException ex) {
            // don't return a content -- make this look to the caller as if it were turned off
            content = null;
            if (db.on()) {
                db.printStackTrace(ex);
            }
        }
        return content;
    }

    /**
     * With a positive length it reads at most that many bytes, stopping early at end of stream;
     * with zero or a negative length it reads until end of stream. The result is decoded with the
     * platform default charset.
     */
    private static String readBody(InputStream is, long length) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        if (length > 0) {
            // read all the bytes requested
            while (true) {
                if (length <= 0) {
                    break;
                }
                // Caps each read at the bytes still owed, so for length 2500 the reads ask for
                // 1024, 1024 and 452. Later replies sharing the stream, as in the upload dialogue,
                // are therefore left unread.
                int bytesToRead = (buf.length < length ? buf.length : (int)length);

                // read the next chunk
                int bytesRead = is.read(buf, 0, bytesToRead);
                if (bytesRead == -1) {
                    break;
                }
                else {
                    length -= bytesRead;
                    baos.write(buf, 0, bytesRead);
                }
            }
        }
        else {
            while (true) {
                int bytesRead = is.read(buf, 0, buf.length);
                if (bytesRead == -1) {
                    break;
                }
                else {
                    baos.write(buf, 0, bytesRead);
                }
            }
        }
        String body = baos.toString();
        baos.close();
        if (db.on()) {
            db.println("content => " + body);
        }
        return body;
    }

    /**
     * Returns null both for a missing entry and for an expired one; an expired entry stays in the
     * map until a new fetch overwrites it.
     */
    private static TimedEntry getCachedContent(URL url) {
        synchronized (_contents) {
            TimedEntry te = (TimedEntry) _contents.get(url);
            if (te != null) {
                if (te.expired()) {
                    te = null;
                }
                else if (db.on()) {
                    db.println("using cache for " + url + " content => " + te.value());
                }
            }
            return te;
        }
    }

    /**
     * Serves from cache when possible; otherwise it takes the host's RefCount lock and checks the
     * cache again, so callers queued behind a fetch reuse its reply. Fetches for different hosts
     * run in parallel; fetches for one host run one at a time, even for different URLs.
     */
    private static String getContentFrom(URL url) throws IOException {
        if (db.on()) {
            db.println("CtcHttpRetriever.getContentFrom() entered");
        }
        TimedEntry te = getCachedContent(url);
        if (te == null) {

            String host = url.getHost();
            RefCount count = null;

            if (db.on()) {
                db.println("CtcHttpRetriever.getContentFrom() locking");
            }
            synchronized (_retrievers) {
                // Get-or-create under the map lock guarantees that concurrent callers for one host
                // lock the same RefCount object.
                if ((count = (RefCount) _retrievers.get(host)) == null) {
                    count = new RefCount();
                    _retrievers.put(host, count);
                }
                // Counting the caller before releasing the map lock keeps the finally block from
                // removing an entry that another thread is about to lock.
                count.reference();
            }

            try {
                synchronized (count) {
                    // A thread that waited on the host lock usually finds the reply just cached by
                    // the thread ahead of it.
                    if ((te = getCachedContent(url)) == null) {

                        if (db.on()) {
                            db.println("getContentFrom(" + url + ")");
                        }

                        // open the connection to the HTTP server
                        HttpURLConnection c = (HttpURLConnection)ctcURL(url).openConnection();

                        // Reading the response code also sends the request.
                        ErrorInfo ei = getErrorInfo(c);

                        if (ei.code() == HttpURLConnection.HTTP_OK) {
                            // read all the metadata, and then the data
                            String content = readBody(c.getInputStream(), -1);
                            te = new TimedEntry(content);
                            synchronized (_contents) {
                                // Only 200 replies are cached; error replies are retried on every
                                // call.
                                _contents.put(url, te);
                            }
                        }
                        else {
                            // a 404 is a FileNotFoundException, as getResponseCode threw it on old JREs
                            throw (ei.code() == HttpURLConnection.HTTP_NOT_FOUND) ? new FileNotFoundException(url.toString()) : new IOException(ei.msg());
                        }
                    }
                }
            }
            finally {
                synchronized (_retrievers) {
                    // The last caller for a host removes its entry, and a later caller creates a
                    // fresh RefCount.
                    if (count.dereference() == 0) {
                        _retrievers.remove(host);
                    }
                }
            }
        }

        // te is non-null here, because every path that leaves it null throws first.
        return te.value();
    }

    public void transferContent(URL url, String filename, DownloadState ds) throws FileNotFoundException, IOException, MalformedURLException {
        // The file is created or truncated before the request is sent and is closed by
        // transferContent; no login is sent.
        transferContent(url, null, new FileOutputStream(filename), ds);
    }

    public void transferContent(URL url, Class filterClass, String filename, DownloadState ds) throws FileNotFoundException, IOException, MalformedURLException {
        // No login is sent, so the progress maximum is set only when the server reports a content
        // length.
        transferContent(url, filterClass, null, new FileOutputStream(filename), ds);
    }

    public int transferContent(URL url,  String login, OutputStream os, DownloadState ds) throws FileNotFoundException, IOException, MalformedURLException {
        return transferContent(url, null, login, os, ds);
    }

    /**
     * A login such as "|abc1|user:pw" sends X-ONS-SESSION abc1 and Basic credentials for
     * "user:pw". Without a closing bar the whole string, bar included, is encoded. A null login
     * adds no headers. The bytes use the platform default charset.
     */
    private void setAuthorization(URLConnection c, String login) {
        if (login != null) {
            // a leading |session| prefix carries a session id
            String sessionId = null;
            if (login.startsWith("|")) {
                int idx = login.indexOf("|", 1);
                if (idx != -1) {
                    sessionId = login.substring(1, idx);
                    login = login.substring(idx+1);
                }
            }

            if (sessionId != null) {
                c.setRequestProperty("X-ONS-SESSION", sessionId);
            }
            c.setRequestProperty("AUTHORIZATION", "Basic "+Base64.getEncoder().encodeToString(login.getBytes()));
        }
    }

    public int transferContent(URL url, Class filterClass, String login, OutputStream os, DownloadState ds) throws FileNotFoundException, IOException, MalformedURLException {
        // Errors opening the input stream are rethrown rather than turned into a code.
        return transferContent(url, filterClass, login, os, ds, true);
    }

    /**
     * Downloads url into os with optional filtering and progress, returning HTTP_OK, one of the
     * codes listed in getExpectedErrorCode, or throwing. os and the input stream are always closed
     * on exit, so callers must not reuse os afterwards.
     */
    public int transferContent(URL url, Class filterClass, String login, OutputStream os, DownloadState ds, boolean throwException) throws FileNotFoundException, IOException, MalformedURLException
    {
        InputStream is = null;
        byte[] buf = new byte[1024];
        int nread = 0;
        // Factor applied to the content length when setting the progress maximum; it becomes 4
        // once a filter wraps the stream.
        int multiple = 1;

        ErrorInfo ei = new ErrorInfo(HttpURLConnection.HTTP_OK, null);

        try {
            // open the connection to the HTTP server
            URLConnection c = ctcURL(url).openConnection();

            // setDefaultUseCaches changes the default for URLConnections created later as well as
            // this one.
            c.setDefaultUseCaches(false);

            // a login of the form prefix?database?rest sends the database
            // name in a header and keeps prefix + rest as the login
            login = setDbTypes(c, login);

            // Runs after setDbTypes, so "|s1|user?db1?:pw" first sends database db1 and becomes
            // "|s1|user:pw", then sends session s1 and credentials for "user:pw".
            setAuthorization(c, login);

            if (filterClass != null) {
                // instantiate the special-filter object for this transferContent...

                // filters must take an input stream as the only argument to their constructor

                try {
                    Class[] ctorArgsClasses = new Class[1];
                    Object[] ctorArgs       = new Object[1];

                    ctorArgsClasses[0] = InputStream.class;
                    // Calling getInputStream sends the request; an IOException here is not caught
                    // by the reflection handlers below and propagates even when throwException is
                    // false.
                    ctorArgs[0]        = c.getInputStream();

                    // getDeclaredConstructor matches only a constructor declared with exactly one
                    // InputStream parameter; a constructor taking a subtype or a superclass is not
                    // found.
                    Constructor filterCtor = filterClass.getDeclaredConstructor(ctorArgsClasses);
                    is = (InputStream)filterCtor.newInstance(ctorArgs);

                    multiple = 4;
                }
                catch (NoSuchMethodException nsmEx) {
                    throw new IOException("Caught NoSuchMethodException creating " + filterClass.getName() + " as an InputStream");
                }
                catch (InvocationTargetException itEx) {
                    throw new IOException("Caught InvocationTargetException creating " + filterClass.getName() + " as an InputStream");
                }
                catch (InstantiationException iEx) {
                    throw new IOException("Caught InstantiationException creating " + filterClass.getName() + " as an InputStream");
                }
                catch (IllegalAccessException iaEx) {
                    throw new IOException("Caught IllegalAccessException creating " + filterClass.getName() + " as an InputStream");
                }
            }
            else {
                // no filter -- just try to get the normal InputStream
                try {
                    is = c.getInputStream();
                }
                catch (FileNotFoundException fnfEx) {
                    // replace the generic FileNotFoundException with a clearer message
                    throw new FileNotFoundException("Cannot get input stream for URL.");
                }
                catch (IOException ioe) {
                    // With throwException false the failure is swallowed and is stays null,
                    // leaving the response code below to decide the result.
                    if (throwException)
                        throw ioe;
                }
            }

            // see if we have something other than 200 OK in the response (e.g., 401)
            if (c instanceof HttpURLConnection) {
                // For a non-HTTP connection ei keeps its initial OK code.
                ei = getErrorInfo((HttpURLConnection)c);
            }

            if (ei.code() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length.
                long lb = c.getContentLength();

                if (lb > 0) {
                    // For example, a 10000-byte filtered download sets the maximum to 40000.
                    ds.setMaximum(lb*multiple);
                }
                else if (login != null) {
                    // guess at how big the file might be
                    ds.setMaximum(1024*250);
                }


                nread = is.read(buf, 0, buf.length);

                // Stops at end of stream or at abort; abort is checked before each chunk is
                // written.
                while (!aborted()) {
                    if (nread <= 0) {
                        break;
                    }

                    ds.doStep(nread);           // advance progress by the number of bytes read

                    os.write(buf, 0, nread);

                    // try to read some more
                    nread = is.read(buf, 0, buf.length);
                }

                //
                // make sure progress goes to 100%
                //
                if (!aborted()) {
                    if (login != null) {
                        // A non-zero return from doFinalStep(lb) is reported as
                        // INCOMPLETE_TRANSFER instead of OK.
                        int rc = ds.doFinalStep(lb);
                        if (rc != 0) {
                            ei = new ErrorInfo(INCOMPLETE_TRANSFER, null);
                        }
                    }
                    else {
                        ds.doFinalStep();
                    }
                }
            }

            // A code not listed in getExpectedErrorCode, such as 404, ends in an IOException
            // carrying the reply text.
            return getExpectedErrorCode(ei);
        }
        finally {
            if (os != null) {
                // The caller's stream is closed even when the transfer throws.
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * For example "admin?db2?:secret" sends X-ONS-DATABASE db2 and returns "admin:secret". A value
     * with fewer than two question marks, or a null value, is returned unchanged and no header is
     * set.
     */
    private String setDbTypes(URLConnection c, String value) {
        // a value of the form prefix?database?rest sends the database
        // name in a header and returns prefix + rest
        String retval = value;
        if (value != null) {
            int qidx = value.indexOf("?");
            if (qidx != -1) {
                int qidx2 = value.indexOf("?", qidx+1);
                if (qidx2 != -1) {
                    c.setRequestProperty("X-ONS-DATABASE", value.substring(qidx+1, qidx2));
                    retval = value.substring(0, qidx) + value.substring(qidx2+1);
                }
            }
        }

        return retval;
    }

    /**
     * Uploads length bytes from is by POST with Expect 100-continue. It writes a MimeHeader and
     * the data through the connection's PrintStream, then reads replies from its input stream. A
     * 100 reply after the data starts a second phase that counts further 100 replies as progress
     * steps. is must be non-null, because it is closed on every exit.
     */
    public int transferContent(URL url, String login, InputStream is, long length, DownloadState ds) throws IOException {
        OutputStream os = null;
        InputStream fis = null;
        PrintStream pw = null;

        ErrorInfo ei = new ErrorInfo(HttpURLConnection.HTTP_OK, null);

        // total length reported for the first copy
        long lengthFromStby = length;

        try {
            URL urlObj = ctcURL(url);

            // The cast needs an http URL, so that ctcURL supplies CtcURLStreamHandler.
            CtcHttpURLConnection c = (CtcHttpURLConnection)urlObj.openConnection();

            c.setRequestMethod("POST");
            c.setRequestProperty("Expect", "100-continue");

            login = setDbTypes(c, login);

            setAuthorization(c, login);
            c.setDoOutput(true);
            os = c.getOutputStream();

            // Either 100 Continue or 200 lets the body be sent; any other code skips straight to
            // the final mapping.
            ei = getErrorInfo(c);

            if ((ei.code() == 100) || (ei.code() == HttpURLConnection.HTTP_OK)) {
                byte[] buf = new byte[1024];
                int nread = 0;

                fis = c.getInputStream();

                pw = c.getPrintStream();

                // send a MIME header ahead of the data
                //
                MimeHeader mh = new MimeHeader ("POST", urlObj.getFile(), "application/binary", length);
                // The header declares the full length before any data bytes are sent.
                mh.generateRequest(pw);

                // Do the first-level copy from the client's area to us
                //
                ds.setMaximum(lengthFromStby);

                while (length > 0) {
                    if (length < buf.length) {
                        // Never asks for more than the bytes still owed, so bytes after the
                        // declared length in is are left unread.
                        nread = is.read(buf, 0, (int)length);
                    }
                    else {
                        nread = is.read(buf, 0, buf.length);
                    }
                    if (nread < 0) {
                        // For example, a declared length of 5000 with a stream ending after 4000
                        // bytes throws here with 1000 bytes remaining.
                        throw new IOException("input ended " + length + " bytes before its declared length");
                    }

                    pw.write(buf, 0, nread);

                    // see if we've encountered an error...
                    if (pw.checkError()) {
                        // A write error means the device has replied; its header and any error
                        // body are read into ei.
                        ei = getErrorInfo(mh, fis);
                    }

                    // Bytes waiting on the reply stream mean the device answered before the body
                    // was complete, so sending stops early; the last chunk is then not counted in
                    // progress or length.
                    if (aborted() || fis.available() > 0) {
                        break;
                    }

                    length -= nread;
                    ds.doStep(nread);
                }

                // flush out the POST to the STB
                //
                pw.flush();
                //reset the time-out
                c.setSoTimeout(_responseTimeout);

                // Now that the first copy from client to us is complete, wait for the echo
                // back from the STB itself
                //
                ei = getErrorInfo(mh, fis);

                // Continues only if not aborted and the reply after the body is 200 or 100.
                if (!aborted() && ((ei.code() == HttpURLConnection.HTTP_OK) || (ei.code() == 100))) {

                    // Finishes the first phase against the length declared at the start.
                    if (ds.doFinalStep(lengthFromStby) != 0) {
                        ei = new ErrorInfo(INCOMPLETE_TRANSFER, "incomplete transfer");
                    }
                    else {
                        // A 100 here means the device is still copying; a 200 ends the upload as
                        // OK.
                        if (ei.code() == 100) {
                            /*
                             * The first file was successfully copied. Now, we have to wait
                             * for the copy to the standby...
                             */

                            // read the body and see how many more steps the copy takes
                            // (this is to support nice progress bar)
                            String body = readBody(fis, mh.getContentLength());
                            // Takes the first run of digits in the reply as the step count, for
                            // example 12 from "steps: 12", or 0 when the body has none.
                            int moreToTransfer = CtcHttpRetriever.getNumber(body, 0);

                            // Restarts progress for the second phase with the step count as its
                            // maximum.
                            ds.reset("copying to stby", moreToTransfer);

                            // Each further 100 reply counts as one step, and its body is read so
                            // that the next header starts at the stream position; the first reply
                            // with any other code ends the loop.
                            while (!aborted()) {
                                // read the header first...
                                ei = getErrorInfo(mh, fis);

                                if (ei.code() == 100) {
                                    body = readBody(fis, mh.getContentLength());
                                    ds.doStep(1);
                                }
                                else {
                                    break;
                                }
                            }

                            // see if the second copy's finished...
                            if (aborted() || ((ei.code() != HttpURLConnection.HTTP_OK) && (ei.code() != 100))) {
                                // An abort or a failing final code skips the completion check.
                                return getExpectedErrorCode(ei);
                            }
                            else {
                                // A 200 ending the loop still needs the progress count to match
                                // moreToTransfer, or the upload reports INCOMPLETE_TRANSFER.
                                if (ds.doFinalStep(moreToTransfer) != 0) {
                                    ei = new ErrorInfo(INCOMPLETE_TRANSFER, "incomplete transfer"); 
                                    return getExpectedErrorCode(ei);
                                }
                            }
                        }
                    }
                }
            }
            return getExpectedErrorCode(ei);
        } finally {
            // The caller's input stream is closed on every path, including failures.
            is.close();
            if (os != null) {
                os.close();
            }
            if (fis != null) {
                fis.close();
            }
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Sends a GET carrying the login, without the database parsing the other transfers apply, and
     * returns the mapped response code; the body is opened only to be closed.
     */
    public int transferContent(URL url, String login) throws FileNotFoundException, IOException, MalformedURLException {
        InputStream is = null;

        ErrorInfo ei = new ErrorInfo(HttpURLConnection.HTTP_OK, null);

        try {
            // open the connection to the HTTP server
            URLConnection c = ctcURL(url).openConnection();

            c.setDefaultUseCaches(false);

            setAuthorization(c, login);

            if (db.on()) {
                db.println("Sending request for activate/revert via HTTP...");
            }
            // The timeout is set only when the connection came from CtcURLStreamHandler.
            if (c instanceof CtcHttpURLConnection) {
                ((CtcHttpURLConnection)c).setSoTimeout(_responseTimeout);
            }
            if (c instanceof HttpURLConnection) {
                // The code is read before getInputStream, so an error reply such as 401 is
                // returned by getExpectedErrorCode instead of surfacing as the stream's exception.
                ei = getErrorInfo((HttpURLConnection)c);
            }
            is = c.getInputStream();

            return getExpectedErrorCode(ei);
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Turns a full version string into a short form such as "02.30": a null input gives null, and
     * a string the parser rejects gives "99.99". For example, a parsed string "023000" becomes
     * "02.3000" and then loses its trailing "00".
     */
    public static String version(String fullVersion) {
        String result = "99.99";
        if (db.on()) {
            db.println("In version, fullVersion=" + fullVersion);
        }
        if (fullVersion == null) {
            result = null;
        }
        else {
            try {
                result = VersionFormatFactory.parseIntoString(VersionFormatEnum.NE, fullVersion);
                result = result.substring(0, 2) + "." + result.substring(2);
                // Only one trailing "00" pair is removed, so "02.30" keeps its final zero.
                if (result.endsWith("00")) {
                    result = result.substring(0, (result.length() - 2));
                }
            } catch (IllegalArgumentException e) {
                if (db.on()) {
                    db.println("In version, illegal version format");
                }
            }
        }
        if (db.on()) {
            db.println("In version, result=" + result);
        }
        return result;
    }

    /**
     * Checked between reads by the transfer loops; it does not interrupt a blocking read.
     */
    public boolean aborted() {
        return aborted;
    }
    public void abort() {
        aborted = true;
    }

    /**
     * Returns 503, 200, 400 and 401 unchanged, passes 2 to 11 and INCOMPLETE_TRANSFER through, and
     * maps -1 to CONNECTION_REFUSED. Any other code, including 100, 404 and 500, becomes an
     * IOException whose message is the reply text, which may be null.
     */
    private int getExpectedErrorCode(ErrorInfo ei) throws IOException {
        if (db.on()) {
            db.println("In getExpectedErrorCode, actual code is " + ei.code() + " and msg is " + ei.msg());
        }
        switch (ei.code()) {
            
            case HttpURLConnection.HTTP_UNAVAILABLE:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning UNAVAILABLE");
                }
                return HttpURLConnection.HTTP_UNAVAILABLE;
            }
            
            case HttpURLConnection.HTTP_OK:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning OK");
                }
                return HttpURLConnection.HTTP_OK;
            }
            
            case HttpURLConnection.HTTP_BAD_REQUEST:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning BAD_REQUEST");
                }
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
            
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning UNAUTHORIZED");
                }
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            }
            
            // These small codes are passed through as they are.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case INCOMPLETE_TRANSFER:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning actual code");
                }
                return ei.code();
            }
            
            // HttpURLConnection.getResponseCode returns -1 when the reply is not valid HTTP.
            case -1:
            {
                if (db.on()) {
                    db.println("In getExpectedErrorCode, returning CONNECTION_REFUSED");
                }
                // An internal code, chosen so it cannot collide with any HTTP status.
                return CONNECTION_REFUSED;
            }
            
            default:
                if (db.on()) {
                    db.println("In getExpectedErrorCode, throwing IOException for error code: " + ei.code());
                }
                throw new IOException(ei.msg());
            
        }
    }

    /**
     * Returns the first run of decimal digits in body as an int, for example 401 from "Error 401
     * Unauthorized". A null body, an empty one or one with no digits returns defaultValue.
     */
    private static int getNumber(String body, int defaultValue) {
        int n = defaultValue;
        if (body != null) {
            // find the first run of digits in the body
            int len = body.length();
            int start = 0;
            while ((start < len) && !Character.isDigit(body.charAt(start))) {
                start++;
            }

            // now continue looking for a nondigit
            int end = start + 1;

            while ((end < len) && Character.isDigit(body.charAt(end))) {
                end++;
            }

            if (start < len) {
                n = Integer.parseInt(body.substring(start, end));
            }
        }
        return n;
    }

    /**
     * Reads the status from the connection, sending the request if it has not gone yet; a null
     * connection yields the default 500 ErrorInfo.
     */
    private static ErrorInfo getErrorInfo(HttpURLConnection c) throws IOException {
        ErrorInfo ei;

        if (c == null) {
            if (db.on()) {
                db.println("Could not set error info from c = " + c);
            }
            ei = new ErrorInfo();
        } else {
            int code = c.getResponseCode();
            int contentLength = c.getContentLength();
            String body = null;

            // Only when the reported length is below -1 is the reply read again from the stream as
            // a MimeHeader plus body; then the first digits in the body override the header's
            // code.
            if (contentLength < -1) {

                // extract the information from the input stream...
                InputStream is = c.getInputStream();
                MimeHeader mh = new MimeHeader();

                mh.read(is);

                contentLength = mh.getContentLength();
                body = readBody(is, contentLength);
                code = getNumber(body, mh.getResponseCode());
            }

            if (db.on()) {
                db.println("In CtcHttpRetriever.getErrorInfo, code=" + code + " , msg=" + body);
            }
            ei = new ErrorInfo(code, body);
        }
        return ei;
    }

    /**
     * Reads the next reply header from is into mh, reusing the caller's header object. For 200 and
     * 100 the body is left in the stream for the caller to read. Any other code consumes the body,
     * whose first digits replace the code; a 500 header with body "code 401" yields 401.
     */
    private ErrorInfo getErrorInfo(MimeHeader mh, InputStream is) throws IOException {
        ErrorInfo ei;
        if (mh == null || is == null) {
            if (db.on()) {
                db.println("Could not set error info from header = " + mh + " and is = " + is);
            }
            ei = new ErrorInfo();
        } else {
            mh.read(is);
            int responseCode = mh.getResponseCode();
            String body = null;

            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != 100)) {

                body = readBody(is, mh.getContentLength());
                responseCode = getNumber(body, responseCode);
            }

            if (db.on()) {
                db.println("In CtcHttpRetriever.getErrorInfo, code=" + responseCode + " , msg=" + body);
            }
            ei = new ErrorInfo(responseCode, body);
        }

        return ei;
    }

    /**
     * Pairs a result code with the reply text; the no-argument form stands for an internal error
     * (500) when no reply source was available.
     */
    private static class ErrorInfo {
        private int _code;
        private String _msg;

        public ErrorInfo() {
            _code = HttpURLConnection.HTTP_INTERNAL_ERROR;
            _msg = null;
        }
        public ErrorInfo(int code, String msg) {
            _code = code;
            _msg = msg;
        }
        public int code() {
            return _code;
        }
        public String msg() {
            return _msg;
        }

    }

    /**
     * Expires once more than TIMEOUT milliseconds have passed since creation; an entry is never
     * refreshed, only replaced.
     */
    private static class TimedEntry {
        private String _value;
        private long _lastUpdated;

        // cached entries expire after one minute
        private static final long TIMEOUT = 60*1000;

        public TimedEntry(String value) {
            _value = value;
            _lastUpdated = System.currentTimeMillis();
        }
        public boolean expired() {
            return System.currentTimeMillis() > _lastUpdated + TIMEOUT;
        }
        public String value() {
            return _value;
        }
    }
    /**
     * Not synchronized itself; every call holds the _retrievers monitor.
     */
    private static class RefCount {
        private int _count;
        public RefCount() { _count = 0; }
        public void reference() { _count += 1; }
        public int dereference() { return --_count; }
    }

    /**
     * Internally generated result code reported when a transfer
     * did not complete.
     */
    public static final int INCOMPLETE_TRANSFER = 1001;

    /**
     * Returned by getExpectedErrorCode when the response code is -1.
     */
    public static final int CONNECTION_REFUSED = 1002;


    //--------------------------------------------------------------------
    // debug facilities
    //--------------------------------------------------------------------
    public static class Debug extends KDebug  {
        public Debug(String prefix)  {
            super(prefix);
        }
        public final String HpmStats   = "retrieve pm stats";
        /**
         * Maps an int interval onto the Interval constants, with any other value leaving the
         * interval null and the URL at /pm/, then prints either the PM text or the numeric error
         * code.
         */
        public final void pmStats(String  host, int pmInterval, int pmCount, String  userCred) throws IOException, MalformedURLException {
            Interval interval = null;
            if (pmInterval == Interval._PM15MIN) {
                interval = Interval.PM15MIN;
            }
            else if (pmInterval == Interval._PMDAY) {
                interval = Interval.PMDAY;
            }
            println(CtcHttpRetriever.getPMStats(host, interval, pmCount, userCred));
        }
        /**
         * Same as the overload above, but sends no login.
         */
        public final void pmStats(String  host, int pmInterval, int pmCount) throws IOException, MalformedURLException {
            Interval interval = null;
            if (pmInterval == Interval._PM15MIN) {
                interval = Interval.PM15MIN;
            }
            else if (pmInterval == Interval._PMDAY) {
                interval = Interval.PMDAY;
            }
            println(CtcHttpRetriever.getPMStats(host, interval, pmCount, null));
        }
    }

    public static class Interval {
        /**
         * The int codes drive the switch in getPMStats, while each name becomes the URL path
         * segment after /pm/.
         */
        public static final int _PM15MIN  = 0;
        public static final Interval PM15MIN = new Interval("15min", _PM15MIN);
        public static final int _PMDAY    = 1;
        public static final Interval PMDAY   = new Interval("day", _PMDAY);
        private  final String name;
        private final int value;

        /**
         * The private constructor limits instances to PM15MIN and PMDAY.
         */
        private Interval(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String toString() {
            return name;
        }

        public int value() {
            return value;
        }
    }
}
