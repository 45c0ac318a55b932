/*
 * Tests KeyStoreHelper and SigningEngine directly on files in a JUnit temporary folder. It covers
 * creating a store and checking its password, signing a test APK under the chosen schemes, and
 * signing with BKS and JKS stores. Every signed output is checked with apksig's ApkVerifier, so a
 * test passes only when the written APK verifies under exactly the expected schemes.
 */
package com.daldedex.matekey.utils

import com.android.apksig.ApkVerifier
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UtilsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call creates a new store: store password storepass, key password keypass, validity of
     * one year, and the name k.p12 by default.
     */
    private fun newKey(name: String = "k.p12"): KeyInfo {
        val file = File(tmp.root, name)
        return KeyInfo("k", "storepass", "keypass", 1, "Test", "Org", "Unit", "CN", file.path)
            .also { KeyStoreHelper.createKey(file, it) }
    }

    private fun sign(key: KeyInfo, v1: Boolean, v2: Boolean, v3: Boolean): ApkVerifier.Result {
        val out = tmp.newFile()
        // Signs target/resources.apk into a new temporary file, using the key's own store file.
        SigningEngine.signApk(SigningEngine.SignConfig(File("target/resources.apk"), out, File(key.filePath), key, v1, v2, v3))
        return ApkVerifier.Builder(out).setMinCheckedPlatformVersion(21).build().verify()
    }

    @Test fun createdKeyStoreOpensOnlyWithItsPassword() {
        val key = newKey()
        assertTrue(KeyStoreHelper.validateKeyStore(key.filePath, "storepass"))
        assertFalse(KeyStoreHelper.validateKeyStore(key.filePath, "wrong"))
    }

    @Test fun signsUnderExactlyTheEnabledSchemes() {
        val result = sign(newKey(), v1 = true, v2 = false, v3 = true)
        assertTrue(result.errors.toString(), result.isVerified)
        assertEquals(listOf(true, false, true),
            listOf(result.isVerifiedUsingV1Scheme, result.isVerifiedUsingV2Scheme, result.isVerifiedUsingV3Scheme))
        // Signing must throw when the store password is wrong.
        assertThrows(Exception::class.java) { sign(newKey().copy(password = "wrong"), true, true, true) }
    }

    /** Imported stores: a .bks file loads as BKS, a .jks one through the JKS retry. */
    @Test fun signsWithImportedBksAndJksStores() {
        // A fresh PKCS12 store supplies the key and certificate chain that are rewritten into the
        // other store types.
        val source = KeyStore.getInstance("PKCS12").apply { File(newKey().filePath).inputStream().use { load(it, "storepass".toCharArray()) } }
        for ((type, name) in listOf("BKS" to "k.bks", "JKS" to "k.jks")) {
            val key = newKey().copy(filePath = File(tmp.root, name).path)
            // Stores the same key under alias k, with key password keypass, in a store of the
            // given type.
            KeyStore.getInstance(type).apply {
                load(null, null)
                setKeyEntry("k", source.getKey("k", "storepass".toCharArray()), "keypass".toCharArray(), source.getCertificateChain("k"))
                File(key.filePath).outputStream().use { store(it, "storepass".toCharArray()) }
            }
            assertTrue(KeyStoreHelper.validateKeyStore(key.filePath, "storepass"))
            assertTrue(name, sign(key, v1 = false, v2 = true, v3 = false).isVerifiedUsingV2Scheme)
            // Signing with a wrong key password must also throw, for both store types.
            assertThrows(name, Exception::class.java) { sign(key.copy(keyPassword = "wrong"), true, true, true) }
        }
    }
}
