package me.gamelink;

/**This class contains the private commands between java and c++
 * this should NOT change randomly.
 * THE PARAMETER TYPE MAY NOT BE CHECKED!
 * DO NOT USE THESE FUNCTION DIRECTLY!
 * 
 * 
 * **/

public class GLJNICommand {

	/**
	 * This part of commands controls the voice recording and playing
	 * CAREFULL TO CHANGE ANYTHING
	 */

	public static final int START_RECORD 	= 0;
	public static final int START_PLAY 		= 1;
	
	/**
	 * This part of commands controls the voice recognition
	 *
	 */
	public static final int INIT_RECOGNITION= 2;
	
	public static final int INIT_FILETRANSFER = 3;
	public static final int UPLOAD_FILE 	= 4;
	public static final int DOWNLOAD_FILE 	= 5;
	
	public static final int HTTP_REQUEST 	= 6;
	
	public static final int SEND_ENCRYPTED_FILE	= 7;
}
