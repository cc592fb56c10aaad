/*
 * Holds process-wide static settings (a root folder, upload and download folders, a mode flag and
 * two secret strings) and the AES and HMAC-SHA512 routines that use them. Text is protected in two
 * layers. A random 32-character key and 16-character IV encrypt the plaintext. That key, the IV
 * and the hex ciphertext are then encrypted under a key and IV derived by HMAC from two caller
 * strings, and decryptText peels both layers. encryptAudio writes a temp file with a
 * length-prefixed header and a key block from generateXBlock, then the audio ciphertext;
 * decryptAudio opens such a block and decrypts the temp file beside its output. setRootPath must
 * come first, because the folder code reads the context it stores.
 */
package me.gamelink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GLXTool 
{
	/**
	 * Links an audio path to its encrypted companion: encryptAudio writes source + ".eftmp", and
	 * decryptAudio reads output + ".eftmp".
	 */
	public static final String TEMP_SUFFIX = ".eftmp";
	/**
	 * Used for the String/byte conversions here, except the key, IV and block conversions in the
	 * audio methods, which use the platform default charset.
	 */
	public static final String ENCODING = "utf-8";
	
	/**
	 * HMAC-SHA512 yields 64 bytes, so generateSHA512 can return at most 64; callers ask for 32
	 * (AES key) or 16 (IV).
	 */
	private static final String MAC_NAME = "HmacSHA512";
	
	@SuppressLint("SdCardPath")
	private static String rootPath = "/mnt/sdcard/";
	/**
	 * Set only by setRootPath; setFilePath calls getExternalCacheDir on it, so it must be set
	 * before folder paths are derived.
	 */
	private static Context mContext;
	
	/**
	 * Empty until setParts; encryptAudio does nothing while either is empty, and generateXBlock
	 * derives its key and IV from both.
	 */
	private static String part1 = "";
	private static String part2 = "";
	
	private static Boolean safeMode = false; // 0:unsafe mode 1:safe mode
	/**
	 * Both start as the default rootPath and are replaced by setFilePath.
	 */
	private static String uploadPath = rootPath;
	private static String downloadPath = rootPath;
	
	/**
	 * One lock per setting, so each getter returns a whole value, but no lock covers two settings
	 * at once.
	 */
	private static final Object safeModeLock = new Object();
	private static final Object part1Lock = new Object();
	private static final Object part2Lock = new Object();
	private static final Object uploadPathLock = new Object();
	private static final Object downloadPathLock = new Object();
	
	/**
	 * Stores the root and context, then derives the "uploads" and "downloads" folders at once. If
	 * the cache lookup throws, for example with a null context, the exception is logged and each
	 * path stays rootPath + name + "/".
	 */
	public static void setRootPath(String path, Context context)
	{
		rootPath = path;
		mContext = context;
		setFilePath("uploads", "downloads");
	}
	
	/**
	 * Only 1 turns safe mode on; 0, 2 or any other value turns it off.
	 */
	public static void setCurrentMode(int cMode)
	{
		synchronized (safeModeLock)
		{
			safeMode = (1 == cMode);
			Log.e(GameLink.TAG, "<jv set sm = " + safeMode);
		}
	}
	
	public static Boolean getSafeMode()
	{
		synchronized (safeModeLock) 
		{
			return safeMode;
		}
	}
	
	/**
	 * Blank or whitespace-only names leave both paths unchanged. Each path is first set under
	 * rootPath, or left alone for ".", then overwritten with externalCacheDir + "/" + name + "/"
	 * whenever that lookup succeeds. For example, root "/data/x/files/" and "uploads" give
	 * "/data/x/files/uploads/" only as the fallback. The upload folder is made with mkdirs and the
	 * download folder with mkdir.
	 */
	public static void setFilePath(String upload,String download)
	{
		if (upload.trim().length()<1||download.trim().length()<1) return;
		synchronized (uploadPathLock) 
		{
			if (!upload.equals("."))
				uploadPath = rootPath + upload + "/";
			if (upload.length()<1)
				uploadPath = rootPath;
			try
			{
				uploadPath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + upload + "/";
				Log.e(GameLink.TAG, "<jv set up = " + uploadPath);
				File f = new File(uploadPath);
				if (!f.exists())
					f.mkdirs();
			}
			catch(Exception e)
			{
				Log.e(GameLink.TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		
		synchronized (downloadPathLock) 
		{
			if (!download.equals("."))
				downloadPath = rootPath + download + "/";
			if (download.length()<1)
				downloadPath = rootPath;
			try
			{
				downloadPath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + download + "/";
				Log.e(GameLink.TAG, "<jv set dp = " + downloadPath);
				File f = new File(downloadPath);
				if (!f.exists())
					f.mkdir();
			}
			catch(Exception e)
			{
				Log.e(GameLink.TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public static String getUploadPath()
	{
		synchronized (uploadPathLock) 
		{
			return uploadPath;
		}
	}
	
	public static String getDownloadPath()
	{
		synchronized (downloadPathLock) 
		{
			return downloadPath;
		}
	}
	
	/**
	 * The two assignments take separate locks, so a reader running between them can see the new
	 * part1 with the old part2.
	 */
	public static void setParts(String a,String b)
	{
		synchronized (part1Lock) 
		{
			part1 = a;
		}
		synchronized (part2Lock) 
		{
			part2 = b;
		}
	}
	
	public static String getPart1()
	{
		synchronized (part1Lock) 
		{
			return part1;
		}
	}
	
	public static String getPart2()
	{
		synchronized (part2Lock) 
		{
			return part2;
		}
	}
	
	/**
	 * AES-CBC with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16, or init throws
	 * and null is returned. The output is the input rounded up to the next 16-byte block, plus one
	 * full block when already aligned: 10 bytes give 16, 16 give 32.
	 */
	public static byte[] encrypt(byte[] ckey, byte[] IV, byte[] data) 
	{   
		byte[] encrypted = null;
		try 
		{                      
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");           
			SecretKeySpec keyspec = new SecretKeySpec(ckey, "AES");           
			IvParameterSpec ivspec = new IvParameterSpec(IV);               
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);               
			encrypted = cipher.doFinal(data);   
		} 
		catch (Exception e) 
		{   
			e.printStackTrace();   
		}   
		return encrypted;   
	} 
	
	/**
	 * A wrong key, IV or padding makes doFinal throw, and the method returns null; callers then
	 * fail on the null.
	 */
	public static byte[] decrypt(byte[] ckey, byte[] IV, byte[] data) 
	{      
		byte[] decrypted = null;   
		try 
		{   
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");           
			SecretKeySpec keyspec = new SecretKeySpec(ckey, "AES");           
			IvParameterSpec ivspec = new IvParameterSpec(IV);                
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);                
			decrypted = cipher.doFinal(data);      
		} 
		catch (Exception e) {         
			e.printStackTrace();      
		}      
		return decrypted;   
	}
	
	/**
	 * Each character is drawn uniformly from the 62-character alphabet. All of them are ASCII, so
	 * a 32-character result encodes to a 32-byte AES-256 key and a 16-character one to a 16-byte
	 * IV. A Len of 0 or less gives "".
	 */
	public static String generateRandomString(int Len)
	{
		String abc="zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
		SecureRandom r=new SecureRandom();
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<Len;++i)
		{
			sb.append(abc.charAt(r.nextInt(62)));
		}
		return sb.toString();
	}
	
	/**
	 * The outer key is the HMAC of para1 keyed by para2 (first 32 bytes), and the outer IV is the
	 * HMAC of para2 keyed by para1 (first 16). Example: 5 plaintext bytes give 16 inner bytes and
	 * 32 hex characters. The outer plaintext is then 32 + 16 + 32 = 80 bytes, which encrypt to 96
	 * bytes, or 128 Base64 characters plus the line breaks that DEFAULT inserts.
	 */
	public static String encryptText(String para1,String para2,String plain)
	{
		String iv_str = generateRandomString(16);
		String aes_key = generateRandomString(32);
		
		// If any step below throws, including a null from encrypt reaching byte2Hex, this
		// 48-character string is what is returned.
		String xblock = "" + iv_str + aes_key;
		
		byte[] iSeed = generateSHA512(para2, para1, 16);
		byte[] cSeed = generateSHA512(para1, para2, 32);
		
		try
		{
			byte[] aesEncrypted = encrypt(aes_key.getBytes(ENCODING), iv_str.getBytes(ENCODING), plain.getBytes(ENCODING));
			String contentWithAESHex = byte2Hex(aesEncrypted);
			// Key first, then IV, then hex: decryptText slices chars 0–32, 32–48 and 48 onward in
			// exactly this order.
			aesEncrypted = encrypt(cSeed, iSeed,(aes_key + iv_str + contentWithAESHex).getBytes(ENCODING));
			xblock = new String(Base64.encode(aesEncrypted, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			Log.e(GameLink.TAG, "encryptText failed");
		}
		return xblock;
	}
	
	/**
	 * Reverses encryptText when given the same para1/para2. Any failure, malformed Base64
	 * included, yields an empty string.
	 */
	public static String decryptText(String para1,String para2,String xblock)
	{
		String plain = "";
		byte[] iSeed = generateSHA512(para2, para1, 16);
		byte[] cSeed = generateSHA512(para1, para2, 32);
		
		try
		{
			byte[] x_aes = Base64.decode(xblock, Base64.DEFAULT);
			byte[] aes_content = decrypt(cSeed, iSeed,x_aes);
			
			String sy_content = new String(aes_content,ENCODING);
			// Key and IV are ASCII from generateRandomString, so character offsets equal byte
			// offsets.
			String aeskey = sy_content.substring(0, 32);
			String iv = sy_content.substring(32, 48);
			
			String aes_hex = sy_content.substring(48);
			byte[] aes_bytes = hex2Byte(aes_hex);
			
			byte[] plainBytes = decrypt(aeskey.getBytes(ENCODING), iv.getBytes(ENCODING), aes_bytes);
			plain = new String(plainBytes,ENCODING);
		}
		catch(Exception e)
		{
			
		}
		
		return plain;
	}
	
	/**
	 * The block is 32 random characters + KEY + IV, encrypted with a key and IV derived from the
	 * current part1/part2 in the same way encryptText derives them. With a 32-character KEY and
	 * 16-character IV that is 80 bytes, padded to 96. Readers skip the first 32 characters:
	 * decryptAudio takes 32–64 as the key and 64 onward as the IV. Returns null on any failure.
	 */
	public static byte[] generateXBlock(String KEY,String IV)
	{
		String aeskey = generateRandomString(32);
		String infoBlock = aeskey + KEY + IV; 
		try
		{
			byte[] srcBytes = infoBlock.getBytes(ENCODING);
			
			byte[] cSeed = generateSHA512(getPart1(), getPart2(), 32);
			byte[] ivSeed = generateSHA512(getPart2(), getPart1(), 16);
			
			if (null==cSeed||null==ivSeed) return null;
			SecretKeySpec keyspec = new SecretKeySpec(cSeed, "AES");
			IvParameterSpec ivspec = new IvParameterSpec(ivSeed);
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec,ivspec);
			return cipher.doFinal(srcBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads four bytes big-endian starting at offset, which needs offset + 3 < bytes.length.
	 * Masking with 0xFF stops sign extension (byte 0x80 would otherwise become -128). Example:
	 * {0,0,1,2} gives 258.
	 */
	public static int byteArrayToInt(byte[] bytes,int offset) 
    {  
        return  bytes[3+offset] & 0xFF |   
                (bytes[2+offset] & 0xFF) << 8 |   
                (bytes[1+offset] & 0xFF) << 16 |   
                (bytes[0+offset] & 0xFF) << 24;   
    }      
      
    /**
     * The inverse of byteArrayToInt: 258 gives {0,0,1,2}, and negative values keep all 32 bits.
     */
    public static byte[] intToByteArray(int inta) 
    {   
        return new byte[]  
        		{
        			(byte) ((inta >> 24) & 0xFF),   
                    (byte) ((inta >> 16) & 0xFF),           
                    (byte) ((inta >> 8) & 0xFF),     
                    (byte) (inta & 0xFF)
                };    
    }  
	
	/**
	 * blockData is opened with the same derivation as generateXBlock, so it only decrypts when
	 * para1/para2 equal the parts used to create it. The whole of output + ".eftmp" is then
	 * decrypted into output, and the temp file is not removed here. Any exception, such as a
	 * missing temp file, wrong key or bad padding, returns false and may leave a partial output.
	 */
	public static Boolean decryptAudio(String para1,String para2,byte[] blockData,String output)
	{
		byte[] cSeed = generateSHA512(para1, para2, 32);
		byte[] IV = generateSHA512(para2, para1, 16);
		if (null==cSeed||null==IV) return false;
		
		InputStream in = null;
		FileOutputStream fOut = null;
		try
		{
			SecretKeySpec keyspec = new SecretKeySpec(cSeed, "AES");
			IvParameterSpec ivspec = new IvParameterSpec(IV);
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyspec,ivspec);
			byte[] blockBytes = cipher.doFinal(blockData);
			
			String info = new String(blockBytes);
			Log.e(GameLink.TAG, "after decrypting block");
			String aes_key = info.substring(32, 64);
			String aes_iv = info.substring(64);
			
			String eftmp = output + TEMP_SUFFIX;
			File enAudio = new File(eftmp);
			
			in = new FileInputStream(enAudio);
				
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] aesKeyBytes = aes_key.getBytes();
			aesCipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(aesKeyBytes, "AES"),new IvParameterSpec(aes_iv.getBytes()));
			File outputAudio= new File(output);
			outputAudio.createNewFile();
			fOut = new FileOutputStream(outputAudio);
			CipherOutputStream cOut = new CipherOutputStream(fOut, aesCipher);
			
			byte[] buf = new byte[4096];
	        int nCount;  
	        while((nCount = in.read(buf)) != -1)
	        {
	            cOut.write(buf, 0, nCount);
	            cOut.flush();
	        }
	        
	        // CipherOutputStream writes the final padded block only on close, so closing must
	        // finish before true is returned.
	        cOut.close();
			fOut.close();
			in.close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(fOut);
		}
	}
	
	/**
	 * Returns false without writing anything unless safe mode is on and both parts are non-empty.
	 * On success it writes sourceAudio + ".eftmp" and leaves the source untouched. A fresh random
	 * key and IV are made for every file and travel only inside the xblock.
	 */
	public static Boolean encryptAudio(String sourceAudio)
	{
		Boolean safemode = getSafeMode();
		String para1 = getPart1();
		String para2 = getPart2();
		if (safemode&&para1.length()>=1&&para2.length()>=1)
		{
			String iv = generateRandomString(16);
			String aeskey = generateRandomString(32);
			
			byte[] xblock = generateXBlock(aeskey,iv);
			if (null==xblock) return false;
			InputStream in = null;
			FileOutputStream fout = null;
			try
			{
				File audio = new File(sourceAudio);
				in = new FileInputStream(audio);
				
				Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] aesKeyBytes = aeskey.getBytes();
				aesCipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(aesKeyBytes, "AES"),new IvParameterSpec(iv.getBytes()));
				
				String output = sourceAudio + TEMP_SUFFIX;
				File enAudio = new File(output);
				enAudio.createNewFile();
				
				fout = new FileOutputStream(enAudio);
				BufferedOutputStream bOut = new BufferedOutputStream(fout);
				
				CipherInputStream cIn = new CipherInputStream(in, aesCipher);
				
				// File layout, each length a 4-byte big-endian int: length, part1 UTF-8 bytes,
				// length, part2 bytes, length, xblock, then the AES-CBC ciphertext of the audio up
				// to end of file. The parts are the secret behind the xblock's key, so both go in
				// empty, with length 0, and the reader takes its own.
				byte[] pv1 = new byte[0];
				bOut.write(intToByteArray(pv1.length));bOut.flush();
				
				bOut.write(pv1);bOut.flush();
				
				byte[] pv2 = new byte[0];
				bOut.write(intToByteArray(pv2.length));bOut.flush();
				bOut.write(pv2);bOut.flush();
				
				// With the 96-byte block from generateXBlock, the header is 4 + 4 + 4 + 96 = 108
				// bytes, and audio ciphertext starts at that offset.
				bOut.write(intToByteArray(xblock.length));bOut.flush();
				bOut.write(xblock);bOut.flush();
				
				byte[] buf = new byte[4096];
		        int nCount;  
		        // CipherInputStream encrypts while it reads and emits the padded final block at
		        // end of input, so this loop copies the complete ciphertext.
		        while((nCount = cIn.read(buf)) != -1)
		        {
		            bOut.write(buf, 0, nCount);
		            bOut.flush();
		        }
		        bOut.flush();
				bOut.close();cIn.close();in.close();
			}
			catch(Exception e)
			{
				return false;
			}
			finally
			{
				closeQuietly(in);
				closeQuietly(fout);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Closes a stream that may be null or closed already; a failure to close is only printed.
	 */
	static void closeQuietly(Closeable stream)
	{
		if (null==stream) return;
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 1 encrypts; every other value decrypts.
	 */
	public static String translateText(int mode,String para1,String para2,String blob)
	{
		if (1==mode) return encryptText(para1,para2,blob);
		else return decryptText(para1,para2,blob);
	}

	/**
	 * Computes HMAC-SHA512 with seed's UTF-8 bytes as the key and text as the message, keeping the
	 * first len bytes. Swapping text and seed gives an unrelated value, which is how the key and
	 * IV seeds differ. A len over 64 overruns rawHmac, and SecretKeySpec rejects an empty seed;
	 * both are caught and return null, which callers test for.
	 */
	public static byte[] generateSHA512(String text,String seed,int len)
	{
		try
		{
			byte[] key = seed.getBytes(ENCODING);
			SecretKeySpec signKey = new SecretKeySpec(key, MAC_NAME);
			Mac mac = Mac.getInstance(MAC_NAME);
			mac.init(signKey);
			byte[] rawHmac = mac.doFinal(text.getBytes(ENCODING));
			byte[] result = new byte[len];
			
			if (null!=rawHmac)
			{
				for (int i=0;i<len;++i)
				{
					result[i] = rawHmac[i];
				}
			}
			
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Two lowercase hex digits per byte, zero-padded: 0x0A gives "0a" and -1 gives "ff". The
	 * output is twice the input length.
	 */
	public static String byte2Hex(byte[] b)
	{
		StringBuffer sb  = new  StringBuffer();
		String  tmp  =  null;
		for  (int  n  =  0;  n  <  b.length;  n++)
		{
			tmp  =(Integer.toHexString(b[n] & 0XFF ));
			if(tmp.length()==1)tmp =( '0'+tmp);
			sb.append(tmp);
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for "". An odd length drops the last character, and non-hex characters throw
	 * NumberFormatException. Example: "0aff" gives {10, (byte)255 = -1}.
	 */
	public  static  byte[] hex2Byte(String hex2Str) 
	{
		if (hex2Str.length()<1) return null;
		byte[] rawBytes = new byte[ hex2Str.length() / 2 ];
		for (int i = 0; i < hex2Str.length() / 2; i++)
		{
			rawBytes[i] = (byte) (Integer.parseInt(hex2Str.substring(i * 2, i * 2 + 1), 16) * 16 + Integer
					.parseInt(hex2Str.substring(i * 2 + 1, i * 2 + 2), 16));
		}
		return  rawBytes;
	}
}
