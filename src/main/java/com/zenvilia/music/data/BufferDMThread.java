/*
 * Keeps one playback channel's media cache filled and trimmed from its downloaded schedule (.evt)
 * file. StartBufferDMThread is the blocking entry point. It waits for FlagToStartBufferThread,
 * then runs ValidateM3UDatabase, which deletes cached streaming songs that neither channel needs
 * soon. It then runs CollectDownloadM3UMP3, which reads up to seven day blocks from today's
 * "#MM-dd-yyyy" header, turns timed playlist commands into seconds of demand per playlist, and
 * downloads songs from each .m3u until that demand is covered. A per-playlist resume pointer
 * (DownloadedPointerList, backed by stored PlayListPointer records) and the shared StopThread flag
 * tie these walks together; every loop polls StopThread so StopLastProcess can end a run. When
 * free space falls to a limit, DiskManagement and DeleteOldData remove songs and playlists outside
 * the coming schedule.
 */
package com.zenvilia.music.data;

import android.content.Context;
import android.util.Log;

import com.zenvilia.music.BackgroundService;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BufferDMThread {
    public static final String TAG = "BufferDMThread";
    /**
     * Holds the schedule entries of one day block. ProcessOneDayPlaylists clears it,
     * CollectPlayListForDay fills it, and AdjustPlayListWithTime and GetPreviousTime read it.
     */
    private List<M3UInfo> ObjM3UInfoList = new ArrayList<>();
    private Context mContext = null;
    private DatabaseHelper dbHelper = null;
    /**
     * Names downloaded during the current run. DownloadMp3 skips any name already here, so a song
     * listed in several playlists is fetched at most once per run; StartBufferDMThread clears it
     * before each collection.
     */
    private ArrayList<String> DownloadedList = new ArrayList<>();
    /**
     * In-memory resume points, keyed by playlist name alone, not by channel.
     * GetLastDownloadedMp3Song checks this list before the database, so it is cleared whenever a
     * walk for another channel or purpose must start from the stored pointers.
     */
    private List<DownloadPointer> DownloadedPointerList = new ArrayList<>();
    private String ChannelName = "";
    /**
     * True while the body of StartBufferDMThread runs. StopLastProcess polls it to know when a
     * cancelled run has finished.
     */
    public volatile boolean ThreadRunning = false;
    /**
     * Loaded lazily by DeleteOldData from the "FailoverPlaylist" param attribute.
     * DownloadFromEncryptedURL compares downloaded .m3u names against it, and it stays empty until
     * DeleteOldData has run once.
     */
    private String FailoverPlaylistName = "";
    /**
     * Cooperative cancel flag that every loop and download chunk checks. StopLastProcess sets it;
     * StartBufferDMThread clears it at both start and end. DownloadMp3ForPlaylist also sets it
     * when a scheduled playlist file is missing, which ends the whole run.
     */
    private volatile boolean StopThread = false;
    /**
     * Result codes returned by the download methods: 0 success, 1 failure, 2 nothing to download,
     * -1 stopped or offline, and -2 when the other channel is already fetching the same file.
     */
    private int SuccessValue = 0;
    private int FailedValue = 1;
    private int NoNeedDownload = 2;
    private int IntruptedValue = -1;
    private int DownloadInProcess = -2;
    /**
     * Counts songs that were downloaded or found not to need downloading in the non-streaming
     * branch of DownloadMp3. Only songs reached with a non-empty playlist name are counted;
     * channel A reports the total after collection.
     */
    private int Mp3DownloadedCounter = 0;
    /**
     * Makes sure the "Mp3s are being downloaded." message is shown at most once per run;
     * StartBufferDMThread sets it back to true.
     */
    private boolean WriteMp3DownloadStartMsg = true;
    /**
     * File name that DownloadFromEncryptedURL handles specially: it skips setDoInput/setDoOutput,
     * and an empty body without Last-Modified is not treated as a failure.
     */
    private String TestConnectionFName = "testconnection.html";
    /**
     * Chosen in the constructor from the channel name. For a name that is neither channel A nor B
     * it stays empty, so the schedule path becomes just the serial number.
     */
    private String EvtExtension = "";
    private String AEvtExtension = "_A.evt";
    private String BEvtExtension = "_B.evt";
    private boolean SuccessSync = true;
    /**
     * Budget in seconds for type-1 songs during CollectDownloadM3UMP3. It is set from the
     * streaming size at the start of each collection and lowered by each type-1 song's length;
     * once it reaches 0 or below, further type-1 songs are skipped.
     */
    private long ZoneStreamingSizeInSecondsForDownload = 0;
    /**
     * Name of the file this instance is writing right now, or "" when idle. The other channel's
     * instance reads it so the two never fetch the same file at once.
     */
    public String CurrentDownloadingSong = "";
    /**
     * Age in whole days at which DeleteOldData deletes a playlist file and its .s3u companion.
     */
    public int ElapsedDaysCounter = 60;
    /**
     * Per-channel type-1 budgets in seconds used by ValidateM3UDatabase and ValidatePlayListSongs.
     * Both are reset to the same starting value on each validation.
     */
    private long ZoneAStreamingSizeInSeconds = 0;
    private long ZoneBStreamingSizeInSeconds = 0;
    /**
     * StartBufferDMThread sets this false and then blocks until it becomes true: set from outside,
     * or set by the loop itself on a stop request or a lost connection.
     */
    public boolean FlagToStartBufferThread = false;
    public long LastExecutionTime = 0;
    /**
     * Set once a type-1 download is refused for allowance or storage size. Later type-1 songs are
     * then skipped without another size check until the next run clears it.
     */
    private boolean DBFullForThisSession = false;
    /**
     * Re-entry guard so that DiskManagement runs at most one pass at a time within this instance.
     */
    private boolean DiskMgCalled = false;

    /**
     * Takes the service context, which must be a BackgroundService because later code casts it to
     * reach the other channel's instance and the main download manager.
     */
    public BufferDMThread(Context context, DatabaseHelper dbHelper, String channelName) {
        mContext = context;
        ChannelName = channelName;
        ThreadRunning = false;
        StopThread = false;
        DBFullForThisSession = false;
        this.dbHelper = dbHelper;
        Log.d(TAG + ChannelName, TAG + " Constructor Called");
        // The extension picks which schedule file, <serial>_A.evt or <serial>_B.evt, this instance
        // downloads for.
        if (ChannelName.equals(UmixData.ChannelAName)) {
            EvtExtension = AEvtExtension;
        } else if (ChannelName.equals(UmixData.ChannelBName)) {
            EvtExtension = BEvtExtension;
        }
    }

    /**
     * Blocks the caller until the running pass notices StopThread and clears ThreadRunning. The
     * check repeats once per second. After 60 seconds it forces ThreadRunning to false and asks
     * the service to stop that channel's thread; the loop then ends on its next check.
     */
    public void StopLastProcess(String fromProcess) {
        Log.d(TAG + ChannelName, fromProcess + " - StopLastProcess...(" + ThreadRunning + ")");
        long stopLastProcess = Calendar.getInstance().getTimeInMillis();
        StopThread = true;
        while (ThreadRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "Exception:" + e.getMessage());
            }

            // The limit is 1000 * 60 = 60000 ms measured from entry, so the caller waits at most
            // about 61 seconds.
            if (Calendar.getInstance().getTimeInMillis() >= (stopLastProcess + (1000 * 60))) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "ThreadRunning set false manually: " + ChannelName);
                ThreadRunning = false;
                if (ChannelName.equals(UmixData.ChannelAName)) {
                    ((BackgroundService) mContext).StopChannelAThreadForceFully();
                } else if (ChannelName.equals(UmixData.ChannelBName)) {
                    ((BackgroundService) mContext).StopChannelBThreadForceFully();
                }
            }
        }
    }

    /**
     * Runs a whole buffering pass on the calling thread and returns when it is done. If a pass is
     * already running, the call only logs and clears StopThread. DownloadMP3 turns on the channel
     * A user messages and is passed down to every playlist download.
     */
    public void StartBufferDMThread(Boolean DownloadMP3) {
        Log.d(TAG + ChannelName, "StartBufferDMThread called: " + DownloadMP3);
        StopThread = false;
        UmixData.AppLogEntry(mContext, "StartBufferDMThread-" + ChannelName, ThreadRunning + "-" + FlagToStartBufferThread + "-" + DownloadMP3);
        // Every piece of per-run state is reset before waiting, so a pass never sees counters or
        // flags left over from the previous one.
        if (!ThreadRunning) {
            LastExecutionTime = Calendar.getInstance().getTimeInMillis();
            ThreadRunning = true;
            SuccessSync = true;
            CurrentDownloadingSong = "";
            DBFullForThisSession = false;
            //for buffer thread manage
            FlagToStartBufferThread = false;
            // Waits in one-second steps. Setting the flag from outside starts the work; a stop
            // request or a lost connection also ends the wait, and the checks below then decide
            // whether anything runs.
            while (!FlagToStartBufferThread) {
                Log.d(TAG + ChannelName, "FlagToStartBufferThread: " + FlagToStartBufferThread + " - " + ThreadRunning);
                if (StopThread) {
                    FlagToStartBufferThread = true;
                }

                if (!UmixData.CheckInternetConnection(mContext)) {
                    FlagToStartBufferThread = true;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    UmixData.AppLogEntry(mContext, "StartBufferDMThread", "Exception:" + e.getMessage());
                }
            }
            //end
            FlagToStartBufferThread = false;

            //channelB start after 5 sec
            if (ChannelName.equals(UmixData.ChannelBName)) {
                // secToWait counts down once per second from 5. A stop or a lost connection sets
                // it to 0, so the loop ends after that iteration's sleep.
                int secToWait = 5;
                while (secToWait > 0) {
                    Log.d(TAG + ChannelName, "wait 5 seconds");
                    if (StopThread) {
                        secToWait = 0;
                    }
                    if(!UmixData.CheckInternetConnection(mContext)){
                        secToWait = 0;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    secToWait--;
                }
            }
            //end
            Log.d(TAG + ChannelName, "Next Process.....");
            // Connectivity is checked again after the waits because it may have changed while
            // blocked.
            boolean InternetExist = UmixData.CheckInternetConnection(mContext);

            UmixData.AppLogEntry(mContext, "StartBufferDMThread",
                    "InternetExist:" + InternetExist + " - UpdateTime:" + UmixData.UpdateTime);

            // Work proceeds only when online, when the main download manager's last sync
            // succeeded, and when this channel's schedule has a header for today
            // (PlayerConfigured).
            if (InternetExist && (((BackgroundService) mContext).DownloadManagerMain.SuccessSync) && (PlayerConfigured())) {
                Log.d(TAG + ChannelName, TAG + " start...Channel(" + ChannelName + ")");

                // An empty UpdateTime skips both validation and download. Validation runs first
                // and uses the resume pointers; the lists are cleared afterwards so the download
                // walk starts from stored pointers and an empty download list.
                if (!UmixData.UpdateTime.equals("")) {
                    ValidateM3UDatabase();
                    DownloadedPointerList.clear();
                    ObjM3UInfoList.clear();
                    DownloadedList.clear();
                    Mp3DownloadedCounter = 0;
                    WriteMp3DownloadStartMsg = true;
                    CollectDownloadM3UMP3(DownloadMP3);
                    // Result messages are shown only for channel A, only when mp3 download was
                    // asked for, and only when the pass was not stopped or cut off.
                    if (DownloadMP3 && ChannelName.equals(UmixData.ChannelAName) && ThreadRunning && !StopThread && UmixData.CheckInternetConnection(mContext)) {
                        if (Mp3DownloadedCounter == 0) {
                            UmixData.ManualMakeConnectionMessage("All mp3 files are already downloaded.", false);
                            UmixData.ManualMakeConnectionMessage("No new mp3 files are required.", false);
                        }
                        if (Mp3DownloadedCounter > 0) {
                            UmixData.ManualMakeConnectionMessage("" + Mp3DownloadedCounter + " mp3 are downloaded.", false);
                        }
                    }
                }
                if (DownloadMP3 && ChannelName.equals(UmixData.ChannelAName) && ThreadRunning && !StopThread && SuccessSync) {
                    if (UmixData.CheckInternetConnection(mContext)) {
                        UmixData.ManualMakeConnectionMessage("Sync Completed Successfully!", false);
                    } else {
                        UmixData.ManualMakeConnectionMessage("Internet Connection Failed.", true);
                    }
                }
                Log.d(TAG + ChannelName, TAG + " end...");
            }
            // Cleared on every path through the block, including when the gate above fails, so
            // StopLastProcess stops waiting.
            ThreadRunning = false;
            CurrentDownloadingSong = "";
        }

        UmixData.AppLogEntry(mContext, "StartBufferDMThread-" + ChannelName, "End");
        // Clearing here means a stop request that arrived during this pass does not cancel the
        // next one.
        StopThread = false;
    }

    /**
     * Returns true only if this channel's schedule file exists, can be read, and holds a line
     * exactly equal to "#" plus today's date in MM-dd-yyyy form. Channel names other than A and B
     * give an empty file name, and the file check then runs against the download folder path
     * itself.
     */
    private boolean PlayerConfigured() {
        boolean rtnBool = false;

        String EvtFile = "";
        if (ChannelName.equals(UmixData.ChannelAName)) {
            EvtFile = UmixData.SerialNumber + AEvtExtension;
        } else if (ChannelName.equals(UmixData.ChannelBName)) {
            EvtFile = UmixData.SerialNumber + BEvtExtension;
        }

        String downloadedEvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFile;

        File objEvtFile = new File(downloadedEvtFilePath);
        if (objEvtFile.exists()) {
            String PlayerInformationStr = "";
            String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                    UmixData.DownloadFolder) + "/" + EvtFile);

            if (lines != null) {
                // Today's date is formatted in the device's default time zone, so the header that
                // matches changes at local midnight.
                String currentDateForm = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
                for (int i = 0; i < lines.length; i++) {
                    PlayerInformationStr = lines[i];
                    if (PlayerInformationStr.equals(currentDateForm)) {
                        rtnBool = true;
                    }
                }
            }
        }
        return rtnBool;
    }

    /**
     * Downloads a single song. The caller passes the song type as songSize and the playlist file
     * name as lastMp3Name. recentFlag is true only for today's day block, and then free space is
     * checked first, which may delete old data before downloading.
     */
    private void DownloadMp3(boolean recentFlag, String mp3songName, String lastMp3Name, long songSize, boolean DownloadMP3) {
        Log.d("BufferDMThread", "DownloadMp3: " + mp3songName + "(" + lastMp3Name + ") - " + songSize + "(today : " + recentFlag + ")");

        if (recentFlag) {
            DiskManagement();
        }

        Log.d(TAG + ChannelName, "CRCBufferDMThread: SongName: " + mp3songName + "(" + lastMp3Name + ")SongType : " + songSize);
        if (StopThread) {
            return;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return;
        }

        // A song already fetched during this run is skipped, even when it appears in several
        // playlists.
        if(CheckExistInList(mp3songName,DownloadedList))
        {
            return;
        }

        if (WriteMp3DownloadStartMsg && DownloadMP3 && ChannelName.equals(UmixData.ChannelAName)) {
            WriteMp3DownloadStartMsg = false;
            UmixData.ManualMakeConnectionMessage("Mp3s are being downloaded.", false);
        }

        // Type 1 songs go to the encrypted temporary store, but only while downloads are allowed
        // and the store is below its size limit. Any other type goes to the mp3 folder.
        if (songSize == 1) {
            //check local file size is increase then given size
            if (UmixData.CheckAllowDownload(mContext) && !DBFullForThisSession && !IsDBSizeFull()) {
                String url = GetSongURL(mp3songName);
                int rtnBool = DownloadEncryptedMLSong(url, mp3songName, lastMp3Name);

                Log.d(TAG + ChannelName, "CRCBufferDMThread: rtnBool: " + rtnBool + " (Success=0;Fail=1)");
                DownloadAlbumArt(rtnBool, lastMp3Name, mp3songName, "");
            } else {
                // After one refusal, every later type-1 song in this run is skipped without
                // another size query.
                DBFullForThisSession = true;
            }
        } else {
            if (UmixData.CheckAllowDownload(mContext)) {
                String url = GetSongURL(mp3songName);
                // NoNeedDownload is the default, so when CheckToDownloadFile declines the file,
                // the counter and album art steps below still treat the song as present.
                int rtnBool = NoNeedDownload;

                if (UmixData.CheckToDownloadFile(mContext, mp3songName)) {
                    rtnBool = DownloadFromEncryptedURL(url, UmixData.Mp3Folder, mp3songName, false, lastMp3Name);
                }

                Log.d(TAG + ChannelName, "CRCBufferDMThread: rtnBool: " + rtnBool);

                if (rtnBool == SuccessValue || rtnBool == FailedValue || rtnBool == NoNeedDownload) {
                    // Only success or no-need, with a non-empty playlist name, counts toward
                    // Mp3DownloadedCounter and triggers the album art lookup.
                    if (!lastMp3Name.equals("") && ((rtnBool == SuccessValue) || (rtnBool == NoNeedDownload))) {
                        Mp3DownloadedCounter++;
                        DownloadAlbumArt(rtnBool, lastMp3Name, mp3songName, "");
                    }
                    if ((rtnBool == FailedValue) && (DownloadMP3 && ChannelName.equals(UmixData.ChannelAName))) {
                        UmixData.ManualMakeConnectionMessage("Mp3 download error from the server.", false);
                    }
                }
            }
        }
    }

    /**
     * Compares the temporary store size in MB with the limit. The limit comes from StreamingSize,
     * or AdvStreamingSize when ApplyAdvUpdateControl is "1", and defaults to 100 when empty. It is
     * doubled when zone B's player is configured. Example: "150" with zone B configured gives 300,
     * so a 300 MB store counts as full. A non-numeric size throws NumberFormatException to the
     * caller.
     */
    private boolean IsDBSizeFull() {
        boolean rtnBool = false;
        long dbSize = UmixData.GettMLTmpSizeInMB(mContext);

        String MB = UmixData.StreamingSize;

        if (UmixData.ApplyAdvUpdateControl.equals("1")) {
            MB = UmixData.AdvStreamingSize;
        }

        int mb = 100;
        if (!MB.equals("")) {
            mb = Integer.parseInt(MB);
        }

        if (((BackgroundService) mContext).PlayerManagerZoneB.IsPlayerConfigured == 1) {
            mb = 2 * mb;
        }

        if (dbSize >= mb) {
            rtnBool = true;
        }

        return rtnBool;
    }


    /**
     * Fetches a song's cover image when ShowAlbumArt is "1" and the song itself was downloaded or
     * already present. The image name comes from the S3U info for the playlist and song. It is
     * downloaded into the mp3 folder, and on success it is recorded as the song's thumbnail in
     * SongAttributes. The rtnBool parameter is then reused for the image result.
     */
    private void DownloadAlbumArt(int rtnBool, String lastMp3Name, String mp3songName, String s3uFilePath) {
        if (UmixData.ShowAlbumArt.equals("1") && ((rtnBool == SuccessValue) || (rtnBool == NoNeedDownload))) {
            S3UInfo objS3UInfo = UmixData.getS3Uinfo(mContext, lastMp3Name, mp3songName, s3uFilePath);

            if ((objS3UInfo.AlbumArt != null) && !objS3UInfo.AlbumArt.equals("")) {
                if (UmixData.CheckToDownloadFile(mContext, objS3UInfo.AlbumArt)) {
                    // Only the text before the first dot is used, so "cover.jpg" becomes
                    // "Songs_Images\cover" with ".jpg" passed separately to GenerateHardURL.
                    String url2 = UmixMediaCryptography.GenerateHardURL(".jpg", "Songs_Images\\" + objS3UInfo.AlbumArt.split("\\.")[0]);
                    rtnBool = DownloadFromEncryptedURL(url2, UmixData.Mp3Folder, objS3UInfo.AlbumArt, false, lastMp3Name);

                    if (rtnBool == SuccessValue) {
                        SongAttributes objSongAttributes = new SongAttributes();
                        objSongAttributes.SongName = mp3songName;
                        objSongAttributes.ThumbnailName = objS3UInfo.AlbumArt;
                        dbHelper.SongAttributes_InsertUpdate(objSongAttributes);
                    }
                }
            }
        }
    }

    /**
     * Builds the encrypted song URL from the name before its first dot. Names starting with "Msg_"
     * use folder "Master"; all others use "EMaster". Example: "Track1.mp3" gives the path
     * "EMaster\Track1" with extension ".mp3".
     */
    private String GetSongURL(String mp3songName) {
        String url = "";

        String mp3SongNameWithOutExt = mp3songName.split("\\.")[0];
        String ServerName = "";

        if (!mp3songName.startsWith("Msg_")) {
            ServerName = "E";
        }

        ServerName = ServerName + "Master";

        String FETUploadFolder = "";

        FETUploadFolder = ServerName;
        url = UmixMediaCryptography.GenerateHardURL(".mp3", FETUploadFolder + "\\" + mp3SongNameWithOutExt);

        return url;
    }

    /**
     * Scans backwards from the entry just before EvtIndex and returns the first non-empty
     * DateTime. It returns "" when none exists, for example at index 0. Callers use the result as
     * the start of the interval that ends at entry EvtIndex's own time.
     */
    private String GetValidatePreviousTime(int EvtIndex, List<ValidateM3UInfo> ObjValidateM3UInfoList) {
        String date = "";
        for (int i = EvtIndex - 1; i >= 0; i--) {
            if (ObjValidateM3UInfoList.get(i) != null) {
                if (!ObjValidateM3UInfoList.get(i).DateTime.equals("")) {
                    date = ObjValidateM3UInfoList.get(i).DateTime;
                    break;
                }
            }
        }
        return date;
    }

    /**
     * Same backward search as GetValidatePreviousTime, but over the current day block held in
     * ObjM3UInfoList.
     */
    private String GetPreviousTime(int EvtIndex) {
        String date = "";
        for (int i = EvtIndex - 1; i >= 0; i--) {
            if (ObjM3UInfoList.get(i) != null) {
                if (!ObjM3UInfoList.get(i).DateTime.equals("")) {
                    date = ObjM3UInfoList.get(i).DateTime;
                    break;
                }
            }
        }
        return date;
    }

    /**
     * Stores the resume point for a playlist. Every entry with that playlist name is updated, and
     * a new one is added only when none matched. The key has no channel part, so pointers for A
     * and B overwrite each other unless the list is cleared between channels.
     */
    private void SetLastDownloadedMp3Song(String m3uName, String lastMp3Name) {
        boolean rtnBool = false;

        for (int i = 0; i < DownloadedPointerList.size(); i++) {
            if (DownloadedPointerList.get(i).PlayList.equals(m3uName)) {
                DownloadedPointerList.get(i).LastDownloadedSong = lastMp3Name;
                rtnBool = true;
            }
        }

        if (!rtnBool) {
            DownloadPointer objPointer = new DownloadPointer();
            objPointer.PlayList = m3uName;
            objPointer.LastDownloadedSong = lastMp3Name;
            DownloadedPointerList.add(objPointer);
        }
    }

    /**
     * The in-memory pointer wins regardless of CName. Otherwise the stored PlayListPointer for
     * playlist and channel is used, with single quotes escaped because both names go into a quoted
     * filter string. An empty result makes callers start from the top of the playlist.
     */
    private String GetLastDownloadedMp3Song(String m3uName,String CName) {
        for (int i = 0; i < DownloadedPointerList.size(); i++) {
            if (DownloadedPointerList.get(i).PlayList.equals(m3uName)) {
                return DownloadedPointerList.get(i).LastDownloadedSong;
            }
        }

        m3uName = dbHelper.EscapSingleQuote(m3uName);
        CName = dbHelper.EscapSingleQuote(CName);
        PlayListPointer playListPointer = dbHelper.PlayListPointer_FetchSingleRecord("PlayList='" + m3uName + "' and ChannelName='" + CName + "'");
        if (playListPointer != null) {
            return playListPointer.SongName;
        }
        return "";
    }

    /**
     * Sets the type-1 budget and then walks today's and the following day blocks of this channel's
     * schedule. Each block downloads its playlists through ProcessOneDayPlaylists. Returns early
     * on stop or lost connection, including in the middle of the scan.
     */
    private void CollectDownloadM3UMP3(boolean DownloadMp3Check) {
        if (StopThread) {
            return;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return;
        }

        Log.d(TAG + ChannelName, "CollectDownloadM3UMP3 Start");

        String StreamingSize = UmixData.StreamingSize;

        if (UmixData.ApplyAdvUpdateControl.equals("1")) {
            StreamingSize = UmixData.AdvStreamingSize;
        }

        int mb = 200;

        if (!StreamingSize.equals("")) {
            mb = Integer.parseInt(StreamingSize);
        }

        // Example with the default: 200 * 1.45 = 290, truncated to int, then 290 * 60 = 17400
        // seconds of type-1 budget.
        mb = ((int) (mb * 1.45));
        long seconds = mb * 60L;

        ZoneStreamingSizeInSecondsForDownload = seconds;

        String downloadedEvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + EvtExtension;
        File objEvtFile = new File(downloadedEvtFilePath);

        Log.d(TAG + ChannelName, "EvtFile: " + objEvtFile.exists() + ": " + downloadedEvtFilePath);

        String PlayerInformationStr = "";

        // Counts today as day 1, so at most seven day blocks are processed.
        int MAX_DAY_COUNTER = 7;

        if (objEvtFile.exists()) {
            String EvtFile = UmixData.SerialNumber + EvtExtension;
            String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                    UmixData.DownloadFolder) + "/" + EvtFile);

            if (lines != null) {
                String currentDateForm = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());

                boolean DownloadM3UBool = true;
                int DayCounter = 0;
                int LineIndex = 0;

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        return;
                    }
                    if(!UmixData.CheckInternetConnection(mContext)){
                        return;
                    }
                    PlayerInformationStr = lines[i];

                    // A "Pause "b"" line seen before or on today's header line still lets today
                    // run, but stops the following days from being processed.
                    if (PlayerInformationStr.indexOf("Pause \"b\"") > -1) {
                        DownloadM3UBool = false;
                    }

                    if (PlayerInformationStr.equals(currentDateForm)) {
                        // Returns the index of the next day header, or 0 when "#End" is reached or
                        // the run is stopped, and that value drives the loop below.
                        LineIndex = ProcessOneDayPlaylists(i, lines, DownloadMp3Check, true);
                        DayCounter = 1;
                        break;
                    }
                }


                if (DownloadM3UBool) {
                    Log.d(TAG + ChannelName, "DayCounter: " + DayCounter + " -" + LineIndex);
                    if (StopThread) {
                        return;
                    }
                    // process the following days while the schedule continues
                    while (LineIndex > 0 && (DayCounter < MAX_DAY_COUNTER)) {
                        // Each call continues from the header index the previous call returned. A
                        // return of 0 (end of schedule, "#End", stop or offline) ends the loop.
                        // Example: headers for today and 9 more days give 7 blocks in total.
                        LineIndex = ProcessOneDayPlaylists(LineIndex, lines, DownloadMp3Check, false);
                        DayCounter++;
                    }
                }
            }
        }
        Log.d(TAG + ChannelName, "CollectDownloadM3UMP3 End");
    }

    /**
     * Handles one day block. It reads the block's commands, converts them to seconds of demand per
     * playlist, and downloads each playlist whose name does not start with "Msg_". The extra-song
     * count is whole hours of demand, at least 1. It returns the line index for the next day
     * block, or 0 to stop.
     */
    private int ProcessOneDayPlaylists(int LineIndex, String[] lines,
                                       boolean DownloadMp3Check,boolean isToday) {
        Log.d("BufferDMThread" + ChannelName, "ProcessOneDayPlaylists...(" + LineIndex + ")");
        ObjM3UInfoList.clear();

        // The index returned by CollectPlayListForDay is the caller's next starting point, so it
        // is kept before any early return.
        LineIndex = CollectPlayListForDay(LineIndex, lines);
        if (StopThread) {
            return 0;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return 0;
        }

        ArrayList<M3UInfoShort> ObjM3UInfoShortList = AdjustPlayListWithTime(isToday);

        for (int i = 0; i < ObjM3UInfoShortList.size(); i++) {
            if (!ObjM3UInfoShortList.get(i).PlayList.startsWith("Msg_")) {
                DownloadMp3ForPlaylist(ObjM3UInfoShortList.get(i), true, DownloadMp3Check,
                        isToday, GetDownloadExtraSongCount(ObjM3UInfoShortList.get(i).DownloadRequiredSeconds));
            }
        }
        ObjM3UInfoShortList.clear();
        return LineIndex;
    }

    /**
     * Reads lines after the header at LineIndex until the next "#" line and returns that line's
     * index, or 0 for a line starting with "#End". Wait-until lines add a time-only entry;
     * play-from-list lines add a playlist with its time; other lines are ignored. If the file ends
     * first, it returns the last line read.
     */
    private int CollectPlayListForDay(int LineIndex, String[] lines) {
        String content = "";
        int lastIndex = 0;
        for (int i = LineIndex + 1; i < lines.length; i++) {
            if (StopThread) {
                break;
            }

            content = lines[i];

            // "#End" must be tested before the general "#" case, otherwise it would be treated as
            // the start of another day.
            if (content.startsWith("#End")) {
                return 0;
            }

            if (content.startsWith("#")) {
                return i;
            }

            if (content.indexOf(UmixData.CommandWaitUntill) > -1) {
                M3UInfo objM3UInfo = new M3UInfo();
                objM3UInfo.PlayList = "";
                objM3UInfo.DateTime = GetLineWaitUntilTime(content);
                objM3UInfo.CommandName = UmixData.CommandWaitUntill;
                ObjM3UInfoList.add(objM3UInfo);
            } else if (content.indexOf(UmixData.CommandPlayFromList) > -1) {
                M3UInfo objM3UInfo = new M3UInfo();
                objM3UInfo.PlayList = GetLineM3UName(content);
                objM3UInfo.DateTime = GetLineM3UTime(content);
                objM3UInfo.CommandName = UmixData.CommandPlayFromList;
                ObjM3UInfoList.add(objM3UInfo);
            }
            lastIndex = i;
        }
        return lastIndex;
    }

    /**
     * Turns the day's timed entries into seconds per playlist. Each play-from-list entry covers
     * the span from the nearest earlier time, or midnight, up to its own time. Consecutive entries
     * for the same playlist are merged, and spans that are zero or negative are dropped.
     */
    private ArrayList<M3UInfoShort> AdjustPlayListWithTime(boolean isToday) {
        Log.d("UMix", "AdjustPlayListWithTime...!!!");
        ArrayList<M3UInfoShort> ObjM3UInfoShortList = new ArrayList<>();
        long Diff = 0;
        String DateTime = "";
        String previousPlayList="";

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        Date d3 = null;

        for (int i = 0; i < ObjM3UInfoList.size(); i++) {
            if (StopThread) {
                break;
            }

            if (ObjM3UInfoList.get(i).CommandName.equals(UmixData.CommandWaitUntill)) {
                if (i > 0) {
                    DateTime = ObjM3UInfoList.get(i).DateTime;
                }
            } else if (ObjM3UInfoList.get(i).CommandName.equals(UmixData.CommandPlayFromList)) {
                String playList = ObjM3UInfoList.get(i).PlayList;

                // The interval start is the nearest earlier entry that has a time, whether a
                // wait-until or the previous playlist's end time, so the value set in the
                // wait-until branch is replaced here.
                DateTime = GetPreviousTime(i);

                if (DateTime.equals("")) {
                    DateTime = "00:00:00";
                }

                try {
                    d1 = sdf.parse(DateTime);
                    d2 = sdf.parse(ObjM3UInfoList.get(i).DateTime);
                    //for get current time
                    sdf = new SimpleDateFormat("HH:mm:ss");
                    // The current time is formatted and parsed back through "HH:mm:ss" so that it
                    // shares the same base date as d1 and d2, and subtraction gives a pure
                    // time-of-day difference.
                    d3 = sdf.parse(sdf.format(new Date()));

                    // For today, a span that has already started counts only from now. Example:
                    // start 08:00:00, end 10:00:00. At 09:00 it gives 10:00-09:00 = 3600 seconds;
                    // at 07:00 it gives 7200. Once 10:00 has passed, the result is negative and
                    // the entry is dropped.
                    if (isToday) {
                        long Diff1 = d1.getTime() - d3.getTime();
                        if (Diff1 < 0) {
                            Diff = (d2.getTime() - d3.getTime()) / 1000;
                        } else {
                            Diff = (d2.getTime() - d1.getTime()) / 1000;
                        }
                    } else {
                        Diff = (d2.getTime() - d1.getTime()) / 1000;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    UmixData.AppLogEntry(mContext, "CollectDownloadMP3Files", "ParseException 1:" + e.getMessage());
                    // An unparsable time gives 0, so that entry adds no demand.
                    Diff = 0;
                }

                Log.d("UMix","Download Diff:" + Diff);

                if (Diff > 0) {
                    boolean SetGroup = false;

                    // Merges with the last list element only when the previous play-from-list
                    // entry named the same playlist. Example: A 08-10, A 10-12 becomes A with
                    // 14400 seconds. previousPlayList is updated even for dropped entries, so a
                    // dropped A followed by A still merges.
                    if ( (!previousPlayList.equals("")) && previousPlayList.equals(playList)
                            && ObjM3UInfoShortList.size() > 0 ) {
                        if(ObjM3UInfoShortList.get(ObjM3UInfoShortList.size() - 1).PlayList.equals(playList)) {
                            ObjM3UInfoShortList.get(ObjM3UInfoShortList.size() - 1).DownloadRequiredSeconds = ObjM3UInfoShortList.get(ObjM3UInfoShortList.size() - 1).DownloadRequiredSeconds + Diff;
                            SetGroup = true;
                        }
                    }

                    if (!SetGroup) {
                        M3UInfoShort ObjM3UInfoShort = new M3UInfoShort();
                        ObjM3UInfoShort.PlayList = playList;
                        ObjM3UInfoShort.DownloadRequiredSeconds = Diff;
                        ObjM3UInfoShortList.add(ObjM3UInfoShort);
                    }
                }
                previousPlayList = playList;
            } else if (ObjM3UInfoList.get(i).CommandName.equals(UmixData.CommandPlayMp3)) {
                // A play-mp3 entry adds its playlist once with zero seconds of demand; a later
                // entry with the same name does not add it again.
                String playList = ObjM3UInfoList.get(i).PlayList;

                boolean SetGroup=false;

                for(int k=0;k<ObjM3UInfoShortList.size();k++){
                    if(ObjM3UInfoShortList.get(k).PlayList.equals(playList)){
                        SetGroup=true;
                    }
                }

                if(!SetGroup) {
                    M3UInfoShort ObjM3UInfoShort = new M3UInfoShort();
                    ObjM3UInfoShort.PlayList = playList;
                    ObjM3UInfoShort.DownloadRequiredSeconds = 0;
                    ObjM3UInfoShortList.add(ObjM3UInfoShort);
                }
            }
        }

        return ObjM3UInfoShortList;
    }

    /**
     * Downloads songs from a playlist, starting after its resume pointer. It subtracts each song's
     * length from the demand, then takes firstCountSong extra songs once the demand is covered,
     * and saves the stopping song as the new pointer. If the file ends with demand left, it clears
     * the pointer and makes one more pass from the top (FirstTime false). A missing playlist file
     * sets StopThread.
     */
    private void DownloadMp3ForPlaylist(
            M3UInfoShort objM3UInfoShort, boolean FirstTime, boolean DownloadMP3,
            boolean today, long firstCountSong) {

        if(objM3UInfoShort.DownloadRequiredSeconds>0)
        {
            Log.d(TAG+ ChannelName, "DownloadMp3ForPlaylist: " + objM3UInfoShort.PlayList + " - " + objM3UInfoShort.DownloadRequiredSeconds+"-"+firstCountSong);
        }

        boolean StreamingSizeCompleted = true;

        // When the shared type-1 budget is already spent, type-1 songs are skipped, but their
        // lengths still reduce this playlist's demand.
        if (ZoneStreamingSizeInSecondsForDownload <= 0) {
            StreamingSizeCompleted = false;
        }

        if (StopThread) {
            return;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return;
        }

        boolean RetriveM3USongs = false;

        String lastMp3Name = GetLastDownloadedMp3Song(objM3UInfoShort.PlayList,ChannelName);

        Log.d(TAG + ChannelName, "PlayList Lastmp3Song GET: " + lastMp3Name);

        String M3UFileName = objM3UInfoShort.PlayList;
        long DownloadRequiredSeconds = objM3UInfoShort.DownloadRequiredSeconds;

        String M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + M3UFileName;
        File objFile = new File(M3UFilePath);

        Log.d(TAG + ChannelName, M3UFileName + " exist: " + objFile.exists());
        if (objFile.exists()) {
            // Without a pointer, songs are taken from the first mp3 line; otherwise collection
            // starts after the line equal to the pointer.
            if (lastMp3Name.equals("")) {
                RetriveM3USongs = true;
            } else {
                RetriveM3USongs = false;
            }

            String S3UFileName = M3UFileName.replace(".m3u", ".s3u");
            UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext,
                    UmixData.PlayListFolder) + "/" + S3UFileName);

            String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                    UmixData.PlayListFolder) + "/" + M3UFileName);

            if (lines != null) {
                String content = "";
                // last #EXTINF line, describes the following mp3 entry
                String PreviousLineContent = "";

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        return;
                    }

                    if(!UmixData.CheckInternetConnection(mContext)){
                        return;
                    }

                    content = lines[i];
                    Log.d(TAG, "ZoneStreamingSizeInSecondsForDownload: " + ZoneStreamingSizeInSecondsForDownload);

                    if (ZoneStreamingSizeInSecondsForDownload <= 0) {
                        StreamingSizeCompleted = false;
                    }

                    // Checked before each line, so the song that pushed the counts to zero is
                    // kept. Example: demand 3600 with one extra song and 1800-second songs gives
                    // song1 (1800 left), song2 (0 left), then song3 as the extra. The pointer is
                    // saved at song3 on the next line.
                    if (firstCountSong <= 0 && DownloadRequiredSeconds <= 0) {
                        SetLastDownloadedMp3Song(objM3UInfoShort.PlayList, lastMp3Name);
                        return;
                    }

                    // Matching compares the whole raw line with the pointer. The pointer has
                    // trailing whitespace removed, so a raw line ending in spaces never matches.
                    if (content.equals(lastMp3Name)) {
                        RetriveM3USongs = true;
                    } else {
                        if (content.indexOf("#EXTINF") > -1) {
                            PreviousLineContent = content;
                        }

                        // Only non-comment, non-empty lines ending in ".mp3" count as songs. Their
                        // length and type come from the most recent #EXTINF line.
                        if (RetriveM3USongs && !content.startsWith("#") && !content.equals("") && content.endsWith(".mp3")) {
                            if (DownloadRequiredSeconds <= 0) {
                                firstCountSong--;
                            }
                            lastMp3Name = content;
                            //Remove Blank spaces in end
                            lastMp3Name = lastMp3Name.replaceFirst("\\s+$", "");

                            // Parsing expects the #EXTINF line to follow the form
                            // "#EXTINF:<seconds>|<type>, ...". For example "#EXTINF:215|1, Title"
                            // gives 215 seconds and type 1. A song line with no such preceding
                            // line makes substring or parseInt throw.
                            int seconds = Integer.parseInt(GetLineMP3Seconds(PreviousLineContent));
                            int songType = GetSongType(PreviousLineContent);

                            // Type 0 songs are always considered; type 1 only while the budget
                            // lasts, and the budget shrinks before the download is attempted.
                            if ((songType == 0) || ((songType == 1) && (StreamingSizeCompleted))) {

                                if (songType == 1) {
                                    ZoneStreamingSizeInSecondsForDownload = ZoneStreamingSizeInSecondsForDownload - seconds;
                                }

                                // The country filter and an existence check both run before
                                // DownloadMp3, so present files cost no network request.
                                if (UmixData.CheckAllowToDownloadByCountry(PreviousLineContent)) {
                                    if (!SongExist(songType, lastMp3Name)) {
                                        DownloadMp3(today, lastMp3Name, M3UFileName, songType, DownloadMP3);
                                    }
                                }
                            }

                            // Demand shrinks for every song past the pointer, whether or not it
                            // was downloaded, skipped or filtered.
                            DownloadRequiredSeconds = DownloadRequiredSeconds - seconds;
                        }
                    }
                }

                // One pass from the top covers a playlist shorter than the demand. FirstTime is
                // false on that pass, so at most one pass follows the first.
                if (FirstTime && (DownloadRequiredSeconds > 0 || firstCountSong>0)) {
                    SetLastDownloadedMp3Song(objM3UInfoShort.PlayList, "");
                    objM3UInfoShort.DownloadRequiredSeconds = DownloadRequiredSeconds;
                    DownloadMp3ForPlaylist(objM3UInfoShort, false, DownloadMP3, today,firstCountSong);
                }

            }     //  if (lines != null)
        } else {
            // A scheduled playlist missing on disk stops the whole run, because the flag is
            // checked by every caller up the chain.
            StopThread = true;
        }
    }

    /**
     * Type 0 songs exist when the file is in the mp3 folder; type 1 songs are checked through
     * CheckMLSongExist. Any other type returns false, so a download is attempted.
     */
    private boolean SongExist(int songType, String lastMp3Name) {
        if (songType == 0) {
            File objFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), lastMp3Name);
            if (objFile.exists()) {
                return true;
            }
        } else if (songType == 1) {
            return UmixData.CheckMLSongExist(mContext, lastMp3Name);
        }

        return false;
    }

    /**
     * Reads the text between the first "|" and the first ", " of the #EXTINF line; empty text
     * gives type 0. A non-numeric value throws NumberFormatException.
     */
    private int GetSongType(String PreviousLineContent) {
        String temp = PreviousLineContent.substring(PreviousLineContent.indexOf("|") + 1,
                PreviousLineContent.indexOf(", "));

        int songType = 0;

        if (temp.equals("")) {
            songType = 0;
        } else {
            songType = Integer.parseInt(temp);
        }
        return songType;
    }

    /**
     * Returns the text between "#EXTINF:" (8 characters) and the first "|", which the callers
     * parse as whole seconds.
     */
    private String GetLineMP3Seconds(String PreviousLineContent) {
        return PreviousLineContent.substring(PreviousLineContent.indexOf("#EXTINF:") + 8,
                PreviousLineContent.indexOf("|"));
    }

    /**
     * Returns the text between the first and last double quote. Example: a wait-until line ending
     * in "08:00:00" (quoted) gives 08:00:00.
     */
    private String GetLineWaitUntilTime(String content) {
        String DateTime = "";

        int startIndex = content.indexOf("\"") + 1;
        int lastIndex = content.lastIndexOf("\"");
        DateTime = content.substring(startIndex, lastIndex);

        return DateTime;
    }

    private String GetLineMp3Name(String content) {
        String name = "";

        int startIndex = content.indexOf("\"") + 1;
        int lastIndex = content.lastIndexOf("\"");
        name = content.substring(startIndex, lastIndex);

        return name;
    }

    /**
     * Cuts the line just after the last `m3u"`, then takes the text between the first and last
     * quote of that prefix. Example: <command> "Morning.m3u" "10:00:00" gives Morning.m3u.
     */
    private String GetLineM3UName(String content) {
        String name = "";

        name = content.substring(0, content.lastIndexOf("m3u\"") + 4);

        int startIndex = name.indexOf("\"") + 1;
        int lastIndex = name.lastIndexOf("\"");
        name = name.substring(startIndex, lastIndex);

        return name;
    }

    private String GetLineM3UTime(String content) {
        String time = "";

        // Takes the part from after the last `m3u"` up to and including the final quote, then
        // strips the quotes. Example: for the line above this gives 10:00:00.
        time = content.substring(content.lastIndexOf("m3u\"") + 4, content.lastIndexOf("\"") + 1);
        int startIndex = time.indexOf("\"") + 1;
        int lastIndex = time.lastIndexOf("\"");
        time = time.substring(startIndex, lastIndex);

        return time;
    }

    /**
     * Linear search with String.equals; a null list returns false.
     */
    private boolean CheckExistInList(String songName, ArrayList<String> list)
    {
        if(list!=null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(songName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads a type-1 song into the encrypted temporary store. It returns -1 when stopped,
     * offline, or when the other channel is fetching the same name. The file is downloaded only on
     * HTTP 200 with a non-empty Last-Modified and a non-zero Content-Length; otherwise it returns
     * NoNeedDownload. mContext must be a BackgroundService, because the other channel's instance
     * is read from it.
     */
    public int DownloadEncryptedMLSong(String encryptedURL, String FileName, String lastMp3Name) {
        if (StopThread) {
            return IntruptedValue;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return IntruptedValue;
        }

        String OtherCurrentDownloadingSong = "";
        if (ChannelName.equals(UmixData.ChannelAName)) {
            OtherCurrentDownloadingSong = ((BackgroundService) mContext).BufferDMThreadB.CurrentDownloadingSong;
        } else {
            OtherCurrentDownloadingSong = ((BackgroundService) mContext).BufferDMThreadA.CurrentDownloadingSong;
        }

        if (!OtherCurrentDownloadingSong.equals("")) {
            if (OtherCurrentDownloadingSong.equals(FileName)) {
                return IntruptedValue;
            }
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        int rtnBool = FailedValue;
        try {

            URL url = new URL(encryptedURL);
            connection = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 10 s per read. A timeout throws and ends in FailedValue through
            // the catch below.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.connect();

            int response = connection.getResponseCode();
            if (response == 200) {
                String LastModifiedTime;
                String ContentLength = "";
                boolean DownloadFile = false;
                LastModifiedTime = connection.getHeaderField("Last-Modified");
                Log.d(TAG + ChannelName, "lastModified = " + LastModifiedTime + "(" + FileName + "-" + lastMp3Name + ")");
                if ((LastModifiedTime != null) && (!LastModifiedTime.equals(""))) {
                    SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m:s a");
                    ContentLength = connection.getHeaderField("Content-Length");
                    // A non-numeric Content-Length throws NumberFormatException, which the outer
                    // catch turns into FailedValue.
                    if ((ContentLength != null) && (Long.parseLong(ContentLength) != 0)) {
                        DownloadFile = true;
                    }
                    Log.d(TAG + ChannelName, "ContentLength = " + ContentLength);
                }
                Log.d(TAG + ChannelName, "DownloadFile = " + DownloadFile);
                if (DownloadFile) {
                    // The name is published before streaming starts, so the other channel's check
                    // sees it for the whole transfer.
                    CurrentDownloadingSong = FileName;
                    //connect
                    is = connection.getInputStream();

                    // Data goes to a "temp"-prefixed file and is renamed to the final name only
                    // after the stream ends. ValidateM3UDatabase's cleanup leaves "temp" files
                    // alone, and a later attempt overwrites the file because FileOutputStream
                    // truncates it.
                    String Filename = "temp" + FileName;
                    String TempFilePath = UmixData.GetMLTmpFilePath(mContext, FileName);
                    String TempMp3FilePath = UmixData.GetMLTmpFilePath(mContext, Filename);

                    File objFile = new File(TempFilePath);
                    File objFileTemp = new File(TempMp3FilePath);

                    //Create Output stream
                    os = new FileOutputStream(objFileTemp);

                    byte[] buffer = new byte[4096];
                    int len = 0;
                    // StopThread is checked after every 4096-byte read, so a stop takes effect
                    // within one chunk.
                    while ((len = is.read(buffer)) != -1) {
                        if (!StopThread) {
                            //writein file
                            os.write(buffer, 0, len);
                        } else {
                            CurrentDownloadingSong = "";
                            rtnBool = IntruptedValue;
                            ClearConnectionObjects(connection, is, os);
                            return rtnBool;
                        }
                    }

                    // The result is SuccessValue once the stream has been fully read. Only the
                    // DownloadedList entry and the success log depend on the rename.
                    boolean rtnBolll = objFileTemp.renameTo(objFile);
                    CurrentDownloadingSong = "";
                    if (rtnBolll) {
                        DownloadedList.add(FileName);

                        UmixData.AppLogEntry(mContext, "DownloadEncryptedMLSong",
                                "SUCCESS:Downloaded " + FileName + "[" + lastMp3Name + "]");
                    }

                    rtnBool = SuccessValue;
                } else {
                    rtnBool = NoNeedDownload;
                }

            } else {
                rtnBool = FailedValue;
            }

        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "DownloadEncryptedMLSong", "Exception:" + e.getMessage());
            rtnBool = FailedValue;
        } finally {
            ClearConnectionObjects(connection, is, os);
        }
        return rtnBool;
    }

    /**
     * Flushes and closes the output, then closes the input; an IOException from either is logged.
     * The disconnect sits outside the try, so it runs even when closing fails. Null arguments are
     * skipped.
     */
    private void ClearConnectionObjects(HttpURLConnection connectionObj, InputStream isObj, OutputStream osObj) {
        try{
            if (osObj != null) {
                osObj.flush();
                osObj.close();
            }
            if (isObj != null) {
                isObj.close();
            }
        }
        catch(IOException e)
        {
            UmixData.AppLogEntry(mContext, "DownloadEncryptedMLSong", "Exceptionignored :" + e.getMessage());
        }
        if (connectionObj != null) {
            connectionObj.disconnect();
        }
    }

    /**
     * Downloads a file into CutURLFolder through a temporary copy in TempFolder. It compares the
     * server's Last-Modified with the local file's time, and Content-Length with the local size,
     * to decide whether to download. IsMinAppUpdating forces a download whenever the server
     * answers 200. Returns -2 while the other channel holds the same name, and -1 when stopped or
     * offline.
     */
    public int DownloadFromEncryptedURL
            (String encryptedURL, String CutURLFolder, String FileName,
             boolean IsMinAppUpdating, String lastMp3Name) {

        Log.d(TAG + ChannelName, "DownloadFromEncryptedURL called");

        if (StopThread) {
            return IntruptedValue;
        }

        if (!UmixData.CheckInternetConnection(mContext)) {
            return IntruptedValue;
        }

        // lower-cased name, only used for extension checks
        String LowerFileName = FileName.toLowerCase();

        String OtherCurrentDownloadingSong = "";
        if (ChannelName.equals(UmixData.ChannelAName)) {
            OtherCurrentDownloadingSong = ((BackgroundService) mContext).BufferDMThreadB.CurrentDownloadingSong;
        } else {
            OtherCurrentDownloadingSong = ((BackgroundService) mContext).BufferDMThreadA.CurrentDownloadingSong;
        }

        if (!OtherCurrentDownloadingSong.equals("")) {
            if (OtherCurrentDownloadingSong.equals(FileName)) {
                return DownloadInProcess;
            }
        }

        String Filename = "temp" + FileName;
        String TempFilePath = UmixData.GetInternalFilesPath(mContext, CutURLFolder) + FileName;
        String TempMp3FilePath = UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder) + Filename;

        File objFolder = new File(UmixData.GetInternalFilesPath(mContext, CutURLFolder));

        // When the target folder does not exist, only ".param" files switch to the paths from
        // GetOnlyInternalFilePath; other names keep the original paths.
        if (!objFolder.exists()) {
            if (LowerFileName.lastIndexOf(".param") > -1) {
                TempFilePath = UmixData.GetOnlyInternalFilePath(CutURLFolder) + FileName;
                TempMp3FilePath = UmixData.GetOnlyInternalFilePath(UmixData.TempFolder) + Filename;
            }
        }

        File objFile = new File(TempFilePath);
        File objFileTemp = new File(TempMp3FilePath);

        // Any leftover temporary copy from an earlier attempt is removed before writing a new one.
        if (objFileTemp.exists()) {
            objFileTemp.delete();
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        String LocalLastModifiedTime = "";
        String LastModifiedTime = "";
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m:s a");
        Date ServerLastModifiedDate = null;
        long LocalLastModified = 0;
        long ServerLastModified = 0;
        String ContentLength = "";
        int rtnBool = FailedValue;

        try {
            //connect
            Log.d(TAG + ChannelName, "Path: " + FileName);
            URL url = new URL(encryptedURL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            if (!FileName.equals(TestConnectionFName)) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }
            connection.connect();

            int response = connection.getResponseCode();
            if (response == 200) {
                boolean DownloadFile = false;
                LastModifiedTime = connection.getHeaderField("Last-Modified");
                // With Last-Modified present, a missing local file always downloads. An existing
                // file downloads when the server time is later, or when the times say "not newer"
                // but the sizes differ.
                if ((LastModifiedTime != null) && (!LastModifiedTime.equals(""))) {
                    //check time in ms of server
                    if (objFile.exists()) {
                        LocalLastModified = objFile.lastModified();
                        try {
                            // convert an HTTP date header to the local date format
                            if (LastModifiedTime.indexOf(" GMT") > -1) {
                                Date newDate;
                                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss");
                                newDate = format.parse(LastModifiedTime);

                                format = new SimpleDateFormat("M/d/yyyy h:m:s a");
                                LastModifiedTime = format.format(newDate);
                            }

                            ServerLastModifiedDate = formatter.parse(LastModifiedTime);
                            ServerLastModified = ServerLastModifiedDate.getTime();
                            // The local time goes through the same format, which drops
                            // milliseconds, and is then shifted by cvtToGmt. The server time is
                            // not shifted.
                            LocalLastModifiedTime = formatter.format(LocalLastModified);

                            LocalLastModified = cvtToGmt(formatter.parse(LocalLastModifiedTime)).getTime();
                        } catch (ParseException e) {
                            UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL"
                                    , "ParseException:" + e.getMessage() + " - " + LocalLastModified + " - " + LocalLastModifiedTime);
                        }

                        if (ServerLastModified <= LocalLastModified) {
                            if ((LowerFileName.lastIndexOf(".param") > -1) ||
                                    (LowerFileName.lastIndexOf(".evt") > -1) ||
                                    (LowerFileName.lastIndexOf(".dnld") > -1) ||
                                    (LowerFileName.lastIndexOf(".vevt") > -1) ||
                                    (LowerFileName.lastIndexOf(".vdnld") > -1)
                            ) {

                                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext,
                                        "UPDT", "Update Routine", "SUCCESS:" + FileName + " File not newer");
                            }

                            ContentLength = connection.getHeaderField("Content-Length");
                            // Example: local file 5000 bytes, header 5200 gives a download; equal
                            // sizes give NoNeedDownload. A missing header also gives no download.
                            if ((ContentLength != null) && (Long.parseLong(ContentLength) != objFile.length())) {
                                DownloadFile = true;
                            }
                        } else {
                            DownloadFile = true;
                        }
                    } else {
                        DownloadFile = true;
                    }
                } else {
                    // Without Last-Modified, a "Msg_" file downloads only when absent. Other
                    // files, unless forced or the test file, fail when the response stream reports
                    // no available bytes; otherwise nothing is downloaded.
                    if (FileName.startsWith("Msg_")) {
                        if (objFile.exists()) {
                            DownloadFile = false;
                        } else {
                            DownloadFile = true;
                        }
                    } else if (!IsMinAppUpdating && !FileName.equals(TestConnectionFName) && connection.getInputStream().available() == 0) {
                        ClearConnectionObjects(connection, is, os);
                        rtnBool = FailedValue;
                        return rtnBool;
                    } else {
                        DownloadFile = false;
                    }
                }
                // The forced path reaches here even when the checks above decided not to download,
                // as long as the server answered 200.
                if ((DownloadFile) || (IsMinAppUpdating)) {
                    CurrentDownloadingSong = FileName;
                    Log.d(TAG + ChannelName, "CRCBufferDMThread: " + FileName + " (" + lastMp3Name + ") downloading...!!!");
                    //connect
                    is = connection.getInputStream();

                    //Create Output stream
                    os = new FileOutputStream(objFileTemp);
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        if (!StopThread) {
                            os.write(buffer, 0, len);
                        } else {
                            CurrentDownloadingSong = "";
                            rtnBool = IntruptedValue;
                            ClearConnectionObjects(connection, is, os);
                            return rtnBool;
                        }
                    }

                    boolean rtnBolll = objFileTemp.renameTo(objFile);

                    CurrentDownloadingSong = "";
                    if (rtnBolll) {
                        // Only mp3 names join DownloadedList, which DownloadMp3 uses to skip
                        // repeats within the run.
                        if (LowerFileName.lastIndexOf(".mp3") > -1) {
                            DownloadedList.add(FileName);
                        }

                        if(LowerFileName.lastIndexOf(".m3u") > -1 ||
                        LowerFileName.lastIndexOf(".s3u") > -1 ||
                        LowerFileName.lastIndexOf(".mp3") > -1 ||
                        LowerFileName.lastIndexOf(".jpg") > -1){
                            WriteDownloadLog(FileName,lastMp3Name);

                            //m3u downloaded management
                            if(LowerFileName.lastIndexOf(".m3u") > -1) {
                                PlayListPointer objPlayListPointer = new PlayListPointer();
                                objPlayListPointer.PlayList = FileName;
                                objPlayListPointer.SongName = "";
                                if (FileName.equals(FailoverPlaylistName)) {
                                    objPlayListPointer.ChannelName = "";
                                    dbHelper.PlayListPointer_InsertUpdate(mContext,objPlayListPointer,"DownloadM Downloaded");
                                } else {
                                    objPlayListPointer.ChannelName = UmixData.ChannelAName;
                                    dbHelper.PlayListPointer_InsertUpdate(mContext,objPlayListPointer,"DownloadM Downloaded");
                                    objPlayListPointer.ChannelName = UmixData.ChannelBName;
                                    dbHelper.PlayListPointer_InsertUpdate(mContext,objPlayListPointer,"DownloadM Downloaded");
                                }
                            }
                        }

                        if ((LowerFileName.lastIndexOf(".param") > -1) ||
                                (LowerFileName.lastIndexOf(".evt") > -1) ||
                                (LowerFileName.lastIndexOf(".dnld") > -1) ||
                                (LowerFileName.lastIndexOf(".vevt") > -1) ||
                                (LowerFileName.lastIndexOf(".vdnld") > -1)
                        ) {
                            WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext,
                                    "UPDT", "Update Routine", "SUCCESS:" + FileName + " File Download");
                        }


                        Log.d(TAG + ChannelName, "CRCBufferDMThread: " + FileName + " (" + rtnBolll + ")Downloaded Successfully..!!");
                    }
                    rtnBool = SuccessValue;
                } else {
                    rtnBool = NoNeedDownload;
                }
            } else {
                rtnBool = FailedValue;
            }
        } catch (Exception e) {
            if ((LowerFileName.lastIndexOf(".m3u") > -1) || (LowerFileName.lastIndexOf(".s3u") > -1) || (LowerFileName.lastIndexOf(".mp3") > -1)) {
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine", "ERROR:" + FileName);
            }
            UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL", "Exception:" + e.getMessage());
            rtnBool = FailedValue;
        } finally {
            ClearConnectionObjects(connection, is, os);
        }
        return rtnBool;
    }

    private void WriteDownloadLog(String FileName, String lastMp3Name) {
        //Write Log here
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine",
                "SUCCESS:Downloaded " + FileName +  "[" + lastMp3Name + "]");
    }

    /**
     * Subtracts the default zone's raw offset. If the result falls in daylight time, it also
     * subtracts the DST saving, but only when that second result is still in daylight time.
     * Example: a zone at +02:00 with no DST turns 12:00 into 10:00.
     */
    private Date cvtToGmt(Date date) {
        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date( date.getTime() - tz.getRawOffset() );

        // if we are now in DST, back off by the delta
        if ( tz.inDaylightTime( ret )) {
            Date dstDate = new Date( ret.getTime() - tz.getDSTSavings() );

            // check to make sure we have not crossed back into standard time
            if ( tz.inDaylightTime( dstDate )) {
                ret = dstDate;
            }
        }
        return ret;
    }

    /**
     * Frees the encrypted temporary store. It reads both channels' schedules from today across
     * seven day blocks and turns them into seconds per playlist. It walks each playlist within its
     * channel's type-1 budget to list the streaming songs still needed, then deletes every store
     * file not in either list whose name does not start with "temp".
     */
    private void ValidateM3UDatabase() {
        ArrayList<M3UInfoShort> RequiredSongsPlayListListA = new ArrayList<M3UInfoShort>();
        ArrayList<M3UInfoShort> RequiredSongsPlayListListB = new ArrayList<M3UInfoShort>();

        RequiredSongsPlayListListA.clear();
        RequiredSongsPlayListListB.clear();

        ArrayList<ValidatedSongInfo> ValidatedSongListA = new ArrayList<ValidatedSongInfo>();
        ArrayList<ValidatedSongInfo> ValidatedSongListB = new ArrayList<ValidatedSongInfo>();

        ValidatedSongListA.clear();
        ValidatedSongListB.clear();

        List<ValidateM3UInfo> ObjValidateM3UInfoList = new ArrayList<>();
        ObjValidateM3UInfoList.clear();

        ValidateM3UInfo objValidateM3UInfo = null;

        String PlayerInformationStr = "";

        int MAX_DAY_COUNTER = 7;

        String StreamingSize = UmixData.StreamingSize;

        if (UmixData.ApplyAdvUpdateControl.equals("1")) {
            StreamingSize = UmixData.AdvStreamingSize;
        }

        int mb = 200;

        if (!StreamingSize.equals("")) {
            mb = Integer.parseInt(StreamingSize);
        }

        String currentDateForm = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

        // Same budget as CollectDownloadM3UMP3: the default 200 gives 290 * 60 = 17400 seconds.
        long seconds = (long) (mb * 1.45);
        seconds = seconds * 60;

        boolean StreamingSizeCompleted = true;

        long StreamingSizeInSeconds = seconds;

        String EvtFile = UmixData.SerialNumber + AEvtExtension;
        String downloadedEvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFile;
        File objEvtFile = new File(downloadedEvtFilePath);

        if (objEvtFile.exists()) {
            String[] lines = UmixMediaCryptography.ReadAllLines(downloadedEvtFilePath);

            if (lines != null) {
                int m3uIndex = 0;
                boolean FindRecentDateForPlayList = false;
                int IsToday = 1;

                // m3uIndex counts header lines from today's onward. The loop stops once the eighth
                // header has been counted, so seven day blocks are read.
                for (int i = 0; i < lines.length && m3uIndex <= MAX_DAY_COUNTER; i++) {
                    if (StopThread) {
                        return;
                    }

                    if(!UmixData.CheckInternetConnection(mContext)){
                        return;
                    }
                    PlayerInformationStr = lines[i];

                    if (PlayerInformationStr.equals("#" + currentDateForm)) {
                        FindRecentDateForPlayList = true;
                    }

                    if (FindRecentDateForPlayList) {
                        if (PlayerInformationStr.startsWith("#")) {
                            m3uIndex++;
                        }

                        // IsToday switches to 0 at the first header seen after any entry was
                        // collected. Entries from later days then count from their previous time
                        // instead of from now.
                        if (ObjValidateM3UInfoList.size() > 0 && PlayerInformationStr.startsWith("#")) {
                            IsToday = 0;
                        }

                        if (PlayerInformationStr.indexOf(UmixData.CommandWaitUntill) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = "";
                            objValidateM3UInfo.DateTime = GetLineWaitUntilTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandWaitUntill;
                            objValidateM3UInfo.IsToday = IsToday;
                            objValidateM3UInfo.DayCounter = m3uIndex;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        } else if (PlayerInformationStr.indexOf(UmixData.CommandPlayFromList) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = GetLineM3UName(PlayerInformationStr);
                            objValidateM3UInfo.DateTime = GetLineM3UTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandPlayFromList;
                            objValidateM3UInfo.IsToday = IsToday;
                            objValidateM3UInfo.DayCounter = m3uIndex;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        }
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date d1 = null;
                Date d2 = null;
                Date d3 = null;

                long Diff = 0;
                String DateTime = "";
                String previousPlayList = "";
                int DayCounter = 0;

                for (int i = 0; i < ObjValidateM3UInfoList.size(); i++) {
                    // previousPlayList is reset when the day number changes, so the same playlist
                    // on consecutive days is never merged into one entry.
                    if (DayCounter != ObjValidateM3UInfoList.get(i).DayCounter) {
                        previousPlayList = "";
                    }

                    DayCounter = ObjValidateM3UInfoList.get(i).DayCounter;

                    if (StopThread) {
                        break;
                    }

                    if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandWaitUntill)) {
                        if (i > 0) {
                            DateTime = ObjValidateM3UInfoList.get(i).DateTime;
                        }
                    } else if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandPlayFromList)) {
                        String playList = "";
                        playList = ObjValidateM3UInfoList.get(i).PlayList;

                        DateTime = GetValidatePreviousTime(i, ObjValidateM3UInfoList);

                        // The previous time may come from the previous day's last entry, because
                        // the list spans days. "23:59:59" is read as midnight, so a 06:00:00 entry
                        // then gets 21600 seconds.
                        if (DateTime.equals("") || DateTime.equals("23:59:59")) {
                            DateTime = "00:00:00";
                        }

                        try {

                            d1 = sdf.parse(DateTime);
                            d2 = sdf.parse(ObjValidateM3UInfoList.get(i).DateTime);
                            //for get current time
                            sdf = new SimpleDateFormat("HH:mm:ss");
                            d3 = sdf.parse(sdf.format(new Date()));

                            if (ObjValidateM3UInfoList.get(i).IsToday == 1) {
                                long Diff1 = d1.getTime() - d3.getTime();
                                if (Diff1 < 0) {
                                    Diff = (d2.getTime() - d3.getTime()) / 1000;
                                } else {
                                    Diff = (d2.getTime() - d1.getTime()) / 1000;
                                }
                            } else {
                                Diff = (d2.getTime() - d1.getTime()) / 1000;
                            }
                        } catch (ParseException e) {
                            UmixData.AppLogEntry(mContext, "Validate", "ParseException 1:" + e.getMessage());
                            Diff = 0;
                        }

                        Log.d("Orlin","Validity Diff:" + Diff);

                        // Demand grows or a new playlist is appended, using the same merge rule as
                        // AdjustPlayListWithTime.
                        if (Diff > 0) {
                            boolean SetGroup = false;

                            if ((!previousPlayList.equals(""))) {
                                if (previousPlayList.equals(playList) && RequiredSongsPlayListListA.size() > 0) {
                                    if (RequiredSongsPlayListListA.get(RequiredSongsPlayListListA.size() - 1).PlayList.equals(playList)) {
                                        RequiredSongsPlayListListA.get(RequiredSongsPlayListListA.size() - 1).DownloadRequiredSeconds = RequiredSongsPlayListListA.get(RequiredSongsPlayListListA.size() - 1).DownloadRequiredSeconds + Diff;
                                        SetGroup = true;
                                    }
                                }
                            }

                            if (!SetGroup) {
                                M3UInfoShort a = new M3UInfoShort();
                                a.PlayList = playList;
                                a.DownloadRequiredSeconds = Diff;
                                RequiredSongsPlayListListA.add(a);
                                Log.d("Orlin","DownloadRequiredSeconds:" + a.DownloadRequiredSeconds);
                            }
                        }
                        previousPlayList = playList;
                    }
                }
            }
        }

        //Collect songs for channel B

        ObjValidateM3UInfoList.clear();

        String EvtFileB = UmixData.SerialNumber + BEvtExtension;
        String downloadedEvtFilePathB = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFileB;
        File objEvtFileB = new File(downloadedEvtFilePathB);

        if (objEvtFileB.exists()) {
            String[] lines = UmixMediaCryptography.ReadAllLines(downloadedEvtFilePathB);

            if (lines != null) {
                int m3uIndex = 0;
                boolean FindRecentDateForPlayList = false;
                int IsToday = 1;

                for (int i = 0; i < lines.length && m3uIndex <= MAX_DAY_COUNTER; i++) {
                    if (StopThread) {
                        return;
                    }
                    if(!UmixData.CheckInternetConnection(mContext)){
                        return;
                    }

                    PlayerInformationStr = lines[i];

                    if (PlayerInformationStr.equals("#" + currentDateForm)) {
                        FindRecentDateForPlayList = true;
                    }
                    //for collect songs of specific days
                    if (FindRecentDateForPlayList) {
                        if (PlayerInformationStr.startsWith("#")) {
                            m3uIndex++;
                        }

                        if (ObjValidateM3UInfoList.size() > 0 && PlayerInformationStr.startsWith("#")) {
                            IsToday = 0;
                        }

                        if (PlayerInformationStr.indexOf(UmixData.CommandWaitUntill) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = "";
                            objValidateM3UInfo.DateTime = GetLineWaitUntilTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandWaitUntill;
                            objValidateM3UInfo.IsToday = IsToday;
                            objValidateM3UInfo.DayCounter = m3uIndex;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        } else if (PlayerInformationStr.indexOf(UmixData.CommandPlayFromList) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = GetLineM3UName(PlayerInformationStr);
                            objValidateM3UInfo.DateTime = GetLineM3UTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandPlayFromList;
                            objValidateM3UInfo.IsToday = IsToday;
                            objValidateM3UInfo.DayCounter = m3uIndex;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        }
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date d1 = null;
                Date d2 = null;
                Date d3 = null;
                long Diff = 0;
                String DateTime = "";
                String previousPlayList = "";
                int DayCounter = 0;

                for (int i = 0; i < ObjValidateM3UInfoList.size(); i++) {
                    if (DayCounter != ObjValidateM3UInfoList.get(i).DayCounter) {
                        previousPlayList = "";
                    }

                    DayCounter = ObjValidateM3UInfoList.get(i).DayCounter;

                    if (StopThread) {
                        break;
                    }

                    if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandWaitUntill)) {
                        if (i > 0) {
                            DateTime = ObjValidateM3UInfoList.get(i).DateTime;
                        }
                    } else if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandPlayFromList)) {
                        String playList = "";
                        playList = ObjValidateM3UInfoList.get(i).PlayList;

                        DateTime = GetValidatePreviousTime(i, ObjValidateM3UInfoList);

                        if (DateTime.equals("")) {
                            DateTime = "00:00:00";
                        }

                        try {

                            d1 = sdf.parse(DateTime);
                            d2 = sdf.parse(ObjValidateM3UInfoList.get(i).DateTime);
                            //for get current time
                            sdf = new SimpleDateFormat("HH:mm:ss");
                            d3 = sdf.parse(sdf.format(new Date()));

                            if (ObjValidateM3UInfoList.get(i).IsToday == 1) {
                                long Diff1 = d1.getTime() - d3.getTime();
                                if (Diff1 < 0) {
                                    Diff = (d2.getTime() - d3.getTime()) / 1000;
                                } else {
                                    Diff = (d2.getTime() - d1.getTime()) / 1000;
                                }
                            } else {
                                Diff = (d2.getTime() - d1.getTime()) / 1000;
                            }
                        } catch (ParseException e) {
                            UmixData.AppLogEntry(mContext, "Validate", "ParseException 1:" + e.getMessage());
                            Diff = 0;
                        }

                        if (Diff > 0) {
                            boolean SetGroup = false;

                            if ((!previousPlayList.equals(""))) {
                                if (previousPlayList.equals(playList) && RequiredSongsPlayListListB.size() > 0) {
                                    if (RequiredSongsPlayListListB.get(RequiredSongsPlayListListB.size() - 1).PlayList.equals(playList)) {
                                        RequiredSongsPlayListListB.get(RequiredSongsPlayListListB.size() - 1).DownloadRequiredSeconds = RequiredSongsPlayListListB.get(RequiredSongsPlayListListB.size() - 1).DownloadRequiredSeconds + Diff;
                                        SetGroup = true;
                                    }
                                }
                            }

                            if (!SetGroup) {
                                M3UInfoShort a = new M3UInfoShort();
                                a.PlayList = playList;
                                a.DownloadRequiredSeconds = Diff;
                                RequiredSongsPlayListListB.add(a);
                            }
                        }
                        previousPlayList = playList;
                    }
                }
            }
        }

        // Clearing the in-memory pointers before each channel makes both validation walks start
        // from the stored pointers.
        DownloadedPointerList.clear();

        StreamingSizeCompleted = true;
        // Both channels start with the full budget, and ValidatePlayListSongs lowers each one
        // separately.
        ZoneAStreamingSizeInSeconds = StreamingSizeInSeconds;
        ZoneBStreamingSizeInSeconds = StreamingSizeInSeconds;

        Log.d(TAG + ChannelName, "ZoneAStreamingSizeInSeconds: " + ZoneAStreamingSizeInSeconds);
        Log.d(TAG + ChannelName, "ZoneBStreamingSizeInSeconds: " + ZoneBStreamingSizeInSeconds);

        if (RequiredSongsPlayListListA.size() > 0) {
            for (int i = 0; i < RequiredSongsPlayListListA.size(); i++) {
                if (StreamingSizeCompleted) {
                    if (ZoneAStreamingSizeInSeconds <= 0) {
                        StreamingSizeCompleted = false;
                        break;
                    }

                    if (RequiredSongsPlayListListA.get(i).DownloadRequiredSeconds <= 0) {
                        break;
                    }

                    // The extra-song count uses whole hours of each playlist's demand, the same as
                    // the download walk, so validation keeps the songs that a download walk would
                    // fetch.
                    ArrayList<ValidatedSongInfo> rtnList = ValidatePlayListSongs(
                            RequiredSongsPlayListListA.get(i).PlayList, RequiredSongsPlayListListA.get(i).DownloadRequiredSeconds,
                            true, UmixData.ChannelAName,GetDownloadExtraSongCount(RequiredSongsPlayListListA.get(i).DownloadRequiredSeconds));

                    if (rtnList != null) {
                        if (rtnList.size() > 0) {
                            ValidatedSongListA.addAll(rtnList);
                        }
                    }
                }
            }
        }

        StreamingSizeCompleted = true;
        DownloadedPointerList.clear();

        if (RequiredSongsPlayListListB.size() > 0) {
            for (int i = 0; i < RequiredSongsPlayListListB.size(); i++) {
                if (StreamingSizeCompleted) {
                    if (ZoneBStreamingSizeInSeconds <= 0) {
                        StreamingSizeCompleted = false;
                        break;
                    }

                    if (RequiredSongsPlayListListB.get(i).DownloadRequiredSeconds <= 0) {
                        continue;
                    }

                    ArrayList<ValidatedSongInfo> rtnList = ValidatePlayListSongs(
                            RequiredSongsPlayListListB.get(i).PlayList, RequiredSongsPlayListListB.get(i).DownloadRequiredSeconds,
                            true, UmixData.ChannelBName, GetDownloadExtraSongCount(RequiredSongsPlayListListB.get(i).DownloadRequiredSeconds));

                    if (rtnList != null) {
                        if (rtnList.size() > 0) {
                            ValidatedSongListB.addAll(rtnList);
                        }
                    }
                }
            }
        }

        Log.d(TAG + ChannelName, "Delete Songs Start...!!!");

        String songList = "";
        String songList2 = "";

        String rtnList[] = null;
        // An empty name gives the temporary store directory itself. If it is not a directory,
        // list() is skipped and nothing is deleted.
        File file = new File(UmixData.GetMLTmpFilePath(mContext, ""));

        if (file.isDirectory()) {
            rtnList = file.list();
        }

        if (rtnList != null) {
            boolean Mp3Exist = false;
            for (int i = 0; i < rtnList.length; i++) {
                if (StopThread) {
                    break;
                }

                if(!UmixData.CheckInternetConnection(mContext)){
                    break;
                }

                Mp3Exist = false;

                String fileName = rtnList[i];
                for (int j = 0; j < ValidatedSongListA.size(); j++) {
                    if (ValidatedSongListA.get(j).SongName.equals(fileName)) {
                        Mp3Exist = true;
                        break;
                    }
                }

                for (int j = 0; j < ValidatedSongListB.size(); j++) {
                    if (ValidatedSongListB.get(j).SongName.equals(fileName)) {
                        Mp3Exist = true;
                        break;
                    }
                }

                // A file is kept if either channel still needs it or its name starts with "temp".
                if (!Mp3Exist && !fileName.startsWith("temp")) {
                    String FilePath = UmixData.GetMLTmpFilePath(mContext, fileName);
                    File objFile = new File(FilePath);
                    if (objFile.exists()) {
                        boolean rtnBool = objFile.delete();
                        Log.d("Orlin", "Song " + fileName + " deleted: " + rtnBool);
                        songList = songList + " " + fileName + "(" + rtnBool + "),";
                    }
                } else {
                    songList2 = songList2 + fileName + ",";
                    Log.d("Orlin", "Don't Delete: " + fileName);
                }
            }
            //write log here
            UmixData.AppLogEntry(mContext, "MLSongs_Delete", "DeleteList:" + songList);
            UmixData.AppLogEntry(mContext, "MLSongs_Delete", "Dont DeleteList: " + songList2);

            Log.d(TAG, ChannelName + " - DeleteList:" + songList);
            Log.d(TAG, ChannelName + " - Dont DeleteList: " + songList2);

        }

        Log.d(TAG + ChannelName, "Delete Songs End...!!!");

        // Cleared again so the following download walk does not resume from validation pointers.
        DownloadedPointerList.clear();

        RequiredSongsPlayListListA.clear();
        RequiredSongsPlayListListB.clear();
        ValidatedSongListA.clear();
        ValidatedSongListB.clear();
        ObjValidateM3UInfoList.clear();
    }

    /**
     * Counts whole hours of demand with a minimum of 1. Example: 7200 gives 2, 1800 gives 1, and 0
     * gives 1.
     */
    private long GetDownloadExtraSongCount(long downloadRequiredSeconds) {
        long rtnCount=downloadRequiredSeconds/3600;
        if(rtnCount==0){
            rtnCount=1;
        }
        return rtnCount;
    }

    /**
     * Walks a playlist from its resume pointer the same way as DownloadMp3ForPlaylist, but
     * downloads nothing. It collects type-1 song names and lowers the chosen channel's budget by
     * their lengths. It returns null when that budget is already spent or the run stops before the
     * wrap pass. The ChannelName parameter hides the field.
     */
    private ArrayList<ValidatedSongInfo> ValidatePlayListSongs(
            String M3UFileName, long DownloadRequiredSeconds,
            boolean FirstTime, String ChannelName,long firstCountSong) {

        if (ChannelName.equals(UmixData.ChannelAName)) {
            if (ZoneAStreamingSizeInSeconds <= 0) {
                return null;
            }
        } else if (ChannelName.equals(UmixData.ChannelBName)) {
            if (ZoneBStreamingSizeInSeconds <= 0) {
                return null;
            }
        }

        ArrayList<ValidatedSongInfo> ValidatedSongList = new ArrayList<>();
        ValidatedSongList.clear();

        boolean RetriveM3USongs = false;

        String lastMp3Name = GetLastDownloadedMp3Song(M3UFileName,ChannelName);

        String M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + M3UFileName;
        File objFile = new File(M3UFilePath);

        if (objFile.exists()) {
            if (lastMp3Name.equals("")) {
                RetriveM3USongs = true;
            } else {
                RetriveM3USongs = false;
            }

            String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                    UmixData.PlayListFolder) + "/" + M3UFileName);

            if (lines != null) {
                String content = "";
                // last #EXTINF line, describes the following mp3 entry
                String PreviousLineContent = "";

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        break;
                    }

                    if(!UmixData.CheckInternetConnection(mContext)){
                        break;
                    }

                    content = lines[i];

                    // The walk ends when the channel's budget is spent, or when demand and extra
                    // songs are both used up. The current song is stored as the pointer.
                    if (ChannelName.equals(UmixData.ChannelAName)
                            && (ZoneAStreamingSizeInSeconds <= 0 || (DownloadRequiredSeconds <= 0 && firstCountSong <= 0))) {
                        SetLastDownloadedMp3Song(M3UFileName, lastMp3Name);
                        return ValidatedSongList;
                    }

                    if (ChannelName.equals(UmixData.ChannelBName)
                            && (ZoneBStreamingSizeInSeconds <= 0 || (DownloadRequiredSeconds <= 0 && firstCountSong <= 0))) {
                        SetLastDownloadedMp3Song(M3UFileName, lastMp3Name);
                        return ValidatedSongList;
                    }

                    if (content.equals(lastMp3Name)) {
                        RetriveM3USongs = true;
                    } else {
                        if (content.indexOf("#EXTINF") > -1) {
                            PreviousLineContent = content;
                        }

                        if (RetriveM3USongs && !content.startsWith("#") && !content.equals("") && content.endsWith(".mp3")) {
                            int seconds = 0;

                            if(DownloadRequiredSeconds<=0) {
                                firstCountSong--;
                            }
                            lastMp3Name = content;
                            //Remove Blank spaces in end
                            lastMp3Name = lastMp3Name.replaceFirst("\\s+$", "");

                            int songType = GetSongType(PreviousLineContent);
                            seconds = Integer.parseInt(GetLineMP3Seconds(PreviousLineContent));
                            // Only type-1 songs are recorded and charged to the budget; demand
                            // falls for every song.
                            if (songType == 1) {
                                ValidatedSongInfo objValidatedSongInfo = new ValidatedSongInfo();
                                objValidatedSongInfo.SongName = lastMp3Name;
                                objValidatedSongInfo.SongType = songType;
                                objValidatedSongInfo.PlayList =  M3UFileName;
                                ValidatedSongList.add(objValidatedSongInfo);
                            }

                            if (songType == 1) {
                                if (ChannelName.equals(UmixData.ChannelAName)) {
                                    ZoneAStreamingSizeInSeconds = ZoneAStreamingSizeInSeconds - seconds;
                                } else if (ChannelName.equals(UmixData.ChannelBName)) {
                                    ZoneBStreamingSizeInSeconds = ZoneBStreamingSizeInSeconds - seconds;
                                }
                            }

                            DownloadRequiredSeconds = DownloadRequiredSeconds - seconds;
                        }
                    }
                }
            }     //  if (lines != null)

            // With demand left at the end of the file, the pointer is cleared and one more pass
            // runs from the top. Otherwise the pointer is cleared so the next walk starts at the
            // top.
            if (FirstTime && (DownloadRequiredSeconds > 0 || firstCountSong>0)) {
                if (StopThread) {
                    return null;
                }

                SetLastDownloadedMp3Song(M3UFileName, "");

                ArrayList<ValidatedSongInfo> tmpList = ValidatePlayListSongs(M3UFileName, DownloadRequiredSeconds,
                        false, ChannelName,firstCountSong);
                if (tmpList != null) {
                    if (tmpList.size() > 0) {
                        ValidatedSongList.addAll(tmpList);
                    }
                }
            } else {
                SetLastDownloadedMp3Song(M3UFileName, "");
            }
        }
        return ValidatedSongList;
    }

    /**
     * Runs DeleteOldData when free space (total minus used MB) is at or below LastAllowedMB.
     * DownloadMp3 calls it only for today's songs, before each download.
     */
    private void DiskManagement() {
        if (StopThread) {
            return;
        }

        if (!DiskMgCalled) {
            DiskMgCalled = true;

            long TotalSize = 0;
            long DiskSize = 0;
            long RemainingSize = 0;

            DiskSize = UmixData.GetUsedSizeInMB(mContext);
            TotalSize = UmixData.GetTotalSizeInMB(DiskSize);
            RemainingSize = TotalSize - DiskSize;
            Log.d("BufferDMThread" + ChannelName, "Remaining Space (" + TotalSize + " -  " + DiskSize + "): " + RemainingSize);

            if (RemainingSize <= UmixData.LastAllowedMB) {
                Log.d("BufferDMThread" + ChannelName, "DiskManagement called");
                UmixData.AppLogEntry(mContext, "DiskManagement", "TotalMB: " + TotalSize + " - UsedMB: " + DiskSize);
                DeleteOldData();
            }
            DiskMgCalled = false;
        }
    }

    /**
     * Frees space in the mp3 and playlist folders. It keeps songs and playlists named in both
     * schedules from today over seven day blocks, plus the first FailOverCache songs of the
     * failover playlist. It deletes other songs, then playlists older than ElapsedDaysCounter
     * days. If space is still low, it keeps only the failover cache and each channel's type-0
     * songs for the next 24 hours.
     */
    public void DeleteOldData() {
        Log.d("BufferDMThread" + ChannelName, "DeleteOldData - Start");

        ArrayList<String> rtnM3UListA = new ArrayList<>();
        ArrayList<String> rtnMp3ListA = new ArrayList<>();
        ArrayList<String> rtnFailOverMp3List = new ArrayList<>();

        String EvtFile = UmixData.SerialNumber + AEvtExtension;
        String downloadedEvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFile;
        String currentDateForm = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());

        File objEvtFile = new File(downloadedEvtFilePath);

        if (objEvtFile.exists()) {
            String[] lines = UmixMediaCryptography.ReadAllLines(objEvtFile.getAbsolutePath());

            if (lines != null) {
                String line = "";
                int DayCounter = 0;

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        return;
                    }

                    line = lines[i];
                    // Today's header sets the counter to 1 and each later "#" line, including
                    // "#End", raises it. Lines in blocks 1 to 7 are collected, and the scan stops
                    // on the eighth header.
                    if (line.equals(currentDateForm) || ((DayCounter > 0) && line.startsWith("#"))) {
                        DayCounter++;
                    }

                    if ((DayCounter > 0) && (DayCounter <= 7)) {
                        if (line.indexOf(UmixData.CommandPlayFromList) > -1) {
                            String PlayList = GetLineM3UName(line);
                            if (!rtnM3UListA.contains(PlayList)) {
                                rtnM3UListA.add(PlayList);
                                Log.d("BufferDMThread" + ChannelName, "CommandPlayFromList:PlayList: " + PlayList);
                            }
                        } else if (line.indexOf(UmixData.CommandPlayMp3) > -1) {
                            String msgName = GetLineMp3Name(line);

                            if (!rtnMp3ListA.contains(msgName)) {
                                rtnMp3ListA.add(msgName);
                                Log.d("BufferDMThread" + ChannelName, "msgname: " + msgName);
                            }
                        }
                    }
                    if (DayCounter > 7) {
                        break;
                    }
                }
            }
        }

        if (StopThread) {
            return;
        }

        String EvtFileB = UmixData.SerialNumber + BEvtExtension;
        String downloadedEvtFilePathB = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFileB;

        File objEvtFileB = new File(downloadedEvtFilePathB);

        if (objEvtFileB.exists()) {
            String[] lines = UmixMediaCryptography.ReadAllLines(objEvtFileB.getAbsolutePath());

            if (lines != null) {
                String line = "";
                int DayCounter = 0;

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        return;
                    }

                    line = lines[i];
                    if (line.equals(currentDateForm) || ((DayCounter > 0) && line.startsWith("#"))) {
                        DayCounter++;
                    }

                    if ((DayCounter > 0) && (DayCounter <= 7)) {
                        if (line.indexOf(UmixData.CommandPlayFromList) > -1) {
                            String PlayList = GetLineM3UName(line);
                            if (!rtnM3UListA.contains(PlayList)) {
                                rtnM3UListA.add(PlayList);
                                Log.d("BufferDMThread" + ChannelName, "CommandPlayFromList:PlayList: " + PlayList);
                            }
                        } else if (line.indexOf(UmixData.CommandPlayMp3) > -1) {
                            String msgName = GetLineMp3Name(line);

                            if (!rtnMp3ListA.contains(msgName)) {
                                rtnMp3ListA.add(msgName);
                                Log.d("BufferDMThread" + ChannelName, "msgname: " + msgName);
                            }
                        }
                    }
                    if (DayCounter > 7) {
                        break;
                    }
                }
            }
        }

        if (StopThread) {
            return;
        }


        Log.d("BufferDMThread" + ChannelName, "M3ulist.size(): " + rtnM3UListA.size());

        String M3UFileName = "";
        String M3UFilePath = "";
        // Every mp3 line of each scheduled playlist is kept, with trailing whitespace removed to
        // match the file names on disk.
        for (int i = 0; i < rtnM3UListA.size(); i++) {
            M3UFileName = rtnM3UListA.get(i);
            M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + M3UFileName;
            File objFile = new File(M3UFilePath);
            if (objFile.exists()) {
                String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                        UmixData.PlayListFolder) + "/" + M3UFileName);
                if (lines != null) {
                    String line = "";
                    for (int k = 0; k < lines.length; k++) {
                        if (StopThread) {
                            return;
                        }

                        line = lines[k];
                        if (!line.startsWith("#")) {
                            if (!line.equals("")) {
                                if (line.endsWith(".mp3")) {
                                    line = line.replaceFirst("\\s+$", "");
                                    if (!rtnMp3ListA.contains(line))
                                        rtnMp3ListA.add(line);
                                }
                            }
                        }
                    }
                }
            }
        }

        String filepath = "";

        ArrayList<String> FailoverMp3List = new ArrayList<>();
        if (FailoverPlaylistName.equals("")) {
            FailoverPlaylistName = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        }

        if (!FailoverPlaylistName.equals("")) {
            M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + FailoverPlaylistName;
            File objFile = new File(M3UFilePath);
            if (objFile.exists()) {
                String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                        UmixData.PlayListFolder) + "/" + FailoverPlaylistName);
                if (lines != null) {
                    String line = "";
                    for (int k = 0; k < lines.length; k++) {
                        if (StopThread) {
                            return;
                        }

                        line = lines[k];
                        if (!line.startsWith("#")) {
                            if (!line.equals("")) {
                                if (line.endsWith(".mp3")) {
                                    line = line.replaceFirst("\\s+$", "");
                                    // Only the first FailOverCache songs of the failover playlist
                                    // are protected; later ones that exist on disk are gathered
                                    // for deletion below.
                                    if (FailoverMp3List.size() < UmixData.FailOverCache) {
                                        FailoverMp3List.add(line);
                                    }

                                    M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + line;
                                    File objMp3File = new File(M3UFilePath);
                                    if (objMp3File.exists()) {
                                        rtnFailOverMp3List.add(line);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < rtnFailOverMp3List.size(); i++) {
            String FileName = rtnFailOverMp3List.get(i);
            if (FileName.endsWith(".mp3")) {
                filepath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + FileName;

                File objFile = new File(filepath);
                if (objFile.exists()) {
                    // A failover song is deleted only if it is beyond the cache and not used by
                    // any scheduled playlist or play-mp3 line; its SongAttributes row is removed
                    // too.
                    if ((!rtnMp3ListA.contains(FileName)) && (!FailoverMp3List.contains(FileName))) {
                        boolean rtnBool = objFile.delete();
                        Log.d("BufferDMThread" + ChannelName, "Delete sName: " + FileName + "(" + rtnBool + ")");

                        dbHelper.SongAttributes_Delete(FileName);

                        //write log
                        UmixData.AppLogEntry(mContext, "DeleteOldData", "Failover ExtraSong Deleted:" + FileName + "(" + rtnBool + ")");
                    }
                }
            }
        }

        if (FailoverMp3List.size() > 0) {
            rtnMp3ListA.addAll(FailoverMp3List);
        }

        DeleteSongsProcess(rtnMp3ListA);

        if (StopThread) {
            return;
        }

        String PlayListPath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder);

        File objFile = new File(PlayListPath);
        // The playlist folder must exist, because list() returns null otherwise and the loop below
        // dereferences the array.
        String[] rtnList = objFile.list();

        for (int i = 0; i < rtnList.length; i++) {
            if (StopThread) {
                return;
            }

            String fileName = rtnList[i];

            objFile = new File(PlayListPath + fileName);

            if (objFile.exists()) {
                long lastModified = objFile.lastModified();

                //For Get Recent Date
                SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m:s a");
                Date oldTime = null;

                try {
                    // Both times go through the same format, which drops milliseconds, and the
                    // difference in seconds is divided down to whole days. Example: 61.5 days
                    // becomes 61, which reaches the default 60 and deletes the file.
                    oldTime = formatter.parse(formatter.format(lastModified));

                    long diff = (formatter.parse(formatter.format(new Date())).getTime() - oldTime.getTime()) / 1000;
                    diff = diff / 60 / 60 / 24;

                    if (diff >= ElapsedDaysCounter) {
                        objFile.delete();
                        // For names that do not contain ".m3u", the replace leaves the name
                        // unchanged, so the second delete targets the file already removed.
                        objFile = new File(PlayListPath + fileName.replace(".m3u", ".s3u"));
                        objFile.delete();
                    }
                } catch (ParseException e) {
                    UmixData.AppLogEntry(mContext, "DeleteOldData", "ParseException:" + e.getMessage());
                }
            }
        }

        // Space is measured again after the first pass; the stricter pass runs only if the limit
        // is still reached.
        long DiskSize = UmixData.GetUsedSizeInMB(mContext);
        long TotalSize = UmixData.GetTotalSizeInMB(DiskSize);
        long RemainingSize = TotalSize - DiskSize;
        Log.d("BufferDMThread" + ChannelName, "DeleteAllExceptNext24Hours - Remaining Space (" + TotalSize + " -  " + DiskSize + "): " + RemainingSize);

        if (RemainingSize <= UmixData.LastAllowedMB) {
            UmixData.AppLogEntry(mContext, "DiskManagement-Delete More OldData", "TotalMB: " + TotalSize + " - UsedMB: " + DiskSize);
            rtnMp3ListA.clear();
            if (FailoverMp3List.size() > 0) {
                rtnMp3ListA.addAll(FailoverMp3List);
            }


            UmixData.AppLogEntry(mContext, "DiskManagement-Delete More OldData", "FailOverMp3list: " + rtnMp3ListA.size());

            // Pointers are keyed by playlist only, so they are cleared before each channel to make
            // both walks start from the stored pointers.
            DownloadedPointerList.clear();
            ArrayList<String> rtnMp3Songs = DeleteAllExceptNext24HourSchedule(UmixData.ChannelAName);
            if (rtnMp3Songs != null) {
                rtnMp3ListA.addAll(rtnMp3Songs);
            }

            UmixData.AppLogEntry(mContext, "DiskManagement-Delete More OldData", "After ChannelA - Mp3list: " + rtnMp3ListA.size());

            DownloadedPointerList.clear();
            ArrayList<String> rtnMp3SongsB = DeleteAllExceptNext24HourSchedule(UmixData.ChannelBName);
            if (rtnMp3SongsB != null) {
                rtnMp3ListA.addAll(rtnMp3SongsB);
            }

            UmixData.AppLogEntry(mContext, "DiskManagement-Delete More OldData", "After ChannelB - Mp3list: " + rtnMp3ListA.size());

            DeleteSongsProcess(rtnMp3ListA);

            if (rtnMp3Songs != null) {
                rtnMp3Songs.clear();
            }

            if (rtnMp3SongsB != null) {
                rtnMp3SongsB.clear();
            }
        }

        rtnM3UListA.clear();
        rtnMp3ListA.clear();
        rtnFailOverMp3List.clear();

        Log.d("BufferDMThread" + ChannelName, "DeleteOldData - End");
    }

    /**
     * Deletes files in the mp3 folder whose names contain ".mp3" and are not on the keep list,
     * along with their SongAttributes rows. Names starting with "Msg_" or containing "t_AlbumArt"
     * are never touched. The mp3 folder must exist, since list() returns null otherwise.
     */
    private void DeleteSongsProcess(ArrayList<String> rtnMp3list) {
        if (StopThread) {
            return;
        }

        String mp3path = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);

        File objFile = new File(mp3path);
        String[] rtnList = objFile.list();

        for (int i = 0; i < rtnList.length; i++) {
            if (StopThread) {
                return;
            }

            String fileName = rtnList[i];

            if ((fileName.lastIndexOf(".mp3") > -1) && (!fileName.startsWith("Msg_")) && (!(fileName.indexOf("t_AlbumArt") > -1))) {
                if (!rtnMp3list.contains(fileName)) {
                    Log.d("BufferDMThread" + ChannelName, " Delete: " + fileName);
                    UmixData.AppLogEntry(mContext, "DeleteOldData", "Song Deleted:" + fileName);
                    objFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + fileName);
                    objFile.delete();
                    dbHelper.SongAttributes_Delete(fileName);
                } else {
                    Log.d("BufferDMThread" + ChannelName, "Don't Delete: " + fileName);
                }
            }
        }
    }

    /**
     * Reads the target channel's schedule from today's header onward and caps the total demand at
     * 24 hours. It returns the type-0 songs the channel needs in that window, or null when stopped
     * or offline during the scan.
     */
    private ArrayList<String> DeleteAllExceptNext24HourSchedule(String TargetChannelName) {
        Log.d(TAG + ChannelName, "DeleteAllExceptNext24HourSchedule: " + TargetChannelName);

        if (StopThread) {
            return null;
        }

        ArrayList<M3UInfoShort> EvtM3UInfoList = new ArrayList<M3UInfoShort>();
        EvtM3UInfoList.clear();

        List<ValidateM3UInfo> ObjValidateM3UInfoList = new ArrayList<>();
        ObjValidateM3UInfoList.clear();

        String PlayerInformationStr = "";
        ValidateM3UInfo objValidateM3UInfo = null;

        boolean FindRecentDateForPlayList = false;
        int IsToday = 1;

        String currentDateForm = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

        String EvtFile = "";
        if (TargetChannelName.equals(UmixData.ChannelAName)) {
            EvtFile = UmixData.SerialNumber + AEvtExtension;
        } else {
            EvtFile = UmixData.SerialNumber + BEvtExtension;
        }

        String downloadedEvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFile;
        File objEvtFile = new File(downloadedEvtFilePath);

        if (objEvtFile.exists()) {
            String[] lines = UmixMediaCryptography.ReadAllLines(downloadedEvtFilePath);

            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        return null;
                    }

                    if(!UmixData.CheckInternetConnection(mContext)){
                        return null;
                    }
                    PlayerInformationStr = lines[i];

                    if (PlayerInformationStr.equals("#" + currentDateForm)) {
                        FindRecentDateForPlayList = true;
                    }

                    if (FindRecentDateForPlayList) {
                        if (ObjValidateM3UInfoList.size() > 0 && PlayerInformationStr.startsWith("#")) {
                            IsToday = 0;
                        }

                        if (PlayerInformationStr.indexOf(UmixData.CommandWaitUntill) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = "";
                            // A space is put in front of every stored time;
                            // GetValidatePreviousTime returns these values, so an earlier entry's
                            // time is never empty.
                            objValidateM3UInfo.DateTime = " " + GetLineWaitUntilTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandWaitUntill;
                            objValidateM3UInfo.IsToday = IsToday;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        } else if (PlayerInformationStr.indexOf(UmixData.CommandPlayFromList) > -1) {
                            objValidateM3UInfo = new ValidateM3UInfo();
                            objValidateM3UInfo.PlayList = GetLineM3UName(PlayerInformationStr);
                            objValidateM3UInfo.DateTime = " " + GetLineM3UTime(PlayerInformationStr);
                            objValidateM3UInfo.CommandName = UmixData.CommandPlayFromList;
                            objValidateM3UInfo.IsToday = IsToday;
                            ObjValidateM3UInfoList.add(objValidateM3UInfo);
                        }
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date d1 = null;
                Date d2 = null;
                Date d3 = null;

                long Diff = 0;
                long countloop = 0;
                String DateTime = "";
                String previousPlayList = "";
                boolean GreaterThanADay = false;

                for (int i = 0; i < ObjValidateM3UInfoList.size(); i++) {
                    if (StopThread) {
                        break;
                    }

                    if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandWaitUntill)) {
                        if (i > 0) {
                            DateTime = ObjValidateM3UInfoList.get(i).DateTime;
                        }
                    } else if (ObjValidateM3UInfoList.get(i).CommandName.equals(UmixData.CommandPlayFromList)) {
                        String playList = "";
                        playList = ObjValidateM3UInfoList.get(i).PlayList;

                        DateTime = GetValidatePreviousTime(i, ObjValidateM3UInfoList);

                        if (DateTime.equals("")) {
                            DateTime = "00:00:00";
                        }

                        try {
                            d1 = sdf.parse(DateTime);
                            d2 = sdf.parse(ObjValidateM3UInfoList.get(i).DateTime);
                            //for get current time
                            sdf = new SimpleDateFormat("HH:mm:ss");
                            d3 = sdf.parse(sdf.format(new Date()));

                            if (ObjValidateM3UInfoList.get(i).IsToday == 1) {
                                long Diff1 = d1.getTime() - d3.getTime();
                                if (Diff1 < 0) {
                                    Diff = (d2.getTime() - d3.getTime()) / 1000;
                                } else {
                                    Diff = (d2.getTime() - d1.getTime()) / 1000;
                                }
                            } else {
                                Diff = (d2.getTime() - d1.getTime()) / 1000;
                            }
                        } catch (ParseException e) {
                            Log.d(TAG + ChannelName, "ParseException: " + e.getMessage());
                            UmixData.AppLogEntry(mContext, "Validate", "ParseException 1:" + e.getMessage());
                            Diff = 0;
                        }

                        if (Diff > 0) {
                            // limit the collected schedule to 24 hours
                            if (Diff + countloop < (60 * 60 * 24)) {
                                GreaterThanADay = false;
                            } else {
                                Diff = (60 * 60 * 24) - countloop;
                                GreaterThanADay = true;
                            }

                            countloop = countloop + Diff;

                            boolean SetGroup = false;

                            if ((!previousPlayList.equals(""))) {
                                if (previousPlayList.equals(playList) && EvtM3UInfoList.size() > 0) {
                                    if (EvtM3UInfoList.get(EvtM3UInfoList.size() - 1).PlayList.equals(playList)) {
                                        EvtM3UInfoList.get(EvtM3UInfoList.size() - 1).DownloadRequiredSeconds = EvtM3UInfoList.get(EvtM3UInfoList.size() - 1).DownloadRequiredSeconds + Diff;
                                        SetGroup = true;
                                    }
                                }
                            }

                            if (!SetGroup) {
                                M3UInfoShort a = new M3UInfoShort();
                                a.PlayList = playList;
                                a.DownloadRequiredSeconds = Diff;
                                EvtM3UInfoList.add(a);
                            }
                            if (GreaterThanADay) {
                                break;
                            }
                        }
                        previousPlayList = playList;
                    }
                }
            }
        }

        ArrayList<String> rtnMp3Songs = new ArrayList<String>();

        Log.d(TAG + ChannelName, "EvtM3UInfoList.size(): " + EvtM3UInfoList.size());

        if (EvtM3UInfoList.size() > 0) {
            String M3UFileName = "";
            long DownloadRequiredSeconds = 0;

            for (int i = 0; i < EvtM3UInfoList.size(); i++) {
                M3UFileName = EvtM3UInfoList.get(i).PlayList;
                DownloadRequiredSeconds = EvtM3UInfoList.get(i).DownloadRequiredSeconds;

                Log.d(TAG + ChannelName, "PlayList: " + M3UFileName + "(" + DownloadRequiredSeconds + ")");
                // Each playlist is walked from its resume pointer for its share of the 24 hours;
                // the song names are added to one list for the channel.
                ArrayList<String> rtnSongs = CollectSongs(M3UFileName, DownloadRequiredSeconds, TargetChannelName, true);
                rtnMp3Songs.addAll(rtnSongs);
                rtnSongs.clear();
            }
        }

        Log.d(TAG + ChannelName, "Channel " + TargetChannelName + " Songs: " + rtnMp3Songs.size());

        ObjValidateM3UInfoList.clear();
        EvtM3UInfoList.clear();

        return rtnMp3Songs;
    }

    /**
     * Walks a playlist from its resume pointer, returning type-0 song names until their lengths
     * cover DownloadRequiredSeconds. When demand runs out it stores the current song as the
     * pointer. A pass from the top follows only if at least one song was taken and demand remains.
     */
    private ArrayList<String> CollectSongs(String M3UFileName, long DownloadRequiredSeconds, String ChannelName, boolean FirstTime) {
        ArrayList<String> rtnSongs = new ArrayList<String>();

        boolean RetriveM3USongs = false;

        String lastMp3Name = GetLastDownloadedMp3Song(M3UFileName,ChannelName);

        String M3UFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + M3UFileName;
        File objFile = new File(M3UFilePath);

        if (objFile.exists()) {
            if (lastMp3Name.equals("")) {
                RetriveM3USongs = true;
            } else {
                RetriveM3USongs = false;
            }

            String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext,
                    UmixData.PlayListFolder) + "/" + M3UFileName);

            boolean Completed = false;

            if (lines != null) {
                String content = "";
                // last #EXTINF line, describes the following mp3 entry
                String PreviousLineContent = "";

                for (int i = 0; i < lines.length; i++) {
                    if (StopThread) {
                        break;
                    }

                    if(!UmixData.CheckInternetConnection(mContext)){
                        break;
                    }

                    content = lines[i];
                    // Demand is checked before each line, so the song that brings it to zero or
                    // below is included. Example: demand 300 with 200-second songs gives two
                    // songs.
                    if (DownloadRequiredSeconds <= 0) {
                        SetLastDownloadedMp3Song(M3UFileName, lastMp3Name);
                        break;
                    }

                    if (content.equals(lastMp3Name)) {
                        RetriveM3USongs = true;
                    } else {
                        if (content.indexOf("#EXTINF") > -1) {
                            PreviousLineContent = content;
                        }

                        if (RetriveM3USongs && !content.startsWith("#") && !content.equals("") && content.endsWith(".mp3")) {
                            int seconds = 0;

                            lastMp3Name = content;
                            //Remove Blank spaces in end
                            lastMp3Name = lastMp3Name.replaceFirst("\\s+$", "");

                            int songType = GetSongType(PreviousLineContent);
                            seconds = Integer.parseInt(GetLineMP3Seconds(PreviousLineContent));
                            if (songType == 0) {
                                rtnSongs.add(lastMp3Name);
                            }

                            DownloadRequiredSeconds = DownloadRequiredSeconds - seconds;
                            Completed = true;
                        }
                    }
                }
            }     //  if (lines != null)

            // Completed stays false when the pointer was never found and no song was taken. The
            // pointer is then left as it was and no pass from the top is made.
            if (Completed) {
                if (FirstTime && (DownloadRequiredSeconds > 0)) {
                    if (StopThread) {
                        return rtnSongs;
                    }

                    rtnSongs.addAll(CollectSongs(M3UFileName, DownloadRequiredSeconds,ChannelName, false));
                } else {
                    SetLastDownloadedMp3Song(M3UFileName, "");
                }
            }
        }
        return rtnSongs;
    }

}
