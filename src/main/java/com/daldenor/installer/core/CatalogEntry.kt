package com.daldenor.installer.core

/**
 * Một APK có thể cài.
 */
data class CatalogEntry(
    val id: String,              // key ổn định
    val title: String,
    val version: String,
    val sizeBytes: Long,
    val downloadUrl: String,
    val sha256: String? = null,
    val changelog: String? = null,
)
