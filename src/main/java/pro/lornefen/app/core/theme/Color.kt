package pro.lornefen.app.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ── LorneFen Design Tokens ────────────────────────────────────────────────────

// Accent
val fmAccent      = Color.hsv(12f, 0.76f, 0.61f)   // warm orange-brown
/**
 * Hue is in degrees (0–360) and saturation and value are in 0–1. This keeps fmAccent's hue but is
 * less saturated and brighter.
 */
val fmAccentLight = Color.hsv(12f, 0.4f, 0.95f)    // soft salmon tint

// Surfaces
val fmBackground  = Color.hsv(30f, 0.08f, 0.98f)   // warm off-white
val fmLavender    = Color.hsv(262f, 0.18f, 0.94f)

// Semantic
val fmGreen       = Color.hsv(142f, 0.71f, 0.45f)
/**
 * Hue 25 with saturation 0.95 keeps this apart from fmAccent at hue 12.
 */
val fmOrange      = Color.hsv(25f, 0.95f, 0.53f)
val fmRed         = Color.hsv(0f, 0.84f, 0.6f)

// Supplementary
val fmBlue        = Color.hsv(217f, 0.91f, 0.6f)
val fmYellow      = Color.hsv(45f, 0.93f, 0.58f)

// Text
val fmTextPrimary   = Color(0xFF1F1B16)
/**
 * Hex literals are ARGB, so the leading FF makes these fully opaque.
 */
val fmTextSecondary = Color(0xFF6B6259)

// Gray for the kiosk cooldown state
val fmKioskCooldownGray = Color(0xFF4A4A4A)

// ── Material 3 light color scheme ────────────────────────────────────────────
val LorneFenLightColors = lightColorScheme(
    primary             = fmAccent,
    onPrimary           = Color.White,
    secondary           = fmAccentLight,
    onSecondary         = fmTextPrimary,
    background          = fmBackground,
    onBackground        = fmTextPrimary,
    surface             = Color.White,
    onSurface           = fmTextPrimary,
    surfaceVariant      = Color.White.copy(alpha = 0.85f),
    onSurfaceVariant    = fmTextSecondary,
    error               = fmRed,
    onError             = Color.White,
)
