package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Plays Opus voice frames from one shared cache, filled from the file at path when the task
 * starts and by FillOpusData. It ends once the cache has stayed empty for half a second, since
 * fed data may trail.
 */
public class GLAudioPlayTask extends Thread{
	
	private static final int EMPTY_MS = 500;
	private static final LinkedList<byte[]> voiceCache = new LinkedList<byte[]>();
	
	private String muKey;
	private long mTag;
	private String mPath;
	
	public void setuKey(String uKey)
	{
		this.muKey = uKey;
	}
	
	public void setTag(long tag)
	{
		this.mTag = tag;
	}
	
	public void setPath(String path)
	{
		this.mPath = path;
	}
	
	public static void clearVoiceCache()
	{
		synchronized (voiceCache) 
		{
			voiceCache.clear();
		}
	}
	
	/**
	 * Takes whole frames in the voice file's format: each frame preceded by its length as a 4-byte
	 * big-endian int. A cut-off frame at the end is dropped.
	 */
	public static void FillOpusData(byte[] data)
	{
		if (null == data) return;
		synchronized (voiceCache) 
		{
			int offset = 0;
			while (offset + 4 <= data.length)
			{
				int len = GLXTool.byteArrayToInt(data, offset);
				if (len < 0 || offset + 4 + len > data.length) break;
				voiceCache.add(Arrays.copyOfRange(data, offset + 4, offset + 4 + len));
				offset += 4 + len;
			}
		}
	}
	
	private static byte[] nextFrame()
	{
		synchronized (voiceCache) 
		{
			return voiceCache.poll();
		}
	}
	
	@Override
	public void run()
	{
		AudioTrack track = null;
		try
		{
			File voice = new File(mPath);
			if (voice.isFile()) FillOpusData(Files.readAllBytes(voice.toPath()));
			
			OpusDecoder decoder = new OpusDecoder(GLAudioRecordTask.SAMPLE_RATE, 1);
			int bufferSize = Math.max(AudioTrack.getMinBufferSize(GLAudioRecordTask.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), GLAudioRecordTask.FRAME_SIZE * 2);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, GLAudioRecordTask.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			track.play();
			byte[] pcm = new byte[GLAudioRecordTask.FRAME_SIZE * 2];
			long lastData = System.currentTimeMillis();
			while (System.currentTimeMillis() - lastData < EMPTY_MS)
			{
				byte[] frame = nextFrame();
				if (null == frame)
				{
					Thread.sleep(GLAudioRecordTask.FRAME_MS);
					continue;
				}
				int samples = decoder.decode(frame, 0, frame.length, pcm, 0, GLAudioRecordTask.FRAME_SIZE, false);
				track.write(pcm, 0, samples * 2);
				lastData = System.currentTimeMillis();
			}
			track.stop();
		}
		catch(Exception e)
		{
			Log.e(GameLink.TAG, "play failed");
			e.printStackTrace();
		}
		finally
		{
			if (null != track)
			{
				track.release();
			}
		}
		GameLink.getInstance().dispatchEvent(GLJNICommand.START_PLAY, mTag, mPath, muKey);
	}
}
