// Stand-in for the Shizuku server app (moe.shizuku.privileged.api), which these machines lack.
// Its app can be absent or installed (with a launcher activity); started, it hands its binder to
// the app through the app's declared ShizukuProvider, as the Shizuku app does. Permission starts
// not granted and a request is answered as the user would: allowed or denied, as allowOnRequest
// says. newProcess runs each command as a real process on this machine, with stubs/bin (the `pm`
// stand-in) first on its PATH.
package stubs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import java.io.File
import java.util.concurrent.TimeUnit

class ShizukuServerStub(private val app: Context) : IShizukuService.Stub() {
    var allowOnRequest = true
    var granted = false
    /** Each command line that the app ran through newProcess. */
    val commands = mutableListOf<List<String>>()
    private var client: IShizukuApplication? = null

    /** Puts the Shizuku app, with its launcher activity, into the package manager. */
    fun install() = apply { DeviceStub.installApp(app, PKG) }

    /** Starts the server: it sends its binder to the app's ShizukuProvider. */
    fun start() = apply {
        val extras = Bundle().apply { putParcelable("$PKG.intent.extra.BINDER", BinderContainer(this@ShizukuServerStub)) }
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null, extras)
    }

    /** Stops the server: the app's Shizuku client loses the binder. */
    fun stop() = Shizuku.onBinderReceived(null, app.packageName)

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        client = application
        application.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", uid)
            putInt("shizuku:attach-reply-version", version)
            putInt("shizuku:attach-reply-patch-version", 5)
            putString("shizuku:attach-reply-secontext", seLinuxContext)
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun requestPermission(requestCode: Int) {
        granted = allowOnRequest
        val reply = Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", allowOnRequest) }
        // The real server answers from a binder thread, never from the app's main thread.
        Thread { client?.dispatchRequestPermissionResult(requestCode, reply) }.apply { start(); join() }
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        commands += cmd.toList()
        val pb = ProcessBuilder(*cmd)
        dir?.let { pb.directory(File(it)) }
        env?.let { vars -> pb.environment().clear(); vars.forEach { v -> pb.environment()[v.substringBefore('=')] = v.substringAfter('=') } }
        pb.environment()["PATH"] = DeviceStub.binDir.path + ":" + (pb.environment()["PATH"] ?: "/usr/bin:/bin")
        pb.environment()["PM_SESSIONS"] = DeviceStub.pmSessions.path
        return RemoteProcess(pb)
    }

    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false
    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun checkPermission(permission: String?) = -1
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) {}
    override fun addUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = -1
    override fun exit() = stop()
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}

    /**
     * A command running on this machine. Its output and error go to files, handed out once it
     * has exited (Robolectric's pipes are not real pipes); it reads no input.
     */
    private class RemoteProcess(pb: ProcessBuilder) : IRemoteProcess.Stub() {
        private val out = File.createTempFile("shizuku", ".out").apply { deleteOnExit() }
        private val err = File.createTempFile("shizuku", ".err").apply { deleteOnExit() }
        private val p = pb.redirectOutput(out).redirectError(err).redirectInput(File("/dev/null")).start()

        private fun whenDone(f: File) = p.waitFor().let { ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY) }
        override fun getInputStream(): ParcelFileDescriptor = whenDone(out)
        override fun getErrorStream(): ParcelFileDescriptor = whenDone(err)
        override fun getOutputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY)
        override fun waitFor() = p.waitFor()
        override fun exitValue() = p.exitValue()
        override fun destroy() = p.destroy()
        override fun alive() = p.isAlive
        override fun waitForTimeout(timeout: Long, unit: String?) = p.waitFor(timeout, TimeUnit.valueOf(unit ?: "MILLISECONDS"))
    }

    companion object { const val PKG = "moe.shizuku.privileged.api" }
}
