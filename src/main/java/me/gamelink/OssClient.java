package me.gamelink;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Moves files to and from the object store through GLHttpRequest. Command 3 builds it from its
 * four "^_^" segments, in this order: endpoint, bucket, access key id, access key secret. An
 * object's address is endpoint/bucket/key, and every request is signed with the secret.
 */
public class OssClient
{
	private static final String CONTENT_TYPE = "application/octet-stream";
	
	private String mEndpoint;
	private String mBucket;
	private String mAccessKeyId;
	private String mAccessKeySecret;
	
	public OssClient(String endpoint,String bucket,String accessKeyId,String accessKeySecret)
	{
		mEndpoint = endpoint;
		mBucket = bucket;
		mAccessKeyId = accessKeyId;
		mAccessKeySecret = accessKeySecret;
	}
	
	/**
	 * The key is the file's name. Replies UPLOAD_FILE with status 0 on success, 1 on failure.
	 */
	public void uploadFile(final String path,final String id)
	{
		final String key = new File(path).getName();
		GLHttpRequest.Builder builder = signedRequest(GLHttpRequest.PUT, key).upload(path);
		builder.build().submit(new GLHttpRequest.Callback()
		{
			@Override
			public void onSuccess(GLHttpRequest request, GLHttpResponse response) 
			{
				GameLink.getInstance().dispatchEvent(GLJNICommand.UPLOAD_FILE, 0, 0, path, key, id);
			}
			
			@Override
			public void onFailure(GLHttpRequest request, Throwable error) 
			{
				GameLink.getInstance().dispatchEvent(GLJNICommand.UPLOAD_FILE, 1, 0, path, key, id);
			}
		});
	}
	
	/**
	 * When id is a decrypted text block (64 characters, then key), the downloaded file is
	 * decrypted by GLEncryptedFileTask and the reply names the decrypted file, the name without
	 * its "." and 8-character suffix, with status 1 when that decryption fails.
	 */
	public void downloadFile(final String key,final String output,final long tag,final String id)
	{
		GLHttpRequest.Builder builder = signedRequest(GLHttpRequest.GET, key).download(output);
		builder.build().submit(new GLHttpRequest.Callback()
		{
			@Override
			public void onSuccess(GLHttpRequest request, GLHttpResponse response) 
			{
				String path = output;
				int status = 0;
				if (null!=id&&id.length()==64+key.length()&&id.endsWith(key))
				{
					GLEncryptedFileTask decoder = new GLEncryptedFileTask();
					decoder.prepareDecodingInfo(id);
					decoder.start();
					try
					{
						decoder.join();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					path = output.substring(0,output.length()-9);
					status = decoder.mDecrypted ? 0 : 1;
				}
				GameLink.getInstance().dispatchEvent(GLJNICommand.DOWNLOAD_FILE, status, tag, path, key, id);
			}
			
			@Override
			public void onFailure(GLHttpRequest request, Throwable error) 
			{
				GameLink.getInstance().dispatchEvent(GLJNICommand.DOWNLOAD_FILE, 1, tag, output, key, id);
			}
		});
	}
	
	/**
	 * Signature: Base64 of HMAC-SHA1 under the secret of VERB\n\nContent-Type\nDate\n/bucket/key.
	 */
	private GLHttpRequest.Builder signedRequest(String verb,String key)
	{
		String url = mEndpoint + "/" + mBucket + "/" + key;
		GLHttpRequest.Builder builder = GLHttpRequest.PUT.equals(verb) ? new GLHttpRequest.Builder().put(url) : new GLHttpRequest.Builder().get(url);
		
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		String toSign = verb + "\n\n" + CONTENT_TYPE + "\n" + date + "\n/" + mBucket + "/" + key;
		String signature = "";
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mAccessKeySecret.getBytes(GLXTool.ENCODING), "HmacSHA1"));
			signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(GLXTool.ENCODING)), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Log.e(GameLink.TAG, "sign request failed");
		}
		return builder.addHeader("Date", date)
				.addHeader("Content-Type", CONTENT_TYPE)
				.addHeader("Authorization", "OSS " + mAccessKeyId + ":" + signature);
	}
}
