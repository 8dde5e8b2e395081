package pro.lornefen.app.core.theme

import androidx.compose.material3.Typography

val LorneFenTypography = Typography()
