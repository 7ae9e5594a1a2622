/*
 * Runs two LobbyViewModel members, a host and a guest, against BackendStandIn over real HTTP and a
 * WebSocket under Robolectric, and checks how lobby channel messages change each member's state.
 * The backend is started once for the class before any test runs. member registers a fresh account
 * and gives its token to a new view model; lobby builds on it to create a movie lobby, join it and
 * connect both members, waiting after each step. Results arrive asynchronously, so every check
 * goes through await, which drains the main looper until the condition holds or five seconds pass.
 */
package com.app.bebinim.viewmodel

import android.os.Looper
import com.app.bebinim.data.model.Music
import com.app.bebinim.data.websocket.ReadyStatus
import com.app.bebinim.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The lobby channel with two members (host and guest) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LobbyViewModelTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startBackend() {
            BackendStandIn.start()
        }
    }

    /**
     * Polls the condition every 10 ms and idles Robolectric's main looper each round so that work
     * posted there runs; after 5000 ms, check throws an IllegalStateException naming what.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun member(name: String) = LobbyViewModel().apply {
        // The nanoTime suffix makes the email and username unique on each call, since
        // BackendStandIn answers a repeated email or username with 409 and registration would
        // fail.
        val n = "$name${System.nanoTime()}"
        authToken = BackendStandIn.registerAndLogin("$n@test.io", n, "Secret123!")
    }

    /** Host creates a movie lobby, guest joins it by code, both connected and listed. */
    private fun lobby(): Pair<LobbyViewModel, LobbyViewModel> {
        val host = member("host")
        val guest = member("guest")
        host.createLobby("movie")
        await("lobby created") { host.createLobbyState.value is CreateLobbyState.Success }
        // Relies on lobbyCode being set once the host's createLobbyState is Success; the !! throws
        // if it is still null.
        guest.joinLobby(host.lobbyCode.value!!)
        await("lobby joined") { guest.createLobbyState.value is CreateLobbyState.Success }
        host.connect()
        // Waiting for the host's one-user list before the guest connects ensures the host's socket
        // is already in the room, so the later users broadcast reaches both members.
        await("host connected") { host.users.value.size == 1 }
        guest.connect()
        await("both listed") { host.users.value.size == 2 && guest.users.value.size == 2 }
        return host to guest
    }

    @Test
    fun syncMessagesMapOntoState() {
        val (host, guest) = lobby()
        // Equal play states still arrive: seq grows on every message.
        host.updateVideoState(12.5f, true)
        await("first state") { guest.remoteVideoState.value?.seq == 1L }
        host.updateVideoState(12.5f, true)
        await("repeated state") { guest.remoteVideoState.value?.seq == 2L }
        assertEquals(12.5, guest.remoteVideoState.value!!.position, 0.0)
        host.seekVideo(40.0)
        await("seek") { guest.remoteVideoState.value?.seq == 3L }
        assertEquals(VideoSyncState(40.0, true, 3L), guest.remoteVideoState.value)

        // Music reaches everyone, but the sending device ignores its own.
        val music = Music("m1", "Song", "Artist", null, null, "http://example.com/a.mp3", 180, null, null, null, null)
        host.playMusic(music, "host-device")
        await("music") { guest.currentMusic.value == music }
        host.sendChatMessage("after music")
        // The host receives its own chat only after the server has handled its earlier music
        // message, which the server relays back to the host as well; currentMusic still being null
        // shows that the view model dropped its own device's music.
        await("chat after music") { host.chatMessages.value.isNotEmpty() }
        assertNull(host.currentMusic.value)

        // Ready counts restart on a new link, here and on the server.
        host.markReady()
        guest.markReady()
        await("all ready") { guest.readyStatus.value == ReadyStatus(2, 2) }
        host.sendVideoLink("http://example.com/v.mp4")
        await("new link") { guest.currentVideoUrl.value == "http://example.com/v.mp4" }
        // video_link clears the server's ready set, and the guest's readyStatus stays null until a
        // new ready_status arrives, so one host ready afterwards gives 1 of 2 rather than 3 of 2.
        assertNull(guest.readyStatus.value)
        host.markReady()
        await("ready again") { guest.readyStatus.value == ReadyStatus(1, 2) }
    }

    @Test
    fun onlyTheHostClosesTheLobby() {
        val (host, guest) = lobby()
        guest.closeLobby()
        // The server handles one member's messages in order: the chat arriving means close was handled.
        guest.sendChatMessage("still here")
        await("chat after refused close") { host.chatMessages.value.any { it.message == "still here" } }
        // A close from a non-host gets only an error message back, so neither member sees the
        // lobby as closed.
        assertFalse(host.lobbyClosed.value || guest.lobbyClosed.value)
        host.closeLobby()
        // The host's close removes the room, sends lobby_closed to every member and closes their
        // sockets.
        await("guest told") { guest.lobbyClosed.value }
    }
}
