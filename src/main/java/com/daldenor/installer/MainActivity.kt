/*
 * Drives the installer's single screen: onCreate sets Compose content inside AppTheme, and StepUi
 * draws one card for the Step held in the UiState it is given. Cards read fields of that state,
 * such as installedPackages, progress, status and the shizuku flags. Their buttons either call
 * view-model methods directly or pass this activity to top-level helpers. The view model is the
 * shared state across the flow: onResume asks it to refresh the Shizuku status, and
 * onActivityResult turns the uninstall result into the next step. BigCard, OptionCard and the
 * three button helpers give the cards a common shape, spacing and color set.
 */
package com.daldenor.installer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldenor.installer.core.Progress
import com.daldenor.installer.core.TARGET_PACKAGE
import com.daldenor.installer.core.Uninstaller
import com.daldenor.installer.ui.AppTheme
import com.daldenor.installer.ui.colors

/**
 * The cards are member functions so they can pass this activity to the helpers and reach vm; the
 * activity keeps no other state of its own.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Mirrors Uninstaller.REQUEST_CODE, so onActivityResult reacts only to results that carry
         * that exact code and ignores any other request code.
         */
        private const val REQ_UNINSTALL = Uninstaller.REQUEST_CODE
    }

    /**
     * Obtained through viewModels(), so it is scoped to this activity and outlives configuration
     * changes; being internal, it can be reached from anywhere in the module.
     */
    internal val vm: InstallerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                // The trailing () invokes whatever MainContent returns, with this activity passed
                // in so the content can reach vm and the member cards.
                MainContent(activity = this@MainActivity)()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from settings or another app, so the wizard's
        // installed, running and granted checks are re-read rather than left at their earlier
        // values.
        vm.refreshShizukuState()
    }

    @Composable
    internal fun Hero() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null contentDescription marks the launcher icon as decorative, so accessibility
            // services skip it; the 14dp clip rounds the 64dp square.
            Image(
                painter = painterResource(id = R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(R.string.hero_title),
                    color = colors.primary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    stringResource(R.string.hero_subtitle),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }

    @Composable
    internal fun StepUi(state: UiState) {
        // Maps each step to exactly one card. Backup, Download, Install and Restore all reuse
        // ProgressCard and differ only in title, showing state.progress with state.status as the
        // last log line; any step not listed draws nothing.
        when (state.step) {
            Step.Welcome -> WelcomeCard()

            // The check step shows only a message with no buttons, so the screen can leave it only
            // when the view model changes the step.
            Step.CheckExisting -> StatusCard(stringResource(R.string.step_check))

            Step.BackupChoose -> BackupChooseCard(state)

            Step.ShizukuWizard -> ShizukuWizardCard(state)

            Step.Backup -> ProgressCard(
                title = stringResource(R.string.step_backup),
                progress = state.progress,
                lastLine = state.status,
            )

            Step.Uninstall -> UninstallCard(state)

            Step.InstallMethod -> InstallMethodCard(state)

            Step.Download -> ProgressCard(
                title = stringResource(R.string.step_download_title),
                progress = state.progress,
                lastLine = state.status,
            )

            Step.Install -> ProgressCard(
                title = stringResource(R.string.step_install_title),
                progress = state.progress,
                lastLine = state.status,
            )

            Step.Restore -> ProgressCard(
                title = stringResource(R.string.step_restore_title),
                progress = state.progress,
                lastLine = state.status,
            )

            Step.Done -> DoneCard(state)

            // A null errorMessage still yields a card, with the literal text "unknown" in place of
            // a message.
            Step.Error -> ErrorCard(state.errorMessage ?: "unknown")

            else -> Unit
        }
    }

    // ---------- Welcome ----------

    @Composable
    private fun WelcomeCard() {
        // The greeting and the five-item list are hard-coded text rather than resources; only the
        // button label and its action come from outside.
        BigCard {
            Text(
                "Chào.",
                color = colors.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "App này sẽ:\n" +
                    " · Kiểm tra bản AOV đang cài\n" +
                    " · Sao lưu dữ liệu game qua Shizuku\n" +
                    " · Gỡ bản cũ\n" +
                    " · Tải XAPK mới + cài\n" +
                    " · Khôi phục dữ liệu",
                color = colors.textSecondary,
                fontSize = 14.sp,
            )
            PrimaryButton(stringResource(R.string.btn_start)) { startFromWelcome(this@MainActivity) }
        }
    }

    // ---------- Backup choose ----------

    @Composable
    private fun BackupChooseCard(state: UiState) {
        // One line per installed package, built by existingLabel; an empty list gives an empty
        // string, so the text below the heading is blank.
        val existing = state.installedPackages.joinToString("\n") { existingLabel(it) }
        BigCard {
            SectionTitle(stringResource(R.string.backup_choose_title))
            Text(
                "Phát hiện bản game đang cài:",
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            Text(existing, color = colors.textPrimary, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.backup_choose_subtitle),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }

        // Both choices sit outside the BigCard as separate tappable rows. The backup option is
        // flagged recommended and calls chooseBackupShizuku, while the skip option calls
        // skipBackup.
        OptionCard(
            title = stringResource(R.string.backup_opt_shizuku_title),
            subtitle = stringResource(R.string.backup_opt_shizuku_sub),
            recommended = true,
            onClick = { vm.chooseBackupShizuku() },
        )
        OptionCard(
            title = stringResource(R.string.backup_opt_skip_title),
            subtitle = stringResource(R.string.backup_opt_skip_sub),
            recommended = false,
            onClick = { vm.skipBackup() },
        )
    }

    // ---------- Shizuku wizard ----------

    @Composable
    private fun ShizukuWizardCard(state: UiState) {
        BigCard {
            SectionTitle(stringResource(R.string.shizuku_wizard_title))

            // Conditions are checked in order and only the first unmet one is shown. For example,
            // installed=true, running=false and granted=true still shows the run step, because
            // granting is reached only once the service is running.
            when {
                !state.shizukuInstalled -> {
                    StepLabel(stringResource(R.string.shizuku_step_install))
                    Text(
                        stringResource(R.string.shizuku_install_hint),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                    PrimaryButton(stringResource(R.string.shizuku_open_playstore)) {
                        openShizukuPlayStore(this@MainActivity)
                    }
                    SecondaryButton(stringResource(R.string.shizuku_open_github)) {
                        openShizukuGithub(this@MainActivity)
                    }
                    SecondaryButton(stringResource(R.string.shizuku_recheck)) {
                        recheckShizuku(this@MainActivity)
                    }
                }
                !state.shizukuRunning -> {
                    StepLabel(stringResource(R.string.shizuku_step_run))
                    Text(
                        stringResource(R.string.shizuku_run_hint),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                    // When the view model offers no wireless-debugging intent, the primary button
                    // falls back to opening developer options, so this branch always has exactly
                    // one primary action.
                    val wireless = vm.shizukuWirelessDebugIntent()
                    if (wireless != null) {
                        PrimaryButton(stringResource(R.string.shizuku_open_wireless)) {
                            openWirelessDebug(this@MainActivity, wireless)
                        }
                    } else {
                        PrimaryButton(stringResource(R.string.shizuku_open_dev)) {
                            openDeveloperOptions(this@MainActivity)
                        }
                    }
                    // The open-app button is drawn only when an intent is returned; with null the
                    // row is simply left out.
                    vm.shizukuAppIntent()?.let { intent ->
                        SecondaryButton(stringResource(R.string.shizuku_open_app)) {
                            openShizukuApp(this@MainActivity, intent)
                        }
                    }
                    SecondaryButton(stringResource(R.string.shizuku_recheck_running)) {
                        recheckShizukuRunning(this@MainActivity)
                    }
                }
                !state.shizukuGranted -> {
                    StepLabel(stringResource(R.string.shizuku_step_grant))
                    Text(
                        stringResource(R.string.shizuku_grant_hint),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                    PrimaryButton(stringResource(R.string.shizuku_grant_action)) {
                        grantShizuku(this@MainActivity)
                    }
                }
                else -> {
                    StepLabel(stringResource(R.string.shizuku_step_ready))
                    Text(
                        stringResource(R.string.shizuku_ready_hint),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                    PrimaryButton(stringResource(R.string.shizuku_backup_now)) {
                        backupNowShizuku(this@MainActivity)
                    }
                }
            }
        }

        // Placed outside the card, so skipping backup stays available in every wizard state,
        // including the ready state.
        TextOnlyButton("Không sao lưu — gỡ luôn") { vm.skipBackup() }
    }

    // ---------- Uninstall ----------

    @Composable
    private fun UninstallCard(state: UiState) {
        // Only the first installed package is offered for removal even when several are listed;
        // with an empty list the card falls back to TARGET_PACKAGE.
        val pkg = state.installedPackages.firstOrNull()?.packageName ?: TARGET_PACKAGE
        BigCard {
            SectionTitle(stringResource(R.string.uninstall_title))
            Text(
                stringResource(R.string.uninstall_sub, pkg),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            PrimaryButton(stringResource(R.string.uninstall_action)) {
                uninstallPackage(this@MainActivity, pkg)
            }
        }
    }

    // ---------- Install method ----------

    @Composable
    private fun InstallMethodCard(state: UiState) {
        BigCard {
            SectionTitle(stringResource(R.string.install_method_title))
            Text(
                stringResource(R.string.install_method_subtitle),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
        OptionCard(
            title = stringResource(R.string.install_method_normal),
            subtitle = "Hộp thoại Android \"Cài đặt\" — hoạt động trên hầu hết máy.",
            recommended = true,
            onClick = { vm.chooseInstallMethod(InstallMethod.Normal) },
        )
        // Only the subtitle depends on shizukuGranted; the option stays clickable either way and
        // passes InstallMethod.Shizuku regardless.
        OptionCard(
            title = stringResource(R.string.install_method_shizuku),
            subtitle = if (state.shizukuGranted)
                "Shizuku đã sẵn sàng — chạy pm install-multiple trực tiếp."
            else
                "Yêu cầu Shizuku. Chọn nếu Xiaomi / HyperOS block popup.",
            recommended = false,
            onClick = { vm.chooseInstallMethod(InstallMethod.Shizuku) },
        )
    }

    // ---------- Progress ----------

    @Composable
    private fun ProgressCard(title: String, progress: Progress, lastLine: String) {
        BigCard {
            SectionTitle(title)
            // The subject is bound to p so that smart casts expose the fields of Running and the
            // message of Error.
            when (val p = progress) {
                is Progress.Running -> {
                    // A positive total selects a determinate bar fed by percent. For example,
                    // percent 45 gives 45 / 100f = 0.45 of the track filled. A total of zero or
                    // less means the size is unknown, so an indeterminate bar is used.
                    if (p.bytesTotal > 0) {
                        LinearProgressIndicator(
                            progress = { p.percent.toFloat() / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.primary,
                            trackColor = colors.surfaceVariant,
                        )
                        // The text repeats the same percent alongside done and total bytes, both
                        // formatted by humanBytes.
                        Text(
                            stringResource(R.string.download_running, p.percent, humanBytes(p.bytesDone), humanBytes(p.bytesTotal)),
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.primary,
                            trackColor = colors.surfaceVariant,
                        )
                        Text("Đang xử lý…", color = colors.textSecondary, fontSize = 13.sp)
                    }
                    // The last status line appears only while the step is Running and the line is
                    // non-empty; Error, Done and Idle show just their fixed text.
                    if (lastLine.isNotEmpty()) {
                        Text(lastLine, color = colors.textSecondary, fontSize = 11.sp)
                    }
                }
                is Progress.Error -> Text("Lỗi: " + p.message, color = colors.danger)
                Progress.Done -> Text("Xong.", color = colors.textPrimary)
                Progress.Idle -> Text("Chuẩn bị…", color = colors.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // ---------- Done ----------

    @Composable
    private fun DoneCard(state: UiState) {
        BigCard {
            SectionTitle(stringResource(R.string.step_done_title))
            Text(stringResource(R.string.install_ok_msg), color = colors.textSecondary, fontSize = 14.sp)
            // With no package to open, the done card shows only its message and no buttons,
            // including no finish button.
            // Stacked: each button fills the width, so side by side the second would get none.
            state.expectedPackage?.let { pkg ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both actions receive the package named in expectedPackage, and the open
                    // button hands it to openGameFromDone.
                    PrimaryButton(stringResource(R.string.btn_open_game)) {
                        openGameFromDone(this@MainActivity, pkg)
                    }
                    SecondaryButton(stringResource(R.string.btn_finish)) {
                        finishFromDone(this@MainActivity)
                    }
                }
            }
        }
    }

    @Composable
    private fun ErrorCard(message: String) {
        // The activity is passed through so errorContent can run actions against it; StatusCard
        // passes only text.
        BigCard { errorContent(message, this@MainActivity) }
    }

    @Composable
    private fun StatusCard(msg: String) {
        BigCard { statusContent(msg) }
    }

    // ---------- Card helpers ----------

    @Composable
    private fun BigCard(content: @Composable ColumnScope.() -> Unit) {
        // Modifier order matters here. The clip comes before background so the fill follows the
        // 16dp corners, the border is drawn at the outer edge, and padding comes last so the
        // content is inset by 20dp inside that border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                .border(1.dp, colors.divider, RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }

    @Composable
    private fun OptionCard(
        title: String,
        subtitle: String,
        recommended: Boolean = false,
        onClick: () -> Unit,
    ) {
        // Recommended rows use the variant surface and a primary-colored border, and they also
        // gain the badge below; other rows match BigCard's surface and divider colors.
        val bg = if (recommended) colors.surfaceVariant else colors.surface
        val border = if (recommended) colors.primary else colors.divider
        // Clip precedes clickable so the ripple stays inside the rounded shape. Clickable precedes
        // padding, so the whole padded row, not only its text, reacts to a tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text column all the width the chevron does not use, which keeps
            // the chevron pinned to the right edge however long the title is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        title,
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (recommended) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(colors.primary)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                "khuyên dùng",
                                color = colors.onPrimary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
            }
            // The chevron is a plain text glyph; the tap is handled by the row, not by this text.
            Text("›", color = colors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    private fun SectionTitle(text: String) {
        Text(text, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    @Composable
    private fun StepLabel(text: String) {
        Text(text, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    @Composable
    internal fun PrimaryButton(text: String, onClick: () -> Unit) {
        // Fills the width and takes its colors from the theme's primary and onPrimary; the label
        // itself is drawn by primaryButtonLabel.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = colors.onPrimary,
            ),
        ) {
            primaryButtonLabel(text)
        }
    }

    @Composable
    private fun SecondaryButton(text: String, onClick: () -> Unit) {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(colors.divider)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textPrimary),
        ) {
            secondaryButtonLabel(text)
        }
    }

    @Composable
    private fun TextOnlyButton(text: String, onClick: () -> Unit) {
        // Like the other buttons it fills the width, so stacked actions line up; it has no
        // container or border.
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            textOnlyButtonLabel(text)
        }
    }

    // ---------- Uninstall/intent helpers ----------

    internal fun launchInstalled(pkg: String) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, and in that case the method returns without doing anything.
        val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return
        startActivity(launch)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for this request code always moves the flow on: RESULT_OK reports the removal
        // to the view model.
        if (requestCode == REQ_UNINSTALL) {
            if (resultCode == RESULT_OK) {
                vm.onUninstalled()
            } else {
                // Any other result code, such as a cancelled dialog, sends the flow back to the
                // welcome step rather than leaving it on the uninstall card.
                vm.advance(Step.Welcome)
            }
        }
    }
}
