/*
 * Exercises GameLink's voice commands on the Robolectric host. Audio is supplied through the
 * AudioRecord shadow and caught through the AudioTrack shadow. Each test sends a command with
 * GameLink.invoke, then waits in the output for the matching dispatchJNIEvent line.
 */
package me.gamelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceTest extends HostHarness {

    /**
     * Records into files/<uKey>.opus, passing the key as the last argument. It returns once a
     * space followed by the key appears in the output.
     */
    private File record(String uKey) throws Exception {
        File voice = new File(app.getFilesDir(), uKey + ".opus");
        GameLink.invoke(GLJNICommand.START_RECORD, 1, 0, voice.getPath().getBytes(), null, uKey.getBytes());
        waitFor(" " + uKey);
        return voice;
    }

    @Test
    public void recordingStopsAfterASecondOfSilence() throws Exception {
        // 200 ms of a loud tone, then silence
        final AtomicInteger frames = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Counts read calls, not samples: the first ten reads fill the buffer with the
                // tone, and every later read gives silence.
                boolean tone = frames.getAndIncrement() < 10;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (tone ? 8000 * Math.sin(i * 2 * Math.PI * 440 / 16000) : 0);
                }
                return size;
            }
        });
        File voice = record("rec-1");
        waitFor("dispatchJNIEvent 0 1200 0 " + voice + "  rec-1");

        byte[] data = Files.readAllBytes(voice.toPath());
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        short[] pcm = new short[320];
        int count = 0;
        int peak = 0;
        // The file is a run of frames, each a 4-byte length followed by that many Opus bytes.
        // Every frame must decode to 320 samples, which is 20 ms at 16 kHz.
        for (int offset = 0; offset < data.length; count++) {
            int len = GLXTool.byteArrayToInt(data, offset);
            assertEquals(320, decoder.decode(data, offset + 4, len, pcm, 0, 320, false));
            for (short s : pcm) {
                peak = Math.max(peak, Math.abs(s));
            }
            offset += 4 + len;
        }
        // 60 frames of 20 ms make 1200 ms, the figure awaited in the event line. A peak above 4000
        // shows the 8000-amplitude tone survived.
        assertEquals(60, count);
        assertTrue(peak > 4000);
    }

    @Test
    public void playedVoiceReachesTheSpeaker() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        File voice = record("rec-2");

        GameLink.invoke(GLJNICommand.START_PLAY, 7, 0, voice.getPath().getBytes(), null, "play-1".getBytes());
        waitFor("dispatchJNIEvent 1 7 0 " + voice + "  play-1");
        // Each frame reaches the speaker as 640 bytes, which is 320 16-bit samples, so the file
        // plays as 50 frames.
        assertEquals(50 * 640, played.get());
        Thread.sleep(100); // the task ends just after its reply; a play asked for before that is dropped

        File none = new File(app.getFilesDir(), "none.opus");
        // No file exists at this path, so the frames come from FillVoiceData, sent after the play
        // command; the total grows by another 50 × 640.
        GameLink.invoke(GLJNICommand.START_PLAY, 8, 0, none.getPath().getBytes(), null, "play-2".getBytes());
        GameLink.FillVoiceData(Files.readAllBytes(voice.toPath()));
        waitFor("dispatchJNIEvent 1 8 0 " + none + "  play-2");
        assertEquals(100 * 640, played.get());
        // The listener was added through a static call, so it is removed here to keep it from
        // counting in later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }
}
