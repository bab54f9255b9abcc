/*
 * Supplies one fixed dark Material 3 color scheme and wraps composable content in it.
 */
package live.retrieve.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Bg = Color(0xFF0F172A)
private val Surface = Color(0xFF1E293B)
private val Accent = Color(0xFF38BDF8)
private val OnBg = Color(0xFFF8FAFC)
private val Muted = Color(0xFF94A3B8)

/**
 * Slots not passed here, such as tertiary and error, keep the defaults of darkColorScheme.
 */
private val DarkColors =
    darkColorScheme(
        primary = Accent,
        onPrimary = Bg,
        secondary = Color(0xFF34D399),
        background = Bg,
        onBackground = OnBg,
        surface = Surface,
        onSurface = OnBg,
        onSurfaceVariant = Muted,
        outline = Color(0xFF334155),
    )

/**
 * Applies DarkColors whatever the system dark-mode setting, leaving typography and shapes at
 * MaterialTheme defaults.
 */
@Composable
fun RetrieveTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
