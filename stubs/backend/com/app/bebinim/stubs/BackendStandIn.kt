/*
 * Stand-in for the app's backend server, which is not part of this repository.
 * It serves the REST calls of BebinimApiService (auth, lobbies, archive movies, music) and the
 * lobby's real-time WebSocket channel (ws/lobby/{code}?token=..., protocol in the shared contract)
 * on OkHttp's MockWebServer with a dispatcher of its own. Accounts, session tokens and lobbies live
 * in memory; the movie and music catalogues are JSON files in stubs/backend. Refreshing gives a new token
 * and keeps the old one valid. Run alone with main (port argument, default 8080) from the project folder.
 */
package com.app.bebinim.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.security.SecureRandom
import java.util.UUID

object BackendStandIn {
    private const val PROPERTY = "bebinim.api.url"
    private const val RUNNING = "bebinim.standin.url"  // shared by every class loader of the JVM
    private val gson = Gson()
    private val random = SecureRandom()

    private class Account(val id: String, val name: String?, val email: String, val username: String, val password: String)
    private class Member(val socket: WebSocket, val user: Account)
    private class Room(val code: String, val type: String, val hostId: String) {
        val members = mutableListOf<Member>()
        val ready = mutableSetOf<String>()
        var url: String? = null
        var mode: String? = null
        var subtitle: String? = null
    }

    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val rooms = mutableMapOf<String, Room>()

    /** Starts the stand-in once per JVM and returns its base URL (also put in "bebinim.api.url"). */
    @Synchronized
    fun start(port: Int = 0): String {
        System.getProperty(RUNNING)?.let { System.setProperty(PROPERTY, it); return it }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { synchronized(this@BackendStandIn) { route(request) } }
                catch (e: Exception) { reply(400, false, "bad request: ${e.message}") }
        }
        s.start(port)
        val url = "http://localhost:${s.port}/"
        System.setProperty(RUNNING, url)
        System.setProperty(PROPERTY, url)
        return url
    }

    /** Test helper: registers an account over HTTP, logs it in and returns its session token. */
    fun registerAndLogin(email: String, username: String, password: String): String {
        val base = start()
        fun post(path: String, body: Any): Response = client.newCall(
            Request.Builder().url(base + path)
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
        ).execute()
        post("auth/register", mapOf("email" to email, "username" to username, "password" to password)).close()
        return post("auth/login", mapOf("email" to email, "password" to password)).use {
            JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asString
        }
    }

    private val client by lazy { OkHttpClient() }

    private fun reply(status: Int, success: Boolean, message: String?, data: Any? = null) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(mapOf("success" to success, "message" to message, "data" to data)))

    private fun unauthorized() = reply(401, false, "توکن نامعتبر است")
    private fun noLobby() = reply(404, false, "لابی پیدا نشد")

    private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun userOf(authHeader: String?) = authHeader?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }

    private fun lobbyJson(r: Room) = mapOf("code" to r.code, "type" to r.type, "hostId" to r.hostId)

    /** Reads a catalogue file of this folder (paths from the project folder, where the build runs). */
    private fun catalogue(name: String): JsonArray = JsonParser.parseString(File("stubs/backend/$name").readText()).asJsonArray

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.trim('/')
        val body = req.body.readUtf8().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        fun field(k: String) = body[k]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        return when {
            req.method == "POST" && path == "auth/register" -> {
                val (email, username, password) = listOf(field("email"), field("username"), field("password"))
                when {
                    email.isEmpty() || username.isEmpty() || password.isEmpty() ->
                        reply(400, false, "ایمیل، نام کاربری و رمز عبور لازم است")
                    password.length < 6 -> reply(400, false, "رمز عبور باید حداقل ۶ کاراکتر باشد")
                    accounts.any { it.email.equals(email, true) } -> reply(409, false, "این ایمیل قبلاً ثبت شده است")
                    accounts.any { it.username.equals(username, true) } -> reply(409, false, "این نام کاربری قبلاً گرفته شده است")
                    else -> {
                        val a = Account(UUID.randomUUID().toString(), field("name").ifEmpty { null }, email, username, password)
                        accounts += a
                        reply(201, true, "ثبت نام انجام شد", mapOf("id" to a.id, "username" to a.username, "email" to a.email))
                    }
                }
            }
            req.method == "POST" && path == "auth/login" -> {
                val a = accounts.find { it.email.equals(field("email"), true) && it.password == field("password") }
                    ?: return reply(401, false, "ایمیل یا رمز عبور اشتباه است")
                reply(200, true, "ورود موفق", newToken().also { tokens[it] = a })
            }
            req.method == "GET" && path == "auth/me" ->
                userOf(req.getHeader("Authorization"))?.let { reply(200, true, null, mapOf("id" to it.id, "name" to it.name, "email" to it.email, "username" to it.username)) }
                    ?: unauthorized()
            req.method == "POST" && path == "auth/refresh" -> {
                val a = tokens[field("token")] ?: return unauthorized()
                reply(200, true, null, newToken().also { tokens[it] = a })
            }
            req.method == "POST" && path == "lobbies" -> {
                val host = userOf(req.getHeader("Authorization")) ?: return unauthorized()
                val type = field("type")
                if (type != "movie" && type != "music") return reply(400, false, "نوع لابی نامعتبر است")
                val chars = ('A'..'Z') + ('0'..'9')
                var code: String
                do { code = (1..8).map { chars[random.nextInt(chars.size)] }.joinToString("") } while (code in rooms)
                reply(201, true, null, lobbyJson(Room(code, type, host.id).also { rooms[code] = it }))
            }
            req.method == "GET" && path.startsWith("lobbies/") -> {
                if (userOf(req.getHeader("Authorization")) == null) return unauthorized()
                rooms[path.removePrefix("lobbies/").uppercase()]?.let { reply(200, true, null, lobbyJson(it)) }
                    ?: noLobby()
            }
            req.method == "GET" && path == "archive/movies" -> {
                val q = url.queryParameter("search")?.trim().orEmpty()
                val movies = catalogue("archive_movies.json").filter {
                    q.isEmpty() || it.asJsonObject["title"].asString.contains(q, ignoreCase = true)
                }
                reply(200, true, null, movies)
            }
            req.method == "GET" && path == "music" -> reply(200, true, null, catalogue("music.json"))
            req.method == "GET" && path.startsWith("ws/lobby/") -> {
                val room = rooms[path.removePrefix("ws/lobby/").uppercase()] ?: return noLobby()
                val user = tokens[url.queryParameter("token")] ?: return unauthorized()
                MockResponse().withWebSocketUpgrade(Channel(room, user))
            }
            else -> reply(404, false, "not found: ${req.method} /$path")
        }
    }

    private fun send(to: WebSocket, type: String, fields: Map<String, Any?> = emptyMap()) =
        to.send(gson.toJsonTree(fields).asJsonObject.apply { addProperty("type", type) }.toString())

    private fun Room.sendAll(type: String, fields: Map<String, Any?> = emptyMap()) =
        members.forEach { send(it.socket, type, fields) }

    private fun Room.sendUsers() = sendAll("users", mapOf("users" to members.map { it.user }.distinctBy { it.id }
        .map { mapOf("id" to it.id, "username" to it.username, "isHost" to (it.id == hostId)) }))

    /** Drops the socket's member (if still in the lobby) and tells the others. */
    private fun Room.remove(socket: WebSocket) {
        val m = members.find { it.socket == socket } ?: return
        members.remove(m)
        ready.remove(m.user.id)
        sendUsers()
    }

    /** One member's end of a lobby channel. */
    private class Channel(val room: Room, val user: Account) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(BackendStandIn) {
            if (rooms[room.code] !== room) { webSocket.close(4404, "لابی بسته شده است"); return }
            room.members += Member(webSocket, user)
            send(webSocket, "welcome", mapOf("isHost" to (user.id == room.hostId),
                "url" to room.url, "mode" to room.mode, "subtitle" to room.subtitle))
            room.sendUsers()
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(BackendStandIn) {
            if (room.members.none { it.socket == webSocket }) return
            val msg = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { null }
            val type = msg?.get("type")?.asString
            fun relay(toAll: Boolean = false) {
                msg!!.addProperty("from", user.id)
                msg.addProperty("fromName", user.username)
                room.members.filter { toAll || it.socket != webSocket }.forEach { it.socket.send(msg.toString()) }
            }
            fun str(k: String) = msg?.get(k)?.takeUnless { it.isJsonNull }?.asString
            when (type) {
                "video_link" -> { room.url = str("url"); room.ready.clear(); relay() }
                "archive_movie" -> {
                    val movie = msg["movie"]?.takeIf { it.isJsonObject }?.asJsonObject
                    room.url = movie?.get("videoUrl")?.asString
                    room.subtitle = movie?.get("subtitleUrl")?.takeUnless { it.isJsonNull }?.asString
                    room.mode = "archive"; room.ready.clear(); relay()
                }
                "playback_mode" -> { room.mode = str("mode"); relay() }
                "subtitle" -> { room.subtitle = str("url"); relay() }
                "video_state", "seek" -> relay()
                "music" -> { room.ready.clear(); relay(toAll = true) }
                "chat" -> room.sendAll("chat", mapOf("senderId" to user.id, "senderName" to user.username,
                    "message" to str("message"), "timestamp" to System.currentTimeMillis()))
                "ready" -> {
                    room.ready += user.id
                    room.sendAll("ready_status", mapOf("readyCount" to room.ready.size,
                        "totalCount" to room.members.distinctBy { it.user.id }.size))
                }
                "leave" -> room.remove(webSocket)
                "close" -> if (user.id != room.hostId) send(webSocket, "error", mapOf("message" to "فقط میزبان می‌تواند لابی را ببندد"))
                    else {
                        rooms.remove(room.code)
                        room.sendAll("lobby_closed", mapOf("message" to "لابی توسط میزبان بسته شد"))
                        room.members.forEach { it.socket.close(1000, "lobby closed") }
                        room.members.clear()
                    }
                else -> send(webSocket, "error", mapOf("message" to "unknown message: $type"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(BackendStandIn) { room.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(BackendStandIn) { room.remove(webSocket) }
        }
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080), until the process is stopped. */
fun main(args: Array<String>) {
    println("Backend stand-in at " + BackendStandIn.start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.sleep(Long.MAX_VALUE)
}
