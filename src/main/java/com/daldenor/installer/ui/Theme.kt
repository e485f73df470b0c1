/*
 * Supplies a fixed dark palette through a static composition local and maps part of it onto a
 * Material 3 dark color scheme. AppTheme builds that scheme from the local, and the colors
 * property exposes the whole palette.
 */
package com.daldenor.installer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Dark palette: navy backgrounds, yellow primary, blue accent.
 */
val LocalAppColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf {
    // This default applies wherever no provider supplies another AppColors.
    AppColors(
        bg            = Color(0xFF0A0E1A),
        surface       = Color(0xFF141A2B),
        surfaceVariant= Color(0xFF1E2740),
        primary       = Color(0xFFFFD369),
        onPrimary     = Color(0xFF1A1200),
        accent        = Color(0xFF4F8CFF),
        danger        = Color(0xFFFF6B6B),
        textPrimary   = Color(0xFFF0F3FA),
        textSecondary = Color(0xFF8691AB),
        divider       = Color(0xFF2A3450)
    )
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only six slots are mapped. Accent, danger, surfaceVariant, textSecondary and divider never
    // reach Material components, whose other slots keep the darkColorScheme defaults.
    val scheme = darkColorScheme(
        primary      = LocalAppColors.current.primary,
        onPrimary    = LocalAppColors.current.onPrimary,
        background   = LocalAppColors.current.bg,
        onBackground = LocalAppColors.current.textPrimary,
        surface      = LocalAppColors.current.surface,
        onSurface    = LocalAppColors.current.textPrimary
    )

    MaterialTheme(
        colorScheme = scheme,
        content = content
    )
}

val colors: AppColors
    /**
     * The composable getter means only composable code can read this.
     */
    @Composable get() = LocalAppColors.current
