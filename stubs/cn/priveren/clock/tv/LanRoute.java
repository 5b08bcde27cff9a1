/*
 * Part of the TV set stand-in: the network's route from a store computer's LAN address to the
 * store stand-in's loopback port, for machines without that LAN. It takes over the JVM's http
 * handler once; each connection to a routed "host:port" is opened to its loopback "host:port"
 * instead, and every other URL goes to the JDK's own handler. The routes are read from the
 * tv.route setting ("192.168.1.20:17689=127.0.0.1:18080", comma separated) at each connection.
 * Like Android's HTTP client, it keeps the body of an error answer to a request sent in fixed-length
 * streaming mode (the JDK's drops it on a 401), so request bodies are sent buffered.
 */
package cn.priveren.clock.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class LanRoute extends URLStreamHandler {
    /** A URL made before the take-over, so it carries the JDK's own http handler. */
    private static final URL PLAIN = plain();
    private static boolean installed;

    private static URL plain() {
        try { return new URL("http://127.0.0.1/"); } catch (IOException impossible) { throw new IllegalStateException(impossible); }
    }

    static synchronized void install() {
        if (installed || System.getProperty("tv.route.installed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new LanRoute() : null);
        installed = true;
        System.setProperty("tv.route.installed", "true");
    }

    /** The loopback "host:port" routed from the URL's, or null. */
    private static String target(URL url) {
        String from = url.getHost() + ":" + (url.getPort() < 0 ? 80 : url.getPort());
        for (String route : System.getProperty("tv.route", "").split(",")) {
            String[] parts = route.trim().split("=");
            if (parts.length == 2 && parts[0].equals(from) && parts[1].startsWith("127.")) return parts[1];
        }
        return null;
    }

    private static URL routed(URL url) throws IOException {
        String to = target(url);
        return new URL(PLAIN, to == null ? url.toString() : "http://" + to + url.getFile());
    }

    @Override protected URLConnection openConnection(URL url) throws IOException {
        return new Buffered(url, (HttpURLConnection) routed(url).openConnection());
    }

    @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new Buffered(url, (HttpURLConnection) routed(url).openConnection(proxy));
    }

    /** The JDK's connection, with the request body buffered instead of streamed. */
    private static final class Buffered extends HttpURLConnection {
        private final HttpURLConnection inner;

        Buffered(URL url, HttpURLConnection inner) { super(url); this.inner = inner; }

        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setInstanceFollowRedirects(boolean follow) { inner.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int timeout) { inner.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { inner.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean use) { inner.setUseCaches(use); }
        @Override public void setRequestProperty(String key, String value) { inner.setRequestProperty(key, value); }
        @Override public void setRequestMethod(String method) throws ProtocolException { inner.setRequestMethod(method); }
        @Override public void setDoOutput(boolean output) { inner.setDoOutput(output); }
        @Override public OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return inner.getResponseCode(); }
        @Override public String getHeaderField(String name) { return inner.getHeaderField(name); }
        @Override public InputStream getInputStream() throws IOException { return inner.getInputStream(); }
        @Override public InputStream getErrorStream() { return inner.getErrorStream(); }
        @Override public void connect() throws IOException { inner.connect(); }
        @Override public void disconnect() { inner.disconnect(); }
        @Override public boolean usingProxy() { return inner.usingProxy(); }
    }
}
