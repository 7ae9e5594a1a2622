/*
 * Runs a shared-viewing lobby. REST calls create or look up a lobby and load the archive movies
 * and music, while a LobbyWebSocketClient carries the live channel. createLobby or joinLobby must
 * succeed before connect, because connect reads the lobby code those requests store. Incoming
 * messages pass through handle into the StateFlows the screens collect. Outgoing actions go
 * through send, and several of them update local state first so the sender sees the change at
 * once. exitLobby returns every flow to its initial value so a later lobby starts clean.
 */
package com.app.bebinim.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.bebinim.data.api.RetrofitClient
import com.app.bebinim.data.model.ApiResponse
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.data.model.Lobby
import com.app.bebinim.data.model.Music
import com.app.bebinim.data.model.serverMessage
import com.app.bebinim.data.websocket.ChatMessage
import com.app.bebinim.data.websocket.ConnectionState
import com.app.bebinim.data.websocket.LobbyUser
import com.app.bebinim.data.websocket.LobbyWebSocketClient
import com.app.bebinim.data.websocket.ReadyStatus
import com.app.bebinim.data.websocket.SubtitleInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * One state is used for both creating and joining, since both requests return a Lobby.
 */
sealed class CreateLobbyState {
    object Idle : CreateLobbyState()
    object Loading : CreateLobbyState()
    data class Success(val lobby: Lobby) : CreateLobbyState()
    data class Error(val message: String) : CreateLobbyState()
}

/** Playback state received from another member; seq grows on every message so equal states still emit. */
data class VideoSyncState(val position: Double, val isPlaying: Boolean, val seq: Long)

/**
 * One per activity, shared by the home and lobby screens: creates/joins lobbies over REST and
 * maps the lobby channel's messages onto StateFlows (updated from OkHttp's thread).
 */
class LobbyViewModel : ViewModel() {
    /**
     * Read by every lobby REST call and by connect; the caller sets it before them.
     */
    var authToken: String? = null

    /**
     * A getter, so RetrofitClient.apiService is read on every call instead of once at
     * construction.
     */
    private val api get() = RetrofitClient.apiService
    private val gson = Gson()
    private var client: LobbyWebSocketClient? = null
    /**
     * Bumped for each received video_state or seek and stamped into the VideoSyncState.
     */
    private var seq = 0L
    /**
     * The last known playing flag. Both local updateVideoState and remote messages carrying
     * isPlaying update it.
     */
    private var lastPlaying = false
    /**
     * Set by playMusic and used to drop the server's copy of this device's own music message.
     */
    private var myDeviceId: String? = null

    private val _createLobbyState = MutableStateFlow<CreateLobbyState>(CreateLobbyState.Idle)
    val createLobbyState: StateFlow<CreateLobbyState> = _createLobbyState
    private val _lobbyCode = MutableStateFlow<String?>(null)
    val lobbyCode: StateFlow<String?> = _lobbyCode
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    private val _users = MutableStateFlow<List<LobbyUser>>(emptyList())
    val users: StateFlow<List<LobbyUser>> = _users
    private val _isHost = MutableStateFlow(false)
    val isHost: StateFlow<Boolean> = _isHost
    private val _readyStatus = MutableStateFlow<ReadyStatus?>(null)
    val readyStatus: StateFlow<ReadyStatus?> = _readyStatus
    private val _subtitleInfo = MutableStateFlow<SubtitleInfo?>(null)
    val subtitleInfo: StateFlow<SubtitleInfo?> = _subtitleInfo
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages
    private val _currentVideoUrl = MutableStateFlow<String?>(null)
    val currentVideoUrl: StateFlow<String?> = _currentVideoUrl
    private val _remoteVideoState = MutableStateFlow<VideoSyncState?>(null)
    val remoteVideoState: StateFlow<VideoSyncState?> = _remoteVideoState
    private val _receivedPlaybackMode = MutableStateFlow<String?>(null)
    val receivedPlaybackMode: StateFlow<String?> = _receivedPlaybackMode
    private val _selectedArchiveMovie = MutableStateFlow<ArchiveMovie?>(null)
    val selectedArchiveMovie: StateFlow<ArchiveMovie?> = _selectedArchiveMovie
    private val _currentMusic = MutableStateFlow<Music?>(null)
    val currentMusic: StateFlow<Music?> = _currentMusic
    private val _lobbyClosed = MutableStateFlow(false)
    val lobbyClosed: StateFlow<Boolean> = _lobbyClosed
    private val _archiveMovies = MutableStateFlow<List<ArchiveMovie>>(emptyList())
    val archiveMovies: StateFlow<List<ArchiveMovie>> = _archiveMovies
    private val _musicList = MutableStateFlow<List<Music>>(emptyList())
    val musicList: StateFlow<List<Music>> = _musicList

    // ---------- REST ----------

    fun createLobby(type: String) = lobbyRequest { api.createLobby("Bearer $authToken", mapOf("type" to type)) }

    fun joinLobby(code: String) = lobbyRequest { api.getLobby("Bearer $authToken", code) }

    /**
     * The lobby code is stored only on success. A non-2xx response or null data becomes an Error
     * carrying the server's message, and an exception becomes a connection Error.
     */
    private fun lobbyRequest(call: suspend () -> Response<ApiResponse<Lobby>>) {
        _createLobbyState.value = CreateLobbyState.Loading
        viewModelScope.launch {
            _createLobbyState.value = try {
                val response = call()
                val lobby = response.body()?.data
                if (response.isSuccessful && lobby != null) {
                    _lobbyCode.value = lobby.code
                    CreateLobbyState.Success(lobby)
                } else {
                    CreateLobbyState.Error(response.serverMessage())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lobby request failed", e)
                CreateLobbyState.Error("خطا در اتصال به سرور: ${e.message}")
            }
        }
    }

    fun resetCreateLobbyState() {
        _createLobbyState.value = CreateLobbyState.Idle
    }

    /**
     * A blank query is sent as null, meaning no filter. On failure the previous list stays as it
     * was.
     */
    fun loadArchiveMovies(query: String = "") {
        viewModelScope.launch {
            try {
                _archiveMovies.value = api.getArchiveMovies(query.ifBlank { null }).body()?.data ?: emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "Archive load failed", e)
            }
        }
    }

    fun loadMusicList() {
        viewModelScope.launch {
            try {
                _musicList.value = api.getMusic().body()?.data ?: emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "Music load failed", e)
            }
        }
    }

    // ---------- Channel ----------

    /** Opens the channel for lobbyCode; a no-op while one is open or opening. */
    fun connect() {
        // Without a stored lobby code this returns without doing anything.
        val code = _lobbyCode.value ?: return
        val state = _connectionState.value
        // Any other state, such as Disconnected, means an old client is closed before being
        // replaced.
        if (client != null && (state is ConnectionState.Connected || state is ConnectionState.Connecting)) return
        client?.close()
        // A missing token is passed as an empty string. State changes and messages come back
        // through the two callbacks.
        client = LobbyWebSocketClient(code, authToken ?: "", { _connectionState.value = it }, ::handle)
    }

    private fun handle(msg: JsonObject) {
        Log.d(TAG, "⬇️ $msg")
        when (msg.str("type")) {
            "welcome" -> {
                // True only when the field is present and true, so a missing isHost means guest.
                _isHost.value = msg.get("isHost")?.asBoolean == true
                msg.str("url")?.let { _currentVideoUrl.value = it }
                msg.str("mode")?.let { _receivedPlaybackMode.value = it }
                msg.str("subtitle")?.let { _subtitleInfo.value = SubtitleInfo(it) }
            }
            "users" -> _users.value = gson.fromJson(msg.get("users"), object : TypeToken<List<LobbyUser>>() {}.type)
            "video_link" -> {
                // Clearing first means a link equal to the current URL still changes the value,
                // and collectors react to it.
                _currentVideoUrl.value = null
                _currentVideoUrl.value = msg.str("url")
                // A new video starts with no readiness counts.
                _readyStatus.value = null
            }
            "video_state", "seek" -> {
                // Messages without isPlaying keep the earlier flag. For example, video_state at
                // 12.5 playing, then seek to 40, gives VideoSyncState(40.0, true, seq+1).
                if (msg.has("isPlaying")) lastPlaying = msg.get("isPlaying").asBoolean
                _remoteVideoState.value = VideoSyncState(msg.get("position").asDouble, lastPlaying, ++seq)
            }
            "playback_mode" -> _receivedPlaybackMode.value = msg.str("mode")
            "subtitle" -> _subtitleInfo.value = SubtitleInfo(msg.str("url"))
            "chat" -> _chatMessages.value = _chatMessages.value + ChatMessage(
                msg.str("senderId") ?: "", msg.str("senderName") ?: "", msg.str("message") ?: "",
                msg.get("timestamp")?.asLong ?: System.currentTimeMillis()
            )
            "archive_movie" -> showArchiveMovie(gson.fromJson(msg.get("movie"), ArchiveMovie::class.java))
            "music" -> if (myDeviceId == null || msg.str("deviceId") != myDeviceId) {
                // Before playMusic has run, myDeviceId is null and every music message is
                // accepted.
                _currentMusic.value = gson.fromJson(msg.get("music"), Music::class.java)
            }
            "ready_status" -> _readyStatus.value = ReadyStatus(msg.get("readyCount").asInt, msg.get("totalCount").asInt)
            "lobby_closed" -> _lobbyClosed.value = true
            "error" -> Log.w(TAG, "Server error: ${msg.str("message")}")
        }
    }

    private fun send(type: String, vararg fields: Pair<String, Any?>) {
        // If there is no client or its send returns false, the message is dropped with only a
        // warning and is not retried.
        if (client?.send(type, mapOf(*fields)) != true) Log.w(TAG, "Not sent: $type")
    }

    /**
     * Both a remote archive_movie message and a local selection use this, so both devices end in
     * the same state.
     */
    private fun showArchiveMovie(movie: ArchiveMovie) {
        _selectedArchiveMovie.value = movie
        _receivedPlaybackMode.value = "archive"
        // Cleared and set again so that reselecting the same movie still changes the URL.
        _currentVideoUrl.value = null
        _currentVideoUrl.value = movie.videoUrl
        _subtitleInfo.value = SubtitleInfo(movie.subtitleUrl)
        _readyStatus.value = null
    }

    fun clearPlayer() {
        _currentVideoUrl.value = null
    }

    fun updateVideoUrl(url: String) {
        _currentVideoUrl.value = url
    }

    fun sendVideoLink(url: String) {
        _readyStatus.value = null
        send("video_link", "url" to url)
    }

    /** position in seconds. */
    fun updateVideoState(position: Float, isPlaying: Boolean) {
        // Stored so that a later remote seek without isPlaying keeps this device's own playing
        // flag.
        lastPlaying = isPlaying
        send("video_state", "position" to position.toDouble(), "isPlaying" to isPlaying)
    }

    fun seekVideo(position: Double) = send("seek", "position" to position)

    fun sendPlaybackMode(mode: String) {
        // Applied locally as well as sent, so the sender's screen switches without waiting for a
        // reply.
        _receivedPlaybackMode.value = mode
        send("playback_mode", "mode" to mode)
    }

    fun setSubtitle(url: String?) {
        _subtitleInfo.value = SubtitleInfo(url)
        send("subtitle", "url" to url)
    }

    /** The server echoes chat to everyone, the sender included. */
    fun sendChatMessage(text: String) = send("chat", "message" to text)

    fun selectArchiveMovie(movie: ArchiveMovie) {
        showArchiveMovie(movie)
        // The movie object is handed to the client, which serializes it for the channel.
        send("archive_movie", "movie" to movie)
    }

    fun playMusic(music: Music, deviceId: String) {
        // Stored before sending so the server's copy of this message is filtered out in handle.
        myDeviceId = deviceId
        send("music", "music" to music, "deviceId" to deviceId)
    }

    fun markReady() = send("ready")

    fun closeLobby() = send("close")

    /** Leaves the lobby, closes the channel and forgets the lobby. */
    fun exitLobby() {
        // Leave is sent first, while the channel is still open. After close, send would only log a
        // warning.
        send("leave")
        client?.close()
        client = null
        // Set here because the closed client is no longer referenced, so no further state
        // callbacks reach the screens.
        _connectionState.value = ConnectionState.Disconnected
        _lobbyCode.value = null
        _users.value = emptyList()
        _isHost.value = false
        _readyStatus.value = null
        _subtitleInfo.value = null
        _chatMessages.value = emptyList()
        _currentVideoUrl.value = null
        _remoteVideoState.value = null
        _receivedPlaybackMode.value = null
        _selectedArchiveMovie.value = null
        _currentMusic.value = null
        // Reset so the next lobby does not start out as closed.
        _lobbyClosed.value = false
        _createLobbyState.value = CreateLobbyState.Idle
    }

    override fun onCleared() {
        // Only closes the channel. Unlike exitLobby, it sends no leave message.
        client?.close()
    }

    /**
     * Returns null both when the key is missing and when it holds a JSON null.
     */
    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private companion object {
        const val TAG = "LobbyViewModel"
    }
}
