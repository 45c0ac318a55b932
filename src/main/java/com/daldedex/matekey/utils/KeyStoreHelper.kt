package com.daldedex.matekey.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Date

import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object KeyStoreHelper {

    /**
     * Runs once on first use, so later calls here find the bundled provider registered as "BC".
     */
    init {
        // Replace any registered "BC" provider with the bundled BouncyCastle
        Security.removeProvider("BC")
        Security.addProvider(BouncyCastleProvider())
    }

    fun createKey(file: File, info: KeyInfo) {
        // Ensure BC is active
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }

        val keyGen = KeyPairGenerator.getInstance("RSA", "BC")
        keyGen.initialize(2048)
        val keyPair = keyGen.generateKeyPair()

        val startDate = Date()
        // The 365L keeps the sum in Long; e.g. 25 years is 9125 days, 788,400,000,000 ms. Leap
        // days are not counted.
        val endDate = Date(System.currentTimeMillis() + info.validityYears * 365L * 24 * 60 * 60 * 1000)
        // A random non-negative serial below 2^64.
        val serialNumber = BigInteger(64, SecureRandom())
        
        // Each field is added as its own value, so a comma or plus sign in one stays part of it.
        val dn = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, info.commonName)
            .addRDN(BCStyle.OU, info.organizationalUnit).addRDN(BCStyle.O, info.organization)
            .addRDN(BCStyle.C, info.country).build()

        // Self-signed: issuer and subject are the same name
        val certBuilder = JcaX509v3CertificateBuilder(
            dn, serialNumber, startDate, endDate, dn, keyPair.public
        )

        val signer = JcaContentSignerBuilder("SHA256WithRSA")
            .setProvider("BC")
            .build(keyPair.private)

        val certHolder = certBuilder.build(signer)
        val cert = JcaX509CertificateConverter()
            .setProvider("BC")
            .getCertificate(certHolder)

        // The new keystore is always written as PKCS12 through BouncyCastle
        val ks = KeyStore.getInstance("PKCS12", "BC")
        
        // An empty keystore must be loaded before any entry can be set.
        ks.load(null, null)
        ks.setKeyEntry(info.alias, keyPair.private, info.keyPassword.toCharArray(), arrayOf(cert))

        // Any existing file at this path is overwritten.
        FileOutputStream(file).use { fos ->
            ks.store(fos, info.password.toCharArray())
        }
    }

    // Checks if password opens the file
    fun validateKeyStore(path: String, pass: String): Boolean {
        // A wrong password, bad format or missing file all lead to the JKS retry; false only if
        // both attempts fail.
        try {
            val file = File(path)
            // Determine type based on extension
            val type = if (file.name.endsWith(".bks")) "BKS" else "PKCS12"
            val ks = KeyStore.getInstance(type)
            FileInputStream(path).use { fis ->
                ks.load(fis, pass.toCharArray())
                return true
            }
        } catch (e: Exception) {
            // Try one fallback for old JKS files
            try {
                 val ks = KeyStore.getInstance("JKS")
                 FileInputStream(path).use { fis ->
                    ks.load(fis, pass.toCharArray())
                    return true
                }
            } catch (e2: Exception) {
                return false
            }
        }
    }
}
