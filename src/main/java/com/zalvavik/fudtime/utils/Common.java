/*
 * Holds the app's shared constants: media size limits, every server address, and a few mutable
 * flags read across screens. It also has two helpers that load a file into memory and write bytes
 * back to a private app directory. All address strings are fixed when the class loads, so the
 * fudtime.host property must be set before any field here is first touched. Most REST endpoints
 * hang off MAIN_LINK1, while chat, participant, API base and image addresses use other ports or a
 * second default host.
 */
package com.zalvavik.fudtime.utils;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Common {
	
	public static final int MAX_VIDEO_SIZE = 26 * 1024 * 1024; // in bytes, 26 MB
	public static final int MAX_AUDIO_SIZE = 10 * 1024 * 1024; // in bytes, 10 MB
	public static final int MAX_AUDIO_LENGTH = 120;

	/** The one settings point for the servers' addresses: the system property fudtime.host, else the code's own address. */
	public static String host(String own) { return System.getProperty("fudtime.host", own); }

	/**
	 * Plain http base that the other addresses extend with a port and path; with the property
	 * unset it is built from the address given here.
	 */
	public static final String SERVER = "http://" + host("203.0.113.10");
	/** The REST calls carry the user's number and account: https, but plain http to the stand-in that a set host points at on this machine. */
	public static final String MAIN_LINK1 = SERVER.replaceFirst("^http:", System.getProperty("fudtime.host") == null ? "https:" : "http:") + ":9006/api/";

	public static final boolean AGENT_ONLY = false;
	/**
	 * Participant and chat addresses are the same host and port 9005, without a trailing slash.
	 */
	public static final String PARTICIPANT = SERVER + ":9005";
	public static final String CHATSERVERURL = SERVER + ":9005";
	/**
	 * Unlike the port 9005 addresses, this one ends in a slash, so paths appended to it must not
	 * start with one.
	 */
	public static final String API_BASE_URL = SERVER + ":8009/";
	/**
	 * HTML markup with an anchor on the base host, so it only shows as a link where the text is
	 * rendered as HTML.
	 */
	public static final String TERMS_AND_CONDITIONS_LINK = "I accept <a href=\"" + SERVER + "/pp/av-fudtime-suscribe-contacts-list.html\">Terms and Conditions</a>";

	/**
	 * With the property unset this becomes https on port 9006 ending in /api/Login; with it set,
	 * the same path over plain http.
	 */
	public static final String VERIFY_NUMBER_REQUEST= MAIN_LINK1+"Login";
	public static final String VERIFY_SMS_CODE= MAIN_LINK1+"VerifyMsisdn";


	public static final String IMGPAYLOAD = SERVER + "/";

	/**
	 * Defaults to a different host than SERVER, but the same property overrides both, so a set
	 * host sends both to one machine.
	 */
	public static final String IMGPAYLOAD2= "http://" + host("203.0.113.20") + "/imageUpload/uploads/";

	public static final String chargeForCall=MAIN_LINK1+"chargeForCall";
	public static final String CreditIn_getMyPlans=MAIN_LINK1+"getMyPlans";
	public static final String getCreditPlans=MAIN_LINK1+"getCreditPlans";
	public static final String Buyplan= MAIN_LINK1+"buyPlan";
	public static final String isAgent= MAIN_LINK1+"isAgent";

	public static final String getMyCallDuration= MAIN_LINK1+"getMyCallDuration";

	public static final String CreditOut= MAIN_LINK1+"getmyexpenses";

	public static final String Agents_GetUsersWaitingAnswer= MAIN_LINK1+"GetUsersWaitingAnswer";

	public static final String Agents_GetFavorites= MAIN_LINK1+"GetFavoritesAndroid";		
	public static final String Agents_GetBestUsers= MAIN_LINK1+"GetBestUserList";
	public static final String AgentTOUSERMAP=MAIN_LINK1+"getAgentToUserCreditMap";
	/** The live-video signalling server; the stand-in that a set host points at speaks plain ws. */
	public static final String WS_URL = (System.getProperty("fudtime.host") == null ? "wss://" : "ws://") + host("203.0.113.7") + ":8443/one2many";



	public static final String GetStickers= MAIN_LINK1+"getStickers";
	public static final String GetStat=MAIN_LINK1+"GetAgentStatsPeriod";
	public static final String GetStatStickers=MAIN_LINK1+"GetStickerStatsPeriod";
	public static final String GetAdvCompanyDetails=MAIN_LINK1+"getAdvCompanyDetails";
	public static final String UPDATE_STATUS=MAIN_LINK1 + "UpdateStatus";
	public static final String UPDATE_DATA=MAIN_LINK1 + "UpdateData";
	public static final String UPLOAD_IMAGE=MAIN_LINK1 + "UploadImage";

	public static final String CAPTURE_IMAGE_FOLDER="captured_images/";


	/**
	 * Mutable statics shared between screens and never stored, so they return to these initial
	 * values when the process restarts.
	 */
	public static boolean CFG_AGENTFILTER=false;
	public static boolean MainScreenCalled=true;

	public static Long CALL_DURATION=0l;
	public static String whoIsTaking="";
	public static String callername;

	
	/**
	 * Reads the whole file into memory in 2663-byte chunks. It returns null if reading fails or
	 * memory runs out, so callers must check for null. The input stream is closed by
	 * try-with-resources and the output buffer in finally.
	 */
	public static byte[] convertFileToByteArray(File f) {

		byte[] byteArray = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream inputStream = new FileInputStream(f)) {
			byte[] b = new byte[2663];
			int bytesRead = 0;
			while ((bytesRead = inputStream.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}

			byteArray = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteArray;
	}

	/**
	 * Writes data to filename plus Filetype in the app's private facecall directory. Filetype is
	 * appended as given, so "a" and ".jpg" give a.jpg. The File is returned even when writing
	 * failed, because the exception is only logged.
	 */
	public static File convertByteArrayToFile(Context con, byte[] data,String filename, String Filetype) {
		File f = null;
		try {
			ContextWrapper contextWrapper = new ContextWrapper(con.getApplicationContext());
			File mediaStorageDir = contextWrapper.getDir("facecall",Context.MODE_PRIVATE);
			f = new File(mediaStorageDir, filename + Filetype);
			// Returns false when the file already exists, which does no harm: the FileOutputStream
			// below truncates it before writing.
			f.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(data);
				fos.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;

	}

}
