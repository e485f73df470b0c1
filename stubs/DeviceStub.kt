// Stand-in for the device's storage and shell, which these machines lack: /sdcard on this machine
// becomes a link to a folder of the run's own (target/device/sdcard), and stubs/bin, which holds
// the `pm` stand-in, goes first on the PATH of the commands that the Shizuku stand-in runs. Apps
// go into Robolectric's package manager as the system installer would put them.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object DeviceStub {
    val root: File = File("target/device").absoluteFile
    val sdcard = File(root, "sdcard")
    /** Where the `pm` stand-in keeps its install sessions. */
    val pmSessions = File(root, "pm-sessions")
    val binDir: File = File("stubs/bin").absoluteFile
    /** The game's data folder that the app backs up and restores. */
    val extra = File(sdcard, "Android/data/com.garena.game.kgvn/files/Extra")

    /** Empties the device's storage and points /sdcard at it. */
    fun reset() {
        root.deleteRecursively()
        sdcard.mkdirs()
        val link = Path.of("/sdcard")
        if (Files.isSymbolicLink(link)) Files.delete(link)
        check(!Files.exists(link)) { "/sdcard exists and is not a link; the device stand-in will not replace it" }
        Files.createSymbolicLink(link, sdcard.toPath())
    }

    /** Installs [pkg] with a launcher activity, and the version and signing certificate given. */
    fun installApp(ctx: Context, pkg: String, versionName: String = "1.0", versionCode: Long = 1, cert: ByteArray? = null) {
        val launcher = ComponentName(pkg, "$pkg.MainActivity")
        shadowOf(ctx.packageManager).run {
            installPackage(PackageInfo().apply {
                packageName = pkg
                this.versionName = versionName
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
                cert?.let { signingInfo = SigningInfo().also { si -> shadowOf(si).setSignatures(arrayOf(Signature(it))) } }
            })
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
