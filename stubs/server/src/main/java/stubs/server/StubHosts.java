// Stand-in for the member API server: the setting that sends the app's API hosts to the stand-in
// on this machine, leaving the app's URLs as they are.
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

/**
 * Installs a URLStreamHandlerFactory for http and https. A URL whose host is one of the API hosts
 * opens, through the JDK's own http handler and without any proxy, http://127.0.0.1:PORT with the
 * same path and query, so the connection is a java.net.HttpURLConnection as the app expects. Every
 * other host goes to the JDK's own http or https handler unchanged. Nothing for an API host ever
 * leaves this machine, and no name lookup is made for one.
 *
 * System properties:
 *   stub.api.hosts  comma-separated API hosts sent to the stand-in; default
 *                   app2.loyalty.example (ApiLoader), api.rewards-app.example (ApiRequestTask) and
 *                   app2.rewards.example (the host NetworkUtils' cookie logic compares with).
 *                   Read on every connection.
 *   stub.api.port   the stand-in's port, written by install(port) and read on every connection.
 *                   It is a system property, not only a field of this class, because Robolectric
 *                   loads this class again in each of its sandboxes while the factory is one per
 *                   JVM: a later install from another copy of the class must still move it.
 */
public final class StubHosts {
    public static final String HOSTS_PROPERTY = "stub.api.hosts";
    public static final String PORT_PROPERTY = "stub.api.port";
    public static final String DEFAULT_HOSTS = "app2.loyalty.example,api.rewards-app.example,app2.rewards.example";

    /** Set once a factory of this kind is installed in the JVM, by any copy of this class. */
    private static final String INSTALLED_PROPERTY = "stub.api.factory";

    private static volatile int port;

    private StubHosts() {
    }

    /**
     * Sends the API hosts to 127.0.0.1:port. The first call installs the factory; later calls,
     * from this or another copy of the class, only change the port.
     */
    public static synchronized void install(int port) {
        StubHosts.port = port;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty(INSTALLED_PROPERTY) != null) {
            return;
        }
        // Made before the factory is set, so they keep the JDK's own handlers; URLs built on them
        // as context inherit those handlers.
        URL httpBase = parse(null, "http://127.0.0.1/");
        URL httpsBase = parse(null, "https://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(new Factory(httpBase, httpsBase));
        } catch (Error e) {
            throw new IllegalStateException("another URLStreamHandlerFactory is already installed", e);
        }
        System.setProperty(INSTALLED_PROPERTY, "installed");
    }

    /** The port API hosts are sent to. */
    public static int port() {
        String value = System.getProperty(PORT_PROPERTY);
        return value != null ? Integer.parseInt(value) : port;
    }

    static boolean isApiHost(String host) {
        if (host == null) {
            return false;
        }
        String hosts = System.getProperty(HOSTS_PROPERTY, DEFAULT_HOSTS);
        for (String item : hosts.split(",")) {
            if (item.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private static URL parse(URL context, String spec) {
        try {
            return new URL(context, spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(spec, e);
        }
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final URL httpBase;
        private final URL httpsBase;

        Factory(URL httpBase, URL httpsBase) {
            this.httpBase = httpBase;
            this.httpsBase = httpsBase;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            String name = protocol.toLowerCase(Locale.ROOT);
            if (name.equals("http")) {
                return new Handler(httpBase, httpBase, 80);
            }
            if (name.equals("https")) {
                return new Handler(httpBase, httpsBase, 443);
            }
            return null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL httpBase;
        private final URL ownBase;
        private final int defaultPort;

        Handler(URL httpBase, URL ownBase, int defaultPort) {
            this.httpBase = httpBase;
            this.ownBase = ownBase;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (isApiHost(url.getHost())) {
                URL local = parse(httpBase, "http://127.0.0.1:" + port() + url.getFile());
                return local.openConnection(Proxy.NO_PROXY);
            }
            URL same = parse(ownBase, url.toExternalForm());
            return proxy == null ? same.openConnection() : same.openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        /** No name lookup for an API host, so URL.equals and hashCode stay on this machine. */
        @Override
        protected synchronized InetAddress getHostAddress(URL url) {
            if (isApiHost(url.getHost())) {
                return null;
            }
            return super.getHostAddress(url);
        }
    }
}
