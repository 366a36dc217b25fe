// Part of the stand-in relay (stubs/relay): not the app. It makes the relay's localhost
// certificate and points the JVM's trust store at it before anything in the JVM touches TLS.
package com.renmerel.phoneclone

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HeldCertificate
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Registered with surefire as a JUnit listener; [install] is also what a run calls first. */
class TrustRelay : RunListener() {
    override fun testRunStarted(description: Description?) { install() }

    companion object {
        /** Idempotent: the certificate is made once a JVM, and its files named in system properties. */
        @Synchronized fun install(): String {
            System.getProperty("relay.cert")?.let { return it }
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1").commonName("localhost").build()
            val dir = File(System.getProperty("java.io.tmpdir"), "relay-stub-${ProcessHandle.current().pid()}").apply { mkdirs() }
            val pem = File(dir, "relay.pem").apply { writeText(held.certificatePem() + held.privateKeyPkcs8Pem()) }
            val store = File(dir, "trust.p12")
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("relay", held.certificate) }
                .store(store.outputStream(), "relay-stub".toCharArray())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "relay-stub")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("relay.cert", pem.path)
            return pem.path
        }
    }
}
