/*
 * Records HLG10 HEVC video, with optional mono AAC audio, into an MP4 that MediaStoreWriter
 * creates as a pending item and later publishes or abandons. Callers run prepare, which returns
 * the encoder's input Surface, then start, then stopAndPublish or abort; calling start without a
 * successful prepare throws. start launches a video drain thread and, when audio is on, an audio
 * thread that feeds PCM from AudioRecord into the AAC encoder. Both threads hand encoded samples
 * to one MediaMuxer guarded by muxerLock, and the first failure kept in drainError blocks
 * publishing.
 */
package com.norrito.camera.video;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.EncoderProfiles;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.norrito.camera.storage.MediaStoreWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** HLG10 HEVC recording pipeline built on MediaCodec, AudioRecord and MediaMuxer. */
public final class HdrVideoRecorder implements AutoCloseable {
    private final Context context;
    private final MediaStoreWriter writer;
    /**
     * Guards muxer, muxerStarted and the track indices across both worker threads and the caller;
     * waitForMuxer sleeps on it until the muxer starts or an error is recorded.
     */
    private final Object muxerLock = new Object();
    /**
     * Each stream has its own normalizer, and prepare resets both before a new recording.
     */
    private final TimestampNormalizer videoTimeline = new TimestampNormalizer();
    private final TimestampNormalizer audioTimeline = new TimestampNormalizer();
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private AudioRecord audioRecord;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private ParcelFileDescriptor pfd;
    private Uri uri;
    private Thread videoDrainThread;
    private Thread audioThread;
    /**
     * Set by the stopping paths and read by audioLoop to switch from reading PCM to sending end of
     * stream; it is volatile because it crosses threads.
     */
    private volatile boolean stopping;
    /**
     * Holds the first failure from either worker, a timed-out drain or an interrupted wait; any
     * non-null value prevents publishing.
     */
    private volatile Throwable drainError;
    /**
     * Guarded by muxerLock and set true only in maybeStartMuxerLocked.
     */
    private boolean muxerStarted;
    private boolean audioEnabled;
    /**
     * Stays at -1 until the codec reports its output format and the track is added.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    // Counted down by the video drain and audio workers when they finish.
    private CountDownLatch videoDone = new CountDownLatch(1);
    /**
     * Starts at zero so awaiting it returns at once when audio is off; prepare recreates both
     * latches for each recording.
     */
    private CountDownLatch audioDone = new CountDownLatch(0);

    public HdrVideoRecorder(Context context) {
        this.context = context.getApplicationContext();
        this.writer = new MediaStoreWriter(context);
    }

    /**
     * Validates the profile, tears down any earlier session through abort, resets the shared state
     * and latches, and creates the pending MP4 entry. It then configures the encoders and the
     * muxer. Any failure after the entry exists runs abort, which abandons the entry, and errors
     * that are not IOException are wrapped in one.
     */
    public Surface prepare(VideoProfile profile, int orientation, boolean enableAudio) throws IOException {
        if (!profile.isHdr() || profile.hdrFormat != EncoderProfiles.VideoProfile.HDR_HLG)
            throw new IOException("Only HLG10 profiles are supported by the HDR recorder");
        if (!profile.isHevc())
            throw new IOException("HLG10 recording requires an HEVC profile");
        // abort sets stopping, so stopping is cleared only afterwards for the new session.
        abort();
        stopping = false;
        drainError = null;
        muxerStarted = false;
        videoTrack = audioTrack = -1;
        videoTimeline.reset();
        audioTimeline.reset();
        audioEnabled = enableAudio;
        videoDone = new CountDownLatch(1);
        audioDone = new CountDownLatch(enableAudio ? 1 : 0);
        uri = writer.createPendingVideo("video/mp4", "mp4");
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            // Clears uri before throwing, so the abort in the catch below does not abandon the
            // entry a second time.
            if (pfd == null) { writer.abandon(uri); uri = null; throw new IOException("HDR output unavailable"); }
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, profile.width, profile.height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Applies a 20 Mbps floor: a profile asking for 12 Mbps still encodes at 20 Mbps.
            video.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(profile.videoBitrate, 20_000_000));
            video.setInteger(MediaFormat.KEY_FRAME_RATE, profile.fps);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
            // Tags BT.2020 primaries with the HLG transfer in limited range, alongside the Main10
            // profile set above.
            video.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
            video.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
            video.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must follow configure and precede start.
            inputSurface = videoCodec.createInputSurface();
            if (enableAudio) prepareAudio(profile);
            muxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The orientation hint only tags the container; the encoded frames are not rotated.
            muxer.setOrientationHint(orientation);
            return inputSurface;
        } catch (Exception error) {
            abort();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Unable to prepare HLG10 encoder", error);
        }
    }

    /**
     * Configures a mono AAC-LC encoder and a matching 16-bit PCM AudioRecord from the camcorder
     * source, defaulting to 48 kHz and 128 kbps when the profile gives non-positive values. Throws
     * IOException if no buffer size is reported or the recorder fails to initialize.
     */
    private void prepareAudio(VideoProfile profile) throws IOException {
        int sampleRate = profile.audioSampleRate > 0 ? profile.audioSampleRate : 48_000;
        int bitrate = profile.audioBitrate > 0 ? profile.audioBitrate : 128_000;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Allows input buffers of up to 16 KiB, matching the read cap in audioLoop.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IOException("No usable audio input buffer");
        // Uses the larger of twice the minimum buffer or 200 ms of mono 16-bit audio: at 48 kHz
        // that is 48000/5·2 = 19200 bytes.
        int buffer = Math.max(min * 2, sampleRate / 5 * 2);
        audioRecord = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(buffer).build();
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IOException("AudioRecord initialization failed");
    }

    /**
     * Starts the encoders before their worker threads so no dequeue runs against an unstarted
     * codec; the audio codec starts only when audio is enabled and prepared.
     */
    public void start() {
        if (videoCodec == null || inputSurface == null) throw new IllegalStateException("HDR recorder not prepared");
        videoCodec.start();
        if (audioEnabled && audioCodec != null) audioCodec.start();
        videoDrainThread = new Thread(this::drainVideoLoop, "NorritoHdrVideoDrain");
        videoDrainThread.start();
        if (audioEnabled) { audioThread = new Thread(this::audioLoop, "NorritoHdrAudio"); audioThread.start(); }
    }

    /**
     * Pulls encoded HEVC output with a 10 ms timeout until the end-of-stream buffer arrives. It
     * adds the video track on the format change and writes each data sample once the muxer runs.
     * Any throwable is recorded, and the latch is released in every case.
     */
    private void drainVideoLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                int index = videoCodec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    synchronized (muxerLock) {
                        // A second format change would need a second track, which cannot be added
                        // after the muxer starts, so it fails the recording.
                        if (videoTrack >= 0) throw new IllegalStateException("HDR video format changed twice");
                        videoTrack = muxer.addTrack(videoCodec.getOutputFormat());
                        maybeStartMuxerLocked();
                    }
                    continue;
                }
                if (index < 0) continue;
                ByteBuffer output = videoCodec.getOutputBuffer(index);
                // Codec config buffers are skipped because the track format passed to addTrack
                // already carries them; empty buffers carry no sample.
                if (output != null && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    // Blocks until every expected track is added, so a video sample can wait up to
                    // three seconds for the audio format.
                    waitForMuxer();
                    info.presentationTimeUs = videoTimeline.normalize(info.presentationTimeUs);
                    // Restricts the buffer to the encoded bytes before handing it to the muxer.
                    output.position(info.offset); output.limit(info.offset + info.size);
                    // waitForMuxer also returns when an error is recorded and the muxer never
                    // started, so the write is skipped in that case.
                    synchronized (muxerLock) { if (muxerStarted) muxer.writeSampleData(videoTrack, output, info); }
                }
                // The end-of-stream flag is read before release; that final buffer is released
                // too.
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                videoCodec.releaseOutputBuffer(index, false);
                if (eos) break;
            }
        } catch (Throwable error) { recordError(error); } finally { videoDone.countDown(); }
    }

    /**
     * Alternates between feeding one PCM read into the encoder and draining all encoder output
     * that is ready, until the output end-of-stream flag appears. Once stopping is seen, an empty
     * buffer flagged end of stream is queued and no more input is fed.
     */
    private void audioLoop() {
        int sampleRate = audioRecord.getSampleRate();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long frames = 0;
        boolean eos = false, inputDone = false;
        try {
            audioRecord.startRecording();
            while (!eos) {
                if (!inputDone) {
                    int input = audioCodec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        ByteBuffer buffer = audioCodec.getInputBuffer(input);
                        if (buffer != null) {
                            buffer.clear();
                            if (stopping) {
                                // Timestamps come from the count of samples fed so far, not from a
                                // clock: after 96000 samples at 48 kHz the next pts is 2,000,000
                                // µs.
                                long pts = 1_000_000L * frames / sampleRate;
                                audioCodec.queueInputBuffer(input, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                int read = audioRecord.read(buffer, Math.min(buffer.remaining(), 16 * 1024), 0);
                                if (read > 0) {
                                    long pts = 1_000_000L * frames / sampleRate;
                                    // Mono 16-bit audio uses two bytes per sample, so a 4096-byte
                                    // read advances frames by 2048.
                                    frames += read / 2;
                                    audioCodec.queueInputBuffer(input, 0, read, pts, 0);
                                } else if (!stopping) {
                                    // A negative read while still recording fails the recording;
                                    // once stopping, the branch below ends the stream instead.
                                    if (read < 0) throw new IOException("AudioRecord read failed: " + read);
                                } else {
                                    long pts = 1_000_000L * frames / sampleRate;
                                    audioCodec.queueInputBuffer(input, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputDone = true;
                                }
                            }
                        }
                    }
                }
                int index;
                // Drains output with a zero timeout and keeps looping after a format change, since
                // more buffers may already be ready.
                do {
                    index = audioCodec.dequeueOutputBuffer(info, 0);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        synchronized (muxerLock) {
                            if (audioTrack >= 0) throw new IllegalStateException("HDR audio format changed twice");
                            audioTrack = muxer.addTrack(audioCodec.getOutputFormat());
                            maybeStartMuxerLocked();
                        }
                    } else if (index >= 0) {
                        ByteBuffer output = audioCodec.getOutputBuffer(index);
                        if (output != null && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            waitForMuxer();
                            info.presentationTimeUs = audioTimeline.normalize(info.presentationTimeUs);
                            output.position(info.offset); output.limit(info.offset + info.size);
                            synchronized (muxerLock) { if (muxerStarted) muxer.writeSampleData(audioTrack, output, info); }
                        }
                        eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        audioCodec.releaseOutputBuffer(index, false);
                    }
                } while (index >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
            }
        } catch (Throwable error) { recordError(error); }
        finally { try { audioRecord.stop(); } catch (Exception ignored) {} audioDone.countDown(); }
    }

    /**
     * The caller must hold muxerLock. The muxer starts only when the video track exists and, if
     * audio is enabled, the audio track too, since no track can be added after start. notifyAll
     * wakes workers parked in waitForMuxer.
     */
    private void maybeStartMuxerLocked() {
        if (muxerStarted || videoTrack < 0 || audioEnabled && audioTrack < 0) return;
        muxer.start(); muxerStarted = true; muxerLock.notifyAll();
    }

    /**
     * Waits on muxerLock for at most three seconds in total, recomputing the time left after each
     * wakeup so spurious wakeups do not extend the deadline. It returns early once an error is
     * recorded.
     */
    private void waitForMuxer() throws IOException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        synchronized (muxerLock) {
            while (!muxerStarted && drainError == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new IOException("HDR muxer start timed out");
                TimeUnit.NANOSECONDS.timedWait(muxerLock, left);
            }
        }
    }

    /**
     * Keeps only the first error and wakes the waiters, so they stop waiting for a muxer that may
     * never start.
     */
    private void recordError(Throwable error) {
        if (drainError == null) drainError = error;
        synchronized (muxerLock) { muxerLock.notifyAll(); }
    }

    /**
     * Returns null when nothing is prepared. Otherwise it signals end of input, waits up to seven
     * seconds for each worker and releases everything. It publishes the entry only if no error was
     * recorded, the muxer started and every expected track exists; otherwise it abandons the entry
     * and returns null.
     */
    public Uri stopAndPublish() {
        if (videoCodec == null) return null;
        // Set before signalling, so the audio thread queues end of stream on its next input
        // buffer.
        stopping = true;
        try { videoCodec.signalEndOfInputStream(); } catch (Exception ignored) {}
        try { if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop(); } catch (Exception ignored) {}
        try {
            boolean videoFinished = videoDone.await(7, TimeUnit.SECONDS);
            boolean audioFinished = audioDone.await(7, TimeUnit.SECONDS);
            // A timeout is stored as drainError, which blocks publishing below.
            if (!videoFinished || !audioFinished) drainError = new IOException("HDR encoder drain timed out");
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); drainError = error; }
        Uri result = uri;
        // Evaluated before release, because release resets muxerStarted and the track indices.
        boolean ok = drainError == null && muxerStarted && videoTrack >= 0 && (!audioEnabled || audioTrack >= 0);
        releaseCodecsAndMuxer();
        // A muxer that could not finalize the container during release is an error too.
        if (ok && drainError == null && result != null) writer.publish(result); else { writer.abandon(result); result = null; }
        uri = null;
        return result;
    }

    /**
     * Ends any session without publishing: it signals end of input, waits up to 900 ms for each
     * live worker, releases everything and abandons the pending entry if one was created. With
     * nothing prepared, the null checks leave it doing nothing beyond setting stopping.
     */
    public void abort() {
        stopping = true;
        // uri is captured first so the entry can still be abandoned after release closes the
        // descriptor.
        Uri createdUri = uri;
        try { if (videoCodec != null) videoCodec.signalEndOfInputStream(); } catch (Exception ignored) {}
        try { if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop(); } catch (Exception ignored) {}
        if (videoDrainThread != null && videoDrainThread.isAlive()) try { videoDone.await(900, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (audioThread != null && audioThread.isAlive()) try { audioDone.await(900, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        releaseCodecsAndMuxer();
        uri = null;
        if (createdUri != null) writer.abandon(createdUri);
    }

    /**
     * Releases the recorder, the video codec, the audio codec, the muxer under its lock, and then
     * the surface and descriptor. A failing muxer.stop is recorded as an error so stopAndPublish
     * abandons the file; every other failure is ignored so the later resources are still released.
     */
    private void releaseCodecsAndMuxer() {
        try { if (audioRecord != null) audioRecord.release(); } catch (Exception ignored) {}
        audioRecord = null;
        try { if (videoCodec != null) videoCodec.stop(); } catch (Exception ignored) {}
        try { if (videoCodec != null) videoCodec.release(); } catch (Exception ignored) {}
        videoCodec = null;
        try { if (audioCodec != null) audioCodec.stop(); } catch (Exception ignored) {}
        try { if (audioCodec != null) audioCodec.release(); } catch (Exception ignored) {}
        audioCodec = null;
        synchronized (muxerLock) {
            try { if (muxer != null && muxerStarted) muxer.stop(); } catch (Exception error) { recordError(error); }
            try { if (muxer != null) muxer.release(); } catch (Exception ignored) {}
            // Resets the muxer state so a later prepare starts from scratch.
            muxer = null; muxerStarted = false; videoTrack = audioTrack = -1;
        }
        try { if (inputSurface != null) inputSurface.release(); } catch (Exception ignored) {}
        inputSurface = null;
        try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
        pfd = null; videoDrainThread = null; audioThread = null;
    }

    /**
     * close delegates to abort, so try-with-resources discards a recording that was not published.
     */
    @Override public void close() { abort(); }
}
