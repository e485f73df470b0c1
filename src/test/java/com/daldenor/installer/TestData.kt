package com.daldenor.installer

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import kotlin.random.Random
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

const val GAME = "com.garena.game.kgvn"

/** Zips, APKs and XAPK bundles that a test makes, and a download server on this machine. */
object TestData {
    fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data) } }
    }.toByteArray()

    /** An APK as pm and the installers see it: a zip that holds AndroidManifest.xml. */
    fun apk(tag: String) = zip(mapOf("AndroidManifest.xml" to tag.toByteArray(), "classes.dex" to Random(tag.hashCode()).nextBytes(20_000)))

    fun xapk(
        pkg: String = GAME,
        splits: Map<String, ByteArray> = mapOf("split_config.arm64_v8a.apk" to apk("split")),
    ) = zip(mapOf("base.apk" to apk("base")) + splits + ("manifest.json" to """{"package":"$pkg"}""".toByteArray()))

    fun entries(zip: File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().asSequence().filter { !it.isDirectory }.associate { it.name to z.getInputStream(it).readBytes().decodeToString() }
    }

    fun files(dir: File): Map<String, String> =
        dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readText() }

    /** Serves [response] on 127.0.0.1 and points the app's download address at it. */
    fun serve(response: MockResponse): MockWebServer = MockWebServer().apply {
        enqueue(response)
        start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("installer.apk.url", url("/APK.xapk").toString())
    }

    fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))
}
