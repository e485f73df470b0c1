package com.daldenor.installer

import com.daldenor.installer.core.XapkExtractor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The unpacking rules: a plain APK passes through, the base APK's choice and the package lookup. */
@RunWith(RobolectricTestRunner::class)
class XapkExtractorTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun unpack(name: String, bytes: ByteArray) = runBlocking {
        XapkExtractor(ctx).unpack(File(ctx.cacheDir, name).apply { writeBytes(bytes) })
    }

    @Test fun aPlainApkPassesThroughButAnApkOfApksIsUnpacked() {
        val plain = unpack("game.apk", TestData.apk("plain"))
        assertEquals("game.apk", plain.baseApk.name)
        assertEquals(emptyList<File>(), plain.splitApks)
        assertNull(plain.expectedPackage)
        assertEquals("base.apk", unpack("bundle.apk", TestData.xapk()).baseApk.name)
    }

    @Test fun withoutBaseApkTheFirstApkThatIsNotASplitIsTheBase() {
        val u = unpack("b.xapk", TestData.zip(mapOf("split_a.apk" to TestData.apk("a"), "apks/game.apk" to TestData.apk("g"))))
        assertEquals("game.apk", u.baseApk.name)
        assertEquals(listOf("split_a.apk"), u.splitApks.map { it.name })
        val none = runCatching { unpack("c.xapk", TestData.zip(mapOf("split_a.apk" to TestData.apk("a")))) }
        assertEquals("Không tìm thấy base.apk trong bundle", none.exceptionOrNull()?.message)
    }

    @Test fun thePackageComesFromTheFirstMetadataFileThatHasOne() {
        val meta = mapOf(
            "base.apk" to TestData.apk("b"),
            "meta.sai_v1.json" to "not json".toByteArray(),
            "meta.sai_v2.json" to """{"name":"no package"}""".toByteArray(),
            "manifest.json" to """{"package":"$GAME"}""".toByteArray(),
        )
        assertEquals(GAME, unpack("m.xapk", TestData.zip(meta)).expectedPackage)
        val first = meta + ("meta.sai_v2.json" to """{"package":"$GAME.mod"}""".toByteArray())
        assertEquals("$GAME.mod", unpack("n.xapk", TestData.zip(first)).expectedPackage)
    }
}
