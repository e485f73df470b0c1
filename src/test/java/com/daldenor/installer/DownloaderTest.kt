package com.daldenor.installer

import com.daldenor.installer.core.Downloader
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import kotlin.random.Random

/** The download rules that the install methods rest on: resume, restart and the 416 reset. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val full = Random(7).nextBytes(100_000)
    private val seen = mutableListOf<Pair<Long, Long>>()

    @After fun tearDown() = server.shutdown()

    private fun download(partial: ByteArray, vararg responses: MockResponse): ByteArray {
        responses.forEach(server::enqueue)
        val dest = tmp.newFile().apply { writeBytes(partial) }
        runBlocking { Downloader().download(server.url("/APK.xapk").toString(), dest) { done, total -> seen += done to total } }
        return dest.readBytes()
    }

    @Test fun aPartialFileIsResumedWithRangeAndAppended() {
        val rest = full.copyOfRange(40_000, full.size)
        val got = download(full.copyOf(40_000), TestData.body(rest).setResponseCode(206).setHeader("Content-Range", "bytes 40000-99999/100000"))
        assertArrayEquals(full, got)
        assertEquals("bytes=40000-", server.takeRequest().getHeader("Range"))
        assertEquals(100_000L to 100_000L, seen.last())
        assertEquals(true, seen.first().first > 40_000)
    }

    @Test fun a200ToARangeRequestRewritesFromByteZero() {
        val got = download(Random(1).nextBytes(150_000), TestData.body(full))
        assertArrayEquals(full, got)
        assertEquals(100_000L to 100_000L, seen.last())
    }

    @Test fun a416ResetsThePartialFileOnceAndASecondFails() {
        val got = download(full.copyOf(10), MockResponse().setResponseCode(416), TestData.body(full))
        assertArrayEquals(full, got)
        assertEquals("bytes=10-", server.takeRequest().getHeader("Range"))
        assertNull(server.takeRequest().getHeader("Range"))

        val failure = runCatching { download(full.copyOf(10), MockResponse().setResponseCode(416), MockResponse().setResponseCode(416)) }
        assertEquals("HTTP 416 (stale local cache even after reset)", failure.exceptionOrNull()?.message)
    }

    @Test fun anUnknownContentRangeTotalIsReportedAsMinusOne() {
        download(full.copyOf(50_000), TestData.body(full.copyOfRange(50_000, full.size)).setResponseCode(206).setHeader("Content-Range", "bytes 50000-99999/*"))
        assertEquals(100_000L to -1L, seen.last())
    }
}
