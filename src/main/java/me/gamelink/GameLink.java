/*
 * Connects a native library to Android. createInstance loads the library and, on the UI thread,
 * initialises the singleton, which registers a connectivity receiver and points GLXTool at the
 * app's folders. Native code calls the static invoke with a command number, two longs and three
 * byte arrays. invoke turns the arrays into strings and posts them to a main-looper Handler, so
 * handleNativeMessage runs each command on the main thread and starts file transfer, audio,
 * recognition or HTTP work. Results return to native code through dispatchEvent, and network state
 * through notifyNetworkChanged.
 */
package me.gamelink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class GameLink 
{
	public static final String TAG = "GameLink";
	
	private BroadcastReceiver mConnectReceiver;
	private static GameLink mInstance = null;
	/**
	 * Set on the UI thread once init has run and read by invoke on native threads; volatile makes
	 * the write visible there. Until it is true, invoke drops every command.
	 */
	private static volatile Boolean instanceInited = false;
	/**
	 * Null until an INIT_FILETRANSFER command arrives.
	 */
	private OssClient mOssClient;
	private Handler mMainHandler;
	private Context mContext;
	/**
	 * Serialises dispatchJNIEvent calls from HTTP callbacks and other threads.
	 */
	private Object mSyncObj = new Object();
	
	public Context getContext() 
	{
		return mContext;
	}

	/**
	 * The catch covers Exception only, so an Error raised while linking the library still
	 * propagates to createInstance.
	 */
	private static void loadLibrary(final String packageName,final String cacheDir)
	{
		try
		{
			System.loadLibrary("GameLink");
			setPackageName(packageName,cacheDir);
		}
		catch(Exception e)
		{
			
		}
	}

	private GameLink()
	{
		
	}
	
	/**
	 * Lazy creation without locking; createInstance reaches it from the UI thread.
	 */
	public static GameLink getInstance()
	{
		if (null == GameLink.mInstance)
		{
			GameLink.mInstance = new GameLink();
		}
		return GameLink.mInstance;
	}
	
	/**
	 * Returns the package name in every case. The library load happens on the calling thread,
	 * while init runs through runOnUiThread, immediately if already on the UI thread and otherwise
	 * later.
	 */
	public static String createInstance(final Activity activity)
	{
		if (instanceInited)
		{
			return activity.getPackageName();
		}
		
		loadLibrary(activity.getPackageName(),activity.getCacheDir().getAbsolutePath());
		activity.runOnUiThread(new Runnable()
		{
	    	@SuppressLint("HandlerLeak")
			@Override
	    	public void run() 
	        {  
	    		getInstance().init(activity.getApplicationContext());
	    		instanceInited = true;
	        }
	    });
		return activity.getPackageName();
	}

	private GLAudioPlayTask audioPlayTask = null;
	private GLAudioRecordTask audioRecordTask = null;
	private GLEncryptedFileTask encryptedFileTask = null;

	/**
	 * A second call is ignored once mContext is set. mContext must be assigned before setRootPath,
	 * because GLXTool stores it and uses it to look up the cache folder.
	 */
	@SuppressLint("HandlerLeak")
	public void init(Context context)
	{
		if (null != mContext) return;
		this.mMainHandler = new Handler(Looper.getMainLooper())
		{
			
            public void handleMessage(Message message)
            {
           		GameLink.this.handleNativeMessage(message);
            }
        };

		this.mContext = context.getApplicationContext();
		init();
		
		GLXTool.setRootPath(mContext.getFilesDir().getAbsolutePath() + "/", mContext);
		
		mConnectReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
				NetworkInfo wifiNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
				// Mobile is tested first, so when both mobile and Wi-Fi report connected, status 2
				// is sent.
				if(mobNetInfo!=null&&mobNetInfo.isConnected())//mobile
				{
					GameLink.this.notifyNetworkChanged(2);
				}
				else if(wifiNetInfo!=null&&wifiNetInfo.isConnected())//wifi
				{
					GameLink.this.notifyNetworkChanged(1);
				}else //disconnected
				{
					GameLink.this.notifyNetworkChanged(0);
				}
			}
		};
		IntentFilter filter = new IntentFilter();

		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mContext.registerReceiver(mConnectReceiver, filter);
	}

	@SuppressWarnings("unchecked")
	private void handleNativeMessage(Message msg) 
	{
		// Layout built by invoke: [0] and [1] are the two longs, and [2] to [4] are strings, each
		// null when its native array was null.
		Object[] args = (Object[]) msg.obj;
		switch(msg.what)
		{
			case GLJNICommand.INIT_FILETRANSFER:
				String setup = (String)(args[2]);
				// Splits on the literal "^_^", because both carets are escaped; fewer than four
				// segments throws here on the main thread.
				String[] segments = setup.split("\\^_\\^");
				mOssClient = new OssClient(segments[0],segments[1],segments[2],segments[3]);
				break;
			// Both branches use mOssClient, which is created only by an INIT_FILETRANSFER message, so
			// one must come first.
			case GLJNICommand.DOWNLOAD_FILE:
				
				String str = (String)(args[2]);
				String bbKey = (String)(args[3]);
				if (str.length()>64)
				{
					String[] accounts = bbKey.split("0____0");
					
					String para1 = accounts[0];
					String para2 = accounts[1];
					
					byte[] cSeed = GLXTool.generateSHA512(para1, para2, 32);
					byte[] ivSeed = GLXTool.generateSHA512(para2, para1, 16);
					
					if (null!=cSeed&&null!=ivSeed)
					{
						try
						{
							byte[] xblock = GLXTool.hex2Byte(str.substring(32));
							
							Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
							aesCipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(cSeed, "AES"),new IvParameterSpec(ivSeed));
							byte[] blockBytes = aesCipher.doFinal(xblock);
							String blockStr = new String(blockBytes);
							
							String iKey = blockStr.substring(64);

							String output = GLXTool.getDownloadPath() + iKey;
							
							// Refuses keys that resolve outside the download folder, such as
							// "../x".
							if (isInsideFolder(GLXTool.getDownloadPath(), output))
							{
								mOssClient.downloadFile(iKey, output,0L,blockStr); //start download
							}
							else
							{
								Log.e(GameLink.TAG, "download key outside download folder");
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Plain request: str is the key, bbKey the local path, args[0] the tag and
					// args[4] an id.
					String id = (String)(args[4]);
					mOssClient.downloadFile(str, bbKey,(Long)(args[0]),id); //start download
				}
				break;
			case GLJNICommand.UPLOAD_FILE:
				mOssClient.uploadFile((String)(args[2]),(String)(args[4]));
				break;
			case GLJNICommand.SEND_ENCRYPTED_FILE:
				String info = (String)(args[2]);
				String[] accounts = info.split("0____0");
				String fileName = (String)(args[3]);
				
				// The second segment is this side's account and the first the target's.
				launchUploadTask(accounts[1],accounts[0],fileName);
				break;
			case GLJNICommand.START_RECORD:
				String path = (String)(args[2]);
				String id = (String)(args[4]);
				// Realtime mode is on when args[0] is nonzero.
				launchRecordTask((Long)(args[0]),path,id);
				break;
			case GLJNICommand.START_PLAY:
				path = (String)(args[2]);
				launchPlayTask(path,(Long)(args[0]),(String)(args[4]));
				break;
			case GLJNICommand.INIT_RECOGNITION:
				String root = (String)(args[2]);
				GLSpeechRecognizer.getInstance().init(root);
				break;
			case GLJNICommand.HTTP_REQUEST:
			{
				long tag = (Long)(args[0]);
				String url = (String)(args[2]);
				String header = (String)(args[3]);
				String ukey = (String)(args[4]);
				launchHttpRequestTask(tag,url,header,ukey);
				break;
			}
		}
	}
	
	/**
	 * Canonical paths resolve "..", so "/d/downloads/../x" becomes "/d/x" and fails. The appended
	 * separator keeps "/d/downloads2/x" from matching the folder "/d/downloads".
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException
	{
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	/**
	 * One upload at a time: a command arriving while a task is alive is dropped, not queued; the
	 * record and play launchers below do the same.
	 */
	private void launchUploadTask(String me,String target,String fileName)
	{
		if (null!=encryptedFileTask&&encryptedFileTask.isAlive()) return;

		encryptedFileTask = new GLEncryptedFileTask();
		encryptedFileTask.prepareInfo(me,target,fileName);
		encryptedFileTask.start();
	}
	
	private void launchRecordTask(Long realtime,String path,String uKey)
	{
		if (null!=audioRecordTask&&audioRecordTask.isAlive()) return;

		audioRecordTask = new GLAudioRecordTask();

		audioRecordTask.setRealtime(realtime!=0);
		audioRecordTask.setPath(path);
		audioRecordTask.setuKey(uKey);
		
		audioRecordTask.start();
	}
	
	private void launchPlayTask(String path,long tag,String uKey)
	{
		if (null != audioPlayTask && audioPlayTask.isAlive()) return;

		audioPlayTask = new GLAudioPlayTask();
		audioPlayTask.setuKey(uKey);
		
		audioPlayTask.setTag(tag);
		audioPlayTask.setPath(path);
		audioPlayTask.start();
	}
	
	/**
	 * url has the form address?k=v&k=v, and text after a second "?" is ignored. Each parameter and
	 * header needs an "=", and anything after a second "=" is lost. header must hold at least one
	 * pair, because an empty string throws when hpair[1] is read.
	 */
	private void launchHttpRequestTask(final long tag,String url,String header,final String ukey)
	{
		String[] parts = url.split("\\?");
		final String address = parts[0];
		// Every request is a POST; the query parameters are sent through addParam, not in the
		// address.
		GLHttpRequest.Builder builder = new GLHttpRequest.Builder().post(address);
		final String paramString;
		if (parts.length>1)
		{
			paramString = parts[1];
			String[] params = paramString.split("&");
			for (String param : params)
			{
				String[] pair = param.split("=");
				builder.addParam(pair[0], pair[1]);
			}
		}
		else
		{
			paramString = "";
		}
		
		String[] headers = header.split("&");
		for (String h : headers)
		{
			String[] hpair = h.split("=");
			builder.addHeader(hpair[0], hpair[1]);
		}
		
		GLHttpRequest request = builder.addUserInfo("tag", tag).addUserInfo("ukey",ukey).build();
		request.submit(new GLHttpRequest.Callback()
		{
			@Override
			public void onSuccess(GLHttpRequest request, GLHttpResponse response) 
			{
				JSONObject json = response.getResponseAsJSON();
				
				if (null==json)
				{
					GameLink.this.dispatchEvent(9, 1, tag, paramString, "parse json failed",ukey);
				}
				else
				{
					// A status of 200 is reported as code 0 with the whole body. Another status
					// becomes the code, with "des" as the message. A body without status reads as
					// 0 and goes through that second branch. Parse and transport failures both use
					// code 1, and every result is event type 9.
					long result = json.optInt("status");
					if (200==result)
					{
						GameLink.this.dispatchEvent(9, 0, tag, paramString, response.getResponseString(),ukey);
					}
					else
					{
						String message =  json.optString("des");
						GameLink.this.dispatchEvent(9, result, tag, paramString, message,ukey);
					}
				}
			}
			
			@Override
			public void onFailure(GLHttpRequest request, Throwable arg1) 
			{
				String description = "";
				if (null!=arg1&&null!=arg1.getMessage()) description = arg1.getMessage();
				GameLink.this.dispatchEvent(9, 1, tag, paramString, description,ukey);
			}
		});
	}
	
	native private int init();
	static private native int setPackageName(final String packageName,final String cacheDir);

	/**
	 * Decodes as UTF-8; null input, or a decoding failure, gives null.
	 */
	static String byteArrayToString(byte[] bytes)
	{
		if (null==bytes) return null;
		try
		{
			return new String(bytes,GLXTool.ENCODING);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Runs on the caller's thread and only queues work, so nothing here touches mOssClient or the
	 * tasks. The voice cache for START_PLAY is cleared on this thread, before the message is
	 * posted.
	 */
	public static void invoke(int choice,long opt1,long opt2,byte[] arg1,byte[] arg2,byte[] arg3)
	{
		if (!GameLink.instanceInited)
		{
			Log.e(GameLink.TAG, "Java module not inited.");
			return;
		}
		
		if (GLJNICommand.START_PLAY==choice)
		{
			GLAudioPlayTask.clearVoiceCache();
		}
		
		String a = GameLink.byteArrayToString(arg1);
		String b = GameLink.byteArrayToString(arg2);
		String c = GameLink.byteArrayToString(arg3);
		
		Object[] data = new Object[5];
		data[0] = opt1;
	    data[1] = opt2;
	    data[2] = a;
	    data[3] = b;
	    data[4] = c;

		Message message = Message.obtain(GameLink.mInstance.mMainHandler, choice, data);
		GameLink.mInstance.mMainHandler.sendMessage(message);
	}
	
	public static void FillVoiceData(byte[] voice)
	{
		GLAudioPlayTask.FillOpusData(voice);
	}
	
	protected native void notifyTimeSynced(long timeMS);
	private native void notifyNetworkChanged(int status); // 0:disconnected 1:wifi 2:mobile
	
    private native void dispatchJNIEvent(int saveOpt,long opt1,long opt2,String opt3,String opt4,String ukey);
    /**
     * The shorter overloads fill the unused longs with 0 and the strings with "".
     */
    public void dispatchEvent(int saveOpt,String ukey)
    {
    	this.dispatchEvent(saveOpt, 0,  0,  "", "",ukey);
    }
    
    public void dispatchEvent(int saveOpt,long opt1,String opt2,String ukey)
    {
    	this.dispatchEvent(saveOpt, opt1,  0,  opt2, "",ukey);
    }
    
    public void dispatchEvent(int saveOpt,long opt1,long opt2,String opt3,String opt4,String ukey)
    {
    	synchronized (mSyncObj) 
    	{
    		this.dispatchJNIEvent(saveOpt, opt1, opt2, opt3, opt4,ukey);
		}
    }
}
