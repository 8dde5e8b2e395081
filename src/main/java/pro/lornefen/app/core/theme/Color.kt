package pro.lornefen.app.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ── LorneFen Design Tokens ────────────────────────────────────────────────────

// Accent
val FmAccent      = Color.hsv(12f, 0.76f, 0.61f)   // warm orange-brown
/**
 * Hue is in degrees (0–360) and saturation and value are in 0–1. This keeps FmAccent's hue but is
 * less saturated and brighter.
 */
val FmAccentLight = Color.hsv(12f, 0.4f, 0.95f)    // soft salmon tint

// Surfaces
val FmBackground  = Color.hsv(30f, 0.08f, 0.98f)   // warm off-white
val FmLavender    = Color.hsv(262f, 0.18f, 0.94f)

// Semantic
val FmGreen       = Color.hsv(142f, 0.71f, 0.45f)
/**
 * Hue 25 with saturation 0.95 keeps this apart from FmAccent at hue 12.
 */
val FmOrange      = Color.hsv(25f, 0.95f, 0.53f)
val FmRed         = Color.hsv(0f, 0.84f, 0.6f)

// Supplementary
val FmBlue        = Color.hsv(217f, 0.91f, 0.6f)
val FmYellow      = Color.hsv(45f, 0.93f, 0.58f)

// Text
val FmTextPrimary   = Color(0xFF1F1B16)
/**
 * Hex literals are ARGB, so the leading FF makes these fully opaque.
 */
val FmTextSecondary = Color(0xFF6B6259)

// Gray for the kiosk cooldown state
val FmKioskCooldownGray = Color(0xFF4A4A4A)

// ── Material 3 light color scheme ────────────────────────────────────────────
val LorneFenLightColors = lightColorScheme(
    primary             = FmAccent,
    onPrimary           = Color.White,
    secondary           = FmAccentLight,
    onSecondary         = FmTextPrimary,
    background          = FmBackground,
    onBackground        = FmTextPrimary,
    surface             = Color.White,
    onSurface           = FmTextPrimary,
    surfaceVariant      = Color.White.copy(alpha = 0.85f),
    onSurfaceVariant    = FmTextSecondary,
    error               = FmRed,
    onError             = Color.White,
)
