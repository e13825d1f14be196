/*
 * Keeps the player's settings as static fields and groups the helpers that read them. Lines from
 * the serial-numbered .param file go through ParseParameterFiles, which stores each recognised
 * key=value in a String or int field; the sync-window, disk-quota, country and download checks
 * later read those fields. Persistent values such as the serial number, storage location and last
 * sync timestamps live in one SharedPreferences file named after the database. File locations are
 * built under a UMIXMEDIA folder on external storage or under the app's private files directory,
 * and folders are created on first use. GetSerialNumber must run before LoadLocalParameterFiles or
 * ParseDNLDFile, because both build their file names from the static SerialNumber it sets.
 */
package com.zenvilia.music.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.zenvilia.music.R;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static and there is no instance state, so every caller in the process shares and
 * overwrites the same fields.
 */
public class UmixData {
	final static public String LOG_FILENAME = "log.txt"; //static constants name of log file
	final static public String APPLOG_FILENAME = "appoutput.txt"; //static constants name of app log file
	final static public String EXCEPTION_LOG_FILENAME = "exceptions.txt"; //static constants name of exception log file
	
	/**
	 * Both names are SharedPreferences keys holding epoch-millisecond timestamps: one for the
	 * start of the last additional (advanced) sync and one for the last regular sync. The window
	 * checks read them, and ResetSyncExecutionVariables clears them when they lie in the future.
	 */
	static public String AdvAdditionalSyncExecutionTimeVar = "AdvAdditionalSyncExecutionTime";
	static public String SyncLastExecutionVar = "SyncLastExecution";
	/**
	 * These are the return codes of AllowExecutionUnderDownloadWindow, where 0 means not allowed.
	 * AllowUploadDownloadByUpdateControl compares its argument against these same two values.
	 */
	public static int AdvanceUpdateControlRight = 2, UpdateControlLeft = 1;
	/**
	 * Cache of .dnld entries that ParseDNLDFile fills and GetFileLastModifiedDate searches. It is
	 * loaded only while empty and nothing in this class clears it.
	 */
	static public ArrayList<DnldParameter> DnldParameterList = new ArrayList<>();
	public static boolean StartAppoutPutForCurrentSession = false;
	/**
	 * CheckAllowDownload compares the remaining quota in MB against LastAllowedMB with a strict
	 * greater-than.
	 */
	static public int LastAllowedMB = 500, //Minimum space to be left on Hard disk before large file download
	 FailOverCache = 500;
	static public String HELPER_APPLOG_FILENAME = "log_helper.txt"; //Helper App log file Name
	static public String HelperAppPkgName = "com.zenvilia.mediahelper", CommandWaitUntill = "WaitUntil",
			CommandPlayFromList = "PlayFromList", CommandPlayMp3 = "PlayMP3", CommandPlayCmd = "PlayCmd" ;
	static public Boolean CloseApp = false;
	public static String UpdateMessage= "";
	/**
	 * Subfolder names that verifyAppDir creates under the media root. GetInternalFilesPath appends
	 * one of them with a trailing slash so callers can append a file name directly.
	 */
	public static String UMixMediaFolderName = "UMIXMEDIA", DownloadFolder = "download", LogsFolder = "logs",
					Mp3Folder = "Mp3s", PlayListFolder = "Playlists", TempFolder = "temp";
	/**
	 * ReadHelperLog passes UniqueKeyForLogFiles as the key to UmixMediaCryptography. The failover
	 * and playsong names are subfolders of the app's private files directory, used by the
	 * decrypted-path helpers.
	 */
	public static String UniqueKeyForLogFiles = "LOGFILE_KEY_0000",
			SaltKeyForLogFiles = "LOGFILE_SALT_000",
			FailOverFolderName = "failover", PlaySongFolderName = "playsong";
	public static String SerialNumber = "";
	/**
	 * SharedPreferences keys for the cached serial number, an alternate storage root path, and an
	 * int that selects that alternate root when it equals 1.
	 */
	public static String PREF_SerialNumber = "pref_serialnumber",
			PREF_ExternalPathValueStr = "pref_externalpathvalue",
			PREF_AndroidStorageLocation = "pref_androidstoragelocation";
	
		public static  int NotificationID = 103;
		
		//Control Variables for Media Player
		public static String ChannelAName = "ChannelA", ChannelBName = "ChannelB";
		/**
		 * Each zone's volume defaults to 70 until a parameter line overrides it.
		 */
		public static int MusicVolumeZoneA = 70, MessageVolumeZoneA = 70, 
				MusicVolumeZoneB = 70, MessageVolumeZoneB = 70;
	/**
	 * Chosen once, when the class loads, by probing marker folders on external storage. A
	 * |ServerURL= line in a parameter file replaces it later.
	 */
	public static String ServerURL = GetAPIURLBasedOnEnvironment();
	
	public static int AndroidStorageLocation = 0; //0= internal storage, 1=external storage
	
	//Parameters read from the parameter file
	public static String ServerIP = "", DefaultPrimaryDNSIP = "", DefaultSecondaryDNSIP = "", ServerUserName = "",
			ServerPassword = "", ServerPort = "", UpdateTime = "",DownloadRateLimit = "", DownloadTimeLimit = "",
			ConnectionInterval = "", AllottedDiskSpace = "", StreamingSize = "", ShowAlbumArt = "",
			FailoverPlaylist = "", CrossFade = "", ShowMusicPlayer = "", HideMusicPlayer = "", ApplyAdvUpdateControl = "",
			AdvSyncTime = "", AdvSyncInterval = "", AdvMaxDownloadTime = "", AdvDownloadRateLimit = "", AdvDownloadPriority = "",
			AdvStreamingSize = "", RestrictAllTraffic = "", RestrictAppUpdate = "", PlayerSerialNumber = "", PlayerCROSVersion = "",
			LogFileType = "", IncludePlaylistFiles = "", IncludeSongFiles = "", IncludeAllFiles = "", PlayerMode = "", PlayerStatus = "",
			EventListRestartFlag = "", PlaylistPointerA = "", PlaylistPointerB = "", PlayerSongFileLimit = "", AdminPassword = "",
			SupportPhoneNumber = "", 
			
			SubscriberName = "",
			LocationName = "",
			SubscriberCopyrightCountries = "", SubscriberNonCopyrightCountries = "", GMTTime = "", GMTDate = "",
			PlayerTime = "", PlayerDate = "", PlayerTimeZoneAdder = "", PlayerTimeZone = "", ServerMusicFolder = "",
			ServerPlaylistFolder = "", ServerLogfileFolder = "", ServerPlayerFolder = "", EnableVisual = "",
			ServerVisualFolder = "", ServerVisuallistFolder = "", DownloadPriority = "", PlaylistPointerV = "",
			
			LogoFileFullPath = "", StartFadeOutEarly = "", VisualAutoStartup = "", 
			OSPlatForm = "", OSPlatFormVersion = "", StartInStartup = "";
	
	//Helper methods
	
	
	private static String GetGlobaVariableValue(String ItemString)
	{
		// Returns everything after the first '=' in the whole line, so '|ServerPort=21' gives '21'
		// and any later '=' stays in the value. With no '=' the index becomes 0 and the full line
		// is returned.
		int equalindex = ItemString.indexOf("=") + 1;
		return ItemString.substring(equalindex,ItemString.length());
	}
	
	/**
	 * Marker folders on external storage pick the environment: a TEST folder wins over a UAT
	 * folder, and with neither the production address is returned. The two sibling methods below
	 * apply the same test in the same order to pick the title and color.
	 */
	public static String GetAPIURLBasedOnEnvironment()
	{
		if (new File(Environment.getExternalStorageDirectory() + "/TEST").exists()) {
			return "https://apitest.musicservice.example/";
		} else {
			if (new File(Environment.getExternalStorageDirectory() + "/UAT").exists()) {
				return "https://apiuat.musicservice.example/";
			} else {
				return "https://api.musicservice.example/";
			}
		}
	}
	
	public static String GetTitleBasedOnEnvironment()
	{
		if (new File(Environment.getExternalStorageDirectory() + "/TEST").exists()) {
			return "TEST";
		} else {
			if (new File(Environment.getExternalStorageDirectory() + "/UAT").exists()) {
				return "UAT";
			} else {
				return "";
			}
		}
	}

	/**
	 * Returns a color resource id, not a color value, so it has to be resolved through Resources
	 * before use.
	 */
	public static int GetColorBasedOnEnvironment()
	{
		if (new File(Environment.getExternalStorageDirectory() + "/TEST").exists()) {
			return R.color.TEST;
		} else {
			if (new File(Environment.getExternalStorageDirectory() + "/UAT").exists()) {
				return R.color.UAT;
			} else {
				return R.color.primary;
			}
		}
	}

	//Parse parameter file and assign variable values
	public static void ParseParameterFiles(Context context, String ItemString, boolean IsLocalFile)
	{
		// Each call handles one line and tests it against every known key, so a line normally sets
		// a single field, and a line matching no key changes nothing. Keys are matched with a
		// leading '|'. That pipe keeps '|DownloadPriority=' from matching inside
		// '|AdvDownloadPriority=', and it separates the streaming-size and rate-limit pairs in the
		// same way.
		String VarValue;

		if (ItemString.indexOf("|AndroidStorageLocation=") > -1) {
			VarValue = GetGlobaVariableValue(ItemString);
			// An empty value means internal storage (0). A non-numeric value is caught and logged,
			// and the previous setting stays in place.
			if (VarValue == null || VarValue.equals("")) {
				VarValue = "0";
			}
			try {
				AndroidStorageLocation = Integer.parseInt(VarValue);
			} catch (Exception ex) {
				AppLogEntry(context, "UmixData", "AndroidStorageLocation:" + AndroidStorageLocation);
			}
		}

		if (ItemString.indexOf("|MusicVolumeZoneA=") > -1) {
			// These volume parses have no try block, so a non-numeric value throws
			// NumberFormatException out to the caller, and the rest of this line's checks are not
			// run.
			MusicVolumeZoneA = Integer.parseInt(GetGlobaVariableValue(ItemString));
			Log.d("UmixDebug", "MusicVolumeZoneA: " + MusicVolumeZoneA);
		}

		if (ItemString.indexOf("|MessageVolumeZoneA=") > -1) {
			MessageVolumeZoneA = Integer.parseInt(GetGlobaVariableValue(ItemString));
			Log.d("UmixDebug", "MessageVolumeZoneA: " + MessageVolumeZoneA);
		}

		if (ItemString.indexOf("|MusicVolumeZoneB=") > -1) {
			MusicVolumeZoneB = Integer.parseInt(GetGlobaVariableValue(ItemString));
			Log.d("UmixDebug", "MusicVolumeZoneB: " + MusicVolumeZoneB);
		}

		if (ItemString.indexOf("|MessageVolumeZoneB=") > -1) {
			MessageVolumeZoneB = Integer.parseInt(GetGlobaVariableValue(ItemString));
			Log.d("UmixDebug", "MessageVolumeZoneB: " + MessageVolumeZoneB);
		}

		if (ItemString.indexOf("|SubscriberCopyrightCountries=") > -1) {
			VarValue = GetGlobaVariableValue(ItemString);
			// Braces around the list are stripped, so '{US,CA}' is stored as 'US,CA', the plain
			// comma list that CheckAllowToDownloadByCountry expects. An empty value keeps the
			// earlier list.
			if (VarValue != null && !VarValue.equals("")) {
				VarValue = VarValue.replace("{", "");
				VarValue = VarValue.replace("}", "");
				SubscriberCopyrightCountries = VarValue;
			}
		}
		if (ItemString.indexOf("|SubscriberNonCopyrightCountries=") > -1) {
			VarValue = GetGlobaVariableValue(ItemString);
			if (VarValue != null && !VarValue.equals("")) {
				VarValue = VarValue.replace("{", "");
				VarValue = VarValue.replace("}", "");
				SubscriberNonCopyrightCountries = VarValue;
			}
		}

		// Overrides the default chosen from the marker folders at class load.
		if (ItemString.indexOf("|ServerURL=") > -1) {
			ServerURL = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerIP=") > -1) {
			ServerIP = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|DefaultPrimaryDNSIP=") > -1) {
			DefaultPrimaryDNSIP = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|DefaultSecondaryDNSIP=") > -1) {
			DefaultSecondaryDNSIP = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerUserName=") > -1) {
			ServerUserName = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerPassword=") > -1) {
			ServerPassword = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerPort=") > -1) {
			ServerPort = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|UpdateTime=") > -1) {
			UpdateTime = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|DownloadRateLimit=") > -1) {
			DownloadRateLimit = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|DownloadTimeLimit=") > -1) {
			DownloadTimeLimit = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ConnectionInterval=") > -1) {
			// Float.parseFloat in the window methods accepts only '.', so '0,50' has to become
			// '0.50'. IsUnderLeftDownloadWindow also compares against that literal '0.50' form.
			ConnectionInterval = GetGlobaVariableValue(ItemString);

			ConnectionInterval = ConnectionInterval.replace(",", "."); //convert , to . to work
		}

		if (ItemString.indexOf("|AllottedDiskSpace=") > -1) {
			AllottedDiskSpace = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|StreamingSize=") > -1) {
			StreamingSize = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ShowAlbumArt=") > -1) {
			ShowAlbumArt = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|FailoverPlaylist=") > -1) {
			FailoverPlaylist = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|CrossFade=") > -1) {
			CrossFade = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ShowMusicPlayer=") > -1) {
			ShowMusicPlayer = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|HideMusicPlayer=") > -1) {
			HideMusicPlayer = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ApplyAdvUpdateControl=") > -1) {
			ApplyAdvUpdateControl = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|AdvSyncTime=") > -1) {
			AdvSyncTime = GetGlobaVariableValue(ItemString);
		}

		// AdvSyncInterval is later stripped of '.00' and parsed as whole hours, so a comma form
		// such as '6,00' must first become '6.00'.
		if (ItemString.indexOf("|AdvSyncInterval=") > -1) {
			AdvSyncInterval = GetGlobaVariableValue(ItemString);

			AdvSyncInterval = AdvSyncInterval.replace(",", "."); //convert , to . to work
		}

		if (ItemString.indexOf("|AdvMaxDownloadTime=") > -1) {
			AdvMaxDownloadTime = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|AdvDownloadRateLimit=") > -1) {
			AdvDownloadRateLimit = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|AdvDownloadPriority=") > -1) {
			AdvDownloadPriority = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|AdvStreamingSize=") > -1) {
			AdvStreamingSize = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|RestrictAllTraffic=") > -1) {
			RestrictAllTraffic = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|RestrictAppUpdate=") > -1) {
			RestrictAppUpdate = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerSerialNumber=") > -1) {
			PlayerSerialNumber = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerCROSVersion=") > -1) {
			PlayerCROSVersion = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|LogFileType=") > -1) {
			LogFileType = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|IncludePlaylistFiles=") > -1) {
			IncludePlaylistFiles = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|IncludeSongFiles=") > -1) {
			IncludeSongFiles = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|IncludeAllFiles=") > -1) {
			IncludeAllFiles = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerMode=") > -1) {
			PlayerMode = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerStatus=") > -1) {
			PlayerStatus = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|EventListRestartFlag=") > -1) {
			EventListRestartFlag = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlaylistPointerA=") > -1) {
			PlaylistPointerA = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlaylistPointerB=") > -1) {
			PlaylistPointerB = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerSongFileLimit=") > -1) {
			PlayerSongFileLimit = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|AdminPassword=") > -1) {
			AdminPassword = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|SupportPhoneNumber=") > -1) {
			SupportPhoneNumber = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|SubscriberName=") > -1) {
			SubscriberName = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|LocationName=") > -1) {
			LocationName = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|GMTTime=") > -1) {
			GMTTime = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|GMTDate=") > -1) {
			GMTDate = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerTime=") > -1) {
			PlayerTime = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerDate=") > -1) {
			PlayerDate = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerTimeZoneAdder=") > -1) {
			PlayerTimeZoneAdder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlayerTimeZone=") > -1) {
			PlayerTimeZone = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerMusicFolder=") > -1) {
			ServerMusicFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerPlaylistFolder=") > -1) {
			ServerPlaylistFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerLogfileFolder=") > -1) {
			ServerLogfileFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerPlayerFolder=") > -1) {
			ServerPlayerFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|EnableVisual=") > -1) {
			EnableVisual = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerVisualFolder=") > -1) {
			ServerVisualFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|ServerVisuallistFolder=") > -1) {
			ServerVisuallistFolder = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|DownloadPriority=") > -1) {
			DownloadPriority = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|PlaylistPointerV=") > -1) {
			PlaylistPointerV = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|LogoFileFullPath=") > -1) {
			LogoFileFullPath = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|StartFadeOutEarly=") > -1) {
			StartFadeOutEarly = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|VisualAutoStartup=") > -1) {
			VisualAutoStartup = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|OSPlatForm=") > -1) {
			OSPlatForm = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|OSPlatFormVersion=") > -1) {
			OSPlatFormVersion = GetGlobaVariableValue(ItemString);
		}

		if (ItemString.indexOf("|StartInStartup=") > -1) {
			StartInStartup = GetGlobaVariableValue(ItemString);
		}
	}
	
	//Copyright list allows only listed countries, otherwise the non-copyright list blocks listed countries
	public static boolean CheckAllowToDownloadByCountry(String FileName)
	{
		// With both lists empty every file is allowed.
		if (SubscriberCopyrightCountries.equals("") && SubscriberNonCopyrightCountries.equals(""))
		{
			return true;
		}
		if (!SubscriberCopyrightCountries.equals(""))
		{
			String SongCountry = GetSongCountry(FileName);
			return ("," + SubscriberCopyrightCountries + ",").indexOf("," + SongCountry + ",") > -1;
		}
		if (!SubscriberNonCopyrightCountries.equals(""))
		{
			String SongCountry = GetSongCountry(FileName);
			if (("," + SubscriberNonCopyrightCountries + ",").indexOf("," + SongCountry + ",") > -1)
			{
				return false;
			}
		}
		return true;
	}
	
	public final static String RobotoLight = "fonts/Roboto-Light.ttf",
			RobotoBold = "fonts/Roboto-Bold.ttf";
	
	public static String GetSongCountry(String FileName)
	{
		// Takes the text between the last '[{' and the last '}]', so 'song[{CA}].mp3' yields 'CA'.
		// Without a closing '}]' the end index is -1, and substring throws
		// StringIndexOutOfBoundsException.
		int index = FileName.lastIndexOf("[{") + 2;
		return FileName.substring(index, FileName.lastIndexOf("}]"));
	}

	public static String GetInternalFilesPath(Context context, String FolderName)
	{
		// For DownloadFolder with the default root this yields '<external
		// storage>/UMIXMEDIA/download/', and the trailing slash lets callers append a file name
		// directly. Each call goes through GetFolderPath and so checks the folder tree again.
		return GetFolderPath(context).getAbsolutePath() + "/" + FolderName + "/";
	}

	public static String GetOnlyInternalFilePath(String FolderName)
	{
		// Always uses primary external storage, ignoring the stored storage-location preference
		// that GetFolderPath honours, and creates the folder when it does not exist.
		String filepath = Environment.getExternalStorageDirectory() .getAbsolutePath() +
				"/" + UMixMediaFolderName + "/"+ FolderName + "/";

		if (!new File(filepath).isDirectory())
		{
			new File(filepath).mkdirs();
		}
		return filepath;
	}
	
	public static File GetFolderPath(Context context) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The alternate root is used only when the stored location is exactly 1 and a non-empty
		// path has been saved. A missing preference reads as -1 and keeps primary storage.
		if (GetIntegerSharedPrefValue(context, PREF_AndroidStorageLocation, -1) == 1) {
			String value2 = GetStringSharedPrefValue(context, PREF_ExternalPathValueStr, "");
			if (value2 != null && !value2.equals("")) {
				path = value2;
			}
		}

		String temppath = path + "/" + UMixMediaFolderName + "/";
		// Creates the root and its standard subfolders on every call. The File is returned whether
		// or not that creation succeeded.
		verifyAppDir(temppath);
		path = temppath;
		return new File(path);
	}
	
	public static String GetSerialNumber(Context ctx)
	{
		// Later calls return the stored value, so once generated the serial number stays the same
		// across restarts.
		SerialNumber = GetStringSharedPrefValue(ctx,PREF_SerialNumber, "");
		if (SerialNumber.equals(""))
	    {
			String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId.equals("")) 
			{
				// Falls back to 12 random characters when the platform returns an empty id.
				androidId = UmixData.GetRandomUniqueKey(12, 12);
			}
			// The format is 'CRC', the upper-cased id, a dash and six random characters. Because
			// of the random suffix, regenerating after the preference is cleared yields a
			// different number.
			SerialNumber = "CRC"+androidId.toUpperCase() + "-" + GetRandomUniqueKey(6, 6);

			SetStringSharedPrefValue(ctx,UmixData.PREF_SerialNumber, SerialNumber);
	    }
		return SerialNumber;
	}
	
	//Returns the first fat mount point other than the primary storage, or null when none is found
	public static String getExternalStorage(Context ctx) 
    {
		// Each /proc/mounts line reads 'device mountpoint type options', and the second
		// whitespace-separated column is the mount point.
		String path = Environment.getExternalStorageDirectory().getPath();
		String ExternalPath = null;
        String line;
        try {
	        FileReader fr = new FileReader(new File("/proc/mounts"));
	        BufferedReader br = new BufferedReader(fr);
	        while ((line = br.readLine()) != null) 
	        {
	        	// Lines that mention secure or asec are skipped even when they also mention fat.
	        	if (line.contains("secure"))
				{
					continue;
				}
	            if (line.contains("asec"))
	            {
	            	continue;
	            }
	            else if (line.contains("fat"))
	            {
	            	String columns[] = line.split("\\s");
	            	if (columns.length >= 2)
	            	{
		            	// Returns the first fat mount that is not the primary storage path. If
		            	// none matches the method returns null, while a read error returns an
		            	// empty string instead.
		            	if (!columns[1].equals(path))
		            	{
		    				ExternalPath = columns[1];
		    				break;
		    			}
	            	}
	            }
	        }
	        fr.close();
	        br.close();
	        return ExternalPath;
        } catch (Exception ex) {
        	AppLogEntry(ctx, "getExternalStorage", "Error:" + ex.getMessage());
        }
        return "";
    }
	
	public static boolean verifyAppDir(String path)
    {
		File tempFile = new File(path);
        // The path must end with '/', because subfolder names are appended to it directly. Folders
        // are created in the order download, logs, Mp3s, Playlists, temp. The first one that
        // neither exists nor can be created makes the method return false, and the later ones are
        // left untouched.
        if (tempFile.isDirectory() || tempFile.mkdirs())
        {
        	if (new File(path + UmixData.DownloadFolder).isDirectory() || new File(path + UmixData.DownloadFolder).mkdirs())
        	{
        		if (new File(path + UmixData.LogsFolder).isDirectory() || new File(path + UmixData.LogsFolder).mkdirs())
        		{
        			if (new File(path + UmixData.Mp3Folder).isDirectory() || new File(path + UmixData.Mp3Folder).mkdirs())
        			{
        				if (new File(path + UmixData.PlayListFolder).isDirectory() || new File(path + UmixData.PlayListFolder).mkdirs())
        				{
        					if (new File(path + UmixData.TempFolder).isDirectory() || new File(path + UmixData.TempFolder).mkdirs())
                			{
        						return true;
                			}
        				}
        			}
        		}
        	}
        }
        return false;
    }
	
	
	public static boolean CheckInternetConnection(Context context) 
	{
		boolean HaveConnectedMobile = false;
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedEthernet = false;
		try 
		{
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile is checked first and Wi-Fi only when mobile is down. Ethernet is checked
			// whenever Wi-Fi is not connected, which includes the case where mobile is connected.
			NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			HaveConnectedMobile = activeNetwork == null ? false : activeNetwork.isConnected();
			if (!HaveConnectedMobile)
			{
				activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				HaveConnectedWifi = activeNetwork == null ? false : activeNetwork.isConnected();
			}
			if (!HaveConnectedWifi)
			{
				activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
				HaveConnectedEthernet = activeNetwork == null ? false : activeNetwork.isConnected();
			}
			// When none of the three typed networks reports connected, any other active network
			// that is available and connected still counts.
			if (!HaveConnectedMobile && !HaveConnectedWifi && !HaveConnectedEthernet)
			{
				if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() &&
						cm.getActiveNetworkInfo().isConnected()) 
				{
					return true;
				}
			}
		}
		catch (Exception ex) 
		{
			// Any failure, such as a missing connectivity service, is reported as offline.
			return false;
		}
		return HaveConnectedMobile || HaveConnectedWifi || HaveConnectedEthernet;
	}
	
	public static String ReadParamAttributes(Context ctx, String FileName, String Attribute)
	{	
		// Reads <download folder>/<FileName>.param through UmixMediaCryptography.ReadAllLines. A
		// null result returns the empty-string default.
		String Paramfilename = UmixData.GetInternalFilesPath(ctx, UmixData.DownloadFolder) + FileName + ".param";
		String[] txtContent = UmixMediaCryptography.ReadAllLines(Paramfilename);
		String RetValue = "";
		if (txtContent != null)
		{
			String s = Attribute + "=";
			for (int index = 0; index < txtContent.length; index++)
			{
				String txtLine = txtContent[index];
				// The match is a plain substring, so the first line containing 'Attribute='
				// anywhere wins. The value runs to the end of that line with trailing whitespace
				// removed; for example, '|CrossFade=5  ' gives '5' for CrossFade.
				if (txtLine.indexOf(s) > -1)
				{
					int i = txtLine.indexOf(s) + s.length();
					RetValue = txtLine.substring(i, txtLine.length()).replaceFirst("\\s+$", "");
					break;
				}
			}
		}
		return RetValue;
	}
	
	public static String searchUsingBufferedReader(String fileName, String searchString) {
	    BufferedReader br = null;
	    String line;
	    // Returns the first line that contains the trimmed search text. Returns null when no line
	    // matches or when the file cannot be opened or read.
	    searchString = searchString.trim();

	    try {
	        br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
	        while((line = br.readLine()) != null)
	        {
	            if (line.contains(searchString))
	                return line;
	        }
	    } catch (FileNotFoundException e) {
	        Log.d("UMix","searchUsingBufferedReader: FileNotFoundException");
	    } catch (IOException e) {
	        Log.d("UMix", "IOException: Exception");
	    } finally {
	        if (br != null)
	        {
	            try {
	                br.close();
	            } catch (Exception e) {
	                Log.d("UMix","Exception while closing bufferedreader " + e.toString());
	            }
	        }
	    }
	    return null;
	}
	
	public static String floatForm(double d)
    {
		// Formats to at most two decimals and drops trailing zeros: 3.456 gives '3.46' and 2.0
		// gives '2'. The decimal separator follows the default locale.
		DecimalFormat format = new DecimalFormat("#.##");
		return format.format(d);
	}

	public static String GetMLTmpFilePath(Context ct, String FileName)
    {
		// The folder sits in the app's private files directory, and mkdir creates only this single
		// level under it. An empty FileName returns the folder path with a trailing slash.
		File file = new File(ct.getFilesDir(), "tmp");
		if (!file.exists())
	        file.mkdir();
		if (!FileName.equals(""))
	    {
			return file.getAbsolutePath() + "/" + FileName;
	    }
	    else
	    {
	    	return file.getAbsolutePath() + "/";
	    }
    }
	
	public static String GetDecryptedFailOverPath(Context ct, String FileName)
    {
		// Same pattern as GetMLTmpFilePath, here for the failover folder. ClearCacheAndMLFolders
		// passes a folder of this name as an exception when it clears the tmp and playsong trees.
		File file = new File(ct.getFilesDir(), FailOverFolderName);
        if (!file.exists())
            file.mkdir();
        if (!FileName.equals(""))
	    {
		    return file.getAbsolutePath() + "/" + FileName;
	    }
	    else
	    {
	    	return file.getAbsolutePath() + "/";
	    }
    }
	
	public static String GetDecryptedPlaySongPath(Context ct, String FileName)
    {
		// Same pattern, for the playsong folder that ClearCacheAndMLFolders deletes.
		File file = new File(ct.getFilesDir(), PlaySongFolderName);
        if (!file.exists())
            file.mkdir();
        if (!FileName.equals(""))
	    {
		    return file.getAbsolutePath() + "/" + FileName;
	    }
	    else
	    {
	    	return file.getAbsolutePath() + "/";
	    }
    }
	
	public static long GetDirSize(File dir)
	{
	    long size = 0;
	    // Recursively sums file lengths in bytes; a missing directory counts as 0.
	    if (dir.exists())
	    {
		    File[] flist = dir.listFiles();
		    for (int i = 0; i < flist.length; i++)
		    {
		        if (flist[i].isDirectory())
		        {
		            size = size + GetDirSize(flist[i]);
		        }
		        else
		        {
		        	size = size + flist[i].length();
		        }
		    }
	    }
	    return size;
	}
	
	public static long sd_card_free()
	{  
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
	    // Both factors are widened to long before multiplying so the byte count of a large volume
	    // does not overflow int arithmetic. Only the primary external storage volume is measured.
	    long freeSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();  
	    return freeSpace;  
	}
	
	public static long GetTotalSizeInMB(long UsedDiskSpace)
	{
		// AllottedDiskSpace is read as whole gigabytes and converted to MB. With no value set, the
		// cap is 4096 MB.
		int ConvertedMB = 0;
		if (AllottedDiskSpace != null && !AllottedDiskSpace.equals(""))
		{
			ConvertedMB = (Integer.parseInt(AllottedDiskSpace)*1024);
		}
		else
			ConvertedMB = 4096;
		// The result is the smaller of the cap and what the disk could hold for this app, which is
		// free MB plus the MB it already uses. With a cap of 2048, 1500 MB free and 300 used, the
		// result is 1800; with 3000 MB free it is 2048.
		long MBAvail = sd_card_free()/(1024*1024);
		long DiskSpace = MBAvail + UsedDiskSpace;
		if (DiskSpace < ConvertedMB)
			return DiskSpace;
		else
			return ConvertedMB;
	}

    public static long GetUsedSizeInMB(Context ctx)
	{
		// Adds the media root tree, the private tmp folder and the cache directory. Each part is
		// truncated to whole MB separately, so a part under 1 MB adds nothing.
		long FolderSize = GetDirSize(GetFolderPath(ctx))/(1024*1024);
		long MLTmpSize = GettMLTmpSizeInMB(ctx);
		long CacheSize = 0L;
		File[] files = ctx.getCacheDir().listFiles();
		// Only the cache directory's direct children are counted, so a subfolder contributes its
		// own entry length rather than its contents.
		for (File file : files) {
			CacheSize += file.length();
		}
		return FolderSize + MLTmpSize + CacheSize/(1024*1024);
	}
    
	public static void AppLogEntry(Context context, String AppLogSource, String AppLogMessage)
	{
		// Delegates to the WriteAppLog singleton with its write action; this method writes nothing
		// itself.
		WriteAppLog appLog = WriteAppLog.getInstance();
		appLog.ReadWriteDeleteLog(WriteAppLog.LogActionWrite, context, AppLogSource, AppLogMessage);
	}
	
	
	public static long GettMLTmpSizeInMB(Context ctx)
	{
		long TotalSize = 0L;
		File tmpFolder = new File(GetMLTmpFilePath(ctx, ""));
		if (tmpFolder.isDirectory())
		{
			String[] ExistingDir = tmpFolder.list();
			if (ExistingDir != null)
			{
				// Sums only the top-level files in tmp. A total below 1 MB becomes 0 after the
				// integer division.
				for (int index = 0; index < ExistingDir.length; index ++)
				{
					File SongFile = new File(GetMLTmpFilePath(ctx, ExistingDir[index]));
					TotalSize += SongFile.length();
				}
			}
		}
		if (TotalSize > 0)
			TotalSize = TotalSize/(1024*1024);
		return TotalSize;
	}

	public static boolean CheckMLSongExist(Context ctx, String FileName)
	{
		boolean IsSongInTmp = false;
		File tmpFolder = new File(GetMLTmpFilePath(ctx, ""));
		if (tmpFolder.isDirectory())
		{
			String[] ExistingDir = tmpFolder.list();
			
			// The name must match exactly, including case.
			for (int index = 0; index < ExistingDir.length; index ++)
			{
				if (FileName.equals(ExistingDir[index]))
				{
					File SongFile = new File(GetMLTmpFilePath(ctx, ExistingDir[index]));
					IsSongInTmp = SongFile.exists();
					break;
				}
			}
		}
		return IsSongInTmp;
	}
	
	public static void ClearCacheAndMLFolders(Context ctx) 
	{
		Log.d("UmixDebug","ClearCacheAndMLFolders Start");
		try
		{
			// Both folders are deleted whole, including the folders themselves, and any folder
			// named failover inside them is passed as an exception. Errors are swallowed, so
			// callers always continue.
			File folder = new File(ctx.getFilesDir(), "tmp");
			if (folder.isDirectory())
			{
				deleteDir(folder, "," + FailOverFolderName + ",");
			}
			
			folder = new File(ctx.getFilesDir(), PlaySongFolderName);
			if (folder.isDirectory())
			{
				deleteDir(folder, "," + FailOverFolderName + ",");
			}
		}
		catch (Exception ex)
		{
			
		}
		Log.d("UmixDebug","ClearCacheAndMLFolders End");
	}
	
	public static boolean deleteDir(File dir, String Exceptions) 
	{
	    // Exceptions is a comma-wrapped name list such as ',failover,'. A listed directory is not
	    // emptied, so its own delete() succeeds only if it is already empty. Any false result
	    // stops the parent's loop and returns false up the tree. Plain files skip straight to
	    // delete().
	    if (dir != null && dir.isDirectory() && Exceptions.indexOf("," + dir.getName() + ",") < 0) 
	    {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	            boolean success = deleteDir(new File(dir, children[i]), Exceptions);
	            Log.d("UmixDebug","deleteDir: " + children[i] + " (" + success + ")");
	            
	            if (!success) 
	            {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	public static void ManualMakeConnectionMessage(String Message, boolean IsSummary)
	{
		// A summary message starts a new line, with no newline before the very first message,
		// while other messages start an indented line. Summary 'A', then detail 'b', then summary
		// 'C' give 'A\n\tb\nC'.
		UpdateMessage= UpdateMessage + (IsSummary ? (UpdateMessage.equals("") ? "" : "\n") : "\n\t")  + Message;
	}
	
	public static void LoadLocalParameterFiles(Context con)
    {
		// Depends on SerialNumber having been set by GetSerialNumber. Each line of the file goes
		// through ParseParameterFiles, so a later line for the same key overwrites an earlier one.
		String FilePath =  SerialNumber + ".param";
		String Paramfilename = GetInternalFilesPath(con, DownloadFolder) + "/" + FilePath;
		String[] txtContent = UmixMediaCryptography.ReadAllLines(Paramfilename);
		if (txtContent != null)
        {
            for (int index2=0; index2< txtContent.length; index2++)
            {
                String ItemString = txtContent[index2];
                ParseParameterFiles(con, ItemString, true);
            }
        }
    }
	
	public static ArrayList<DnldParameter> ParseDNLDFile(Context context)
	{
		// The .dnld file name comes from SerialNumber. When the file is missing, the list is
		// returned unchanged.
		String FilePath = GetInternalFilesPath(context, DownloadFolder) + SerialNumber + ".dnld";
		if (new File(FilePath).exists())
		{
            String[] txtContent = UmixMediaCryptography.ReadAllLines(FilePath);
            if (txtContent != null) 
            {
                for (int index2 = 0; index2 < txtContent.length; index2++) 
                {
                    // Lines are lower-cased first, so names and dates are stored in lower case;
                    // GetFileLastModifiedDate lower-cases its query to match.
                    String ItemString = txtContent[index2].toLowerCase();
                	// Because && binds tighter than ||, a line is kept when it is an .mp3 entry
                	// that does not start with 'msg_', or when it mentions t_albumart anywhere.
                	if(ItemString.indexOf(".mp3") > -1 &&!ItemString.startsWith("msg_") || ItemString.indexOf("t_albumart") > -1) 
                	{
                        DnldParameter DnldItem = new DnldParameter();
                        // The file name is the text before the first space, and the date is the
                        // text between the first and last double quotes. A line therefore needs
                        // both a space and a quoted date; without them substring throws.
                        DnldItem.FileName = ItemString.substring(0, ItemString.indexOf(" "));
                        DnldItem.ModifiedDate = ItemString.substring(ItemString.indexOf("\"") + 1, ItemString.lastIndexOf("\""));
                        // Entries are appended to the shared static list, so calling this again
                        // adds the same entries a second time.
                        DnldParameterList.add(DnldItem);
                	}
                }
            }
        }
		return DnldParameterList;
	}
	
	public static String GetFileLastModifiedDate(Context context, String FileName)
	{
		String ModifiedDate = "";
		// The .dnld file is parsed lazily, only while the cache is empty. A file with no entry
		// returns an empty string.
		if (DnldParameterList.size() == 0)
		{
			DnldParameterList = ParseDNLDFile(context);
		}
		for (int index = 0; index < DnldParameterList.size(); index++)
		{
			DnldParameter item = DnldParameterList.get(index);
			if (item != null && item.FileName.equals(FileName.toLowerCase()))
			{
				ModifiedDate = item.ModifiedDate;
				break;
			}
		}
		return ModifiedDate;
	}
	
	
	public static int AllowExecutionUnderDownloadWindow(Context context, boolean CalledFromLeft, long FailSyncTime)
	{
		// Decides whether a sync may run now and returns 0 (no), UpdateControlLeft or
		// AdvanceUpdateControlRight. With advanced control on, being inside an advanced window
		// yields the right-side code, provided 30 minutes have passed since the last additional
		// sync or a retry is due. Otherwise a left caller gets UpdateControlLeft and a right
		// caller falls back to the regular interval check. A left caller never receives 0.
		int AllowExecution = 0;
		Log.d("UmixDebug", "CheckRunningUnderDownloadWindow");
		int MaxIteration = 1;
        if (!AdvSyncInterval.equals(""))
        {
        	try
        	{
        		// Advanced windows repeat every AdvSyncInterval whole hours across a day, so
        		// '6.00' becomes 6 and gives 24/6 = 4 windows. An unparsable or zero interval
        		// falls back to a single window.
        		MaxIteration = 24/Integer.parseInt(AdvSyncInterval.replace(".00", ""));
        	}
        	catch (Exception ex)
        	{
        		MaxIteration = 1;
        	}
        }
		
		Log.d("UmixDebug", "DownloadManager: " + ApplyAdvUpdateControl);
		if (ApplyAdvUpdateControl.equals("1"))
        {
            long AdvAdditionalSyncExecutionTime = GetLongSharedPrefValue(context, UmixData.AdvAdditionalSyncExecutionTimeVar, 0);
            long CurrentTime = Calendar.getInstance().getTimeInMillis();
            final int AdditionalSyncTimeLimit = 30*60*1000; //Fixed wait after the last additional sync
            // AdvMaxDownloadTime must read like '30 minutes': the word and spaces are removed and
            // the number is converted to milliseconds. This parse sits outside the try, so a
            // non-numeric value throws out of this method.
            int DownloadTimeLimit = Integer.parseInt(UmixData.AdvMaxDownloadTime.replace("minutes", "").replace(" ", "")) * 60 * 1000;
            
            DateFormat localDateFormat = new SimpleDateFormat("HH:mm");
            try 
            {
            	Log.d("UmixDebug","AdvSyncTime: " + UmixData.AdvSyncTime);
                // Parsing 'HH:mm' gives that clock time on the format's reference day. The current
                // time is reduced the same way below, so only clock times are compared.
                Date SyncStartTime = localDateFormat.parse(UmixData.AdvSyncTime);
                Date SyncEndTime = null;
                for (int index = 0; index < MaxIteration; index++)
        		{
        			if (index > 0)
        			{
        				// With AdvSyncTime '02:00', interval '6.00' and '30 minutes', the windows
        				// are 02:00-02:30, 08:00-08:30, 14:00-14:30 and 20:00-20:30. At 08:10 the
        				// second window matches.
        				int Interval = Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", "").replace(" ", "")) * 60 * 60 * 1000;
        				SyncStartTime = new Date((SyncStartTime.getTime() + Interval));
        			}
        			SyncEndTime = new Date(SyncStartTime.getTime()+ DownloadTimeLimit);
        			Date CurrentTime2 = localDateFormat.parse(localDateFormat.format(new Date()));
        			Log.d("UmixDebug","SyncStartTime: "  + SyncStartTime.toString());
        			Log.d("UmixDebug","SyncEndTime: " + SyncEndTime.toString());
        			Log.d("UmixDebug","CurrentTime: " + CurrentTime2.toString());
        			if (CurrentTime2.getTime() >= SyncStartTime.getTime() && CurrentTime2.getTime() <= SyncEndTime.getTime())
        			{
        				Log.d("UmixDebug","AdvAdditionalSyncExecutionTime" + new Date(AdvAdditionalSyncExecutionTime).toString());
        				Log.d("UmixDebug","CurrentTimeLong" + new Date(CurrentTime).toString());
        				Log.d("UmixDebug","DownloadTimeLimit" + AdditionalSyncTimeLimit);
        				Log.d("UmixDebug","(AdvAdditionalSyncExecutionTime + DownloadTimeLimit)" + new Date(AdvAdditionalSyncExecutionTime + AdditionalSyncTimeLimit).toString());
        				// Inside a window the run is allowed when the last additional sync started
        				// more than 30 minutes ago, or when a failed sync is due a retry. A stored
        				// 0 means no additional sync has run yet, so the time check passes.
        				if (CurrentTime > (AdvAdditionalSyncExecutionTime + AdditionalSyncTimeLimit) || AllowExecutionDuetoPrevFailSync(FailSyncTime, false))
                        {
        					AllowExecution = AdvanceUpdateControlRight;
                        }
        			}
        		}
            }
            catch (ParseException ex)
            {
            	ex.printStackTrace();
            }
            if (AllowExecution == 0)
            {
            	if (CalledFromLeft)
            	{
            		AllowExecution = UpdateControlLeft;
            	}
            	else
            	{
            		// A right-side caller outside every advanced window still gets the regular
            		// sync check, but only once 30 minutes have passed since the last additional
            		// sync.
            		if (CurrentTime > (AdvAdditionalSyncExecutionTime + AdditionalSyncTimeLimit))
            		{
		                AllowExecution = AllowLeftExecutionUnderDownloadWindow(context, FailSyncTime, false);
            		}
            	}
            }
        }
        else
        {
        	if (CalledFromLeft)
        	{
        		AllowExecution = UpdateControlLeft;
        	}
        	else
        	{
	            // Passes CalledFromLeft as true, so a failed-sync retry is allowed only while the
	            // clock is inside a regular download window.
	            AllowExecution = AllowLeftExecutionUnderDownloadWindow(context, FailSyncTime, true);
        	}
        }
		// A left caller that still holds 0 at this point is given UpdateControlLeft.
		if (CalledFromLeft && AllowExecution == 0)
		{
			AllowExecution = UpdateControlLeft;
		}
		return AllowExecution;
	}
	
	private static boolean AllowExecutionDuetoPrevFailSync(long FailSyncTime, boolean CalledFromLeft)
    {
        boolean AllowExecution = false;
        // A failed sync may be retried once five minutes have passed since FailSyncTime: a failure
        // at T allows a retry from T+5 min. A FailSyncTime of 0 means no failure and never allows
        // a retry. Left callers must also be inside a regular download window.
        if (FailSyncTime > 0 && (!CalledFromLeft || (CalledFromLeft && IsUnderLeftDownloadWindow())))
        {
            long CurrentTime = Calendar.getInstance().getTimeInMillis();
            int MinimumInterval = 5 * 60 * 1000;

            if (CurrentTime >= FailSyncTime + MinimumInterval)
            {
            	AllowExecution = true;
            }
        }
        Log.d("UmixDebug","AllowExecutionDuetoPrevFailSync: _FailSyncTime: " + FailSyncTime + 
        		"--CalledFromLeft: " + CalledFromLeft + " (allow: " + AllowExecution + ")");
        return AllowExecution;
    }
	
	private static boolean IsUnderLeftDownloadWindow()
    {
        //Download windows start at UpdateTime and repeat every ConnectionInterval over the day
        boolean IsUnderDownloadWindow = false;

        // Regular windows start at UpdateTime and repeat every ConnectionInterval hours, and
        // 24/round(interval) windows cover one day, so '4' gives 6 windows. '0.50' rounds to 1,
        // which would give 24 half-hour steps covering only 12 hours, so it is set to 48 below.
        int dnValue = Math.round(Float.parseFloat(UmixData.ConnectionInterval));
        float ConnectionInterval = Float.parseFloat(UmixData.ConnectionInterval) * 60 * 60 * 1000;

        //ConnectionInterval Calculation
        int MaxIteration = 24 / dnValue;
        if (UmixData.ConnectionInterval.equals("0.50"))
        {
            MaxIteration = 48;
        }
        
        // DownloadTimeLimit, such as '20 minutes', sets each window's length. With UpdateTime
        // '01:00', interval '4' and 20 minutes, the windows run 01:00-01:20, 05:00-05:20 and so on
        // up to 21:00-21:20.
        int DownloadTimeLimit = Integer.parseInt(UmixData.DownloadTimeLimit.replace("minutes", "").replace(" ", "")) * 60 * 1000;
        
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try
        {
	        Date CurrentTime = format.parse(format.format(new Date()));
            Date SyncStartTime = format.parse(UmixData.UpdateTime);
            Date SyncEndTime = null;
            for (int index = 0; index < MaxIteration; index++)
            {
                if (index > 0)
                {
                    SyncStartTime = new Date((SyncStartTime.getTime() + Math.round(ConnectionInterval)));
                }
                SyncEndTime = new Date(SyncStartTime.getTime() + DownloadTimeLimit);
                // The loop does not stop at a match, and once the flag is set it stays true.
                if (CurrentTime.getTime() >= SyncStartTime.getTime() && CurrentTime.getTime() <= SyncEndTime.getTime())
                {
                    Log.d("UmixDebug", "Current Time is exist between download window....!!!");
                    IsUnderDownloadWindow = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return IsUnderDownloadWindow;
    }
	

    private static int AllowLeftExecutionUnderDownloadWindow(Context context, long FailSyncTime, boolean CalledFromLeft)
    {
        int AllowExecution = 0;
        long CurrentTime = Calendar.getInstance().getTimeInMillis();
        // A regular sync is allowed once ConnectionInterval hours have passed since the last
        // recorded sync start, or when a failed sync is due a retry.
        long LastSyncExecution = GetLongSharedPrefValue(context, UmixData.SyncLastExecutionVar, 0);

        long DownloadTimeLimit = 0;
        try
        {
            if (!UmixData.DownloadTimeLimit.equals(""))
            {
                DownloadTimeLimit = Integer.parseInt(UmixData.DownloadTimeLimit.replace("minutes", "").replace(" ", "")) * 60 * 1000;
            }
        }
        catch (Exception ex)
        {
            //This to handle error in parsing downloadtimelimit when 0 value is assigned
            UmixData.AppLogEntry(context, "DownloadManager", "DownloadTimeLimit:" + DownloadTimeLimit);
        }
        // An empty, zero or unparsable limit leaves 0, and the sync is then allowed without any
        // interval check.
        if (DownloadTimeLimit > 0)
        {
            // The interval is converted to milliseconds: '2' gives 7,200,000. With the last sync
            // 90 minutes ago the result is 0 unless the retry rule applies.
            int dnValue = (int) (Float.parseFloat(UmixData.ConnectionInterval) * 60 * 60 * 1000);

            if (CurrentTime > (dnValue + LastSyncExecution) ||
                    AllowExecutionDuetoPrevFailSync(FailSyncTime, CalledFromLeft))
            {
                AllowExecution = UpdateControlLeft;
            }
        }
        else
            AllowExecution = UpdateControlLeft;
        return AllowExecution;
    }

    public static boolean ExceedExecutionUnderDownloadWindow(Context context)
    {
        // Returns true when a running sync has gone past its allowed time and should stop. With no
        // DownloadTimeLimit configured it never reports an overrun.
        boolean OutOfDownloadWindow = false;

        if (!DownloadTimeLimit.equals(""))
        {
            // With advanced control on, the run counts as over unless the clock is inside an
            // advanced window and less than 30 minutes have passed since the last additional sync
            // started.
            OutOfDownloadWindow = true;
            
            int MaxIteration = 1;
            if (!AdvSyncInterval.equals(""))
            {
            	try
            	{
            		MaxIteration = 24/Integer.parseInt(AdvSyncInterval.replace(".00", ""));
            	}
            	catch (Exception ex)
            	{
            		MaxIteration = 1;
            	}
            }
            Log.d("UmixDebug", "ExceedExecutionUnderDownloadWindow-ApplyAdvUpdateControl: " + ApplyAdvUpdateControl + " - " + MaxIteration);
            Log.d("UmixDebug", "ExceedExecutionUnderDownloadWindow-AdvSyncTime: " + AdvSyncTime);
            if (ApplyAdvUpdateControl.equals("1"))
            {
            	long AdvAdditionalSyncExecutionTime = GetLongSharedPrefValue(context, UmixData.AdvAdditionalSyncExecutionTimeVar, 0);
                long CurrentTime = Calendar.getInstance().getTimeInMillis();
                final int AdditionalSyncTimeLimit = 30*60*1000; //Fixed wait after the last additional sync
                // This local int shadows the static String DownloadTimeLimit tested above; from
                // here on the name means AdvMaxDownloadTime in milliseconds.
                int DownloadTimeLimit = Integer.parseInt(UmixData.AdvMaxDownloadTime.replace("minutes", "").replace(" ", "")) * 60 * 1000;
                
                DateFormat localDateFormat = new SimpleDateFormat("HH:mm");
                try 
                {
                    Date SyncStartTime = localDateFormat.parse(UmixData.AdvSyncTime);
                    Date SyncEndTime = null;
                    for (int index = 0; index < MaxIteration; index++)
            		{
            			if (index > 0)
            			{
            				int Interval = Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", "").replace(" ", "")) * 60 * 60 * 1000;
            				SyncStartTime = new Date((SyncStartTime.getTime() + Interval));
            			}
            			SyncEndTime = new Date(SyncStartTime.getTime()+ DownloadTimeLimit);
            			Date CurrentTime2 = localDateFormat.parse(localDateFormat.format(new Date()));
            			Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-SyncStartTime: "  + SyncStartTime.toString());
            			Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-SyncEndTime: " + SyncEndTime.toString());
            			Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-CurrentTime: " + CurrentTime2.toString());
            			if (CurrentTime2.getTime() >= SyncStartTime.getTime() && CurrentTime2.getTime() <= SyncEndTime.getTime())
            			{
            				Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-CurrentTime.getTime()\t: " + CurrentTime);
            				// The cut-off is 30 minutes after the last additional sync start, not
            				// the window's end. For a sync started at 08:05 inside 08:00-08:30, at
            				// 08:20 the time is before 08:35, so the run is not over. Once the
            				// window closes at 08:30 the flag stays true.
            				long DownloadTimeLimitFromAdvSyncTime = AdvAdditionalSyncExecutionTime + AdditionalSyncTimeLimit;
            				long MaxDownloadTimeLimit = DownloadTimeLimitFromAdvSyncTime;
            				Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-SyncEndTime.getTime()\t: " + MaxDownloadTimeLimit + " - " + AdvAdditionalSyncExecutionTime + "-" + AdditionalSyncTimeLimit);
            				Log.d("UmixDebug","ExceedExecutionUnderDownloadWindow-OutOfDownloadWindow: " + OutOfDownloadWindow + " - " + (CurrentTime - MaxDownloadTimeLimit));
            				
            				
                            if (CurrentTime < MaxDownloadTimeLimit)
                            {
                            	OutOfDownloadWindow = false;
                            }
            			}
            		}
                } 
                catch (ParseException ex) 
                {
                	Log.d("UmixDebug", "Error: " + ex.getMessage());
                	ex.printStackTrace();
                }
            }
            else
            	OutOfDownloadWindow = ExceedLeftExecutionDownloadWindow(context);
        }
        return OutOfDownloadWindow;
    }
    
    private static boolean ExceedLeftExecutionDownloadWindow (Context context)
    {
    	boolean OutOfDownloadWindow = false;
        long CurrentTime = Calendar.getInstance().getTimeInMillis();

        // The literal key equals SyncLastExecutionVar, so this reads the same timestamp that
        // AllowLeftExecutionUnderDownloadWindow uses.
        long LastSyncExecution = GetLongSharedPrefValue(context, "SyncLastExecution", 0);
        long DownloadTimeLimit = 0;
        try
        {
            if (!UmixData.DownloadTimeLimit.equals(""))
            {
                DownloadTimeLimit = Integer.parseInt(UmixData.DownloadTimeLimit.replace("minutes", "").replace(" ", "")) * 60 * 1000;
            }
        }
        catch (Exception ex)
        {
        	//This to handle error in parsing downloadtimelimit when 0 value is assigned
            UmixData.AppLogEntry(context, "DownloadManager", "DownloadTimeLimit:" + DownloadTimeLimit);
        }
        if (DownloadTimeLimit > 0)
        {
            int dnValue = (int) (Float.parseFloat(UmixData.ConnectionInterval) * 60 * 60 * 1000);
            
            // The run is over once either the connection interval or the download time limit has
            // elapsed since the last sync start. With a 20-minute limit and a 2-hour interval, a
            // sync started at L is over from L+20 min. An empty or zero limit never reports an
            // overrun.
            if ( CurrentTime >= (dnValue + LastSyncExecution) || CurrentTime >= (LastSyncExecution + DownloadTimeLimit))
            {
            	OutOfDownloadWindow = true;
            }
        }
        return OutOfDownloadWindow;
    }
	
	
	public static boolean CheckToDownloadFile(Context context, String FileName)
    {
		// Returns true when the song is missing from the Mp3s folder, or when its .dnld date is at
		// least one whole day later than the local file's last-modified date.
		boolean AllowDownload = false;
		//When new song is available
		if (!new File(GetInternalFilesPath(context, Mp3Folder),  FileName).exists())
		{
			AllowDownload = true;
		}
		else
		{
			String FilePath = GetInternalFilesPath(context, Mp3Folder) + FileName;
			File file = new File(FilePath);
            // Both dates are cut to MM/dd/yyyy, so only whole days are compared. The .dnld date
            // may use '-' or '/' as separators.
            String SongModifiedDate = new SimpleDateFormat("MM/dd/yyyy").format(file.lastModified());
            String DnldFileModDate = GetFileLastModifiedDate(context, FileName);
            Log.d("UmixDebug","DnldFileModDate : " + DnldFileModDate);
            Log.d("UmixDebug", "FilePath : " + FilePath);
            Log.d("UmixDebug", "Before After Format: " + file.lastModified() + " - " + SongModifiedDate);
            if (!DnldFileModDate.equals("") && !SongModifiedDate.equals(""))
            {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                try
                {
                    Date DnFileDate = format.parse(DnldFileModDate.replace("-", "/"));
                    Date CFileDate = format.parse(SongModifiedDate);

                    // A .dnld date two days after the local file's date gives DateDiff 2 and a
                    // download; the same day gives 0 and no download. A song with no .dnld entry
                    // yields an empty date and is not downloaded again, and an unparsable date is
                    // ignored in the same way.
                    long DateDiff = (DnFileDate.getTime() - CFileDate.getTime()) /
                            (1000 * 60 * 60 * 24);
                    Log.d("UmixDebug","CheckToDownloadFile Diff : " + FileName + " (" + DateDiff + ")");

                    if(DateDiff > 0)
                    {
                        AllowDownload = true;
                    }
                }
                catch (ParseException ex)
                {

                }
            }
		}
		return AllowDownload;
	}
	
	public static boolean AllowUploadDownloadByUpdateControl(boolean DoNotConsiderControl, int CurrentUpdateControlRight, boolean IsAppUpdate, boolean IsTrafficUpdate)
	{
		boolean LocalAllowed = false;
		Log.d("DownloadManager",ApplyAdvUpdateControl + " - "+ DoNotConsiderControl + " - " + CurrentUpdateControlRight + " - " + IsAppUpdate + " - " + IsTrafficUpdate);
		// DoNotConsiderControl bypasses every rule, and with advanced control off everything is
		// allowed. With it on, the advanced right always allows. The left right allows an app
		// update unless RestrictAppUpdate is '1', and traffic unless RestrictAllTraffic is '1'. It
		// allows nothing when neither kind is flagged, and a right of 0 allows nothing.
		if (DoNotConsiderControl)
        {
            LocalAllowed = true;
        }
        else if (ApplyAdvUpdateControl.equals("1"))
        {
        	if (CurrentUpdateControlRight == UpdateControlLeft)
	        {
	            if (IsAppUpdate)
	            {
	                if (!RestrictAppUpdate.equals("1"))
	                    LocalAllowed = true;
	            }
	            else if (IsTrafficUpdate)
	            {
	                if (!RestrictAllTraffic.equals("1"))
	                    LocalAllowed = true;
	            }
	        }
	        else if (CurrentUpdateControlRight == AdvanceUpdateControlRight)
	            LocalAllowed = true;
        }
        else
            LocalAllowed = true;
		return LocalAllowed;
	}
	
	
    public static boolean CheckAllowDownload(Context ctx)
    {
    	// A quota of 1800 MB with 300 MB used leaves 1500, which is above LastAllowedMB (500), so
    	// a download may start. Exactly 500 MB left is refused.
    	long UsedMB = GetUsedSizeInMB(ctx);
        long MBAvail = GetTotalSizeInMB(UsedMB) - UsedMB;
        return MBAvail > UmixData.LastAllowedMB;
    }
	
	public static String GetAppVersionName(Context context)
	{
		try
		{
			// Returns an empty string when the package cannot be found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return "";
		}
	}
	
	//Reads the helper log and returns it encrypted, or empty when there is nothing to read
	public static synchronized String ReadHelperLog(Context ctx, String FileName)
	{
		// Synchronized on the class, so two threads cannot read and encrypt the log at once. Lines
		// are rejoined with '\n' and no trailing newline. A missing or unreadable file reads as
		// empty, and empty content returns '' without encrypting.
		File file = new File(GetInternalFilesPath(ctx, LogsFolder) + FileName);
		StringBuilder text = new StringBuilder();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			int LineCount = 0;
			while ((line = br.readLine()) != null)
			{
				if (LineCount > 0)
				{
					text.append("\n");
				}
				text.append(line);
				LineCount++;
			}
			br.close();
		}
		catch (IOException ex)
		{
			
		}
		if (!text.toString().equals(""))
		{
			return UmixMediaCryptography.EncryptInString(UniqueKeyForLogFiles, text.toString());
		}
		return "";
	}
	
	public static void ResetSyncExecutionVariables(Context ctx)
	{
		long SaveSharedPrefValueTemp = GetLongSharedPrefValue(ctx, AdvAdditionalSyncExecutionTimeVar, 0);
		long SaveSharedPrefValueTemp2 = GetLongSharedPrefValue(ctx, SyncLastExecutionVar, 0);
		long CurrentTime = Calendar.getInstance().getTimeInMillis();
		// A stored timestamp later than now, for example after the clock is set back, would keep
		// the elapsed-time checks in the window methods false. Resetting it to 0 lets them pass
		// again.
		if (SaveSharedPrefValueTemp > 0 && SaveSharedPrefValueTemp > CurrentTime)
		{
			SetLongSharedPrefValue(ctx, AdvAdditionalSyncExecutionTimeVar, 0);
		}
		if (SaveSharedPrefValueTemp2 > 0 && SaveSharedPrefValueTemp2 > CurrentTime)
		{
			SetLongSharedPrefValue(ctx, SyncLastExecutionVar, 0);
		}
	}
	
	public static String GetStringSharedPrefValue(Context context, String NameVal, String DefaultValue)
	{
		// Every preference helper here uses one private file named after
		// DatabaseHelper.DATABASE_NAME; mode 0 is MODE_PRIVATE.
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		return preferences.getString(NameVal, DefaultValue);
	}
	
	public static void SetStringSharedPrefValue(Context context, String NameVal, String Value)
	{
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(NameVal, Value);
		// commit() writes synchronously before returning, and its success result is not used.
		editor.commit();
	}
	
	public static boolean GetBooleanFlag(Context ctx, String NameVal, boolean DefaultValue)
	{
		boolean RetValue = DefaultValue;
		try
		{
			SharedPreferences preferences = ctx.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
			// A stored value of another type makes getBoolean throw ClassCastException, which is
			// caught and turned into the default.
			RetValue = preferences.getBoolean(NameVal, DefaultValue);
		}
		catch (Exception ex)
		{
			RetValue = DefaultValue;
		}
		return RetValue;
	}

	public static void setBooleanFlag(Context ctx, String NameVal, boolean Value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(NameVal, Value);
		editor.commit();
	}
	
	public static void SetLongSharedPrefValue(Context context, String NameVal, long Value)
	{
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(NameVal, Value);
		editor.commit();
	}

	public static void SetIntegerSharedPrefValue(Context context, String NameVal, int Value)
	{
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(NameVal, Value);
		editor.commit();
	}
	
	public static long GetLongSharedPrefValue(Context context, String NameVal, long DefaultValue)
	{
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		return preferences.getLong(NameVal, DefaultValue);
	}
	
	public static int GetIntegerSharedPrefValue(Context context, String NameVal, int DefaultValue)
	{
		SharedPreferences preferences = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
		return preferences.getInt(NameVal, DefaultValue);
	}
	
	public static String GetRandomUniqueKey(int length, int seedize)
	{  
	    char[] tab = "12ABC34DEFGHI56JKLMNOPQ78RSTUVWXYZ90".toCharArray();  
	  
	    byte[] buff = new byte[length];  
	    SecureRandom sr = new SecureRandom();  
	    sr.nextBytes(buff);  
	    sr.generateSeed(length);
	    StringBuilder sb = new StringBuilder(length);  
	    int index = -1;
	    for (int i = 0; i < length; i++)
	    {
	    	// Each character is chosen from the fixed table by taking a random byte modulo one
	    	// less than the table length; a negative remainder is made positive.
	    	index = buff[i] % (tab.length - 1);
	    	if (index <= 0)
	    	{
	    		index = -index;
	    	}
	        sb.append(tab[index]);
	    }  
	    return sb.toString();  
	}
	
	public static byte[] readFileToBytes(File f)
			throws IOException
			{
				// Allocates the whole file size at once and fills it with one read call. An empty
				// file returns an empty array, because a zero-length read returns 0, not -1.
				byte bytes[] = new byte[(int) f.length()];
				InputStream fis = null;
				try {
					fis = new FileInputStream(f);
					if (fis.read(bytes) == -1) {
						throw new IOException("EOF reached while trying to read the whole file");
					}
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}

				return bytes;
			}
	
	static public S3UInfo getS3Uinfo(Context ctx, String PlaylistName, String RequestedSongName, String CurrentLine)
	{
		// Returns null for an empty playlist name, a missing .s3u file or empty XML text.
		// Otherwise it returns a non-null S3UInfo, which keeps its default values when the song's
		// element is absent.
		if (PlaylistName.equals(""))
			return null;
		S3UInfo SongS3Data = null;
		// The song data file sits beside the playlist, with '.m3u' replaced by '.s3u'.
		String filename = GetInternalFilesPath(ctx, PlayListFolder) + "/" + PlaylistName.replace(".m3u", ".s3u");
		boolean exists = new File(filename).exists();
		if (exists)
		{
			// When CurrentLine is given it is used as the XML text, and the file is not read.
			String CurrentLine2 = CurrentLine;
			if (CurrentLine2 == null || CurrentLine2.equals(""))
			{
				CurrentLine2 = UmixMediaCryptography.ReadAllText(filename);
			}
			if(CurrentLine2.equals(""))
			{
				return null;
			}
 			SongS3Data = new S3UInfo();
			try
			{
				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				pullParserFactory.setNamespaceAware(true);
				XmlPullParser parser;
				parser = pullParserFactory.newPullParser();

				parser.setInput(new StringReader(CurrentLine2));
				parser.next();
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					switch (eventType) 
					{
						case XmlPullParser.START_TAG:
							// Song elements are named 's' plus the lower-cased file name without
							// '.mp3', so 'Track01.mp3' is looked up as <strack01>, compared
							// case-insensitively.
							if (parser.getName().toLowerCase().equals("s" + RequestedSongName.toLowerCase().replace(".mp3", ""))) 
							{
								// Reads up to five following tags and keeps the five known fields.
								// IsTrim is true only for the exact text 'Yes', and empty
								// positions leave StartPos and EndPos unchanged.
								for (int index = 0; index <= 4; index++)
								{
									if (parser.nextTag() == XmlPullParser.START_TAG)
									{
										if (parser.getName().toLowerCase().equals("albumart")) 
										{
											SongS3Data.AlbumArt = parser.nextText();
										}
										else if (parser.getName().toLowerCase().equals("ending")) 
										{
											SongS3Data.Ending = parser.nextText();
										}
										else if (parser.getName().toLowerCase().equals("istrim")) 
										{
											if ("Yes".equals(parser.nextText()))
											{
												SongS3Data.IsTrim = true;
											}
											else
											{
												SongS3Data.IsTrim = false;
											}
										}
										else if (parser.getName().toLowerCase().equals("startpos")) 
										{
											String nText = parser.nextText();
											if (!nText.equals(""))
											{
												SongS3Data.StartPos = Integer.parseInt(nText);
											}
										}
										else if (parser.getName().toLowerCase().equals("endpos")) 
										{
											String nText = parser.nextText();
											if (!nText.equals(""))
											{
												SongS3Data.EndPos = Integer.parseInt(nText);
											}
										}
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
					}
					//Generate new tag for processing
					eventType = parser.next();
				}
			}
			catch (XmlPullParserException ex)
			{
	        	// Parse errors are logged, and the partly filled object is still returned.
	        	UmixData.AppLogEntry(ctx, "getS3Uinfo", "XmlPullParserException 1:" + ex.getMessage());
			}
			catch (IOException ex)
			{
				UmixData.AppLogEntry(ctx, "getS3Uinfo", "IOException 2:" + ex.getMessage());
			}
		}
		return SongS3Data;
	}
	
	static public int GetTotalSeconds(Context ctx, String FileName)
	{
		int RetValue = 0;
		try
		{
			if (new File(GetInternalFilesPath(ctx,  Mp3Folder) + FileName).exists())
			{
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try {
				mmr.setDataSource(GetInternalFilesPath(ctx,  Mp3Folder) + FileName);
				// The duration metadata is in milliseconds and is truncated to whole seconds, so
				// 215900 gives 215. A missing file or any failure returns 0, and the retriever is
				// released in finally even when parsing fails.
				long duration = Long.parseLong( mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				RetValue = (int) (duration/1000);
				} finally {
				mmr.release();
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		return RetValue;
	}
	
	//Copy database to SD card 
	static public boolean copyDBToSDRoutine(Context context) 
    {
    	Log.d("UmixDebug","copyDBToSDRoutine");
        // Overwrites any file of the same name in the app's own folder on external storage, which
        // other apps cannot read. Returns false at the first failing step.
        String oldPath = context.getExternalFilesDir(null).getAbsolutePath();
        // The source is the app's database file, and the destination is a file of the same name in
        // the app's external files folder.
        final File source = new File(DatabaseHelper.DB_PATH,DatabaseHelper.DATABASE_NAME);
        final File destination = new File(oldPath,DatabaseHelper.DATABASE_NAME);
        
        //Open your local db as the input stream
        InputStream myInput;
        try 
        {
            myInput = new FileInputStream(source);
        } catch (FileNotFoundException e) {
        	Log.d("UmixDebug","Catch:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        //Open the empty db as the output stream
        OutputStream myOutput;
        try 
        {
            myOutput = new FileOutputStream(destination);
        } catch (FileNotFoundException e) {
        	Log.d("UmixDebug","Catch:" + e.getMessage());
            e.printStackTrace();
            try { myInput.close(); } catch (IOException ignored) {}
            return false;
        }
        // transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        try 
        {
            // Copies in 1024-byte chunks until read reports no more data. Each failure path closes
            // whatever was opened and returns false.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
        	Log.d("UmixDebug","Catch:" + e.getMessage());
            e.printStackTrace();
            try { myInput.close(); myOutput.close(); } catch (IOException ignored) {}
            return false;
        }
        //Close the streams
        try {
            myInput.close();
            myOutput.close();
        } catch (IOException e) 
        {
        	Log.d("UmixDebug","Catch:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
