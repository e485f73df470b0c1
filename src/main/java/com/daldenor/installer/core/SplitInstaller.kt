/*
 * Installs a set of APK files as one PackageInstaller session and suspends until the system
 * broadcasts a final status. install runs on the IO dispatcher. It sizes the session, streams each
 * file into it, registers a receiver for its own action string and then commits with a
 * PendingIntent aimed at that action. registerCompletion turns the broadcasts into a
 * CompletableDeferred. A pending-user-action status opens the confirmation screen and keeps
 * waiting, while any other status completes it and unregisters the receiver.
 */
package com.daldenor.installer.core

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Commits multiple APKs of the *same* package name as ONE PackageInstaller
 * session.
 *
 * Session params requested:
 *   * MODE_FULL_INSTALL
 *   * setAppPackageName(packageName) when a package name is given
 *   * setRequireUserAction(USER_ACTION_UNSPECIFIED) on API 31+
 *   * setPackageSource(PACKAGE_SOURCE_LOCAL_FILE) on API 34+
 *   * setInstallReason(INSTALL_REASON_USER)
 */
class SplitInstaller(private val ctx: Context) {

    sealed interface Result {
        data object Success : Result
        /**
         * status is the installer's EXTRA_STATUS value, or -1 when the broadcast lacks it.
         */
        data class Failure(val message: String, val status: Int) : Result
        data object UserConfirmPending : Result
    }

    /**
     * Each install in this instance takes the next value as its action suffix, so the first call
     * listens on ".1" and the second on ".2".
     */
    private val counter = AtomicInteger(1)

    suspend fun install(apks: List<File>, packageName: String? = null): Result =
        withContext(Dispatchers.IO) {
            // An empty list throws IllegalArgumentException before any session is created.
            require(apks.isNotEmpty()) { "No APKs" }
            val pi: PackageInstaller = ctx.packageManager.packageInstaller

            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                packageName?.let { setAppPackageName(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_UNSPECIFIED)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE)
                }
                setInstallReason(PackageManager.INSTALL_REASON_USER)
                // Total bytes across all files, e.g. a 10 MB base plus a 2 MB split declares 12
                // MB.
                setSize(apks.sumOf { it.length() })
            }

            val sessionId = pi.createSession(params)
            val session: PackageInstaller.Session = pi.openSession(sessionId)
            try {
                for (apk in apks) {
                    // Each APK becomes a session entry named after its file, with its exact length
                    // declared up front.
                    session.openWrite(apk.name, 0, apk.length()).use { out ->
                        FileInputStream(apk).use { it.copyTo(out) }
                        // Flushes the bytes to storage before the stream closes and commit can
                        // run.
                        session.fsync(out)
                    }
                }

                val action = "com.daldenor.installer.INSTALL_STATUS." + counter.getAndIncrement()
                // Registered before commit so that an early status broadcast is not missed.
                val deferred = registerCompletion(action)

                // The explicit package keeps the status broadcast inside this app.
                val cb = Intent(action).setPackage(ctx.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pending = PendingIntent.getBroadcast(ctx, counter.get(), cb, flags)
                // Without a final status (commit threw, or the caller was cancelled) the receiver is
                // unregistered when this install ends; after one this does nothing.
                coroutineContext.job.invokeOnCompletion { deferred.cancel() }
                session.commit(pending.intentSender)

                // Suspends until the receiver completes the deferred. If the caller is cancelled,
                // this throws instead.
                deferred.await()
            } catch (e: IOException) {
                // A session left with partial data is abandoned, not only closed.
                runCatching { session.abandon() }
                // Rethrown after abandoning so the caller still sees the original write error.
                throw e
            } finally {
                // Runs on every path. A failing close cannot hide the result or the exception.
                runCatching { session.close() }
            }
        }

    /**
     * Covers the deprecated getParcelableExtra used for the confirmation intent.
     */
    @Suppress("DEPRECATION")
    private fun registerCompletion(action: String): CompletableDeferred<Result> {
        val def = CompletableDeferred<Result>()
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // NEW_TASK is required because ctx need not be an Activity. If the
                            // launch fails, the install completes as a Failure carrying the
                            // pending-user-action status.
                            try { ctx.startActivity(confirm) }
                            catch (t: Throwable) { def.complete(Result.Failure("startActivity: ${t.message}", status)) }
                        }
                        // Not completing yet: wait for final status broadcast.
                    }
                    PackageInstaller.STATUS_SUCCESS -> def.complete(Result.Success)
                    else -> def.complete(Result.Failure(msg.ifEmpty { "status=$status" }, status))
                }
                // Unregisters only after a final outcome, so the receiver stays registered across
                // the confirmation step.
                if (def.isCompleted) {
                    try { context.unregisterReceiver(this) } catch (_: Throwable) {}
                }
            }
        }
        // A non-null cause means cancellation, which is the one path where onReceive never
        // unregistered the receiver.
        def.invokeOnCompletion { if (it != null) runCatching { ctx.unregisterReceiver(rcv) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the receiver must be flagged, and here it is not exported to other apps.
            ctx.registerReceiver(rcv, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(rcv, IntentFilter(action))
        }
        return def
    }
}
