/*
 * Drives a reinstall flow: it detects existing packages, optionally backs them up through Shizuku,
 * waits for uninstall, then downloads and unpacks an .xapk, installs it with the system split
 * installer or Shizuku, and restores the backup. All step, progress, status and error data lives
 * in one UiState inside a MutableStateFlow, and each method replaces it with an edited copy so the
 * UI only observes. Long work runs in viewModelScope coroutines, and each stage ends by setting
 * the next Step, or Step.Error with a message. The flow leads from checkExisting through the
 * backup choice, onUninstalled and chooseInstallMethod to Done.
 */
package com.daldenor.installer

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daldenor.installer.core.Downloader
import com.daldenor.installer.core.PackageDetector
import com.daldenor.installer.core.Progress
import com.daldenor.installer.core.ShizukuBackup
import com.daldenor.installer.core.SplitInstaller
import com.daldenor.installer.core.TARGET_PACKAGE
import com.daldenor.installer.core.XapkExtractor
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Keeps all workflow state across configuration changes. */
class InstallerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * These helpers are built once per view model, so they live as long as the state does across
     * configuration changes.
     */
    private val shizuku = ShizukuBackup(app)
    private val extractor = XapkExtractor(app)
    private val systemInstaller = SplitInstaller(app)
    private val downloader = Downloader()

    /**
     * Every write goes through copy on this flow, replacing the whole UiState, while callers only
     * get the read-only view below.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // --- Shizuku wizard helpers ---
    val shizukuPlayStoreIntent: Intent get() = shizuku.openPlayStore()
    /**
     * Being getters, these build a fresh Intent on each read instead of caching one.
     */
    val shizukuGithubIntent: Intent get() = shizuku.openGithubRelease()
    fun shizukuAppIntent() = shizuku.openShizukuApp()
    val shizukuDeveloperIntent: Intent get() = shizuku.openDeveloperOptions()
    fun shizukuWirelessDebugIntent() = shizuku.openWirelessDebuggingDeepLink()

    /**
     * Reading all three flags into one copy lets the UI see them change together after detection,
     * permission results or opening the wizard.
     */
    fun refreshShizukuState() {
        _state.value = _state.value.copy(
            shizukuInstalled = shizuku.isInstalled(),
            shizukuRunning = shizuku.isRunning(),
            shizukuGranted = shizuku.hasPermission(),
        )
    }

    /**
     * Clearing errorMessage on each step change keeps an earlier failure from showing in a later
     * step.
     */
    fun advance(to: Step) {
        _state.value = _state.value.copy(step = to, errorMessage = null)
    }

    /** Detects installed packages, then moves to the backup choice or, if none, the install method. */
    fun checkExisting() {
        // The checking step shows at once, before the coroutine's detection returns.
        advance(Step.CheckExisting)
        viewModelScope.launch {
            val found = PackageDetector.findInstalled(getApplication())
            _state.value = _state.value.copy(installedPackages = found)
            // An empty result skips the backup choice and goes straight to InstallMethod.
            _state.value = _state.value.copy(
                step = if (found.isEmpty()) Step.InstallMethod else Step.BackupChoose,
            )
            refreshShizukuState()
        }
    }

    // ---- Backup step ----
    fun chooseBackupShizuku() {
        refreshShizukuState()
        _state.value = _state.value.copy(backupMethod = BackupMethod.Shizuku)
        advance(Step.ShizukuWizard)
    }

    fun skipBackup() {
        _state.value = _state.value.copy(backupMethod = BackupMethod.None)
        advance(Step.Uninstall)
    }

    /**
     * State is refreshed before onResult runs, so the caller already sees the new shizukuGranted
     * value.
     */
    fun requestShizukuPermission(onResult: (Boolean) -> Unit) {
        shizuku.requestPermission { granted ->
            refreshShizukuState()
            onResult(granted)
        }
    }

    fun runShizukuBackup() {
        advance(Step.Backup)
        viewModelScope.launch {
            // Progress starts at 0% with unknown sizes until the backup reports.
            _state.value = _state.value.copy(progress = Progress.Running(0, 0L, 0L))
            // Any exception from backup becomes Step.Error with its message; on success the
            // returned file is stored, and installApks later needs it to run the restore.
            runCatching {
                shizuku.backup { file ->
                    _state.value = _state.value.copy(status = file)
                }
            }.onSuccess { file ->
                _state.value = _state.value.copy(
                    step = Step.Uninstall,
                    backupFile = file,
                    progress = Progress.Done,
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(step = Step.Error, errorMessage = e.message)
            }
        }
    }

    // ---- Uninstall step ----
    /** Moves on to choosing the install method after the old packages are uninstalled. */
    fun onUninstalled() = advance(Step.InstallMethod)

    // ---- Install step ----
    fun chooseInstallMethod(m: InstallMethod) {
        _state.value = _state.value.copy(installMethod = m)
        // Either install method starts the same download from APK_URL, unless the
        // installer.apk.url setting points elsewhere.
        onDownloadRequested(System.getProperty("installer.apk.url") ?: APK_URL)
    }

    /** Fetches the .xapk to the cache, unpacks it and installs it. */
    fun onDownloadRequested(url: String) {
        advance(Step.Download)
        viewModelScope.launch {
            // The fixed name means each download overwrites the previous file in the cache.
            val dest = File(getApplication<Application>().cacheDir, "download.xapk")
            runCatching {
                // Percentage example: done=512, total=2048 gives 25; when total is 0 or less the
                // size is unknown and it stays 0.
                downloader.download(url, dest) { done, total ->
                    val pct = if (total > 0) ((done * 100) / total).toInt() else 0
                    _state.value = _state.value.copy(
                        progress = Progress.Running(pct, done, total),
                    )
                }
                // Unpacking waits for the download to return, and a failure in either lands in the
                // same onFailure.
                val unpacked = extractor.unpack(dest)
                _state.value = _state.value.copy(
                    step = Step.Install,
                    xapkFile = dest,
                    unpacked = unpacked,
                )
                // Because installApks runs inside this runCatching, its exceptions also end in
                // Step.Error.
                installApks(unpacked)
            }.onFailure { e ->
                _state.value = _state.value.copy(step = Step.Error, errorMessage = e.message)
            }
        }
    }

    /**
     * Uses the installMethod set by chooseInstallMethod; ok is false only after a failure branch
     * has already set Step.Error.
     */
    private suspend fun installApks(unpacked: XapkExtractor.Unpacked) {
        _state.value = _state.value.copy(progress = Progress.Running(0, 0L, 0L), status = "")
        val ok = when (_state.value.installMethod) {
            InstallMethod.Normal -> {
                when (
                    val r = systemInstaller.install(
                        unpacked.all(),
                        unpacked.expectedPackage,
                    )
                ) {
                    is SplitInstaller.Result.Success -> true
                    is SplitInstaller.Result.Failure -> {
                        _state.value = _state.value.copy(step = Step.Error, errorMessage = r.message)
                        false
                    }
                    // Returning here leaves the step at Install and skips both restore and Done.
                    SplitInstaller.Result.UserConfirmPending -> {
                        // the system confirmation screen takes over; nothing more to do here
                        return
                    }
                }
            }
            InstallMethod.Shizuku -> {
                // Each output line from the Shizuku install is shown as the current status.
                when (val r = shizuku.installApks(unpacked.all()) { line ->
                    _state.value = _state.value.copy(status = line)
                }) {
                    is ShizukuBackup.InstallOutcome.Ok -> true
                    is ShizukuBackup.InstallOutcome.Fail -> {
                        _state.value = _state.value.copy(step = Step.Error, errorMessage = r.message)
                        false
                    }
                }
            }
        }
        if (!ok) return

        // ---- Restore step (only if a backup was taken) ----
        val bd = _state.value.backupFile
        // Restore needs both a stored backup file, which only a successful runShizukuBackup sets,
        // and the Shizuku backup choice.
        if (bd != null && _state.value.backupMethod == BackupMethod.Shizuku) {
            _state.value = _state.value.copy(
                step = Step.Restore,
                progress = Progress.Running(0, 0L, 0L),
            )
            runCatching {
                shizuku.restore(bd) { name -> _state.value = _state.value.copy(status = name) }
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    step = Step.Error,
                    errorMessage = "Khôi phục thất bại: ${e.message}",
                )
                // Returning keeps the step at Error so the Done update below does not overwrite
                // it.
                return
            }
        }
        // When the unpacked archive names no package, TARGET_PACKAGE is used as the expected one.
        _state.value = _state.value.copy(
            step = Step.Done,
            progress = Progress.Done,
            expectedPackage = unpacked.expectedPackage ?: TARGET_PACKAGE,
        )
    }

    companion object {
        /**
         * Default download address, used when the installer.apk.url system property is unset.
         */
        private const val APK_URL = "https://installer.example/APK.xapk"
    }
}
