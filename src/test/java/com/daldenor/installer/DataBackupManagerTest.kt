package com.daldenor.installer

import android.app.AppOpsManager
import android.content.Intent
import android.provider.DocumentsContract
import android.provider.Settings
import com.daldenor.installer.core.DataBackupManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.ExternalStorageDocumentsStub
import java.io.File

/** Job 12: backup and restore of the game's folder through a picked document tree. */
@RunWith(RobolectricTestRunner::class)
class DataBackupManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var extra: File
    private val tree = ExternalStorageDocumentsStub.treeUri("Android/data/$GAME/files/Extra")

    @Before fun setUp() {
        ExternalStorageDocumentsStub.serve(ctx, tmp.root)
        extra = File(tmp.root, "Android/data/$GAME/files/Extra").apply { mkdirs() }
    }

    @Test fun pickerAndSavedTree() {
        val m = DataBackupManager(ctx)
        val picker = m.buildBackupPickerIntent()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        assertEquals(flags, picker.flags and flags)
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStub.AUTHORITY, "primary:Android/data/$GAME/files/Extra"),
            picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, android.net.Uri::class.java))
        m.saveTreeUri(tree)
        assertEquals(tree, DataBackupManager(ctx).savedTreeUri())
        assertTrue(ctx.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
        ShadowEnvironment.addExternalDir("sdcard")
        assertFalse(m.needsAllFilesAccess())
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ERRORED)
        assertTrue(m.needsAllFilesAccess())
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, m.manageAllFilesIntent().action)
        assertEquals("package:${ctx.packageName}", m.manageAllFilesIntent().dataString)
    }

    @Test fun backupThenRestoreRoundTripsTheTree() = runBlocking {
        val files = mapOf("a.txt" to "alpha", "maps/b.bin" to "beta", "maps/deep/c.txt" to "gamma")
        files.forEach { (p, t) -> File(extra, p).apply { parentFile!!.mkdirs() }.writeText(t) }
        val reported = mutableListOf<Pair<String, Int>>()
        val zip = DataBackupManager(ctx).backup(tree) { e, i -> reported += e to i }
        assertEquals(File(ctx.filesDir, "backups"), zip.parentFile)
        assertTrue(zip.name.matches(Regex("extra_\\d+\\.zip")))
        assertEquals(files, TestData.entries(zip))
        assertEquals(listOf(1, 2, 3), reported.map { it.second })

        extra.deleteRecursively(); extra.mkdirs()
        DataBackupManager(ctx).restore(zip, tree) { _, _ -> }
        assertEquals(files, TestData.files(extra))
    }

    @Test fun restoreMakesMissingFoldersAndLeavesNothingOfALongerOldFile() = runBlocking {
        File(extra, "a.txt").writeText("an old and much longer text")
        val zip = tmp.newFile("in.zip").apply {
            writeBytes(TestData.zip(mapOf("a.txt" to "new".toByteArray(), "x/y/z.txt" to "deep".toByteArray())))
        }
        DataBackupManager(ctx).restore(zip, tree) { _, _ -> }
        assertEquals(mapOf("a.txt" to "new", "x/y/z.txt" to "deep"), TestData.files(extra))
    }
}
