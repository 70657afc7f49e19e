/*
 * Tests SSLUtil against two loopback HTTPS servers started once for the class. One server's key
 * store also serves as the JVM trust store, and the other's does not. After
 * disableSSLCertificateChecking has run, the tests expect HttpsURLConnection and Commons
 * HttpClient still to check host names and to refuse the untrusted certificate. They also call the
 * socket factory registered for the "https" protocol directly.
 */
package util.componentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SSLUtilTest {
    private static final String TRUSTED = "src/test/resources/localhost.p12";
    private static HttpsServer server;
    private static HttpsServer untrusted;

    @BeforeClass
    public static void start() throws Exception {
        // These properties are set before any TLS use, because the default SSL context reads them
        // only when it is first built.
        System.setProperty("javax.net.ssl.trustStore", TRUSTED);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        SSLUtil.disableSSLCertificateChecking();
        // This server's certificate comes from the trust store file itself, so it is trusted; the
        // untrusted server's certificate is not in that store.
        server = serve(TRUSTED);
        untrusted = serve("src/test/resources/untrusted.p12");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        untrusted.stop(0);
    }

    private static HttpsServer serve(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the provider defaults, so the server only
        // presents its own key.
        sc.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which url reads back through getAddress.
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sc));
        s.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body, so the reply is just status 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        s.start();
        return s;
    }

    private static String url(HttpsServer s, String host) {
        return "https://" + host + ":" + s.getAddress().getPort() + "/";
    }

    private static int urlConnection(String url) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request, so a failed handshake or a refused certificate
            // surfaces here as an IOException.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static int httpClient(String url) throws IOException {
        GetMethod get = new GetMethod(url);
        try {
            // A new client on each call keeps connections from being shared between tests.
            return new HttpClient().executeMethod(get);
        } finally {
            get.releaseConnection();
        }
    }

    private static SecureProtocolSocketFactory factory() {
        // Returns whatever factory is registered for "https" when it is called, which these tests
        // expect the setup to have installed.
        return (SecureProtocolSocketFactory) Protocol.getProtocol("https").getSocketFactory();
    }

    @Test
    public void httpsUrlConnectionChecksHostName() throws Exception {
        // This test passes only if the certificate matches the name "localhost" but not the
        // literal loopback address.
        assertEquals(200, urlConnection(url(server, "localhost")));
        try {
            urlConnection(url(server, "127.0.0.1"));
            fail("aceptado sin el nombre en el certificado");
        } catch (IOException expected) {
        }
    }

    @Test
    public void httpClientChecksHostName() throws Exception {
        assertEquals(200, httpClient(url(server, "localhost")));
        try {
            httpClient(url(server, "127.0.0.1"));
            fail("aceptado sin el nombre en el certificado");
        } catch (IOException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void untrustedCertificateIsRefused() throws Exception {
        urlConnection(url(untrusted, "localhost"));
    }

    @Test
    public void connectionTimeoutBecomesReadTimeout() throws Exception {
        HttpConnectionParams params = new HttpConnectionParams();
        // The connection timeout of 4321 ms is expected to reappear as the socket's read timeout
        // (SO_TIMEOUT).
        params.setConnectionTimeout(4321);
        try (Socket s = factory().createSocket("localhost", server.getAddress().getPort(), null, 0, params)) {
            assertEquals(4321, s.getSoTimeout());
        }
        try {
            // With null params the factory must throw IllegalArgumentException instead of falling
            // back to defaults.
            factory().createSocket("localhost", server.getAddress().getPort(), null, 0, null);
            fail("params null aceptado");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void layeredSocketChecksHostName() throws Exception {
        int port = server.getAddress().getPort();
        try (Socket plain = new Socket("localhost", port)) {
            // This layers TLS over a plain socket that is already connected, and with autoClose
            // true, closing the TLS socket also closes the plain one.
            factory().createSocket(plain, "localhost", port, true).close();
        }
        try (Socket plain = new Socket("localhost", port)) {
            // The layered path must apply the same host name check as a direct connection.
            factory().createSocket(plain, "127.0.0.1", port, true);
            fail("aceptado sin el nombre en el certificado");
        } catch (IOException expected) {
        }
    }
}
