/*
 * A socket factory for the Apache HTTP client that builds its own TLSv1.2 SSLContext and opens
 * every socket from it. Both socket-creating methods ignore the context the parent built.
 */
package ae.calvaza.gov.tdrajs.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Opens https sockets from a TLSv1.2 context. Servers are trusted by the certificates in the
 * given store, or by the platform's default trust when the store is empty (as it is in
 * HttpRequestTask.createHttpClient).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;

    public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // The parent constructor still needs the store, but its context goes unused by the two
        // overrides below.
        super(truststore);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the default trust.
        trustManagerFactory.init(truststore.size() > 0 ? truststore : null);

        sslContext = SSLContext.getInstance("TLSv1.2");
        // No key managers means no client certificate is offered; a null random source uses the
        // default.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected, naming the host and port for the
        // handshake. autoClose decides whether closing the TLS socket also closes the inner one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
