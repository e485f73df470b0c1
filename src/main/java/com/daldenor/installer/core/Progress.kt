/*
 * Sealed set of operation states: idle, running with percent and byte counts, error with a
 * message, and done.
 */
package com.daldenor.installer.core

sealed interface Progress {
    data object Idle : Progress
    data class Running(val percent: Int, val bytesDone: Long, val bytesTotal: Long) : Progress
    data class Error(val message: String) : Progress
    data object Done : Progress
}
