package com.lansaren.nativebridge

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Voice-note capture: Ogg/Opus on Android 10+, AAC in MP4 below.
 *
 * Call [start], poll [level] for the visualizer, then [stop] to get the
 * payload or [cancel] to discard the recording.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt: Long = 0
    private var mime: String = "audio/ogg"

    val isRecording: Boolean get() = recorder != null

    /** Create the cache file and start recording. Throws if the recorder
     *  can't be prepared or started. */
    fun start() {
        // Releases any recorder still running before a new one is built.
        stopQuietly()
        val useOgg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        mime = if (useOgg) "audio/ogg" else "audio/mp4"
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.${if (useOgg) "ogg" else "m4a"}")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder needs the source, then the output format, then the encoder, all before
        // prepare().
        r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        if (useOgg) {
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
        } else {
            // Below Android 10 there's no Opus encoder, and the platform never had a Vorbis one —
            // fall back to AAC in MP4.
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        }
        r.setAudioChannels(1)
        r.setAudioSamplingRate(48_000)    // Opus reference rate, both paths
        r.setAudioEncodingBitRate(32_000) // ~240 KB per minute
        r.setOutputFile(out.absolutePath)
        try {
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // On failure the recorder is released and the partial file deleted before rethrowing.
            // recorder stays null, so isRecording reads false.
            r.release()
            out.delete()
            throw e
        }
        // Set only after start() succeeds, so isRecording is true only while a capture runs.
        recorder = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Peak amplitude since the last call, scaled to 0…1. */
    fun level(): Double {
        val r = recorder ?: return 0.0
        // maxAmplitude is a 16-bit peak, e.g. 16384 / 32767 gives about 0.5. A throwing read
        // counts as silence.
        return try {
            (r.maxAmplitude.toDouble() / 32767.0).coerceIn(0.0, 1.0)
        } catch (e: Exception) {
            0.0
        }
    }

    /** Finalize the file and return the payload map, or null when nothing
     *  usable was captured. */
    fun stop(): Map<String, Any>? {
        val r = recorder ?: return null
        val out = file
        // Measured before stop(), so the time spent finalizing is not counted.
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        // State is cleared first, so the recorder ends idle even when stop() throws.
        recorder = null
        file = null
        var finalized = false
        try {
            r.stop() // finalized stays false when stop throws
            finalized = true
        } catch (_: Exception) {
        } finally {
            r.release()
        }
        // A file that failed to finalize or is empty is deleted and reported as null.
        if (!finalized || out == null || !out.exists() || out.length() == 0L) {
            out?.delete()
            return null
        }
        return mapOf(
            "uri" to "file://${out.absolutePath}",
            "durationMs" to durationMs.toDouble(),
            "mime" to mime,
            "size" to out.length().toDouble(),
        )
    }

    /** Stop and discard the recording. */
    fun cancel() {
        // Read before stopQuietly() clears the field.
        val out = file
        stopQuietly()
        out?.delete()
    }

    private fun stopQuietly() {
        val r = recorder ?: return
        recorder = null
        file = null
        try { r.stop() } catch (_: Exception) {}
        r.release()
    }
}
