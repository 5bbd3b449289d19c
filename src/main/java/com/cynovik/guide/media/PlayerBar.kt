/*
 * Defines the two-way contract between a media player bar and whatever owns playback. The owner
 * pushes content, titles, progress and state into the bar through the setters here. The bar calls
 * back through PlayerBarCallback to start, pause, seek or navigate, and reads the callback's
 * position, duration and state flags to draw itself.
 */
package com.cynovik.guide.media

import android.view.View
import com.cynovik.guide.model.GameProgress
import com.cynovik.sdk.core.model.Content

interface PlayerBar {
  interface PlayerBarCallback : View.OnLayoutChangeListener {
    fun toggleFullscreen()

    fun showContent()

    fun onChallengeClicked()

    fun onNextClicked()

    fun onPreviousClicked()

    val isPlaying: Boolean

    val isPrepared: Boolean

    val isFullscreen: Boolean

    val isCompleted: Boolean

    fun start()
    fun pause()
    fun seekTo(position: Int)
    /**
     * The empty default body means implementers without a scoreboard need not override it.
     */
    fun showScoreboard() {}
    val currentPosition: Int
    val duration: Int
  }

  enum class PreviousNextButtonState {
    NONE,
    ALL,
    PREVIOUS,
    NEXT
  }

  fun update(pressPlay: Boolean)

  fun setContent(content: Content?, title: String)

  fun setTreasureStatus(complete: String)

  fun onComplete()

  fun onError()

  fun setVideo(video: Boolean)

  /**
   * The parameter is nullable, so a caller can pass null to detach the current callback.
   */
  fun setCallback(callback: PlayerBarCallback?)

  fun updateGameProgress(gameProgress: GameProgress?)

  fun setShowOnlyPlayer(showOnlyPlayer: Boolean)

  fun setShowPreviousNext(state: PreviousNextButtonState)
}
