/*
 * Opens a WebSocket to a lobby as soon as it is constructed. The ws address is built from the REST
 * base address, with the lobby code in the path and the token in the query. Connection events
 * become ConnectionState values passed to onState, and each text frame that parses as a JSON
 * object goes to onMessage. send() writes JSON frames that carry a type field, and the closed flag
 * set by close() silences all later callbacks.
 */
package com.app.bebinim.data.websocket

import android.util.Log
import com.app.bebinim.data.api.RetrofitClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The lobby's real-time channel: one OkHttp WebSocket carrying JSON messages {"type": ..., ...}.
 * Callbacks run on OkHttp's reader thread; nothing is reported after close().
 */
class LobbyWebSocketClient(
    lobbyCode: String,
    token: String,
    private val onState: (ConnectionState) -> Unit,
    private val onMessage: (JsonObject) -> Unit
) {
    private val gson = Gson()
    /**
     * Volatile because close() sets the flag on the caller's thread while the listener reads it on
     * OkHttp's thread.
     */
    @Volatile private var closed = false
    private val webSocket: WebSocket

    init {
        // http://host:port/ -> ws://host:port/ws/lobby/{code}?token=...
        val url = RetrofitClient.BASE_URL.replaceFirst("http", "ws") + "ws/lobby/$lobbyCode?token=$token"
        // Reported synchronously on the constructing thread, before the socket is even requested.
        onState(ConnectionState.Connecting)
        // newWebSocket returns at once and connects in the background. Results arrive only through
        // this listener.
        webSocket = RetrofitClient.okHttpClient.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!closed) onState(ConnectionState.Connected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                try {
                    // Text that is not a JSON object, such as an array or a bare string, throws
                    // while parsing and is only logged. An exception thrown inside onMessage
                    // itself is caught and logged the same way.
                    onMessage(JsonParser.parseString(text).asJsonObject)
                } catch (e: Exception) {
                    Log.e(TAG, "Bad message: $text", e)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closed) onState(ConnectionState.Disconnected)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "Channel failure", t)
                if (!closed) onState(ConnectionState.Error(t.message ?: "خطای اتصال"))
            }
        })
    }

    /** Sends {"type": type, ...fields}; objects among the fields are serialized by Gson. */
    fun send(type: String, fields: Map<String, Any?> = emptyMap()): Boolean {
        // The type argument overwrites any "type" key in fields; for example, send("ready",
        // mapOf("type" to "x")) sends type "ready".
        val json = gson.toJsonTree(fields).asJsonObject.apply { addProperty("type", type) }
        // OkHttp returns false, and drops the message, once the socket is closing or closed or its
        // outgoing queue is full.
        return webSocket.send(json.toString())
    }

    fun close() {
        // The flag is set before closing, so the onClosed or onFailure that this close triggers
        // reports nothing. Code 1000 is a normal closure.
        closed = true
        webSocket.close(1000, null)
    }

    private companion object {
        const val TAG = "LobbyWebSocket"
    }
}
