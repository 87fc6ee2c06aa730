/*
 * Delegates TLS checks to the platform. PlayerTrustManager forwards every certificate check to the
 * default X509 trust manager built from the system store. PlayerHostnameVerifier forwards host
 * checks to HttpsURLConnection's default verifier. Both therefore accept and reject exactly what
 * the platform does.
 */
package app.player

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// The media client's trust: the platform's trusted certificates.
class PlayerTrustManager : X509TrustManager {
    /**
     * A null KeyStore makes the factory use the system's installed CAs. first() throws if the
     * factory returns no X509 manager.
     */
    private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = system.checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
}

object PlayerHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession) =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}
