/*
 * Holds the version, mod flag and first-signer hash for one installed package.
 */
package com.daldenor.installer.core

data class InstalledPackage(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val isMod: Boolean,
    val signerSha256: String?
)
