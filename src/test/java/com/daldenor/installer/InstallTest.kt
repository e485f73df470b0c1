package com.daldenor.installer

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.DocumentsContract
import com.daldenor.installer.core.XapkExtractor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import stubs.DeviceStub
import stubs.ExternalStorageDocumentsStub
import java.io.File
import java.util.concurrent.TimeUnit

/** Jobs 7, 10, 11 and 13: download, unpack and the normal install; Done; the error card. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val installer get() = ctx.packageManager.packageInstaller

    @After fun tearDown() { System.clearProperty("installer.apk.url") }

    /** Nothing installed: the start goes straight to the install method, where the normal install is chosen. */
    private fun normalInstall(response: MockResponse) = AppUi().apply {
        TestData.serve(response)
        tap("Bắt đầu")
        tap("Cài thông thường")
    }

    /** The system installer's answer to the committed session, sent as the system sends it. */
    private fun systemAnswers(ui: AppUi, status: Int, message: String? = null) {
        lateinit var receiver: IntentSender
        ui.waitUntil {
            val id = installer.allSessions.singleOrNull()?.sessionId ?: return@waitUntil false
            ReflectionHelpers.getField<IntentSender?>(Shadow.extract(installer.openSession(id)), "statusReceiver")
                ?.also { receiver = it } != null
        }
        val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        receiver.sendIntent(ctx, 0, result, null, null)
        ui.waitUntil { ui.state.step == Step.Done || ui.state.step == Step.Error }
    }

    @Test fun normalInstallShowsProgressThenCommitsOneSession() {
        val bundle = TestData.xapk(splits = mapOf("split_config.vi.apk" to TestData.apk("vi"), "split_config.xxhdpi.apk" to TestData.apk("x")))
        val ui = normalInstall(TestData.body(bundle).throttleBody(8192, 20, TimeUnit.MILLISECONDS))
        ui.waitUntil { ui.texts().any { Regex("\\d+% · [\\d.]+ KB / [\\d.]+ KB").matches(it) } }
        systemAnswers(ui, PackageInstaller.STATUS_SUCCESS)
        assertEquals(Step.Done, ui.state.step)
        assertEquals(GAME, installer.allSessions.single().appPackageName)
        assertEquals(listOf("base.apk", "split_config.vi.apk", "split_config.xxhdpi.apk"), ui.state.unpacked!!.all().map { it.name }.let { listOf(it[0]) + it.drop(1).sorted() })
        assertTrue(ui.shows("Đã cài xong bản mới."))
    }

    @Test fun doneOpensTheGameAndFinishes() {
        val ui = normalInstall(TestData.body(TestData.xapk()))
        systemAnswers(ui, PackageInstaller.STATUS_SUCCESS)
        DeviceStub.installApp(ctx, GAME)
        ui.tap("Mở game")
        assertEquals(GAME, shadowOf(ui.activity).nextStartedActivity.component?.packageName)
        ui.tap("Kết thúc")
        assertTrue(ui.activity.isFinishing)
    }

    @Test fun aFailedInstallShowsTheSystemsMessage() {
        val ui = normalInstall(TestData.body(TestData.xapk()))
        systemAnswers(ui, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        assertEquals(Step.Error, ui.state.step)
        assertTrue(ui.shows("INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
    }

    @Test fun aFailedDownloadShowsTheErrorAndRetryGoesBackToWelcome() {
        val ui = normalInstall(MockResponse().setResponseCode(404))
        ui.waitFor(Step.Error)
        assertTrue(ui.shows("HTTP 404"))
        ui.tap("Thử lại")
        assertTrue(ui.shows("Chào."))
    }

    @Test fun unpackByContentUriGivesWhatUnpackByFileGives() = runBlocking {
        val dir = File(ctx.cacheDir, "volume/Download").apply { mkdirs() }
        val bundle = File(dir, "game.xapk").apply { writeBytes(TestData.xapk()) }
        ExternalStorageDocumentsStub.serve(ctx, dir.parentFile!!)
        val uri = DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStub.AUTHORITY, "primary:Download/game.xapk")
        val extractor = XapkExtractor(ctx)
        fun XapkExtractor.Unpacked.content() = Triple(baseApk.readBytes().toList(), splitApks.map { it.name to it.readBytes().toList() }, expectedPackage)
        val byFile = extractor.unpack(bundle).content()
        Thread.sleep(2) // a new work folder for the second unpack
        assertEquals(byFile, extractor.unpack(uri).content())
        assertEquals(GAME, byFile.third)
        File(dir, "game.apk").writeBytes(TestData.apk("plain"))
        val plain = extractor.unpack(DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStub.AUTHORITY, "primary:Download/game.apk"))
        assertEquals(TestData.apk("plain").toList(), plain.baseApk.readBytes().toList())
    }
}
