/*
 * Copies every file under a user-chosen Storage Access Framework folder into a timestamped zip in
 * app-private storage, and writes such a zip back into a chosen folder. A caller gets a tree URI
 * from the picker intent and passes it to saveTreeUri so the read/write grant is kept;
 * savedTreeUri returns the stored URI later for backup or restore. Both operations run on the IO
 * dispatcher and report each file's relative path with a running count starting at 1. The private
 * walk and ensureFile helpers convert between document trees and slash-separated zip entry names.
 */
package com.daldenor.installer.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backup/restore thư mục dữ liệu game — mặc định `…/com.garena.game.kgvn/files/Extra`.
 *
 * Dùng Storage Access Framework (ACTION_OPEN_DOCUMENT_TREE): người dùng chọn
 * thư mục một lần, URL tree được persist qua prefs & reuse cho cả backup lẫn restore.
 */
class DataBackupManager(private val ctx: Context) {

    /**
     * Each read rebuilds the File and calls mkdirs, so the folder exists before backup writes a
     * zip into it.
     */
    val backupRoot: File
        get() = File(ctx.filesDir, "backups").apply { mkdirs() }

    private val prefs get() = ctx.getSharedPreferences("backup", Context.MODE_PRIVATE)

    fun savedTreeUri(): Uri? = prefs.getString("tree_uri", null)?.let(Uri::parse)

    fun saveTreeUri(uri: Uri) {
        // Taking the persistable grant lets the stored URI be opened again after the app restarts;
        // the string is saved only if this call returns normally.
        ctx.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        prefs.edit().putString("tree_uri", uri.toString()).apply()
    }

    /** Intent OPEN_DOCUMENT_TREE có gợi ý thư mục Extra mặc định nếu API hỗ trợ. */
    fun buildBackupPickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        // EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val target = "primary:Android/data/com.garena.game.kgvn/files/Extra"
            val initial = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", target
            )
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial)
        }
        return intent
    }

    /** Android 11+ mà app chưa được cấp quyền "All files access". */
    fun needsAllFilesAccess(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()

    fun manageAllFilesIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
            data = Uri.parse("package:${ctx.packageName}")
        }

    // ── Backup ─────────────────────────────────────────────────────────────
    suspend fun backup(treeUri: Uri, progress: (entry: String, idx: Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val root = DocumentFile.fromTreeUri(ctx, treeUri)
                ?: error("Không mở được tree URI")
            // The millisecond timestamp in the name keeps successive backups from overwriting each
            // other.
            val out = File(backupRoot, "extra_${System.currentTimeMillis()}.zip")
            var n = 0
            ZipOutputStream(BufferedOutputStream(out.outputStream(), 8192)).use { zos ->
                walk(root, "") { df, path ->
                    if (df.isFile) {
                        zos.putNextEntry(ZipEntry(path))
                        // If no input stream is returned, the entry is still written, with no
                        // content.
                        ctx.contentResolver.openInputStream(df.uri)?.use { it.copyTo(zos) }
                        zos.closeEntry()
                        // Pre-increment makes the first reported file index 1.
                        progress(path, ++n)
                    }
                }
            }
            out
        }

    // ── Restore ────────────────────────────────────────────────────────────
    suspend fun restore(
        zipFile: File,
        treeUri: Uri,
        progress: (entry: String, idx: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val root = DocumentFile.fromTreeUri(ctx, treeUri)
            ?: error("Không mở được tree URI")
        var n = 0
        ZipInputStream(BufferedInputStream(zipFile.inputStream(), 8192)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory) {
                    val doc = ensureFile(root, entry.name)
                    // Mode "wt" truncates an existing file so a shorter restored copy leaves no
                    // old tail; copyTo reads only the current entry's bytes from zis.
                    ctx.contentResolver.openOutputStream(doc.uri, "wt")?.use { zis.copyTo(it) }
                    progress(entry.name, ++n)
                }
                // Closing the entry moves past any unread data, such as a directory entry or a
                // file whose output stream was null, before nextEntry.
                zis.closeEntry()
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private fun walk(root: DocumentFile, prefix: String, visit: (DocumentFile, String) -> Unit) {
        // Only files are visited, so empty folders produce no zip entry; for example, folder "a"
        // holding "b.dat" yields the path "a/b.dat".
        root.listFiles().forEach { child ->
            val rel = if (prefix.isEmpty()) child.name ?: return@forEach
                      else "$prefix/${child.name}"
            if (child.isDirectory) walk(child, rel, visit) else visit(child, rel)
        }
    }

    private fun ensureFile(root: DocumentFile, relPath: String): DocumentFile {
        // Empty segments are dropped, so "a//b.dat" becomes ["a", "b.dat"].
        val parts = relPath.split('/').filter { it.isNotEmpty() }
        var cur = root
        for (i in 0 until parts.size - 1) {
            // An existing folder is found by display name and reused; otherwise it is created, so
            // "a/b/c.dat" passes through a, then b.
            cur = cur.findFile(parts[i]) ?: cur.createDirectory(parts[i])
                ?: error("Không tạo được thư mục ${parts[i]}")
        }
        val leaf = parts.last()
        // Reusing an existing file makes restore overwrite it instead of adding a second file with
        // the same name.
        return cur.findFile(leaf)
            ?: cur.createFile("application/octet-stream", leaf)
            ?: error("Không tạo được file $leaf")
    }
}
