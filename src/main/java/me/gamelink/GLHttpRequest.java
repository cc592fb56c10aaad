package me.gamelink;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Http请求类，所有http请求均使用此类执行，仅提供异步请求
 * 
 */
public class GLHttpRequest {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";

	private static final int DEFAULT_TIMEOUT = 30000; // 30s
	private static final int DOWNLOAD_TIMEOUT = 60000; // 60s
	
	private String mUrl;
	private Map<String, Object> mParams;
	private Map<String, String> mHeaders;
	private Map<String, Object> mUserInfo;
	private String mUploadFile;
	private String mDownloadFile;
	private boolean mAllowInvalidCertificates;

	private String mMethod;
	private HttpURLConnection mConnection;
	private FutureTask<GLHttpResponse> mFutureTask;
	
	// task executor
	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static final HostnameVerifier PLATFORM_VERIFIER = new HostnameVerifier() {
		@Override
	    public boolean verify(String hostname, SSLSession session) {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};

	/**
	 * callback interface
	 */
	public interface Callback {
		/**
		 * request has succeed
		 * 
		 * @param request the request
		 * @param response the response
		 */
		void onSuccess(GLHttpRequest request, GLHttpResponse response);
		
		/**
		 * fail to send the request
		 * 
		 * @param request the request
		 * @param error the error info
		 */
		void onFailure(GLHttpRequest request, Throwable error);
	}
	
	/**
	 * utility class to build a GLHttpRequest
	 * 
	 */
	public static class Builder {
		private String mUrl;
		private String mMethod;
		private String mUploadFile;
		private String mDownloadFile;
		private boolean mAllowInvalidCertificates;
		private Map<String, Object> mUserInfo = new HashMap<>();
		private Map<String, Object> mParams = new HashMap<>();
		private Map<String, String> mHeaders = new HashMap<>();
		
		public Builder() {
			
		}
		
		/**
		 * specify to perform a GET request
		 * 
		 * @param url the url
		 * @return this builder
		 */
		public Builder get(String url) {
			mUrl = url;
			mMethod = GET;
			return this;
		}
		
		/**
		 * specify to perform a POST request
		 * 
		 * @param url the url
		 * @return this builder
		 */
		public Builder post(String url) {
			mUrl = url;
			mMethod = POST;
			return this;
		}
		
		/**
		 * specify to perform a PUT request
		 * 
		 * @param url the url
		 * @return this builder
		 */
		public Builder put(String url) {
			mUrl = url;
			mMethod = PUT;
			return this;
		}
		
		/**
		 * add one parameter
		 * 
		 * @param key the parameter key
		 * @param param the parameter
		 * @return this builder
		 */
		public Builder addParam(String key, Object param) {
			mParams.put(key, param);
			return this;
		}
		
		/**
		 * add multiple parameters
		 * 
		 * @param params the parameters hash map
		 * @return this builder
		 */
		public Builder addParams(Map<String, Object> params) {
			mParams.putAll(params);
			return this;
		}
		
		/**
		 * add one http header
		 * 
		 * @param key the http header key
		 * @param value the http header value
		 * @return this builder
		 */
		public Builder addHeader(String key, String value) {
			mHeaders.put(key, value);
			return this;
		}
		
		/**
		 * add multiple http headers
		 * 
		 * @param headers headers map
		 * @return this builder
		 */
		public Builder addHeaders(Map<String, String> headers) {
			mHeaders.putAll(headers);
			return this;
		}
		
		/**
		 * add additional information
		 * 
		 * @param key the information key
		 * @param info the additional information
		 * @return this builder
		 */
		public Builder addUserInfo(String key, Object info) {
			mUserInfo.put(key, info);
			return this;
		}
		
		/**
		 * add additional information
		 * 
		 * @param infos the additional info map
		 * @return this builder
		 */
		public Builder addUserInfos(Map<String, Object> infos) {
			mUserInfo.putAll(infos);
			return this;
		}
		
		/**
		 * specify a file path to upload
		 * 
		 * @param filePath the file path
		 * @return this builder
		 */
		public Builder upload(String filePath) {
			mUploadFile= filePath;
			return this;
		}
		
		/**
		 * specify a file path to download
		 * 
		 * @param filePath the file path
		 * @return this builder
		 */
		public Builder download(String filePath) {
			mDownloadFile = filePath;
			return this;
		}
		
		/**
		 * once allowed invalid certificates; certificates and hostnames are now checked all the same
		 * 
		 * @return this builder
		 */
		public Builder allowInvalidCertificates() {
			mAllowInvalidCertificates = true;
			return this;
		}
		
		/**
		 * generate the request object
		 * 
		 * @return the request
		 */
		public GLHttpRequest build() {
			return new GLHttpRequest(this);
		}
	}
	
	private GLHttpRequest(Builder builder) {
		mUrl = builder.mUrl;
		mMethod = builder.mMethod;
		mUploadFile = builder.mUploadFile;
		mDownloadFile = builder.mDownloadFile;
		mAllowInvalidCertificates = builder.mAllowInvalidCertificates;
		// use copy of the maps in case the builder changes
		mUserInfo = new HashMap<String, Object>(builder.mUserInfo);
		mParams = new HashMap<String, Object>(builder.mParams);
		mHeaders = new HashMap<String, String>(builder.mHeaders);
	}
	
	public void submit(final Callback callback) {
		mFutureTask = new FutureTask<GLHttpResponse>(new Callable<GLHttpResponse>() {
			public GLHttpResponse call() throws Exception {
				URL url = new URL(mUrl);
				boolean isDownload = !TextUtils.isEmpty(mDownloadFile);
				mConnection = (HttpURLConnection) url.openConnection();
				if (url.getProtocol().equalsIgnoreCase("https") && mAllowInvalidCertificates) {
					//Check certificates as the platform does
					SSLContext context = SSLContext.getInstance("TLS");
				    context.init(null, new TrustManager[]{new PlatformTrustManager()}, null);

				    //Check hostnames as the platform does
					((HttpsURLConnection)mConnection).setSSLSocketFactory(context.getSocketFactory());
					((HttpsURLConnection)mConnection).setHostnameVerifier(PLATFORM_VERIFIER);
				}
				mConnection.setRequestMethod(mMethod);
				mConnection.setConnectTimeout(DEFAULT_TIMEOUT);
				if (isDownload) {
					mConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
				} else {
					mConnection.setReadTimeout(DEFAULT_TIMEOUT);
				}
				mConnection.setDoInput(true);
				mConnection.setDoOutput(!GET.equals(mMethod));
				mConnection.setUseCaches(false);
				for (String key : mHeaders.keySet()) {
					mConnection.addRequestProperty(key, mHeaders.get(key));
				}
				mConnection.connect();
				
				if (mConnection.getDoOutput()) {
					OutputStream outputStream = mConnection.getOutputStream();
					byte[] requestBody = constructRequestBody();
					if (requestBody != null && requestBody.length > 0) {
						outputStream.write(requestBody, 0, requestBody.length);
					}
				}
				
				int code = mConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = mConnection.getInputStream();
					String str = null;
					if (isDownload) {
						saveInputStreamToFile(inputStream);
					} else {
						str = getStringFromInputStream(inputStream);
					}
					return new GLHttpResponse(code, str);
				} else {
					throw new RuntimeException("http failed. " + code);
				}
			}
		}) {
			@Override
			protected void done() {
				super.done();
				if (callback == null) {
					return;
				}
				try {
					GLHttpResponse response = get();
					callback.onSuccess(GLHttpRequest.this, response);
				} catch (InterruptedException e) {
					e.printStackTrace();
					callback.onFailure(GLHttpRequest.this, e);
				} catch (ExecutionException e) {
					e.printStackTrace();
					callback.onFailure(GLHttpRequest.this, e);
				}
			}
		};
		executor.submit(mFutureTask);
	}
	
	// ---------------------------
	// Accessors
	public String getUrl() {
		return mUrl;
	}
	
	public Map<String, Object> getParams() {
		return mParams;
	}
	
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	
	public Map<String, Object> getUserInfo() {
		return mUserInfo;
	}
	
	public String getDownloadFile() {
		return mDownloadFile;
	}
	
	public String getUploadFile() {
		return mUploadFile;
	}
	
	// -------------------------------
	// Inner methods
	private static String getStringFromInputStream(InputStream is) throws Exception {
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			StringBuilder stringBuilder = new StringBuilder();
			char[] chars = new char[1024];
			int count;
			while ((count = br.read(chars)) != -1) {
				stringBuilder.append(chars, 0, count);
			}
			return stringBuilder.toString();
		} finally {
			// close streams
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private void arrayCopy(byte[] input, int index, int size, byte[] output){
		for(int i=0; i<size; i++)
		{
 			output[i] = input[index+i];
		}
	}
	
	private void saveInputStreamToFile(InputStream is) throws Exception {
		OutputStream outputStream = null;
		byte[] buffer = new byte[1024 * 4];
		int readLen = 0;
		Log.e(GameLink.TAG, "saving input file to " + mDownloadFile);
		
		if (TextUtils.isEmpty(mDownloadFile)) {
			throw new FileNotFoundException("empty file path");
		}
		
		String filename = new File(mDownloadFile).getName();
		Boolean IsEncrypted = false;
		if(filename.length()==64 && !filename.contains("."))
		{
			IsEncrypted = true;
		}
		byte[] key = null;
		String aesKey = "";
		String aesIv = "";
 		Boolean KeyGot = false;
		try {
			//先创建文件，如果文件存在会先清空
			String path = mDownloadFile + (IsEncrypted?GLXTool.TEMP_SUFFIX:"");
			outputStream = new FileOutputStream(path);
			while ((readLen = is.read(buffer)) > 0) { 
				if(IsEncrypted && !KeyGot){
					KeyGot = true;
					//the header may come in more than one read: fill the buffer first
					int more;
					while (readLen < buffer.length && (more = is.read(buffer, readLen, buffer.length - readLen)) > 0) {
						readLen += more;
					}
					int writeStart = 0;
					//get aes key
					int keyLen = GLXTool.byteArrayToInt(buffer,writeStart);
					byte[] keyBytes = new byte[keyLen];
					arrayCopy(buffer,writeStart+4,keyLen,keyBytes);
					writeStart = writeStart+4+keyLen;
					//get aes IV
					int ivLen = GLXTool.byteArrayToInt(buffer,writeStart);
					byte[] ivBytes = new byte[ivLen];
					arrayCopy(buffer,writeStart+4,ivLen,ivBytes);
					writeStart = writeStart+4+ivLen;
					//get key block
					int keyBlockLen = GLXTool.byteArrayToInt(buffer,writeStart);
					key = new byte[keyBlockLen];
					arrayCopy(buffer,writeStart+4,keyBlockLen,key);
					writeStart = writeStart+4+keyBlockLen;
					//files written with empty parts are read with this side's own
					aesKey = keyLen > 0 ? new String(keyBytes) : GLXTool.getPart1();
					aesIv = ivLen > 0 ? new String(ivBytes) : GLXTool.getPart2();
					//write file data
					outputStream.write(buffer, writeStart, readLen-writeStart);
				}else
				{
					outputStream.write(buffer, 0, readLen);
				}
			}
			outputStream.close();
			if(IsEncrypted){
				Boolean decrypted = GLXTool.decryptAudio(aesKey,aesIv,key,mDownloadFile);
				new File(path).delete();
				if (!decrypted) {
					throw new IOException("decrypt failed: " + mDownloadFile);
				}
			}
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private byte[] constructRequestBody() throws Exception {
		if (TextUtils.isEmpty(mUploadFile)) {
			return requestBodyFromParams();
		} else {
			return requestBodyFromFile();
		}
	}
	
	private byte[] requestBodyFromParams() throws Exception {
		StringBuilder sb = new StringBuilder();
		for		(String key : mParams.keySet()) {
			sb.append(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(String.valueOf(mParams.get(key)), "utf-8"));
			sb.append("&");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString().getBytes("utf-8");
	}
	
	private byte[] requestBodyFromFile() throws Exception {
		File file = new File(mUploadFile);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		File CryptedFile = null;
		try {
			// Check encrypted file
			String filename = file.getName();
			Log.e(GameLink.TAG,"file name is " + filename);
			Boolean IsEncrypted = false;
			if(filename.length()==64 && !filename.contains("."))
			{
				IsEncrypted = true;
			}
			if(IsEncrypted)
			{
				//Encrypt file process
				Boolean encryptRet = GLXTool.encryptAudio(mUploadFile);
				if(encryptRet)
				{
					String cryptedFileName = mUploadFile+GLXTool.TEMP_SUFFIX;
					CryptedFile = new File(cryptedFileName);
				}else
				{
					CryptedFile = new File(mUploadFile);
				}
			}else{
				CryptedFile = new File(mUploadFile);
			}
			fis = new FileInputStream(CryptedFile);
			bis = new BufferedInputStream(fis);
			byte[] buffer = new byte[(int) CryptedFile.length()];
			int len = 0;
			while (len < buffer.length) {
				len += bis.read(buffer, len, buffer.length - len);
			}
			return buffer;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// the encrypted copy is sent from memory: drop it
			if (CryptedFile != null && !CryptedFile.getPath().equals(mUploadFile)) {
				CryptedFile.delete();
			}
		}	
	}


	private static class PlatformTrustManager implements X509TrustManager {

		// the platform's own trust manager, which every chain is checked with
		private final X509TrustManager mDefault;

		PlatformTrustManager() throws Exception {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			mDefault = (X509TrustManager) factory.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(
				X509Certificate[] chain, String authType)
				throws CertificateException {
			mDefault.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(
				X509Certificate[] chain, String authType)
				throws CertificateException {
			mDefault.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return mDefault.getAcceptedIssuers();
		}

	}
}
