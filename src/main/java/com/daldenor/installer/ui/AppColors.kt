/*
 * Holds the app's ten named palette colors, which Theme.kt supplies to composables through a
 * composition local.
 */
package com.daldenor.installer.ui

import androidx.compose.ui.graphics.Color

data class AppColors(
    val bg: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val primary: Color,
    val onPrimary: Color,
    val accent: Color,
    val danger: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color
)
