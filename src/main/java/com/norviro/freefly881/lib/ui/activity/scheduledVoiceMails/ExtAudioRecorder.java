/*
 * Writes microphone audio as a 44-byte WAV header followed by raw 16-bit mono samples at 44100 Hz.
 * prepare opens the file and writes placeholder sizes. start begins capture and reads one buffer
 * at once; after that, AudioRecord's periodic notification reads and appends each further period
 * while recording is true. stop patches the RIFF and data sizes from the running byte count in
 * payloadSize and closes the file. release also frees the AudioRecord.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: uncompressed 16-bit mono PCM read from AudioRecord. The
 * RIFF header is written by prepare() with empty sizes, which stop() fills in.
 * Use: getInstanse(false), setOutputFile, prepare, start, stop, release.
 */
public class ExtAudioRecorder {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    // Recorded data is read and written out at this period.
    private static final int TIMER_INTERVAL_MS = 120;

    private AudioRecord audioRecord;
    private String filePath;
    private RandomAccessFile randomAccessWriter;
    private byte[] buffer;
    /**
     * Bytes of sample data written so far. As an int it can hold about 6.7 hours of audio at 88200
     * bytes a second.
     */
    private int payloadSize;
    /**
     * Set by start and cleared by stop. The periodic callback writes only while it is true, so
     * notifications that arrive after stop are ignored.
     */
    private boolean recording;

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            if (recording) {
                writeAudio();
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }
    };

    /**
     * Only uncompressed recording (false) is written: every caller asks for it.
     */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        if (compressed) {
            throw new UnsupportedOperationException("only uncompressed WAV recording is supported");
        }
        return new ExtAudioRecorder();
    }

    private ExtAudioRecorder() {
        // Frames per notification period: 44100 * 120 / 1000 = 5292, so the buffer holds 5292 * 1
        // * 16 / 8 = 10584 bytes.
        int framePeriod = SAMPLE_RATE * TIMER_INTERVAL_MS / 1000;
        buffer = new byte[framePeriod * CHANNELS * BITS_PER_SAMPLE / 8];
        // At least two periods of audio (21168 bytes), raised to the device minimum when that is
        // larger.
        int bufferSize = Math.max(buffer.length * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.setRecordPositionUpdateListener(updateListener);
        // One notification every 5292 frames, i.e. every 120 ms of audio, and each is followed by
        // one read in the listener.
        audioRecord.setPositionNotificationPeriod(framePeriod);
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    /**
     * Opens the output file and writes the header of an empty WAV file.
     */
    public void prepare() {
        try {
            randomAccessWriter = new RandomAccessFile(filePath, "rw");
            // An earlier, longer recording under the same name must not leave its tail behind.
            randomAccessWriter.setLength(0);
            // RandomAccessFile writes numbers big-endian while WAV stores them little-endian,
            // hence the reverseBytes around every number.
            randomAccessWriter.writeBytes("RIFF");
            randomAccessWriter.writeInt(Integer.reverseBytes(36)); // 36 + data size, set on stop
            randomAccessWriter.writeBytes("WAVE");
            randomAccessWriter.writeBytes("fmt ");
            randomAccessWriter.writeInt(Integer.reverseBytes(16));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
            randomAccessWriter.writeShort(Short.reverseBytes((short) CHANNELS));
            randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // Byte rate is 44100 * 1 * 2 = 88200; the next field, block align, is 2 bytes per
            // frame.
            randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
            randomAccessWriter.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
            randomAccessWriter.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
            randomAccessWriter.writeBytes("data");
            // Zero reads the same in either byte order, so no reversal is needed.
            randomAccessWriter.writeInt(0); // data size, set on stop
            payloadSize = 0;
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "can't write " + filePath, e);
            // A null writer makes start do nothing, so a failed prepare produces no recording and
            // no exception for the caller.
            randomAccessWriter = null;
        }
    }

    public void start() {
        if (randomAccessWriter != null) {
            audioRecord.startRecording();
            recording = true;
            // The first read starts the periodic notifications.
            writeAudio();
        }
    }

    /**
     * Stops recording and sets the sizes in the header. Does nothing when not recording, e.g. after
     * release().
     */
    public void stop() {
        if (recording) {
            recording = false;
            audioRecord.stop();
            try {
                // Offset 4 holds the RIFF chunk size, which is 36 plus the data, because the
                // header is 44 bytes and the count starts after the first 8. Offset 40 holds the
                // data chunk size. A 10-second take (882000 bytes) gives 882036 and 882000.
                randomAccessWriter.seek(4);
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40);
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            } catch (IOException e) {
                Log.e("ExtAudioRecorder", "can't finish " + filePath, e);
            }
            // closeFile nulls the writer, so a later release only frees the AudioRecord.
            closeFile();
        }
    }

    public void release() {
        // stop runs first so a take in progress gets its sizes written; closeFile then covers a
        // file that was prepared but never started.
        stop();
        closeFile();
        audioRecord.release();
    }

    private void writeAudio() {
        // A zero or negative result, which is an error code, writes nothing and leaves payloadSize
        // unchanged.
        int read = audioRecord.read(buffer, 0, buffer.length);
        if (read > 0) {
            try {
                randomAccessWriter.write(buffer, 0, read);
                payloadSize += read;
            } catch (IOException e) {
                Log.e("ExtAudioRecorder", "can't write " + filePath, e);
            }
        }
    }

    private void closeFile() {
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
                Log.e("ExtAudioRecorder", "can't close " + filePath, e);
            }
            randomAccessWriter = null;
        }
    }
}
