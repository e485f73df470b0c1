package com.daldenor.installer

import com.daldenor.installer.core.InstalledPackage
import com.daldenor.installer.core.Progress
import com.daldenor.installer.core.XapkExtractor
import java.io.File

enum class Step {
    Welcome, CheckExisting, BackupChoose, ShizukuWizard, Backup, Uninstall,
    InstallMethod, Download, Install, Restore, Done, Error,
}

enum class BackupMethod { Shizuku, None }

enum class InstallMethod { Normal, Shizuku }

/** Everything the installer flow shows; a new flow starts at Welcome with nothing done. */
data class UiState(
    val step: Step = Step.Welcome,
    val errorMessage: String? = null,
    val installedPackages: List<InstalledPackage> = emptyList(),
    val shizukuInstalled: Boolean = false,
    val shizukuRunning: Boolean = false,
    val shizukuGranted: Boolean = false,
    val backupMethod: BackupMethod = BackupMethod.None,
    val installMethod: InstallMethod = InstallMethod.Normal,
    val progress: Progress = Progress.Idle,
    val status: String = "",
    val backupFile: File? = null,
    val xapkFile: File? = null,
    val unpacked: XapkExtractor.Unpacked? = null,
    val expectedPackage: String? = null,
)
