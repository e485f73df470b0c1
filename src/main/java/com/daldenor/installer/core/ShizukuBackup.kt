/*
 * Backs up, restores and installs files for one app's external data folder through the Shizuku
 * privileged shell. Callers check isInstalled, isRunning and hasPermission, then call
 * requestPermission; the open methods build intents that help the user get Shizuku running. Every
 * privileged step goes through exec, which returns the exit code with the combined output. backup
 * copies the folder to public staging with cp and zips it locally; restore does the reverse;
 * installApks stages APKs publicly and drives pm install-create, install-write and install-commit.
 */
package com.daldenor.installer.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Quản lý Shizuku lifecycle + I/O help.
 *
 * Lệnh shell chạy qua `Shizuku.newProcess`, gọi bằng reflection.
 */
class ShizukuBackup(private val ctx: Context) {

    /** Shizuku đã cài app chưa trên device? */
    fun isInstalled(): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, and runCatching turns that into false;
        // the true only gives the block a result.
        ctx.packageManager.getPackageInfo(SHIZUKU_PKG, 0)
        true
    }.isSuccess

    /** Shizuku đang chạy (service binder đã alive)? */
    fun isRunning(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /** Đã grant quyền cho package này chưa? */
    fun hasPermission(): Boolean = runCatching {
        // The binder is pinged first so the other Shizuku calls are skipped when no service is
        // alive; pre-v11 servers count as not granted, and any exception yields false.
        isRunning() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * Mở hộp hội thoại xin quyền Shizuku. Kết quả trả về qua [onResult] (qua listener).
     */
    fun requestPermission(onResult: (granted: Boolean) -> Unit) {
        // With no live binder the callback fires at once with false and no listener is registered.
        if (!isRunning()) { onResult(false); return }
        val listener = object : Shizuku.OnRequestPermissionResultListener {
            override fun onRequestPermissionResult(requestCode: Int, grantResult: Int) {
                // Results for other request codes are ignored, and the listener stays registered
                // until its own code arrives.
                if (requestCode == PERMISSION_REQUEST_CODE) {
                    // Removing itself first makes the listener one-shot, so a later request does
                    // not call this onResult again.
                    Shizuku.removeRequestPermissionResultListener(this)
                    onResult(grantResult == PackageManager.PERMISSION_GRANTED)
                }
            }
        }
        // The listener is added before the request so that a fast result cannot be missed.
        Shizuku.addRequestPermissionResultListener(listener)
        Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
    }

    fun openPlayStore(): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=$SHIZUKU_PKG")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun openGithubRelease(): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://github.com/RikkaApps/Shizuku/releases/latest")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Returns null when the package has no launch activity, including when it is not installed.
     */
    fun openShizukuApp(): Intent? = ctx.packageManager.getLaunchIntentForPackage(SHIZUKU_PKG)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun openDeveloperOptions(): Intent =
        Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Returns null below Android 11 or when nothing resolves the wireless-debugging action, so
     * callers need a fallback such as openDeveloperOptions.
     */
    fun openWirelessDebuggingDeepLink(): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val i = Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS")
            if (i.resolveActivity(ctx.packageManager) != null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            else null
        } else null

    /**
     * Chạy 1 lệnh shell qua Shizuku, trả về mã thoát và stdout + stderr.
     */
    private fun exec(vararg argv: String): Pair<Int, String> {
        // newProcess(String[] cmds, String[] env, String dir) trả về Process.
        val m = Shizuku::class.java.getDeclaredMethod(
            "newProcess",
            Array<String>::class.java,
            Array<String?>::class.java,
            String::class.java
        )
        // setAccessible lets the reflective call through whatever the method's visibility.
        m.isAccessible = true
        // The method is static, so the receiver passed to invoke is null.
        val proc = m.invoke(null, argv, null, null) as Process

        // Đọc toàn bộ output + error rồi mới wait; error đọc trên luồng riêng để pipe đầy không làm treo.
        var err = ""
        val errReader = thread { err = proc.errorStream.bufferedReader().readText() }
        // readText blocks until the process closes stdout, while stderr drains on the other
        // thread.
        val out = proc.inputStream.bufferedReader().readText()
        // Joining makes the write to err complete and visible here; stdout and stderr are
        // concatenated, not interleaved, so their relative order is lost.
        errReader.join()
        val rc = proc.waitFor()
        return rc to (out + err)
    }

    /** Check folder Extra tồn tại không. */
    suspend fun hasExtraFolder(): Boolean = withContext(Dispatchers.IO) {
        // test -d exits 0 only for an existing directory, so any other code, including a shell
        // failure, reads as absent.
        val (rc, _) = exec("sh", "-c", "test -d \"/sdcard/Android/data/com.garena.game.kgvn/files/Extra\"")
        rc == 0
    }

    /**
     * Backup folder Extra hiện tại thành 1 file .zip trong `filesDir/backups/`.
     * @param progress callback nhận đường dẫn tương đối của từng file vừa nén
     * @return File backup vừa tạo.
     */
    suspend fun backup(progress: (String) -> Unit): File = withContext(Dispatchers.IO) {
        val outDir = File(ctx.filesDir, "backups").apply { mkdirs() }
        val tmp = File(ctx.cacheDir, "extra_staging").apply { deleteRecursively(); mkdirs() }

        // 1) Copy Extra -> staging qua Shizuku.
        //    Dùng cp -a để giữ thời gian / quyền.
        val src = "/sdcard/Android/data/com.garena.game.kgvn/files/Extra"
        // cp runs through Shizuku, and the zip step below then reads this public copy with plain
        // File APIs.
        val staging = "/sdcard/AOVBackup/.staging_${System.currentTimeMillis()}"
        val (cpRc, cpOut) = exec(
            "sh", "-c",
            "mkdir -p \"$staging\" && cp -a \"$src/.\" \"$staging/\""
        )
        if (cpRc != 0) throw IllegalStateException("cp failed: $cpOut")

        // 2) Zip staging thành file .zip local.
        val zipFile = File(outDir, "extra_${System.currentTimeMillis()}.zip")
        // use closes the stream even if zipDir throws, and on success this writes the zip's
        // central directory.
        ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use { zos ->
            zipDir(File(staging), File(staging), zos, progress)
        }

        // 3) Dọn staging.
        exec("sh", "-c", "rm -rf \"$staging\"")
        zipFile
    }

    private fun zipDir(
        root: File,
        cur: File,
        zos: ZipOutputStream,
        progress: (String) -> Unit
    ) {
        // listFiles gives null for an unreadable or non-directory path, so that folder is skipped;
        // empty directories produce no entries.
        val children = cur.listFiles() ?: return
        for (f in children) {
            if (f.isDirectory) {
                zipDir(root, f, zos, progress)
            } else {
                // Names are relative to root with forward slashes, e.g. root /x/.staging_1 and
                // file /x/.staging_1/a/b.dat give a/b.dat, the form restore unpacks under its own
                // base.
                val rel = f.relativeTo(root).path.replace('\\', '/')
                zos.putNextEntry(ZipEntry(rel))
                BufferedInputStream(f.inputStream()).use { it.copyTo(zos) }
                zos.closeEntry()
                progress(rel)
            }
        }
    }

    /**
     * Setup folder public rồi install APK bằng `pm install-write` qua Shizuku.
     *
     * @param apks danh sách file APK local.
     * @param progress (msg)
     * @return InstallOutcome
     */
    suspend fun installApks(
        apks: List<File>,
        progress: (String) -> Unit
    ): InstallOutcome = withContext(Dispatchers.IO) {
        val pubSession = File("/sdcard/AOVBackup/install_${System.currentTimeMillis()}")
        pubSession.mkdirs()
        try {
            // Copy APK vào public dir, giữ tên file gốc.
            val copied = apks.map { apk ->
                progress("Staging ${apk.name}")
                val dst = File(pubSession, apk.name)
                apk.copyTo(dst, overwrite = true)
                dst
            }

            // 1) Khởi tạo session
            val totalSize = copied.sumOf { it.length() }
            progress("Tạo session install")
            // -r allows replacing an installed package, and -S is the summed byte size of all
            // staged APKs, e.g. 3000 + 200 gives 3200.
            val (createRc, createOut) = exec("sh", "-c", "pm install-create -r -S $totalSize")
            if (createRc != 0) return@withContext InstallOutcome.Fail("install-create: $createOut")
            // The id is the first bracketed number in the output, e.g. "created install session
            // [1234]" gives 1234.
            val sessionId = Regex("""\[(\d+)\]""").find(createOut)?.groupValues?.get(1)
                ?: return@withContext InstallOutcome.Fail("Không parse được session id: $createOut")

            // 2) Write từng APK vào session
            for (f in copied) {
                progress("Ghi ${f.name}")
                // Each APK is written under its file name without extension as the split name.
                val cmd = "pm install-write -S ${f.length()} $sessionId \"${f.nameWithoutExtension}\" \"${f.absolutePath}\""
                val (rc, out) = exec("sh", "-c", cmd)
                if (rc != 0) {
                    // Abandon để không để lại session rác
                    exec("sh", "-c", "pm install-abandon $sessionId")
                    return@withContext InstallOutcome.Fail("install-write: $out")
                }
            }

            // 3) Commit
            progress("Commit session")
            val (commitRc, commitOut) = exec("sh", "-c", "pm install-commit $sessionId")
            // A zero exit code alone is not accepted; the output must also contain Success,
            // case-insensitively.
            if (commitRc != 0 || !commitOut.contains("Success", ignoreCase = true)) {
                return@withContext InstallOutcome.Fail("install-commit: $commitOut")
            }
            InstallOutcome.Ok
        } finally {
            // Dọn public install dir
            runCatching { exec("sh", "-c", "rm -rf \"${pubSession.absolutePath}\"") }
        }
    }

    /**
     * Install results come back as values, while backup and restore report failure by throwing
     * IllegalStateException.
     */
    sealed interface InstallOutcome {
        data object Ok : InstallOutcome
        data class Fail(val message: String) : InstallOutcome
    }

    /**
     * Restore 1 file .zip bên trong vào Extra folder.
     */
    suspend fun restore(zipFile: File, progress: (String) -> Unit) = withContext(Dispatchers.IO) {
        val staging = "/sdcard/AOVBackup/.restore_${System.currentTimeMillis()}"
        exec("sh", "-c", "mkdir -p \"$staging\"")

        // Unzip local rồi push vào folder Extra qua cp -a.
        val tmpLocal = File(ctx.cacheDir, "restore_unpack").apply {
            deleteRecursively(); mkdirs()
        }
        // Canonical paths resolve .. and symlinks, so an entry such as ../../x that lands outside
        // tmpLocal fails the startsWith check and aborts the restore.
        val baseCanonical = tmpLocal.canonicalFile
        ZipInputStream(BufferedInputStream(zipFile.inputStream())).use { zis ->
            var e: ZipEntry? = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    val out = File(tmpLocal, e.name)
                    if (!out.canonicalFile.toPath().startsWith(baseCanonical.toPath())) {
                        throw IllegalStateException("invalid zip entry: ${e.name}")
                    }
                    out.parentFile?.mkdirs()
                    // copyTo on the zip stream reads only the current entry's bytes.
                    BufferedOutputStream(out.outputStream()).use { zis.copyTo(it) }
                    progress(e.name)
                }
                e = zis.nextEntry
            }
        }

        // Copy local -> public staging -> Android/data qua Shizuku.
        val targetDir = "/sdcard/Android/data/com.garena.game.kgvn/files/Extra"
        val stagingPublic = File("/sdcard/AOVBackup/restore_${System.currentTimeMillis()}")
        stagingPublic.mkdirs()
        // Unpacked files go through public storage because the final cp into the data folder runs
        // through Shizuku.
        tmpLocal.copyRecursively(stagingPublic, overwrite = true)

        val (rc, out) = exec(
            "sh", "-c",
            "mkdir -p \"$targetDir\" && cp -a \"${stagingPublic.absolutePath}/.\" \"$targetDir/\""
        )
        // Cleanup runs before the exit code is checked, so the staging folders are removed on
        // failure too.
        exec("sh", "-c", "rm -rf \"${stagingPublic.absolutePath}\" \"$staging\"")
        if (rc != 0) throw IllegalStateException("restore failed: $out")
    }

    companion object {
        /**
         * This package name drives the install check, the store link and the launch intent.
         */
        const val SHIZUKU_PKG = "moe.shizuku.privileged.api"
        const val PERMISSION_REQUEST_CODE = 7702
    }
}
