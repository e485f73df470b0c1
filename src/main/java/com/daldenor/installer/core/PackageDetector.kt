/*
 * Reads installed-package details through PackageManager for the target package and its ".mod"
 * variant, picking API calls by SDK level. Lookups that throw, as for an absent package, are
 * caught by runCatching. An absent package is therefore dropped from the list or reported as
 * false. readPackage builds each InstalledPackage, and firstSignerSha256 hashes one certificate to
 * lowercase hex.
 */
package com.daldenor.installer.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object PackageDetector {

    /** Returns the package info for each of KGVN and KGVN Mod that is installed. */
    fun findInstalled(ctx: Context): List<InstalledPackage> {
        val pm = ctx.packageManager
        // The order is fixed, target first and then the mod, so the result has zero to two
        // entries.
        return listOf(TARGET_PACKAGE, "${TARGET_PACKAGE}.mod").mapNotNull { pkg ->
            runCatching { readPackage(pm, pkg) }.getOrNull()
        }
    }

    fun isInstalled(ctx: Context, pkg: String = TARGET_PACKAGE): Boolean =
        runCatching { readPackage(ctx.packageManager, pkg) }.isSuccess

    private fun readPackage(pm: PackageManager, pkg: String): InstalledPackage {
        val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(
                pkg,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else PackageManager.GET_SIGNATURES
            )
        }
        val sigSha = firstSignerSha256(info)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        return InstalledPackage(
            packageName = pkg,
            versionName = info.versionName ?: "?",
            versionCode = versionCode,
            isMod = pkg.endsWith(".mod"),
            signerSha256 = sigSha
        )
    }

    private fun firstSignerSha256(info: PackageInfo): String? {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let {
                // With multiple signers, the current content signers are used; otherwise the
                // certificate history is used, and its first entry is hashed.
                if (it.hasMultipleSigners()) it.apkContentsSigners
                else @Suppress("DEPRECATION") it.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        val cert = sigs?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters for a SHA-256 digest.
        return digest.joinToString("") { b -> "%02x".format(b) }
    }
}
