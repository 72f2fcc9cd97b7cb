/*
 * Wraps composable content in Material 3 theming with one fixed dark color scheme, so descendants
 * reading MaterialTheme.colorScheme get these colors.
 */
package com.zenderix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep darkColorScheme's default dark values.
 */
private val colors = darkColorScheme(
    primary = Color(0xFF10B981),
    onPrimary = Color(0xFF0B0F0E),
    background = Color(0xFF0B0F0E),
    onBackground = Color(0xFFF5F7F6),
    surface = Color(0xFF121A17),
    onSurface = Color(0xFFF5F7F6),
    onSurfaceVariant = Color(0xFF9CA3AF),
    error = Color(0xFFEF4444),
    outline = Color(0xFF26332E),
)

@Composable
fun EsiTheme(content: @Composable () -> Unit) {
    // The same scheme applies whatever the system dark-mode setting.
    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}
