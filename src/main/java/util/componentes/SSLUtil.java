/*
 * Installs a JSSE context built from the platform's default key and trust managers as the
 * process-wide HTTPS socket source, both for HttpsURLConnection and for commons-httpclient's
 * "https" scheme on port 443. The httpclient side goes through the nested factory. Each of its
 * createSocket variants opens an SSLSocket from that context, turns on HTTPS endpoint
 * identification and completes the handshake before returning. Both registrations are global, so
 * later connections in the same JVM use them.
 */
package util.componentes;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class SSLUtil {

    /**
     * Configura las conexiones SSL con la verificación de certificados y de nombre de host de la plataforma
     */
    static public void disableSSLCertificateChecking() throws Exception {
        SSLContext sc = SSLContext.getInstance("SSL");
        // Null key and trust managers make init fall back to the defaults, so server certificates
        // are checked against the runtime's default trust store.
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        // The verifier passed here is null, so the factory's explicit verify checks are skipped
        // and the host check rests on endpoint identification alone.
        Protocol.registerProtocol("https", new Protocol("https", new VerifyingSecureProtocolSocketFactory(sc, null), 443));
    }

    static private class VerifyingSecureProtocolSocketFactory implements SecureProtocolSocketFactory {
        private final SSLContext sslContext;
        private final HostnameVerifier hostnameVerifier;

        VerifyingSecureProtocolSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
            this.sslContext = sslContext;
            this.hostnameVerifier = hostnameVerifier;

        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
            // This must come before startHandshake, because endpoint identification is applied
            // while the handshake runs.
            enableHostnameVerification(s);
            // Handshaking here makes certificate or hostname failures surface from createSocket as
            // an IOException instead of on the first read or write.
            s.startHandshake();
            if (hostnameVerifier != null && !hostnameVerifier.verify(host, s.getSession())) {
                throw new IOException("Hostname invalido: " + host);
            }
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
            SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
            enableHostnameVerification(s);
            s.startHandshake();
            if (hostnameVerifier != null && !hostnameVerifier.verify(host, s.getSession())) {
                throw new IOException("Hostname invalido: " + host);
            }
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params) throws IOException {
            if (params == null) {
                throw new IllegalArgumentException("Params no puede ser null");

            }
            SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
            // The connection timeout becomes the read timeout for the handshake and later reads,
            // and 0 means waiting without limit.
            s.setSoTimeout(params.getConnectionTimeout());
            enableHostnameVerification(s);
            s.startHandshake();
            if (hostnameVerifier != null && !hostnameVerifier.verify(host, s.getSession())) {
                throw new IOException("Hostname invalido: " + host);
            }
            return s;
        }

        @Override
        public boolean equals(Object obj) {
            // Any two instances are equal whatever context or verifier they wrap, and hashCode
            // agrees by using the class hash.
            return ((obj != null) && obj.getClass().equals(this.getClass()));
        }

        @Override
        public int hashCode() {
            return this.getClass().hashCode();
        }

        private static void enableHostnameVerification(SSLSocket s) {
            SSLParameters p = s.getSSLParameters();
            // HTTPS makes JSSE match the names in the server certificate against the host the
            // socket was created for.
            p.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(p);
        }

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, and with autoClose true, closing the
			// SSL socket also closes the underlying one.
			SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			enableHostnameVerification(s);
			s.startHandshake();
			if (hostnameVerifier != null && !hostnameVerifier.verify(host, s.getSession())) {
				throw new IOException("Hostname invalido: " + host);
			}
			return s;
		}
    }
}
