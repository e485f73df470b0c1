package com.daldenor.installer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DeviceStub
import stubs.ShizukuServerStub
import java.io.File

/** Jobs 3, 4, 8 and 9: the Shizuku wizard, and backup, install and restore through Shizuku. */
@RunWith(RobolectricTestRunner::class)
class ShizukuFlowTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ShizukuServerStub
    private val extra = mapOf("config.txt" to "settings", "res/maps/a.bin" to "map bytes")

    @Before fun setUp() {
        DeviceStub.reset()
        server = ShizukuServerStub(ctx)
    }

    @After fun tearDown() {
        server.stop()
        System.clearProperty("installer.apk.url")
    }

    private fun AppUi.nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    /** The wizard, opened from the backup choice with the game installed. */
    private fun wizard() = DeviceStub.installApp(ctx, GAME).let {
        AppUi().apply { tap("Bắt đầu"); tap("Sao lưu qua Shizuku") }
    }

    private fun readyShizuku() = server.apply { install(); granted = true; start() }

    @Test fun wizardStageFollowsShizukuState() {
        val ui = wizard()
        assertTrue(ui.shows("Bước 1: Cài Shizuku"))
        ui.tap("Mở Play Store")
        assertEquals("market://details?id=${ShizukuServerStub.PKG}", ui.nextStarted().dataString)
        ui.tap("Tải từ GitHub")
        assertTrue(ui.nextStarted().dataString!!.startsWith("https://github.com/"))

        server.install()
        ui.tap("Kiểm tra lại")
        assertTrue(ui.shows("Bước 2: Chạy Shizuku"))
        ui.tap("Mở Tùy chọn nhà phát triển")
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, ui.nextStarted().action)
        ui.tap("Mở Shizuku")
        assertEquals(ShizukuServerStub.PKG, ui.nextStarted().component?.packageName)

        server.start()
        ui.tap("Kiểm tra lại Shizuku")
        assertTrue(ui.shows("Bước 3: Cấp quyền"))
        server.allowOnRequest = false
        ui.tap("Cấp quyền cho app")
        assertTrue(ui.shows("Bước 3: Cấp quyền"))

        // Coming back to the app re-reads the state; where wireless debugging can be opened, the
        // run stage offers it.
        val wireless = ComponentName("com.android.settings", "WirelessDebugging")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(wireless)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(wireless, IntentFilter("android.settings.WIRELESS_DEBUGGING_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        server.stop()
        ui.controller.pause().resume()
        ui.settle()
        ui.tap("Mở Gỡ lỗi không dây")
        assertEquals("android.settings.WIRELESS_DEBUGGING_SETTINGS", ui.nextStarted().action)

        server.allowOnRequest = true
        server.start()
        ui.tap("Kiểm tra lại Shizuku")
        ui.tap("Cấp quyền cho app")
        assertTrue(ui.shows("Sao lưu ngay"))
    }

    private fun writeExtra() = extra.forEach { (path, text) ->
        File(DeviceStub.extra, path).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    private fun backUp(): AppUi {
        readyShizuku()
        return wizard().apply { tap("Sao lưu ngay"); waitUntil { state.step in setOf(Step.Uninstall, Step.Error) } }
    }

    @Test fun backupZipsExtraThenGoesToUninstall() {
        writeExtra()
        val ui = backUp()
        assertEquals(Step.Uninstall, ui.state.step)
        val zip = ui.state.backupFile!!
        assertEquals(File(ctx.filesDir, "backups"), zip.parentFile)
        assertTrue(zip.name, zip.name.matches(Regex("extra_\\d+\\.zip")))
        assertEquals(extra, TestData.entries(zip))
        assertTrue(ui.state.status in extra.keys)
    }

    @Test fun backupOfAMissingFolderShowsTheError() {
        val ui = backUp()
        assertTrue(ui.texts().toString(), ui.shows("cp failed:") && ui.shows("Thử lại"))
    }

    /** Backs up Extra, uninstalls the game (its data goes with it), then installs through Shizuku. */
    private fun reinstallAfterBackup(beforeInstall: () -> Unit): AppUi {
        writeExtra()
        val ui = backUp().apply { tap("Gỡ cài đặt") }
        DeviceStub.extra.deleteRecursively()
        beforeInstall()
        shadowOf(ui.activity).receiveResult(shadowOf(ui.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        ui.settle()
        TestData.serve(TestData.body(TestData.xapk()))
        ui.tap("Cài qua Shizuku")
        ui.waitUntil { ui.state.step in setOf(Step.Done, Step.Error) }
        return ui
    }

    @Test fun installThroughShizukuCommitsEveryApk() {
        readyShizuku()
        val ui = AppUi().apply { tap("Bắt đầu") }
        TestData.serve(TestData.body(TestData.xapk()))
        ui.tap("Cài qua Shizuku")
        ui.waitFor(Step.Done)
        val committed = File(DeviceStub.pmSessions, "1.committed")
        assertEquals(listOf("base.apk", "split_config.arm64_v8a.apk"), committed.list()!!.sorted())
        assertEquals(TestData.apk("base").size.toLong(), File(committed, "base.apk").length())
        assertTrue(server.commands.any { "pm install-commit 1" in it.last() })
        assertTrue(ui.shows("Đã cài xong bản mới."))
    }

    @Test fun anApkThatPmRefusesShowsPmsMessage() {
        readyShizuku()
        val ui = AppUi().apply { tap("Bắt đầu") }
        TestData.serve(TestData.body(TestData.xapk(splits = mapOf("split_bad.apk" to "not a zip".toByteArray()))))
        ui.tap("Cài qua Shizuku")
        ui.waitFor(Step.Error)
        assertTrue(ui.texts().toString(), ui.shows("install-commit: Failure [INSTALL_PARSE_FAILED_NOT_APK: split_bad.apk is not an APK]"))
    }

    @Test fun installAfterABackupRestoresExtra() {
        val ui = reinstallAfterBackup {}
        assertEquals(Step.Done, ui.state.step)
        assertEquals(extra, TestData.files(DeviceStub.extra))
    }

    @Test fun aFailedRestoreShowsTheError() {
        val ui = reinstallAfterBackup { DeviceStub.extra.writeText("a file where the folder should be") }
        assertEquals(Step.Error, ui.state.step)
        assertTrue(ui.texts().toString(), ui.shows("Khôi phục thất bại: restore failed:"))
    }
}
