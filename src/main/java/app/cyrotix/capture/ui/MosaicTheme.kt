/*
 * Defines the app's dark Material 3 theme and small composables styled directly with
 * `MosaicColors`: a gradient hero banner with one button, a section title, a bordered card, a
 * metric pill and a badge. The theme maps the color tokens into scheme slots. The other
 * composables set their colors explicitly and take only typography from `MaterialTheme`.
 */
package app.cyrotix.capture.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dark Material 3 theme built from the CyroTix color tokens. */
@Composable
fun CyroTixTheme(content: @Composable () -> Unit) {
    // Lime is primary, emerald secondary and sky tertiary. Both high surface-container slots share
    // the elevated card color, and `surfaceVariant` and `surfaceContainer` share the card
    // background.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = MosaicColors.lime,
            onPrimary = MosaicColors.onLime,
            primaryContainer = MosaicColors.limeContainer,
            onPrimaryContainer = MosaicColors.limeBright,
            secondary = MosaicColors.emerald,
            onSecondary = MosaicColors.onLime,
            secondaryContainer = MosaicColors.emeraldContainer,
            onSecondaryContainer = MosaicColors.emerald,
            tertiary = MosaicColors.sky,
            tertiaryContainer = MosaicColors.skyContainer,
            background = MosaicColors.canvasBg,
            onBackground = MosaicColors.textPrimary,
            surface = MosaicColors.panelBg,
            onSurface = MosaicColors.textPrimary,
            surfaceVariant = MosaicColors.cardBg,
            onSurfaceVariant = MosaicColors.textSecondary,
            surfaceContainer = MosaicColors.cardBg,
            surfaceContainerHigh = MosaicColors.cardElevated,
            surfaceContainerHighest = MosaicColors.cardElevated,
            outline = MosaicColors.borderStrong,
            outlineVariant = MosaicColors.borderSubtle,
            error = MosaicColors.danger,
            errorContainer = MosaicColors.dangerContainer,
        ),
        content = content,
    )
}

/** Hero panel with a title, a short text and one call to action. */
@Composable
fun MosaicHeroBanner(
    title: String,
    body: String,
    actionLabel: String,
    icon: ImageVector,
    onAction: () -> Unit,
) {
    // The gradient runs from the lime container into the card background inside the 20 dp rounded
    // shape. It is drawn before the padding, so the padding lies inside the colored area.
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(MosaicColors.limeContainer, MosaicColors.cardBg)),
                RoundedCornerShape(20.dp),
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = MosaicColors.textPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(body, color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The button colors are fixed to lime with `onLime` text rather than taken from the theme.
        Button(
            onClick = onAction,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MosaicColors.lime, contentColor = MosaicColors.onLime),
        ) {
            // The icon, a 6 dp gap and the label are laid out in the button's row content.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(actionLabel, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Section heading with a secondary line below. */
@Composable
fun MosaicSectionTitle(title: String, subtitle: String) {
    // The 4 dp top padding separates the heading from the content above it.
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(title, color = MosaicColors.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Bordered card surface; the content is laid out in a column. */
@Composable
fun MosaicCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content runs in a `Column` inside the padding, which is why callers get `ColumnScope`.
    // The 16 dp corners and the 1 dp subtle border are fixed.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MosaicColors.cardBg,
        border = BorderStroke(1.dp, MosaicColors.borderSubtle),
    ) {
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/** A small figure with its label, the value drawn in the given color. */
@Composable
fun MosaicMetricPill(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(MosaicColors.inputBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The value is cut to a single line, while the label below it also ends with an ellipsis
        // when too long.
        Text(value, color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Compact tag; without colors it takes the lime accent. */
@Composable
fun MosaicBadge(
    text: String,
    color: Color = MosaicColors.lime,
    background: Color = MosaicColors.limeContainer,
    icon: ImageVector? = null,
) {
    Row(
        Modifier
            .background(background, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 4 dp spacer appear only when an icon is given, tinted with the same
        // color as the text.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = color, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
