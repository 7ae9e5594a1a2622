package com.app.bebinim.data.websocket

/** State of the lobby's real-time channel. */
sealed class ConnectionState {
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}

data class LobbyUser(val id: String, val username: String, val isHost: Boolean)

data class ReadyStatus(val readyCount: Int, val totalCount: Int)

/** A null or blank url means no subtitle. */
data class SubtitleInfo(val url: String?)

data class ChatMessage(val senderId: String, val senderName: String, val message: String, val timestamp: Long)
