package systems.elrinor.poc

import android.content.Context
import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS setup:
 *  - Trusts the system CAs plus the root certificates bundled in res/raw.
 *  - Below API 20 enables TLSv1.2 via a SSLSocketFactory wrapper.
 */
object Tls {

    /** Trust-root certificates embedded in res/raw. */
    private val ROOTS = intArrayOf(
        R.raw.isrg_root_x1,
        R.raw.isrg_root_x2,
        R.raw.isrg_root_ye,
        R.raw.isrg_root_yr,
        R.raw.globalsign_root_r6
    )

    /** Trust-root factory = system CAs + our roots. */
    private fun factory(ctx: Context): TrustManagerFactory {
        // An empty store; load(null, null) must run before entries can be added.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

        // First the system CAs, as exposed by the default trust manager
        val sys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null store selects the platform's default CAs.
        sys.init(null as KeyStore?)
        // Without an X509TrustManager, only the bundled roots below are trusted.
        sys.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()?.acceptedIssuers
            ?.forEachIndexed { i, c -> ks.setCertificateEntry("sys$i", c) }

        // Then our roots
        val cf = CertificateFactory.getInstance("X.509")
        ROOTS.forEachIndexed { i, res ->
            ctx.resources.openRawResource(res).use {
                // The "le" prefix keeps these aliases apart from the "sys" ones, so none
                // overwrites another.
                ks.setCertificateEntry("le$i", cf.generateCertificate(it) as X509Certificate)
            }
        }

        // init(ks) trusts only this store, which is why the system CAs were copied into it.
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
    }

    /**
     * Sets a socket factory using these trust managers as the default for HttpsURLConnection;
     * below API 20 it is wrapped to enable TLSv1.2.
     */
    fun install(ctx: Context) {
        val tmf = factory(ctx)
        val sslCtx = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        val socketFactory: SSLSocketFactory = sslCtx.socketFactory
        // Applies to every HttpsURLConnection opened afterwards, so this must run before the first
        // download.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            if (Build.VERSION.SDK_INT < 20) Tls12Factory(socketFactory) else socketFactory
        )
    }

    /** The trust managers containing our roots (+ system CAs). Same chain as [install]. */
    fun trustManagers(ctx: Context): Array<TrustManager> = factory(ctx).trustManagers
}
