/*
 * Keeps one lazily created instance that remembers the recognition root folder and creates that
 * folder, with any missing parents, when init is called.
 */
package me.gamelink;

import java.io.File;

public class GLSpeechRecognizer
{
	private static GLSpeechRecognizer mInstance = null;
	// The folder where recognition keeps its files.
	private String mRootPath;
	
	public static GLSpeechRecognizer getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new GLSpeechRecognizer();
		}
		return mInstance;
	}
	
	public void init(String root)
	{
		mRootPath = root;
		File f = new File(root);
		if (!f.exists())
			f.mkdirs();
	}
}
