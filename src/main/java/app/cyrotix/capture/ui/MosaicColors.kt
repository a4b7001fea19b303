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
    val canvasBg = Color(0xFF090F0B)
    val topBarBg = Color(0xFF0D1510)
    val panelBg = Color(0xFF111B14)
    val cardBg = Color(0xFF152119)
    val cardElevated = Color(0xFF1A291F)
    val inputBg = Color(0xFF0E1711)

    // Borders.
    val borderSubtle = Color(0xFF263A2C)
    val borderStrong = Color(0xFF3A5741)
    /**
     * Alpha 0x66 is about 40% of Lime.
     */
    val borderLime = Color(0x6699CC00)

    // Brand/primary accent and its tinted container.
    val lime = Color(0xFF99CC00)
    val limeBright = Color(0xFFA8DC1A)
    /**
     * Alpha 0x26 is about 15%, as in amberContainer and dangerContainer.
     */
    val limeContainer = Color(0x2699CC00)
    /**
     * A near-black tone for content drawn on top of Lime.
     */
    val onLime = Color(0xFF0B1308)

    // Secondary accents and their tinted containers.
    val emerald = Color(0xFF5CE0A8)
    /**
     * Alpha 0x24 is about 14%, slightly lighter than the 0x26 containers.
     */
    val emeraldContainer = Color(0x245CE0A8)
    val sky = Color(0xFF6EC6FF)
    val skyContainer = Color(0x246EC6FF)

    // Warning (amber) and error (danger) status containers.
    val amber = Color(0xFFF4C152)
    val amberContainer = Color(0x26F4C152)
    val danger = Color(0xFFF06A6A)
    val dangerContainer = Color(0x26F06A6A)

    // Text, high to low contrast.
    val textPrimary = Color(0xFFEEF5F0)
    val textSecondary = Color(0xFF9FB2A5)
    val textMuted = Color(0xFF73877A)
}
