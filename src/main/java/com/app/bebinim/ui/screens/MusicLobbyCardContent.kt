/*
 * Draws the lobby's main player card as a composable run inside a column scope, reading and
 * writing Compose state holders passed in through the constructor and sending user actions both to
 * the ExoPlayer and to LobbyViewModel. On each recomposition it picks cover art or a visualizer,
 * fallback title and artist text chosen by the current URL, and then a seek bar with times, a
 * live-radio row, or neither. Dragging the slider sets a local seeking flag so the bar follows the
 * thumb; on release, seekPlayback turns the fraction into a time for both the player and the view
 * model. Previous and next launch coroutines in autoPlayScope, while play/pause chooses its action
 * from isPlaying.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.app.bebinim.viewmodel.LobbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the main player card — cover image, song name, progress bar (or live
 * radio row), control buttons.
 */
internal class MusicLobbyCardContent(
    private val currentMusicInfo: MutableState<CurrentMusicInfo?>,
    private val isPlaying: MutableState<Boolean>,
    private val currentVideoUrl: State<String?>,
    private val duration: MutableState<Float>,
    private val exoPlayer: ExoPlayer,
    private val lobbyViewModel: LobbyViewModel,
    private val currentPosition: MutableState<Float>,
    private val autoPlayScope: CoroutineScope,
    private val currentPlaylist: MutableState<MusicPlaylist?>,
    private val loadedUrl: MutableState<String>,
    private val playerReady: MutableState<Boolean>,
    private val deviceId: String,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Builds the whole card from the constructor's state holders; the cardScope receiver is not
     * used, so the layout depends only on that state.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 220 dp box always reserves the art area, whether it shows an image or the
            // visualizer, so the text and controls below keep their position.
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .shadow(elevation = 32.dp, shape = RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                val musicInfo = currentMusicInfo.value
                val coverImage = musicInfo?.coverImage
                // A null or blank cover string counts as "no cover". For example, an empty string
                // shows the visualizer rather than asking AsyncImage to load nothing.
                if (!coverImage.isNullOrBlank()) {
                    AsyncImage(
                        model = coverImage,
                        contentDescription = "Album Cover",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0xFF282828)),
                        contentScale = ContentScale.Crop
                    )
                    // Box draws later children on top, so this gradient lies over the image and
                    // darkens its lower part; it is clipped with the same 24 dp corners so it
                    // matches the image edges.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(24.dp))
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.3f)
                                    )
                                )
                            )
                    )
                } else {
                    // Without cover art the animated visualizer takes the slot, driven by the
                    // current isPlaying value.
                    AnimatedVisualizer(
                        isPlaying = isPlaying.value,
                        modifier = Modifier.size(220.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            // The song name wins whenever music info exists. Otherwise the fallback depends on the
            // URL: a URL containing the first substring gets the radio label, any other non-null
            // URL gets the link label, and a null URL gets the idle label.
            Text(
                text = currentMusicInfo.value?.name
                    ?: when {
                        // This checks only the first substring, while the live-stream test further
                        // down also accepts "radio" and ".m3u". A URL such as one ending in ".m3u"
                        // therefore gets the link label here but still shows the live row.
                        currentVideoUrl.value?.contains("ilovemusic") == true -> "رادیو پاپ موزیک"
                        currentVideoUrl.value != null -> "پخش از لینک"
                        else -> "آماده پخش"
                    },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The artist line follows the same three-step fallback as the title, with its own
            // fixed labels for each case.
            Text(
                text = currentMusicInfo.value?.artist
                    ?: when {
                        currentVideoUrl.value?.contains("ilovemusic") == true -> "رادیو زنده"
                        currentVideoUrl.value != null -> "لینک مستقیم"
                        else -> "آرشیو موسیقی"
                    },
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(24.dp))
            // A null URL is not live. Otherwise any one of the three substring or suffix tests
            // makes it live; for example "x/stream.m3u" is true.
            val isLiveStream = currentVideoUrl.value?.let { url ->
                url.contains("ilovemusic") || url.contains("radio") || url.endsWith(".m3u")
            } ?: false
            // && binds tighter than ||, so the progress bar shows only for non-live audio that has
            // either music info or a finite positive duration. Checking below Float.MAX_VALUE also
            // rules out positive infinity. If none of this holds and the stream is not live,
            // neither the bar nor the live row is drawn.
            if (!isLiveStream && (currentMusicInfo.value != null ||
                duration.value > 0f && duration.value < Float.MAX_VALUE)) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // These two states are remembered in this branch's composition, so they reset
                    // if the branch leaves composition, such as when a live URL arrives.
                    val isSeeking = remember { mutableStateOf(false) }
                    val seekPosition = remember { mutableStateOf(0f) }
                    // While dragging, the bar shows the thumb's fraction instead of playback.
                    // Otherwise progress is position over duration, clamped to 0..1: for example,
                    // 30 of 120 gives 0.25, and a position past the duration stays at 1. A zero
                    // duration gives 0, which avoids dividing by zero.
                    val progress = when {
                        isSeeking.value -> seekPosition.value
                        duration.value > 0f ->
                            (currentPosition.value / duration.value).coerceIn(0f, 1f)
                        else -> 0f
                    }
                    // The seek-finished callback is recreated only when the player or view model changes.
                    val onSeekValueChange = remember {
                        { f: Float -> isSeeking.value = true; seekPosition.value = f }
                    }
                    // Keyed on the player and view model, so the lambda passed to Slider stays the
                    // same across recompositions unless one of them changes.
                    val onSeekFinished = remember(exoPlayer, lobbyViewModel) {
                        { seekPlayback(exoPlayer, lobbyViewModel, seekPosition, duration, isSeeking) }
                    }
                    // Slider values use the default 0..1 range, which matches the fraction
                    // computed in progress and later multiplied by the duration in seekPlayback.
                    Slider(
                        value = progress,
                        onValueChange = onSeekValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp),
                        onValueChangeFinished = onSeekFinished,
                        colors = SliderDefaults.colors(
                            thumbColor = Color(0xFF1DB954),
                            activeTrackColor = Color(0xFF1DB954),
                            inactiveTrackColor = Color.White.copy(alpha = 0.2f)
                        ),
                        thumb = {
                            SliderDefaults.Thumb(
                                interactionSource = remember { MutableInteractionSource() },
                                colors = SliderDefaults.colors(thumbColor = Color(0xFF1DB954)),
                                modifier = Modifier.size(12.dp)
                            )
                        },
                        track = { sliderState ->
                            SliderDefaults.Track(
                                sliderState = sliderState,
                                colors = SliderDefaults.colors(
                                    activeTrackColor = Color(0xFF1DB954),
                                    inactiveTrackColor = Color.White.copy(alpha = 0.2f)
                                ),
                                modifier = Modifier.height(3.dp)
                            )
                        }
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The elapsed time is truncated to whole units before formatting, so 59.9
                        // shows the same as 59.
                        Text(
                            text = formatTime(currentPosition.value.toInt()),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 12.sp
                        )
                        // The total time prefers a positive duration from the music info. If that
                        // is missing or not positive, it uses the player's duration when that is
                        // finite and positive, and shows "--:--" otherwise.
                        Text(
                            text = currentMusicInfo.value?.let { musicInfo ->
                                if (musicInfo.duration > 0) {
                                    formatTime(musicInfo.duration)
                                } else {
                                    if (duration.value > 0f && duration.value < Float.MAX_VALUE) {
                                        formatTime(duration.value.toInt())
                                    } else {
                                        "--:--"
                                    }
                                }
                            } ?: if (duration.value > 0f && duration.value < Float.MAX_VALUE) {
                                formatTime(duration.value.toInt())
                            } else {
                                "--:--"
                            },
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 12.sp
                        )
                    }
                }
            } else if (isLiveStream) {
                // Live streams have no seekable length, so a static radio icon and label replace
                // the slider and times.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Radio,
                        contentDescription = "Live Radio",
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF1DB954)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "پخش زنده",
                        color = Color(0xFF1DB954),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous and next are shown only for non-live audio. The play button sits
                // between them and is always shown.
                if (!isLiveStream) {
                    // Keyed on the scope, player and view model, so the click lambda is rebuilt
                    // only when one of those three changes.
                    val onPreviousClick = remember(autoPlayScope, exoPlayer, lobbyViewModel) {
                        { launchPlayPrevious(autoPlayScope, currentPlaylist, lobbyViewModel, currentMusicInfo, exoPlayer, loadedUrl, playerReady, deviceId) }
                    }
                    IconButton(
                        onClick = onPreviousClick,
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                color = Color.White.copy(alpha = 0.1f),
                                shape = CircleShape
                            ),
                        content = {
                            Icon(
                                imageVector = Icons.Default.SkipPrevious,
                                contentDescription = null,
                                tint = Color.White
                            )
                        }
                    )
                    Spacer(modifier = Modifier.width(24.dp))
                }
                // Play/pause is shown for every mode, including live streams; its icon follows
                // isPlaying.
                val onPlayClick = remember(exoPlayer, lobbyViewModel) {
                    { togglePlayback(exoPlayer, lobbyViewModel, isPlaying, currentPosition) }
                }
                FloatingActionButton(
                    onClick = onPlayClick,
                    modifier = Modifier.size(72.dp),
                    containerColor = Color(0xFF1DB954),
                    content = {
                        Icon(
                            imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                )
                if (!isLiveStream) {
                    Spacer(modifier = Modifier.width(24.dp))
                    // Mirrors the previous-track button and uses the same three remember keys.
                    val onNextClick = remember(autoPlayScope, exoPlayer, lobbyViewModel) {
                        { launchPlayNext(autoPlayScope, currentPlaylist, lobbyViewModel, currentMusicInfo, exoPlayer, loadedUrl, playerReady, deviceId) }
                    }
                    IconButton(
                        onClick = onNextClick,
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                color = Color.White.copy(alpha = 0.1f),
                                shape = CircleShape
                            ),
                        content = {
                            Icon(
                                imageVector = Icons.Default.SkipNext,
                                contentDescription = null,
                                tint = Color.White
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Converts the slider fraction into a time by multiplying it by the duration. The player takes
     * milliseconds and the view model takes the unscaled value: for example, 0.25 of 200 gives
     * 50.0, seekTo(50000), then seekVideo(50.0).
     */
    private fun seekPlayback(
        player: ExoPlayer,
        model: LobbyViewModel,
        seekPosition: MutableState<Float>,
        duration: MutableState<Float>,
        isSeeking: MutableState<Boolean>,
    ) {
        // If the duration is zero the result is 0, which seeks to the start.
        val seekTime = (seekPosition.value * duration.value).toDouble()
        player.seekTo((seekTime * 1000).toLong())
        model.seekVideo(seekTime)
        // Clearing the flag last hands the bar back to playback progress only after both the
        // player and the model have been told the new position.
        isSeeking.value = false
    }

    /**
     * Starts a coroutine in the given scope and passes that same scope, the playlist, the view
     * model, the track state and the player holders on to PlayPreviousMusicBlock. The click
     * handler therefore returns at once.
     */
    private fun launchPlayPrevious(
        scope: CoroutineScope,
        currentPlaylist: MutableState<MusicPlaylist?>,
        lobbyViewModel: LobbyViewModel,
        currentMusicInfo: MutableState<CurrentMusicInfo?>,
        exoPlayer: ExoPlayer,
        loadedUrl: MutableState<String>,
        playerReady: MutableState<Boolean>,
        deviceId: String,
    ) {
        scope.launch {
            PlayPreviousMusicBlock(
                currentPlaylist, lobbyViewModel, scope, currentMusicInfo,
                exoPlayer, loadedUrl, playerReady, deviceId
            )
        }
    }

    /**
     * The current isPlaying value decides the action, and the view model gets the same position
     * with the new playing flag. isPlaying is only read here, never written, so the icon changes
     * only when that state changes somewhere else.
     */
    private fun togglePlayback(
        player: ExoPlayer,
        model: LobbyViewModel,
        isPlaying: MutableState<Boolean>,
        currentPosition: MutableState<Float>,
    ) {
        // Pausing sends the current position with false, so the model records where playback
        // stopped.
        if (isPlaying.value) {
            player.pause()
            model.updateVideoState(currentPosition.value, false)
        } else {
            // Resuming sends the current position with true, paired with player.play().
            player.play()
            model.updateVideoState(currentPosition.value, true)
        }
    }

    private fun launchPlayNext(
        scope: CoroutineScope,
        currentPlaylist: MutableState<MusicPlaylist?>,
        lobbyViewModel: LobbyViewModel,
        currentMusicInfo: MutableState<CurrentMusicInfo?>,
        exoPlayer: ExoPlayer,
        loadedUrl: MutableState<String>,
        playerReady: MutableState<Boolean>,
        deviceId: String,
    ) {
        // This mirrors the previous-track action: it launches in autoPlayScope and passes the same
        // scope and state holders on.
        scope.launch {
            // The next-track block gets the same arguments, in the same order, as the
            // previous-track block.
            PlayNextMusicBlock(
                currentPlaylist, lobbyViewModel, scope, currentMusicInfo,
                exoPlayer, loadedUrl, playerReady, deviceId
            )
        }
    }
}
