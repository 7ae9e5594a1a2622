// Stand-in for the WebRTC library (org.webrtc), used because its native library cannot load on
// this machine. Plain in-memory objects with only what VoiceChatManager calls: connections keep
// their senders and tracks, tracks their id and enabled flag, and close/dispose set flags.
package org.webrtc

import android.content.Context
import java.util.UUID

interface EglBase {
    interface Context
}

class DefaultVideoEncoderFactory(
    val eglContext: EglBase.Context?, val enableIntelVp8: Boolean, val enableH264HighProfile: Boolean
)

class DefaultVideoDecoderFactory(val eglContext: EglBase.Context?)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = mutableListOf()
}

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    var isDisposed = false
        private set

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() {
        isDisposed = true
    }
}

class AudioSource(val constraints: MediaConstraints) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}

class AudioTrack(id: String, val source: AudioSource?) : MediaStreamTrack(id, "audio")

class MediaStream {
    val audioTracks: MutableList<AudioTrack> = mutableListOf()
}

class IceCandidate(val sdp: String)

class DataChannel(private val label: String) {
    fun label(): String = label
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpSender(private val id: String, internal var current: MediaStreamTrack?, val streamIds: List<String>) {
    fun id(): String = id
    fun track(): MediaStreamTrack? = current
}

class PeerConnection(val config: RTCConfiguration, private val observer: Observer) {
    enum class BundlePolicy { MAXCOMPAT }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class TcpCandidatePolicy { DISABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class IceTransportsType { ALL }
    enum class SignalingState
    enum class IceConnectionState
    enum class IceGatheringState

    class IceServer(val urls: List<String>) {
        class Builder(private val urls: List<String>) {
            fun createIceServer(): IceServer = IceServer(urls)
        }

        companion object {
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var bundlePolicy: BundlePolicy? = null
        var rtcpMuxPolicy: RtcpMuxPolicy? = null
        var tcpCandidatePolicy: TcpCandidatePolicy? = null
        var continualGatheringPolicy: ContinualGatheringPolicy? = null
        var sdpSemantics: SdpSemantics? = null
        var iceTransportsType: IceTransportsType? = null
    }

    interface Observer {
        fun onSignalingChange(signalingState: SignalingState?)
        fun onIceConnectionChange(iceConnectionState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(iceGatheringState: IceGatheringState?)
        fun onIceCandidate(iceCandidate: IceCandidate?)
        fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate?>?)
        fun onAddStream(mediaStream: MediaStream?)
        fun onRemoveStream(mediaStream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream?>?)
    }

    private val senders = mutableListOf<RtpSender>()
    var isClosed = false
        private set
    var isDisposed = false
        private set

    fun getSenders(): List<RtpSender> = senders.toList()

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender {
        check(!isClosed) { "PeerConnection is closed" }
        val sender = RtpSender(UUID.randomUUID().toString(), requireNotNull(track), streamIds)
        senders.add(sender)
        // The observer is called at once on the caller's thread, inside addTrack, whereas WebRTC
        // calls onRenegotiationNeeded later from its own signaling thread.
        observer.onRenegotiationNeeded()
        return sender
    }

    /** Under Unified Plan the sender stays in the connection; only its track is cleared. */
    fun removeTrack(sender: RtpSender): Boolean {
        if (isClosed || sender !in senders) return false
        sender.current = null
        observer.onRenegotiationNeeded()
        return true
    }

    /**
     * Here close only sets the flag and calls no observer method, while WebRTC's close also
     * reports the closed signaling and connection states to the observer.
     */
    fun close() {
        isClosed = true
    }

    /** Closes the connection and frees it; it is not used after this. */
    fun dispose() {
        close()
        isDisposed = true
    }
}

class PeerConnectionFactory private constructor(
    val options: Options?, val encoderFactory: DefaultVideoEncoderFactory?, val decoderFactory: DefaultVideoDecoderFactory?
) {
    class Options {
        var disableNetworkMonitor = false
    }

    class InitializationOptions(val context: Context, val enableInternalTracer: Boolean, val fieldTrials: String) {
        class Builder(private val context: Context) {
            private var tracer = false
            private var fieldTrials = ""

            fun setEnableInternalTracer(enable: Boolean) = apply { tracer = enable }
            fun setFieldTrials(trials: String) = apply { fieldTrials = trials }
            fun createInitializationOptions() = InitializationOptions(context, tracer, fieldTrials)
        }

        companion object {
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder {
        private var options: Options? = null
        private var encoderFactory: DefaultVideoEncoderFactory? = null
        private var decoderFactory: DefaultVideoDecoderFactory? = null

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory?) = apply { encoderFactory = factory }
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory?) = apply { decoderFactory = factory }
        fun setOptions(options: Options?) = apply { this.options = options }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            checkNotNull(initOptions) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(options, encoderFactory, decoderFactory)
        }
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id, source)

    /**
     * This stub always returns a new connection, whereas WebRTC's createPeerConnection can return
     * null when the native connection cannot be made.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    companion object {
        @Volatile
        private var initOptions: InitializationOptions? = null

        // This stub only records the options and loads no native library, unlike WebRTC, whose
        // initialize loads and sets up its native code.
        fun initialize(options: InitializationOptions) {
            initOptions = options
        }

        fun builder(): Builder = Builder()
    }
}
