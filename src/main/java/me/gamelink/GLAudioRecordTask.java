package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Records the microphone into an Opus voice file: 16 kHz mono, 20 ms frames, each frame preceded
 * by its length as a 4-byte big-endian int. No command stops it: it stops once the sound has
 * stayed under SILENCE_LEVEL for one second, or at 60 seconds.
 */
public class GLAudioRecordTask extends Thread{
	
	static final int SAMPLE_RATE = 16000;
	static final int FRAME_SIZE = 320; // 20 ms
	static final int FRAME_MS = 20;
	private static final int SILENCE_LEVEL = 1000;
	private static final int SILENCE_MS = 1000;
	private static final int MAX_MS = 60000;
	
	private Boolean mRealtime = false;
	private String mPath;
	private String muKey;
	
	public void setRealtime(Boolean realtime)
	{
		this.mRealtime = realtime;
	}
	
	public void setPath(String path)
	{
		this.mPath = path;
	}
	
	public void setuKey(String uKey)
	{
		this.muKey = uKey;
	}
	
	@Override
	public void run()
	{
		long duration = 0;
		AudioRecord recorder = null;
		try
		{
			OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE * 2);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			//realtime: the native side may read the file while it grows, so every frame is flushed
			OutputStream out = new FileOutputStream(mPath);
			if (!mRealtime) out = new BufferedOutputStream(out);
			recorder.startRecording();
			short[] pcm = new short[FRAME_SIZE];
			byte[] packet = new byte[1275];
			int silent = 0;
			while (silent < SILENCE_MS && duration < MAX_MS && recorder.read(pcm, 0, FRAME_SIZE) == FRAME_SIZE)
			{
				int level = 0;
				for (short s : pcm) level = Math.max(level, Math.abs(s));
				silent = level < SILENCE_LEVEL ? silent + FRAME_MS : 0;
				duration += FRAME_MS;
				
				int len = encoder.encode(pcm, 0, FRAME_SIZE, packet, 0, packet.length);
				out.write(GLXTool.intToByteArray(len));
				out.write(packet, 0, len);
				if (mRealtime) out.flush();
			}
			out.close();
		}
		catch(Exception e)
		{
			Log.e(GameLink.TAG, "record failed");
			e.printStackTrace();
		}
		finally
		{
			if (null != recorder)
			{
				recorder.release();
			}
		}
		GameLink.getInstance().dispatchEvent(GLJNICommand.START_RECORD, duration, mPath, muKey);
	}
}
