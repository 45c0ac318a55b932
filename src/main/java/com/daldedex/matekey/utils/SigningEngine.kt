/*
 * Signs an APK with a private key and certificate chain read from a keystore file, using apksig's
 * ApkSigner. signApk picks a keystore type from the file extension, loads it with the store
 * password, and retries as JKS when a non-.bks file fails to load. It then reads the alias entry
 * with the key password. SignConfig carries the files, the KeyInfo alias and passwords, and which
 * signature schemes to enable.
 */
package com.daldedex.matekey.utils

import com.android.apksig.ApkSigner
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.X509Certificate

import org.bouncycastle.jce.provider.BouncyCastleProvider

object SigningEngine {

    init {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    fun signApk(config: SignConfig) {
        val file = config.keyStoreFile
        // Auto-detect type again for loading
        val type = if (file.name.endsWith(".bks")) "BKS" else "PKCS12"
        
        // Prefer BouncyCastle, fall back to the platform default type
        var ks = try {
            // Throws if BC is not registered or lacks the type, in which case the platform default
            // type is used instead.
            KeyStore.getInstance(type, "BC")
        } catch (e: Exception) {
            KeyStore.getInstance(KeyStore.getDefaultType())
        }
        
        FileInputStream(config.keyStoreFile).use { fis ->
            try {
                ks.load(fis, config.keyInfo.password.toCharArray())
            } catch (e: Exception) {
                // If loading failed, try JKS as last ditch for old files
                if (type != "PKCS12") {
                    throw e
                }
                // A fresh stream is opened because the first one was already consumed by the
                // failed load.
                val ksJks = KeyStore.getInstance("JKS")
                FileInputStream(config.keyStoreFile).use { jksFis ->
                    ksJks.load(jksFis, config.keyInfo.password.toCharArray())
                }
                ks = ksJks
            }
        }

        // If the alias has no key, getKey returns null and this cast throws.
        val key = ks.getKey(config.keyInfo.alias, config.keyInfo.keyPassword.toCharArray()) as PrivateKey
        val chain = ks.getCertificateChain(config.keyInfo.alias).map { it as X509Certificate }

        // apksig uses this signer name for the v1 signature files under META-INF.
        val signerConfig = ApkSigner.SignerConfig.Builder("MateKey", key, chain).build()

        val builder = ApkSigner.Builder(listOf(signerConfig))
            .setInputApk(config.inputApk)
            .setOutputApk(config.outputApk)
            .setV1SigningEnabled(config.v1Enabled)
            .setV2SigningEnabled(config.v2Enabled)
            .setV3SigningEnabled(config.v3Enabled)

        val signer = builder.build()
        signer.sign()
    }

    data class SignConfig(
        val inputApk: File,
        val outputApk: File,
        val keyStoreFile: File,
        val keyInfo: KeyInfo,
        val v1Enabled: Boolean,
        val v2Enabled: Boolean,
        val v3Enabled: Boolean
    )
}
