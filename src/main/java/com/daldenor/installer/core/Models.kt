/*
 * Constants for the target package name, a backup subfolder and the default download address.
 */
package com.daldenor.installer.core

const val TARGET_PACKAGE = "com.garena.game.kgvn"


const val BACKUP_SUBPATH = "Extra"

const val DEFAULT_XAPK_URL =
    "https://files.example/APK.xapk"
