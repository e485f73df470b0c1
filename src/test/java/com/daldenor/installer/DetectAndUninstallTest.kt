package com.daldenor.installer

import android.app.Activity
import android.content.Intent
import com.daldenor.installer.core.Uninstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DeviceStub
import java.security.MessageDigest

/** Jobs 2, 5 and 6: detection, skipping the backup, and the uninstall dialog's answer. */
@RunWith(RobolectricTestRunner::class)
class DetectAndUninstallTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val cert = "game-signer".toByteArray()

    private fun startWith(vararg pkgs: String): AppUi {
        pkgs.forEach { DeviceStub.installApp(ctx, it, "1.2.${it.length}", 120L + it.length, cert) }
        return AppUi().apply { tap("Bắt đầu") }
    }

    @Test fun startListsEachInstalledPackageWithItsSigner() {
        val ui = startWith(GAME, "$GAME.mod")
        assertEquals(Step.BackupChoose, ui.state.step)
        val sha = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        assertEquals(listOf(sha, sha), ui.state.installedPackages.map { it.signerSha256 })
        val lines = ui.texts().first { GAME in it }.lines()
        assertEquals(listOf("• $GAME  v1.2.20 (140)", "• $GAME.mod  v1.2.24 (144)  [MOD]"), lines)
    }

    @Test fun startWithOneOrNoneInstalled() {
        assertEquals(listOf("$GAME.mod"), startWith("$GAME.mod").state.installedPackages.map { it.packageName })
        shadowOf(ctx.packageManager).deletePackage("$GAME.mod")
        val none = startWith()
        assertEquals(Step.InstallMethod, none.state.step)
        assertTrue(none.shows("Cách cài đặt"))
    }

    @Test fun skipBackupFromTheChoiceOrTheWizardGoesToUninstall() {
        val fromChoice = startWith(GAME).apply { tap("Bỏ qua sao lưu") }
        assertTrue(fromChoice.shows("Gỡ $GAME để cài bản mới."))
        val fromWizard = startWith(GAME).apply { tap("Sao lưu qua Shizuku"); tap("Không sao lưu — gỡ luôn") }
        assertEquals(Step.Uninstall, fromWizard.state.step)
        assertTrue(fromWizard.shows("Gỡ $GAME để cài bản mới."))
    }

    private fun uninstallAnswered(result: Int): AppUi {
        val ui = startWith("$GAME.mod").apply { tap("Bỏ qua sao lưu"); tap("Gỡ cài đặt") }
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Uninstaller.REQUEST_CODE, started.requestCode)
        assertEquals(Intent.ACTION_DELETE, started.intent.action)
        assertEquals("package:$GAME.mod", started.intent.dataString)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))
        shadowOf(ui.activity).receiveResult(started.intent, result, null)
        ui.settle()
        return ui
    }

    @Test fun uninstallOkGoesToTheInstallMethod() {
        assertTrue(uninstallAnswered(Activity.RESULT_OK).shows("Cài thông thường"))
    }

    @Test fun uninstallCancelGoesBackToWelcome() {
        assertTrue(uninstallAnswered(Activity.RESULT_CANCELED).shows("Chào."))
    }
}
