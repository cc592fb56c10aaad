/*
 * Encrypts or decrypts one file on its own thread, whichever the last prepare call chose.
 * Encrypting draws a random AES key and IV, then seals them with a suffixed file name into a text
 * block under a key derived from both account names. It then writes the encrypted copy next to the
 * file and passes the copy's path and the block to UPLOAD_FILE. Decrypting reads the key, IV and
 * name back from an opened block and writes the plain file to the download folder.
 */
package me.gamelink;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GLEncryptedFileTask extends Thread{
	
	private String mAccount;
	private String mTarget;
	private String mCryptedFilename;
	private String mPath;
	private String mTextBlock;
	private String mAesKey;
	private String mAesIv;
	private String mRandomSuffix;
	static final String KEY_ALGORITHM = "AES";
	/**
	 * True by default; prepareInfo and prepareDecodingInfo both set it, so the later of the two
	 * decides what run does.
	 */
	Boolean mIsEncoding = true;
	/**
	 * Set only after every stream has closed without error; OssClient reads it after join to
	 * choose the reply status.
	 */
	Boolean mDecrypted = false;
	
	
	public void prepareInfo(String me,String target,String fileName)
	{
		this.mAccount = me;
		this.mTarget = target;
		this.mPath = GLXTool.getUploadPath() + fileName;
		mIsEncoding = true;
	}
	
	public void prepareDecodingInfo(String textblock)
	{
		this.mTextBlock = textblock;
		mIsEncoding = false;
	}
	
	@Override
	public void run()
	{
		if(mIsEncoding){
			processEncrypt();
		}else{
			processDecrypt();
		}
	}
	
	void processDecrypt()
	{
		// Block layout: 32 filler characters, 16 of key, 16 of IV, then the encrypted file's name.
		// A block shorter than 64 characters throws here, before the try.
		mAesKey = mTextBlock.substring(32,48);
		mAesIv 	= mTextBlock.substring(48, 64);
		// The name is used as stored, so a name such as photo.jpg.ab12cd34 leads to photo.jpg as
		// the output file below.
		mPath = GLXTool.getDownloadPath() + mTextBlock.substring(64);
		//cut the "." + 8 char random suffix
		File normalfile = new File(mPath.substring(0,mPath.length()-9));
		InputStream in = null;
		FileOutputStream fout = null;
		//decrypt file
		try{
			File decFile = new File(mPath);
			in = new FileInputStream(decFile);
			//decrypt the file stream
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// AES needs the key string to encode to 16, 24 or 32 bytes and the IV string to 16
			// bytes in the platform's default charset.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mAesKey.getBytes(),KEY_ALGORITHM),new IvParameterSpec(mAesIv.getBytes()));
			normalfile.createNewFile();
			//create output stream
			fout = new FileOutputStream(normalfile);
			CipherOutputStream cipherOut = new CipherOutputStream(fout,cipher);
			byte[] buffer = new byte[4096];
			int num = 0;
			while((num = in.read(buffer))!=-1){
				cipherOut.write(buffer,0,num);
				cipherOut.flush();
			}
			//close streams
			cipherOut.close();
			fout.close();
			in.close();
			mDecrypted = true;
		}catch(Exception e)
		{
			//the caller reads mDecrypted; a part of the file is no use to it
			e.printStackTrace();
			if(fout!=null) normalfile.delete();
		}finally
		{
			GLXTool.closeQuietly(in);
			GLXTool.closeQuietly(fout);
		}
	}
	
	void generateRandomKey()
	{
		this.mAesIv = GLXTool.generateRandomString(16);
		this.mAesKey = GLXTool.generateRandomString(16);
	}
	
	Boolean generateXBlock()
	{
		//get original file name
		File  uploadFile = new File(mPath.trim());
		String originalFilename = uploadFile.getName();
		
		//generate random string
		String PlainText = GLXTool.generateRandomString(32) + mAesKey;
		// Plain text of the block: 32 random characters, key, IV, then the suffixed name, the same
		// order processDecrypt reads back; generateRandomKey must already have run.
		PlainText = PlainText + mAesIv;
		// Kept in a field because encryptFile and processEncrypt both name the encrypted copy with
		// it, so the uploaded file's name equals mCryptedFilename.
		this.mRandomSuffix = GLXTool.generateRandomString(8);
		this.mCryptedFilename = originalFilename + "." + mRandomSuffix;
		PlainText = PlainText + mCryptedFilename;
		try
		{
			// The key hashes account then target and the IV target then account; null from either
			// stops the job before any file is written.
			byte[] keyByte = GLXTool.generateSHA512(mAccount, mTarget, 32);
			byte[] ivBytes = GLXTool.generateSHA512(mTarget,mAccount, 16);
			if(keyByte==null || ivBytes==null){
				return false;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyByte,KEY_ALGORITHM),new IvParameterSpec(ivBytes));
			byte[] EncryptedBlock = cipher.doFinal(PlainText.getBytes("utf-8"));
			//convert to String
			mTextBlock = GLXTool.generateRandomString(32);
			String blockStr = GLXTool.byte2Hex(EncryptedBlock);
			mTextBlock = mTextBlock + blockStr;
			Log.e(GameLink.TAG, "encrypted block is " + blockStr);
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	Boolean encryptFile()
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			File decFile = new File(mPath);
			in = new FileInputStream(decFile);
			//cipher infos
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// PKCS5 padding makes the copy a multiple of 16 bytes and always longer than the
			// source: a 13-byte file becomes 16 bytes, a 16-byte one 32.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mAesKey.getBytes(),KEY_ALGORITHM),new IvParameterSpec(mAesIv.getBytes()));
			//create tmp file
			String tmpPath = mPath+"."+mRandomSuffix;
			File enFile = new File(tmpPath);
			enFile.createNewFile();
			//create out streams
			out = new FileOutputStream(enFile);
			out = new BufferedOutputStream(out);
			//encrypt the file stream
			CipherInputStream cipherIn = new CipherInputStream(in,cipher);
			//buffers for read
			byte[] buffer = new byte[4096];
			int num = 0;
			while((num = cipherIn.read(buffer))!=-1){
				out.write(buffer, 0, num);
				out.flush();
			}
			out.flush();
			//close all the streams
			out.close();
			cipherIn.close();
			in.close();
		}catch(Exception e)
		{
			Log.e(GameLink.TAG, e.getMessage());
			e.printStackTrace();
			return false;
		}finally
		{
			GLXTool.closeQuietly(in);
			GLXTool.closeQuietly(out);
		}
		return true;
	}
	
	void processEncrypt()
	{
		//encryption process
		generateRandomKey();
		if(!generateXBlock())
		{
			Log.e(GameLink.TAG, "gen xblock failed");
			return;
		}
		if(!encryptFile())
		{
			Log.e(GameLink.TAG, "crypt file failed");
			return;
		}		
		
		//convert to bytes
		byte[] pathArray;
		byte[] xblockArray;
		try
		{
			pathArray = (mPath+"."+mRandomSuffix).getBytes("utf-8");
			xblockArray = mTextBlock.getBytes("utf-8");
			GameLink.invoke(GLJNICommand.UPLOAD_FILE,0,0,pathArray,null,xblockArray);
		}catch( Exception e)
		{
			
		}
	}
}
