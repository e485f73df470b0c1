package com.daldenor.installer.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build

/** Helpers for uninstalling via the system UI. */
object Uninstaller {

    const val REQUEST_CODE = 7701

    /**
     * Launch the system uninstall dialog. Result arrives via
     * Activity.onActivityResult with requestCode = REQUEST_CODE.
     */
    fun start(activity: Activity, pkg: String) {
        val uri = Uri.parse("package:$pkg")
        // API 29+ uses ACTION_DELETE, while older releases use ACTION_UNINSTALL_PACKAGE.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Intent.ACTION_DELETE, uri)
        } else {
            @Suppress("DEPRECATION")
            Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
        }
        // Without this extra, onActivityResult receives no result code for the uninstall.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
