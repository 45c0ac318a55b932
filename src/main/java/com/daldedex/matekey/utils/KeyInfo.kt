package com.daldedex.matekey.utils

/**
 * The file password and key password may differ; each is checked separately.
 */
data class KeyInfo(
    val alias: String,
    val password: String,      // Pass for the keystore file
    val keyPassword: String,   // Pass for specific Alias
    val validityYears: Int,
    val commonName: String,
    val organization: String,
    val organizationalUnit: String,
    val country: String,
    val filePath: String
)
