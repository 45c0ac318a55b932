/*
 * Lists the three theme choices that the activity maps to platform themes.
 */
package com.daldedex.matekey.ui.theme

enum class ThemeMode { SYSTEM, LIGHT, DARK }
