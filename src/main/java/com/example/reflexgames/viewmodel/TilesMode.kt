/*
 * Enum of the two tile modes, Taps10 and Time10s.
 */
package com.example.reflexgames.viewmodel

enum class TilesMode { Taps10, Time10s }
