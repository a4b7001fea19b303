// Starts the stand-in of the CyroTix cloud (CloudServer) over HTTPS on localhost, registers the
// stand-in key store (AndroidKeyStoreProvider) and points the app's cloud-origin setting at it.
// The server certificate is made once per JVM and trusted JVM-wide (javax.net.ssl.trustStore), the
// way a device trusts its CAs; the app's OkHttp client reads that default trust when it is built.
package app.cyrotix.capture.stubs.cloud

import android.content.Context
import app.cyrotix.capture.CaptureApp
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class CloudStandIn private constructor(val server: MockWebServer, val cloud: CloudServer, val account: CloudServer.Account) {
    val origin get() = "https://localhost:${server.port}"

    fun shutdown() = server.shutdown()

    companion object {
        const val EMAIL = "pilot@cyrotix.test"
        const val PASSWORD = "mosaic-2025"

        /**
         * Starts a server with one account ([EMAIL] / [PASSWORD], [credits] in its wallet, two cloud
         * projects and two mosaics), and makes the app of [context] use it. Call it before the app
         * first reads its cloud (before MainActivity starts).
         */
        fun start(context: Context, credits: Int = 5_000): CloudStandIn {
            AndroidKeyStoreProvider.register()
            val server = MockWebServer()
            lateinit var standIn: CloudStandIn
            val cloud = CloudServer { standIn.origin }
            val account = cloud.account(EMAIL, PASSWORD, "Pilot CyroTix", credits).apply {
                projects += "prj-can-roca" to "Finca Can Roca"
                projects += "prj-pedrera" to "Pedrera Nord"
                mosaics += "mos-emporda" to "Mosaic Empordà"
                mosaics += "mos-costa" to "Mosaic Costa Brava"
            }
            server.dispatcher = cloud
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.start(InetAddress.getByName("localhost"), 0)
            standIn = CloudStandIn(server, cloud, account)
            context.getSharedPreferences(CaptureApp.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(CaptureApp.CLOUD_ORIGIN, standIn.origin).commit()
            return standIn
        }

        /** The server's certificate for localhost; the first use in the JVM makes it and trusts it. */
        val certificate: HeldCertificate by lazy {
            synchronized(System.getProperties()) {
                System.getProperty("cyrotix.standin.pem")?.let { return@lazy HeldCertificate.decode(it) }
                val held = HeldCertificate.Builder().commonName("localhost")
                    .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
                val store = File.createTempFile("cyrotix-standin-trust", ".jks").apply { deleteOnExit() }
                KeyStore.getInstance("JKS").apply {
                    load(null, null)
                    setCertificateEntry("cyrotix-standin", held.certificate)
                    store.outputStream().use { store(it, "standin".toCharArray()) }
                }
                System.setProperty("javax.net.ssl.trustStore", store.path)
                System.setProperty("javax.net.ssl.trustStoreType", "JKS")
                System.setProperty("javax.net.ssl.trustStorePassword", "standin")
                System.setProperty("cyrotix.standin.pem", held.certificatePem() + held.privateKeyPkcs8Pem())
                held
            }
        }
    }
}

/**
 * Surefire listener (`listener` property) that trusts the stand-in's certificate before any test
 * runs, so the trust holds whichever test first builds the app's HTTP client.
 */
class StandInTrustListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        CloudStandIn.certificate
    }
}
