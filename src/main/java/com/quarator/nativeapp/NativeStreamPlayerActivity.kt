/*
 * Plays one live stream full screen from a URL given in the launching intent, with optional title,
 * user agent and referer extras. onCreate builds the view and calls play, which creates an
 * ExoPlayer whose HTTP data source sends those headers. onStop releases the player and onRestart
 * rebuilds it from the same intent, so a player exists only between those calls. A missing or
 * blank URL shows a message and finishes the activity before any player is made.
 */
package com.quarator.nativeapp

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.ui.PlayerView

class NativeStreamPlayerActivity : Activity() {

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status and navigation bars; sticky immersive mode lets a swipe show them
        // briefly before they hide again.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        playerView = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            useController = true
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(playerView)

        val url = intent.getStringExtra(EXTRA_URL)
        // Returning here leaves player null, so the releasePlayer call from onStop after finish
        // only clears the view.
        if (url.isNullOrBlank()) {
            Toast.makeText(this, "Missing stream URL", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        play(url)
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    // onStop released the player, so coming back builds it again for the same stream.
    override fun onRestart() {
        super.onRestart()
        intent.getStringExtra(EXTRA_URL)?.let { play(it) }
    }

    @OptIn(UnstableApi::class)
    private fun play(url: String) {
        // Uses a generic browser user agent when the extra is absent or blank; the Referer header
        // is added only when a non-blank referer was passed, otherwise the default request
        // properties are empty.
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
            ?.takeIf { it.isNotBlank() }
            ?: "Mozilla/5.0"
        val referer = intent.getStringExtra(EXTRA_REFERER)?.takeIf { it.isNotBlank() }
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(buildMap {
                if (referer != null) put("Referer", referer)
            })
            .setAllowCrossProtocolRedirects(true)

        // The MIME type is fixed to MPEG transport stream whatever the URL looks like, and the
        // title falls back to a generic label.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMimeType(MimeTypes.VIDEO_MP2T)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Live stream")
                    .build()
            )
            .build()

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .also { exoPlayer ->
                playerView.player = exoPlayer
                exoPlayer.addListener(object : Player.Listener {
                    // Errors only show a message; the player is neither released nor retried here,
                    // so it stays until onStop.
                    override fun onPlayerError(error: PlaybackException) {
                        Toast.makeText(this@NativeStreamPlayerActivity, "Unable to play this stream", Toast.LENGTH_SHORT).show()
                    }
                })
                exoPlayer.setMediaItem(mediaItem)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
    }

    private fun releasePlayer() {
        // Detaches the view before releasing so it never holds a released player; nulling the
        // field makes a repeated call harmless.
        playerView.player = null
        player?.release()
        player = null
    }

    companion object {
        /**
         * Keys of the extras read from the launching intent in onCreate, onRestart and play.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_USER_AGENT = "user_agent"
        const val EXTRA_REFERER = "referer"
    }
}
