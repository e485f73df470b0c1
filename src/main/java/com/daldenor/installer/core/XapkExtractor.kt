package com.daldenor.installer.core

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Unpacks XAPK / APKS bundles to a temp directory and returns the list of APKs.
 *
 * The package name is taken from the `package` field of `meta.sai_v1.json`,
 * `meta.sai_v2.json` or `manifest.json`, whichever is found first.
 */
class XapkExtractor(private val ctx: Context) {

    val cacheRoot: File get() = File(ctx.cacheDir, "xapk").apply { mkdirs() }

    data class Unpacked(
        val baseApk: File,
        val splitApks: List<File>,
        val expectedPackage: String?
    ) {
        fun all(): List<File> = listOf(baseApk) + splitApks
    }

    suspend fun unpack(source: File): Unpacked = withContext(Dispatchers.IO) {
        // Plain APK passes through — we don't need to unpack it.
        if (source.name.endsWith(".apk", ignoreCase = true) && !isZipOfApks(source)) {
            return@withContext Unpacked(source, emptyList(), null)
        }

        val workDir = freshWorkDir()
        var pkg: String? = null
        ZipFile(source).use { z ->
            for (entry in z.entries().asSequence()) {
                if (entry.isDirectory) continue
                // Folders are flattened to the bare file name. A later entry with the same name
                // replaces the earlier file.
                val short = entry.name.substringAfterLast('/')
                val out = File(workDir, short)
                z.getInputStream(entry).use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
                if (short == "meta.sai_v1.json" || short == "meta.sai_v2.json" ||
                    short == "manifest.json"
                ) {
                    // The first metadata file with a non-empty `package` wins. Unparsable JSON
                    // or a missing field leaves it null, so later files are still tried.
                    if (pkg == null) pkg = runCatching { JSONObject(out.readText()).optString("package").ifEmpty { null } }.getOrNull()
                }
            }
        }
        val all = workDir.listFiles { _, name -> name.endsWith(".apk", ignoreCase = true) }?.toList().orEmpty()
        // base.apk is preferred. Otherwise the first non-`split_` APK in listing order is used.
        val base = all.find { it.name == "base.apk" } ?: all.find { !it.name.startsWith("split_") }
            ?: throw IllegalStateException("Không tìm thấy base.apk trong bundle")
        val splits = all.filter { it != base }
        Unpacked(base, splits, pkg)
    }

    suspend fun unpack(sourceUri: Uri): Unpacked = withContext(Dispatchers.IO) {
        // Named .apk so that a picked plain APK passes through, while a bundle is still unpacked.
        val tmp = File(cacheRoot, "picked_${System.currentTimeMillis()}.apk")
        ctx.contentResolver.openInputStream(sourceUri)?.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Không mở được URI nguồn")
        // The copy is deleted, also when unpacking throws, unless it passed through as the APK itself.
        val result = runCatching { unpack(tmp) }
        if (result.getOrNull()?.baseApk != tmp) tmp.delete()
        result.getOrThrow()
    }

    private fun freshWorkDir(): File {
        val d = File(cacheRoot, "unpack_${System.currentTimeMillis()}")
        d.mkdirs()
        return d
    }

    /**
     * Any read or format error counts as not a bundle, so the file passes through as a plain APK.
     */
    private fun isZipOfApks(f: File): Boolean = runCatching {
        BufferedInputStream(f.inputStream()).use { stream ->
            val zis = ZipInputStream(stream)
            // a bundle if any entry is itself an APK
            generateSequence { zis.nextEntry }.any { it.name.endsWith(".apk", ignoreCase = true) }
        }
    }.getOrDefault(false)
}
