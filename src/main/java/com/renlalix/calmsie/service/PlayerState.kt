package com.renlalix.calmsie.service

/**
 * Playback states shared by both players and the composer grid.
 */
enum class PlayerState {
    isLoading,
    isPlaying,
    isPaused,
    /**
     * Initial state, and the state after stop() or a playback error.
     */
    isStopped,
    isCompleted
}
