/*
 * Checks the process-wide VoiceChatManager under Robolectric: one peer connection per user id, the
 * local audio track being attached and detached as recording starts and stops, and what cleanup
 * releases. getInstance returns the same object in every test, so setUp calls cleanup first to
 * clear connections and recording state left over from earlier tests. The onNeedRenegotiation
 * callback appends user ids to a list, and the tests compare that list to see which connections
 * were renegotiated and in what order.
 */
package com.app.bebinim.data.voicechat

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VoiceChatManagerTest {
    /**
     * A getter, so each use fetches the instance again; the first test checks that every fetch
     * returns the same object.
     */
    private val manager get() = VoiceChatManager.getInstance(ApplicationProvider.getApplicationContext())
    private val renegotiated = mutableListOf<String>()

    @Before
    fun setUp() {
        manager.cleanup()
        // The list is a field of the test instance, so it starts empty for each test.
        manager.onNeedRenegotiation = { renegotiated.add(it) }
    }

    /**
     * Both callbacks do nothing; the !! fails the test if no connection is returned.
     */
    private fun connect(userId: String) = manager.createPeerConnection(userId, {}, {})!!
    /**
     * A sender whose track has been removed reports null, which is why the lists below can contain
     * null.
     */
    private fun tracks(pc: PeerConnection) = pc.getSenders().map { it.track() }

    @Test
    fun oneManagerPerProcessWithFactoryReady() {
        assertSame(manager, VoiceChatManager.getInstance(ApplicationProvider.getApplicationContext()))
        assertNotNull(manager.peerConnectionFactory)
    }

    @Test
    fun peerConnectionsAreKeptPerUser() {
        val a = connect("a")
        val b = connect("b")
        assertNotSame(a, b)
        // Asking again for an existing user id returns the connection already held rather than a
        // new one.
        assertSame(a, connect("a"))
        assertSame(a, manager.getPeerConnection("a"))
        val snapshot = manager.getAllPeerConnections()
        assertEquals(mapOf("a" to a, "b" to b), snapshot)

        manager.removePeerConnection("a")
        assertTrue(a.isClosed && a.isDisposed)
        // Removing one user closes and disposes only that user's connection.
        assertFalse(b.isClosed || b.isDisposed)
        assertNull(manager.getPeerConnection("a"))
        assertEquals(setOf("b"), manager.getAllPeerConnections().keys)
        // The map taken before the removal still has both keys, so getAllPeerConnections returns a
        // map that does not change afterwards.
        assertEquals(setOf("a", "b"), snapshot.keys)
    }

    @Test
    fun talkAddsAndRemovesTheLocalTrack() {
        val a = connect("a")
        val b = connect("b")
        manager.startRecording()
        assertTrue(manager.isRecording.value)
        val track = tracks(a).single()!!
        assertEquals("audio", track.kind())
        assertEquals(listOf(track), tracks(b))
        // Starting a recording renegotiates each existing connection once, in the order the
        // connections were created.
        assertEquals(listOf("a", "b"), renegotiated)

        val c = connect("c")
        assertEquals(listOf(track), tracks(c))
        // A connection created while recording already carries the track and does not trigger a
        // renegotiation.
        assertEquals(listOf("a", "b"), renegotiated)

        manager.stopRecording()
        assertFalse(manager.isRecording.value)
        // Stopping leaves each connection's sender in place with a null track.
        listOf(a, b, c).forEach { assertEquals(listOf(null), tracks(it)) }
        // Stopping renegotiates all three connections, which appends a, b and c after the two
        // entries from the start.
        assertEquals(listOf("a", "b", "a", "b", "c"), renegotiated)
    }

    @Test
    fun cleanupReleasesEverythingButTheFactory() {
        val factory = manager.peerConnectionFactory
        val a = connect("a")
        val b = connect("b")
        manager.startRecording()
        val track = tracks(a).single() as AudioTrack

        manager.cleanup()
        assertTrue(a.isDisposed && b.isDisposed)
        assertTrue(manager.getAllPeerConnections().isEmpty())
        assertFalse(track.enabled())
        // Cleanup disables the track and disposes both the track and its source, but keeps the
        // same factory.
        assertTrue(track.isDisposed && track.source!!.isDisposed)
        assertFalse(manager.isRecording.value)
        assertSame(factory, manager.peerConnectionFactory)
    }

    @Test
    fun recordingGuardsAndRestart() {
        val a = connect("a")
        // Not recording: stop does nothing.
        manager.stopRecording()
        // Calling stop without a recording adds no sender.
        assertTrue(a.getSenders().isEmpty())

        // Already recording: no second sender, no second renegotiation.
        manager.startRecording()
        manager.startRecording()
        assertEquals(1, a.getSenders().size)
        // The second start is ignored, so there is still one sender and one renegotiation.
        assertEquals(listOf("a"), renegotiated)
        val oldId = tracks(a).single()!!.id()

        // After cleanup a new start builds a fresh track.
        manager.cleanup()
        // A short pause comes before the new track is built; the test then requires its id to
        // differ from oldId.
        Thread.sleep(2)
        val b = connect("b")
        manager.startRecording()
        assertTrue(manager.isRecording.value)
        assertNotEquals(oldId, tracks(b).single()!!.id())
        // Cleanup adds nothing to the log, so after a from the first start only b from the restart
        // follows.
        assertEquals(listOf("a", "b"), renegotiated)
    }
}
