/*
 * Streams an HTTP resource into a local file on the IO dispatcher and resumes from the file's
 * current length with a Range header. A loop sends the request; on 416 it deletes the file and
 * retries once. The response is then checked and a total size is derived. Bytes are written
 * through RandomAccessFile from the resume offset, with cumulative progress reported after each
 * chunk.
 */
package com.daldenor.installer.core

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Downloader {
    /**
     * Receives the bytes written so far, including any resumed prefix, and the expected total, or
     * -1 when the total is unknown.
     */
    fun interface Progress { fun on(done: Long, total: Long) }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Download [url] into [dest], resuming if a partial file already exists.
     * Returns the destination file. Throws on fatal HTTP failure.
     */
    suspend fun download(url: String, dest: File, progress: Progress): File =
        withContext(Dispatchers.IO) {
            // Try twice: if the server returns 416 ("Range Not Satisfiable")
            // for the local partial file, wipe the file and retry once from byte 0.
            var attempt = 0
            var resp: Response
            var resumeFrom: Long
            while (true) {
                resumeFrom = if (dest.exists()) dest.length() else 0L
                val req = Request.Builder().url(url).apply {
                    if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
                }.build()
                resp = client.newCall(req).execute()
                if (resp.code != 416) break
                resp.close()
                // The first 416 passes because attempt is 0. A second 416 after the delete throws
                // IllegalStateException.
                check(attempt == 0) { "HTTP 416 (stale local cache even after reset)" }
                dest.delete()
                attempt++
            }
            resp.use {
                require(it.isSuccessful || it.code == 206) { "HTTP ${it.code}" }
                val body = it.body ?: error("empty body")
                // Prefer Content-Range total ("bytes x-y/TOTAL") for resume path
                val contentRange = it.header("Content-Range")
                val total = if (contentRange != null) {
                    // For example, "bytes 500-999/1000" yields 1000, while "*" or a malformed tail
                    // yields -1.
                    contentRange.substringAfter('/').toLongOrNull() ?: -1L
                } else {
                    body.contentLength().takeIf { len -> len > 0 } ?: -1L
                }

                // With 500 local bytes and a 206 reply, writing seeks to 500 and done starts at
                // 500. A 200 reply means the Range header was ignored, so writing starts at 0.
                val startFrom = if (it.code == 206) resumeFrom else 0L
                // Deleting the old file on a full 200 reply keeps stale bytes beyond the new
                // body's length from remaining in the file.
                if (resumeFrom > 0 && it.code == 200) dest.delete()

                RandomAccessFile(dest, "rw").use { raf ->
                    raf.seek(startFrom)
                    body.source().inputStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        var done = startFrom
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            raf.write(buf, 0, n)
                            done += n
                            progress.on(done, total)
                        }
                    }
                }
            }
            dest
        }
}
