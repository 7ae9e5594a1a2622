/*
 * Manages WebRTC audio for voice chat through one process-wide instance that builds a
 * PeerConnectionFactory when it is constructed, keeps one PeerConnection per user id and owns a
 * single local audio track shared by all of them. startRecording creates the track lazily and
 * attaches it to every existing connection, createPeerConnection attaches it to connections made
 * while recording is on, and stopRecording detaches it. When startRecording adds the track to a
 * connection or stopRecording removes it, onNeedRenegotiation fires with that user id so the
 * caller can run a new offer/answer exchange. ICE candidates and remote streams leave through
 * callbacks given to createPeerConnection. cleanup disposes the connections, track and source but
 * keeps the factory, so the instance stays usable afterwards.
 */
package com.app.bebinim.data.voicechat

import android.content.Context
import android.media.AudioManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver

/**
 * Singleton manager for voice chat using WebRTC
 */
class VoiceChatManager private constructor(
    context: Context
) {
    /**
     * Built in init and left in place by cleanup; createPeerConnection rebuilds it if it finds it
     * null.
     */
    var peerConnectionFactory: PeerConnectionFactory? = null
        private set

    /**
     * Holding the application context rather than the caller's keeps this long-lived singleton
     * from retaining a short-lived context such as an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Keyed by user id, so there is at most one connection per user; createPeerConnection adds
     * entries inside synchronized(this).
     */
    private val peerConnections = mutableMapOf<String, PeerConnection>()
    /**
     * One track is shared by every connection; it survives stopRecording so a later start reuses
     * it, and only cleanup disposes it and sets it to null.
     */
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null

    /**
     * Exposed read-only through isRecording; it is true from a completed startRecording until
     * stopRecording or cleanup.
     */
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private val audioManager: AudioManager

    init {
        // Initialize audio manager
        audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Initialize PeerConnectionFactory
        initializePeerConnectionFactory()
    }

    /**
     * Runs from init and again from createPeerConnection whenever the factory is null.
     */
    private fun initializePeerConnectionFactory() {
        val options: PeerConnectionFactory.InitializationOptions =
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .setFieldTrials("")
                .createInitializationOptions()

        // The global initialize call has to run before PeerConnectionFactory.builder() can create
        // a factory.
        PeerConnectionFactory.initialize(options)

        // Both video codec factories get a null EGL context, and the encoder gets both of its
        // flags set to false.
        val encoderFactory = DefaultVideoEncoderFactory(null, false, false)
        val decoderFactory = DefaultVideoDecoderFactory(null)

        val factoryOptions: PeerConnectionFactory.Options =
            PeerConnectionFactory.Options()
        // The network monitor stays enabled.
        factoryOptions.disableNetworkMonitor = false

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setOptions(factoryOptions)
            .createPeerConnectionFactory()

        Log.d(TAG, "✅ PeerConnectionFactory initialized")
    }

    /**
     * Start recording audio (create local track if needed and add it to peer connections)
     */
    fun startRecording() {
        // A repeated call while already recording does nothing, so each connection receives the
        // track at most once per start.
        if (_isRecording.value) {
            Log.d(TAG, "Already recording")
            return
        }

        try {
            // Create audio source and track if not exists
            if (localAudioTrack == null) {
                // The four mandatory goog constraints ask the audio source for echo cancellation,
                // automatic gain control, noise suppression and high-pass filtering.
                val audioConstraints: MediaConstraints = MediaConstraints()
                audioConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googEchoCancellation",
                        "true"
                    )
                )
                audioConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googAutoGainControl",
                        "true"
                    )
                )
                audioConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googNoiseSuppression",
                        "true"
                    )
                )
                audioConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "googHighpassFilter",
                        "true"
                    )
                )

                // The track id carries the current time in milliseconds, so a track rebuilt after
                // cleanup gets a different id from the disposed one.
                audioSource = peerConnectionFactory?.createAudioSource(audioConstraints)
                localAudioTrack = peerConnectionFactory?.createAudioTrack(
                    "local_audio_" + System.currentTimeMillis(),
                    audioSource
                )

                Log.d(TAG, "🎤 Created new audio track")
            }

            // Add or enable track to all peer connections
            for ((userId, pc) in peerConnections) {
                // Check if track already exists
                val existingSender = pc.getSenders().firstOrNull { it.track()?.id() == localAudioTrack?.id() }

                // Senders are matched by track id. A connection with no matching sender gets
                // addTrack and a renegotiation callback, because a new sender needs a fresh offer.
                // A connection that already has one only re-enables the track, and that change
                // applies to all connections because the track is shared.
                if (existingSender == null) {
                    // Add new track
                    val sender = pc.addTrack(localAudioTrack, listOf("audio_stream"))
                    Log.d(TAG, "[" + userId + "] 🎤 Added audio track: " + sender?.id())
                    // Notify about renegotiation needed
                    onNeedRenegotiation?.invoke(userId)
                } else {
                    // Track already exists, just enable it
                    localAudioTrack?.setEnabled(true)
                    Log.d(TAG, "[" + userId + "] 🎤 Enabled existing audio track")
                }
            }

            // The flag is set only after the loop finishes. If any step throws, the error is
            // logged and the flag stays false, but tracks already added before the throw remain on
            // their connections.
            _isRecording.value = true
            Log.d(TAG, "🎤 Started recording audio")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting recording: " + e.message, e)
        }
    }

    /**
     * Stop recording audio (remove local track from peer connections)
     */
    fun stopRecording() {
        // Stopping while not recording does nothing.
        if (!_isRecording.value) {
            Log.d(TAG, "Not recording")
            return
        }

        try {
            // Remove track from all peer connections
            for ((userId, pc) in peerConnections) {
                // Find sender with our track
                val sender = pc.getSenders().firstOrNull { it.track()?.id() == localAudioTrack?.id() }

                // The sender is removed, but the track itself is kept, so the next startRecording
                // adds it again and fires another renegotiation. Connections without a matching
                // sender are skipped.
                if (sender != null) {
                    pc.removeTrack(sender)
                    Log.d(TAG, "[" + userId + "] 🎤 Removed audio track")
                    // Notify about renegotiation needed
                    onNeedRenegotiation?.invoke(userId)
                }
            }

            // As in startRecording, the flag only changes once every connection has been handled;
            // an exception leaves it true.
            _isRecording.value = false
            Log.d(TAG, "🎤 Stopped recording audio")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping recording: " + e.message, e)
        }
    }

    // Callback for renegotiation
    var onNeedRenegotiation: ((userId: String) -> Unit)? = null

    /**
     * Create or get peer connection for a user
     */
    fun createPeerConnection(
        userId: String,
        onIceCandidate: (IceCandidate) -> Unit,
        onAddStream: (MediaStream) -> Unit
    ): PeerConnection? {
        // Locking the instance makes the lookup and the creation one step, so two concurrent calls
        // for the same user id share one connection. A reused connection keeps the callbacks from
        // its first creation, and the ones passed on later calls are ignored.
        synchronized(this) {
            var pc = peerConnections[userId]
            if (pc != null) {
                Log.d(TAG, "♻️ Reusing existing peer connection for " + userId)
                return pc
            }

            if (this.peerConnectionFactory == null) {
                Log.d(TAG, "⚠️ PeerConnectionFactory was null, reinitializing...")
                initializePeerConnectionFactory()
            }

            try {
                // Only one public STUN server is configured and no TURN server, so candidates are
                // limited to local and STUN-discovered addresses.
                val iceServers = listOf(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
                )

                val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
                // Unified Plan is the SDP mode that addTrack, removeTrack and getSenders in this
                // class rely on. TCP candidates are disabled, leaving UDP, and GATHER_ONCE gathers
                // candidates a single time rather than again when the network changes.
                rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
                rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
                rtcConfig.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL

                // Most observer methods only log. onIceCandidate and onAddStream forward non-null
                // values to the caller's callbacks and drop nulls.
                pc = peerConnectionFactory?.createPeerConnection(rtcConfig,
                    object : PeerConnection.Observer {
                        override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
                            Log.d(TAG, "[" + userId + "] Signaling state: " + signalingState)
                        }

                        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                            Log.d(
                                TAG,
                                "[" + userId + "] ICE connection state: " + iceConnectionState
                            )
                        }

                        override fun onIceConnectionReceivingChange(receiving: Boolean) {
                            Log.d(TAG, "[" + userId + "] ICE receiving: " + receiving)
                        }

                        override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                            Log.d(
                                TAG,
                                "[" + userId + "] ICE gathering state: " + iceGatheringState
                            )
                        }

                        override fun onIceCandidate(iceCandidate: IceCandidate?) {
                            if (iceCandidate != null) {
                                Log.d(
                                    TAG,
                                    "[" + userId + "] New ICE candidate: " + iceCandidate.sdp
                                )
                                onIceCandidate(iceCandidate)
                            }
                        }

                        override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate?>?) {
                            Log.d(
                                TAG,
                                "[" + userId + "] ICE candidates removed: " + iceCandidates?.size
                            )
                        }

                        // Remote media reaches the caller only through this callback, because
                        // onAddTrack below only logs.
                        override fun onAddStream(mediaStream: MediaStream?) {
                            if (mediaStream != null) {
                                Log.d(
                                    TAG, "[${userId}] 🔊 Received audio stream with ${mediaStream.audioTracks.size} audio tracks"
                                )
                                onAddStream(mediaStream)
                            }
                        }

                        override fun onRemoveStream(mediaStream: MediaStream?) {
                            Log.d(TAG, "[" + userId + "] Stream removed")
                        }

                        override fun onDataChannel(dataChannel: DataChannel?) {
                            Log.d(TAG, "[" + userId + "] Data channel: " + dataChannel?.label())
                        }

                        // WebRTC's own renegotiation signal is only logged; the caller is told
                        // through onNeedRenegotiation from startRecording and stopRecording
                        // instead.
                        override fun onRenegotiationNeeded() {
                            Log.d(TAG, "[" + userId + "] Renegotiation needed")
                        }

                        override fun onAddTrack(
                            rtpReceiver: RtpReceiver?,
                            mediaStreams: Array<out MediaStream?>?
                        ) {
                            Log.d(
                                TAG, "[" + userId + "] Track added: " + rtpReceiver?.track()?.kind()
                            )
                        }

                    })

                // If the factory returns null, the !! throws, the catch below returns null, and
                // nothing is stored.
                peerConnections[userId] = pc!!

                // Add local audio track if already recording
                if (_isRecording.value && localAudioTrack != null) {
                    // A connection made while recording gets the track before any offer exists, so
                    // no renegotiation callback is fired here.
                    val sender =
                        pc.addTrack(localAudioTrack, listOf("audio_stream"))
                    Log.d(
                        TAG,
                        "[" + userId + "] 🎤 Added existing audio track: " + sender?.id()
                    )
                }

                Log.d(TAG, "✅ Created peer connection for " + userId)
                return pc
            } catch (e: Exception) {
                // Callers get null on any failure. An exception from addTrack comes after the map
                // entry is stored, so in that case the connection stays registered.
                Log.e(TAG, "Error creating peer connection: " + e.message, e)
                return null
            }
        }
    }

    /**
     * Remove peer connection for a user
     */
    fun removePeerConnection(userId: String) {
        // An unknown userId is a no-op. The connection is closed and disposed before its entry
        // is dropped.
        val pc = peerConnections[userId]
        pc?.close()
        pc?.dispose()
        peerConnections.remove(userId)
        Log.d(TAG, "Removed peer connection for " + userId)
    }

    /**
     * Get peer connection for a user
     */
    fun getPeerConnection(userId: String): PeerConnection? {
        return peerConnections[userId]
    }

    /**
     * Get all peer connections
     */
    fun getAllPeerConnections(): Map<String, PeerConnection> {
        // toMap returns a copy, so entries added or removed later do not show up in a map already
        // returned.
        return peerConnections.toMap()
    }

    /**
     * Clean up all resources but keep factory alive for reuse
     */
    fun cleanup() {
        // Disable and remove local track from peer connections before disposing
        if (localAudioTrack != null) {
            // Disabling the track first stops it sending while the senders are being removed.
            localAudioTrack!!.setEnabled(false)

            // Remove track from all peer connections
            for (pc in peerConnections.values) {
                // Unlike startRecording and stopRecording, this match compares the track by
                // reference, not by id.
                val sender = pc.getSenders()
                    .firstOrNull { it.track() == localAudioTrack }
                if (sender != null) {
                    pc.removeTrack(sender)
                }
            }
        }

        // Close and dispose all peer connections
        for (pc in peerConnections.values) {
            pc.close()
            pc.dispose()
        }
        // Connections are closed and disposed before the map is cleared, so no disposed object
        // stays reachable through getPeerConnection.
        peerConnections.clear()

        // Dispose audio track and source
        localAudioTrack?.dispose()
        // With the track set to null, the next startRecording builds a new source and track.
        localAudioTrack = null

        audioSource?.dispose()
        audioSource = null

        // The flag is reset without firing onNeedRenegotiation, since no connections remain.
        _isRecording.value = false

        // Note: We keep peerConnectionFactory alive for reuse
        Log.d(TAG, "Cleaned up peer connections (factory kept alive)")
    }

    companion object {
        private const val TAG = "VoiceChatManager"

        /**
         * Volatile makes an instance published inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile
        private var instance: VoiceChatManager? = null

        /**
         * Get or create singleton instance
         */
        fun getInstance(context: Context): VoiceChatManager {
            // Double-checked locking builds the instance once; on later calls the context argument
            // is ignored.
            return instance ?: synchronized(this) {
                instance ?: VoiceChatManager(context).also { instance = it }
            }
        }
    }
}
