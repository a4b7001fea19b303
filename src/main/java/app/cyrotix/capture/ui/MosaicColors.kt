package app.cyrotix.capture.ui

import androidx.compose.ui.graphics.Color

/**
 * CyroTix color tokens: dark canvas and surfaces plus accent palette.
 *
 * Values are 0xAARRGGBB. Lime is the brand/primary accent; the container colors are
 * translucent tints of their accent.
 */
object MosaicColors {
    // Surfaces.
    val CanvasBg = Color(0xFF090F0B)
    val TopBarBg = Color(0xFF0D1510)
    val PanelBg = Color(0xFF111B14)
    val CardBg = Color(0xFF152119)
    val CardElevated = Color(0xFF1A291F)
    val InputBg = Color(0xFF0E1711)

    // Borders.
    val BorderSubtle = Color(0xFF263A2C)
    val BorderStrong = Color(0xFF3A5741)
    /**
     * Alpha 0x66 is about 40% of Lime.
     */
    val BorderLime = Color(0x6699CC00)

    // Brand/primary accent and its tinted container.
    val Lime = Color(0xFF99CC00)
    val LimeBright = Color(0xFFA8DC1A)
    /**
     * Alpha 0x26 is about 15%, as in AmberContainer and DangerContainer.
     */
    val LimeContainer = Color(0x2699CC00)
    /**
     * A near-black tone for content drawn on top of Lime.
     */
    val OnLime = Color(0xFF0B1308)

    // Secondary accents and their tinted containers.
    val Emerald = Color(0xFF5CE0A8)
    /**
     * Alpha 0x24 is about 14%, slightly lighter than the 0x26 containers.
     */
    val EmeraldContainer = Color(0x245CE0A8)
    val Sky = Color(0xFF6EC6FF)
    val SkyContainer = Color(0x246EC6FF)

    // Warning (amber) and error (danger) status containers.
    val Amber = Color(0xFFF4C152)
    val AmberContainer = Color(0x26F4C152)
    val Danger = Color(0xFFF06A6A)
    val DangerContainer = Color(0x26F06A6A)

    // Text, high to low contrast.
    val TextPrimary = Color(0xFFEEF5F0)
    val TextSecondary = Color(0xFF9FB2A5)
    val TextMuted = Color(0xFF73877A)
}
