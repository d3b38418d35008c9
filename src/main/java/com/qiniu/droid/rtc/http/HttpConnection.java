/*
 * Sends one HTTP request per send call through HttpURLConnection and keeps the outcome in fields
 * that the getters read afterwards. The URL first goes through resolveDns, which may append an ip
 * query parameter taken from the configured DnsManager. The request then gets its method,
 * five-second connect and read timeouts, a content type, an optional content encoding and, for
 * POST only, a body that is gzip-compressed when asked. Content type and encoding must be set
 * before send to take effect. On HTTP 200 send returns the body text; otherwise it returns null
 * and errorCode and errorMessage describe the failure.
 */
package com.qiniu.droid.rtc.http;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.engine.DnsProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

public class HttpConnection {
    private final String url;
    private final String method;
    private final String body;

    /**
     * Null means send uses text/plain; charset=utf-8.
     */
    private String contentType;
    private String contentEncoding;
    /**
     * 0 after an HTTP 200, 20107 for any other status, 20105 on a socket timeout and 20106 on
     * other I/O errors; it starts at 0 before any send.
     */
    private int errorCode;
    private String errorMessage;

    public HttpConnection(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String send(boolean gzip) {
        HttpURLConnection urlConnection = null;
        String response = null;

        try {
            urlConnection = (HttpURLConnection) new URL(resolveDns(url)).openConnection();

            // 获取对应消息 bytes
            final byte[] httpMessageBytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            urlConnection.setRequestMethod(method);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);

            // Only POST writes a body; for other methods the body bytes are built but never sent.
            boolean outputing = false;
            if (method.equals("POST")) {
                outputing = true;
                urlConnection.setDoOutput(true);
                if (!gzip) {
                    // The uncompressed length is known up front, so the body streams with that
                    // length. With gzip the bytes sent are the compressed size, so no fixed length
                    // is set.
                    urlConnection.setFixedLengthStreamingMode(httpMessageBytes.length);
                }
            }

            if (contentType == null) {
                urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }

            if (contentEncoding != null) {
                urlConnection.setRequestProperty("Content-Encoding", this.contentEncoding);
            }

            // 写消息 bytes
            if (outputing && httpMessageBytes.length > 0) {
                // An empty POST body skips this block, so no output stream is opened. For example,
                // a null body gives length 0 and, without gzip, a fixed length of 0.
                final OutputStream stream = urlConnection.getOutputStream();
                if (gzip) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Compresses into memory first so the whole gzip stream is written at once;
                    // closing gzipStream is what writes its trailer into baos.
                    GZIPOutputStream gzipStream = new GZIPOutputStream(baos);
                    gzipStream.write(httpMessageBytes);
                    gzipStream.close();
                    stream.write(baos.toByteArray());
                } else {
                    stream.write(httpMessageBytes);
                }
                stream.flush();
                stream.close();
            }

            // Get return value
            final int code = urlConnection.getResponseCode();
            // Only exactly 200 counts as success, so a 201 or 204 takes the error branch.
            if (code == 200) {
                errorCode = 0;
                final InputStream responseStream = urlConnection.getInputStream();
                response = readStream(responseStream);
                responseStream.close();
            } else {
                final InputStream errorStream = urlConnection.getErrorStream();
                // Kept as the message when the server sends no error body.
                String errorResponse = "NO ERROR RESPONSE FOR " + url;
                if (errorStream != null) {
                    errorResponse = readStream(errorStream);
                    errorStream.close();
                }
                errorCode = 20107;
                errorMessage = errorResponse;
                Logger.error("HttpConnection", "sendHttpMessage: response code = " + code + ", response = " + errorResponse);
            }
        } catch (SocketTimeoutException e) {
            errorCode = 20105;
            errorMessage = e.getMessage() + " to " + url;
            Logger.error("HttpConnection", "SocketTimeoutException: " + e.getMessage() + " to " + url);
        } catch (IOException e) {
            errorCode = 20106;
            errorMessage = e.getMessage();
            Logger.error("HttpConnection", "IOException: " + e.getMessage());
        } finally {
            // Also on an I/O error, so the connection and its streams are released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Null unless the status was 200.
        return response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The \A delimiter matches only at the start of input, so the first token is the whole stream;
     * an empty stream yields an empty string.
     */
    private String readStream(InputStream responseStream) {
        Scanner scanner = new Scanner(responseStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Returns url unchanged when no DnsManager is set, the host is already an IP literal, the
     * query returns nothing or throws, or url doesn't parse as a URI.
     */
    private String resolveDns(String url) {
        try {
            URI uri = new URI(url);
            if (DnsProvider.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
                try {
                    InetAddress[] addresses = DnsProvider.getDnsManager().queryInetAdress(new Domain(uri.getHost()));
                    if (addresses.length > 0) {
                        String query = uri.getQuery() == null ? "?ip=" : "&ip=";
                        url = url + query + addresses[0].toString().substring(1);
                    }
                } catch (IOException e) {
                    Logger.warn("HttpConnection", "DnsManager query inet address failed");
                }
            }
        } catch (URISyntaxException e) {
            Logger.warn("HttpConnection", "DnsManager query inet address failed");
        }
        return url;
    }
}
