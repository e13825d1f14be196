/*
 * Runs one synchronisation pass between this player device and its server. StartDownloadManager
 * first uploads the encrypted system logs, because the server's reply decides whether the serial
 * number is valid and whether the rest of the pass runs. It then fetches the per-serial system
 * files (param file, the A and B event lists, and the download lists), the playlists the event
 * lists name, and the songs for today's messages and for the failover playlist. Every fetch goes
 * through DownloadFromEncryptedURL, which returns one of five status codes. State is shared with
 * the BackgroundService context (player zones and buffer download threads) and with the static
 * UmixData settings. A pass is cancelled cooperatively through StopThread, and ThreadRunning keeps
 * a second pass from starting while one is active.
 */
package com.zenvilia.music.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.zenvilia.music.BackgroundService;
import com.zenvilia.music.db.DatabaseHelper;
import com.zenvilia.music.util.AppState;
import com.zenvilia.music.util.ParamUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds per-pass download state; most public fields are read by the owning service, and the
 * private int codes below are the only values DownloadFromEncryptedURL and DownloadSystemFiles
 * return.
 */
public class DownloadManager {
    public static final String TAG = "DownloadManager";
    /**
     * Static, so a value set by one instance's StartExecute is seen by all instances; it picks
     * which stored timestamp UpdateLastExecutionVar writes and is passed to every
     * AllowUploadDownloadByUpdateControl check.
     */
    private static int CurrentUpdateControlFlag;
    /**
     * True until the device has made a first connection; afterwards it is set only from the
     * log-upload reply, and while true StartDownloadManager downloads nothing and closes both zone
     * players.
     */
    public boolean InvalidSerialNumber;
    public boolean InvalidSerialNumberDisplayRedText;
    public String CurrentDownloadingSong = "";
    public int RemoteDownloadingFlag;
    /**
     * Set true at the start of each pass and cleared by a failed log upload or a failed param
     * download; when false the system-file and song steps are skipped and FailSyncTime is stamped.
     */
    public boolean SuccessSync = true;
    /**
     * Zero after a pass whose log upload succeeded or was skipped, otherwise the wall-clock
     * millisecond at which the failure was seen.
     */
    public long FailSyncTime;
    public int ElapsedDaysCounter;
    private Context mContext;
    private DatabaseHelper dbHelper;
    /**
     * Names of mp3 files moved into place during the current pass; cleared at the end of the
     * song-download branch.
     */
    private ArrayList<String> DownloadedList = new ArrayList<String>();
    /**
     * In-memory cache of the last song fetched per playlist, searched before the database by
     * GetLastDownloadedMp3Song; cleared at the same point as DownloadedList.
     */
    private List<DownloadPointer> DownloadedPointerList = new ArrayList<DownloadPointer>();
    /**
     * Volatile because StopLastProcess polls it from another thread while the pass sets and clears
     * it.
     */
    private volatile boolean ThreadRunning = false;
    /**
     * The preference key holds the failover playlist name from the previous pass, so a change of
     * playlist can be detected and the old one removed.
     */
    private String FailoverPlaylistName = "", PREF_FailOverPlaylist;
    /**
     * Set when the A or B event list is actually replaced; DownloadAllM3U checks them to write the
     * installation log entry.
     */
    private boolean UpdatedEvtAFileFlag = false, UpdatedEvtBFileFlag = false;
    /**
     * Cooperative cancel flag, checked before most network steps and inside every byte-copy loop;
     * StartDownloadManager clears it both on entry and on exit.
     */
    private volatile boolean StopThread = false;
    /**
     * Status codes: 0 fetched, 1 failed, 2 local copy current, -1 stopped or offline, -2 the same
     * file is being fetched by a buffer thread.
     */
    private int SuccessValue = 0;
    private int FailedValue = 1;
    private int NoNeedDownload = 2;
    /**
     * Tries for each system file in a sync; a file the server lacks fails every time.
     */
    private int SystemFileTries = 3;
    /**
     * Returned when StopThread is set or there is no connection, so retry loops that repeat only
     * on FailedValue end at once.
     */
    private int IntruptedValue = -1;
    private int DownloadInProcess = -2;
    private boolean RightProcessRunning = false;
    private boolean UpdateTimeSyncControlOccured = false;
    private boolean UpdateTimeAdvSyncControlOccured = false;
    private int Mp3DownloadedCounter = 0;
    private boolean WriteMp3DownloadStartMsg = true;
    private String TestConnectionFName = "testconnection.html";
    private String AEvtExtension = "_A.evt";
    private String BEvtExtension = "_B.evt";
    /**
     * Set when an event list or an m3u playlist is replaced in this pass and reset on every
     * StartDownloadManager call.
     */
    private boolean RefreshDatabase;
    private String UMixMediaAPKName = "UMixMedia.apk";
    private String UmixMediaHelperAPKName = "UmixMediaHelper.apk";
    private String LastHelperDownladedVar = "LastHelperDownladed";
    /**
     * Exactly the log text read for the last upload; only these lines are deleted after a
     * successful upload, so entries written meanwhile survive.
     */
    private String UploadedLogLines = "";
    private String UploadedAppoutputLogLines = "";

    /**
     * Counts passes in which the failover songs were not downloaded and the overnight message was
     * shown instead.
     */
    int CountWhileAdvUpdate = 0;
    /**
     * Does no I/O; the serial check starts as failed unless a first connection has already been
     * recorded.
     */
    public DownloadManager(final Context context, DatabaseHelper dbHelper, String name) {

        this.mContext = context;
        ThreadRunning = false;
        StopThread = false;
        this.dbHelper = dbHelper;
        Log.d(TAG, "DownloadManager Constructor Called");

        FailoverPlaylistName = "";
        PREF_FailOverPlaylist = "pref_failoverplaylist";

        InvalidSerialNumber = !AppState.hasMadeFirstConnection(mContext);
        InvalidSerialNumberDisplayRedText = false;

        CurrentUpdateControlFlag = 0;
        // ElapsedDaysCounter starts at 60 here; none of the methods below read or change it.
        RemoteDownloadingFlag = 1;

        ElapsedDaysCounter = 60;
    }

    /**
     * Runs the whole pass on the caller's thread and returns only when it ends. An empty
     * UpdateTime is the sign that the local parameter files are not loaded yet.
     */
    public void StartExecute(AsyncTaskArguments args) {
        Log.d(TAG, "StartExecute - Executed");

        if (UmixData.UpdateTime.equals("")) UmixData.LoadLocalParameterFiles(mContext);
        CurrentUpdateControlFlag = args.UpdateControlFlag;
        UpdateLastExecutionVar();
        StartDownloadManager(args.ManualConnectionArg, args.AllowExecutionOnce);
    }

    /**
     * Only the two named update-control values store a timestamp; any other flag is only written
     * to the app log. The log format uses a 12-hour hour with no AM/PM marker.
     */
    private void UpdateLastExecutionVar() {
        Log.d(TAG, "UpdateLastExecutionVar: " + CurrentUpdateControlFlag);
        long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
        if (CurrentUpdateControlFlag == UmixData.UpdateControlLeft) {
            UmixData.SetLongSharedPrefValue(mContext, UmixData.SyncLastExecutionVar, currentTimeStamp);
        } else if (CurrentUpdateControlFlag == UmixData.AdvanceUpdateControlRight) {
            UmixData.SetLongSharedPrefValue(mContext, UmixData.AdvAdditionalSyncExecutionTimeVar, currentTimeStamp);
        }

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        UmixData.AppLogEntry(mContext, "UpdateLastExecutionVar", format.format(currentTimeStamp) + " - " + CurrentUpdateControlFlag);
    }

    /**
     * Replaces the scheduling parameters with fixed values, overwriting whatever the param file
     * set.
     */
    private void SetUpdateControlForTesting() {
        UmixData.ApplyAdvUpdateControl = "0";
        UmixData.RestrictAllTraffic = "0";
        UmixData.UpdateTime = "01:50";
        UmixData.ConnectionInterval = "0.0625";
        UmixData.DownloadTimeLimit = "3 minutes";
        UmixData.AdvSyncTime = "17:30";
        UmixData.AdvSyncInterval = "12.00";
        UmixData.AdvMaxDownloadTime = "2 minutes";
    }

    /**
     * Blocks the caller until the running pass notices StopThread, checking once a second. After
     * 60 seconds it clears ThreadRunning itself and asks the service to end the download thread,
     * which also ends this loop.
     */
    public void StopLastProcess() {
        Log.d(TAG, "StopLastProcess...(" + ThreadRunning + ")");
        long currTime = Calendar.getInstance().getTimeInMillis();
        StopThread = true;
        while (ThreadRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "Exception:" + e.getMessage());
            }

            // Measured from the moment the stop was requested, so the forced stop comes about 60
            // seconds later, within one sleep of that mark.
            if ((Calendar.getInstance().getTimeInMillis() >= (currTime + 60000))) {
                UmixData.AppLogEntry(mContext, "StopLastProcess", "ThreadRunning set false manually for DownloadManager");
                ThreadRunning = false;
                ((BackgroundService) mContext).StopDownloadManagerThreadForceFully();
            }
        }
    }

    /**
     * Clearing StopThread before the running check means a call made while a pass is active also
     * withdraws a pending stop request. The order is: log upload, system files, update stub,
     * second log upload, playlists, buffer-thread release, today's messages, failover songs.
     */
    public void StartDownloadManager(Boolean ManualConnection, Boolean AllowExecutionOnce) {
        Log.d(TAG, "StartDownloadManager called");
        Boolean closePlayers = false;
        StopThread = false;
        RefreshDatabase = false;

        if (!ThreadRunning) {
            UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "Start");
            ThreadRunning = true;
            SuccessSync = true;
            CurrentDownloadingSong = "";

            // TestInternetConnection blocks here until the test file downloads or a stop is
            // requested, retrying about every five minutes.
            if (ManualConnection) {
                UmixData.UpdateMessage = "";
                ManualMakeConnectionMessage("Attempting connection to server:", true);
                TestInternetConnection();
            }

            if (UmixData.UpdateTime.equals("")) UmixData.LoadLocalParameterFiles(mContext);
            if (UmixData.CheckInternetConnection(mContext)) {

                Log.d(TAG, "StartDownloadManager start");
                // Both permissions come from the same check with different flag arguments; the
                // first gates song and playlist downloads, the second gates the log uploads.
                boolean AllowConnectionLeftCounter = UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, false, false);
                boolean AllowUploadLogs = UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, false, true);

                if (AllowUploadLogs) {
                    // Must come before the serial and SuccessSync checks below, since the server
                    // reply is what sets them; if the upload is not allowed, both keep their
                    // earlier values.
                    PrepareAndUploadLog(ManualConnection);
                }

                if (!InvalidSerialNumber) {
                    if (SuccessSync) {
                        FailSyncTime = 0;
                        // System files come first so the param values and event lists used by the
                        // later steps are current for this pass.
                        DownloadAllSystemFiles(ManualConnection);

                        if (UmixData.AllowUploadDownloadByUpdateControl(AllowExecutionOnce, CurrentUpdateControlFlag, true, false))
                            UpdateProcess();

                        if (AllowConnectionLeftCounter && AllowUploadLogs) {
                            // A second upload, sending the update-routine entries written while
                            // the system files were fetched.
                            PrepareAndUploadLog(false);
                        }

                        if (AllowConnectionLeftCounter) {

                            if (UmixData.UpdateTime.equals("")) UmixData.LoadLocalParameterFiles(mContext);
                            boolean isSongDownloadAllowed = ParamUtil.isSongDownloadAllowed(mContext);
                            // An UpdateTime still empty after loading means no parameters exist,
                            // so no song or playlist downloads are tried.
                            if (!UmixData.UpdateTime.equals("")) {
                                Log.d(TAG, "StartDownloadManager: starting downloads");
                                DownloadAllM3U(ManualConnection);
                                // Lets the two buffer threads start only after the playlists they
                                // read have been fetched.
                                ReleaseBufferDMThreads();

                                DownloadMessages(AEvtExtension);
                                DownloadMessages(BEvtExtension);

                                // Failover downloads only run while zone A is not paused
                                if (!((BackgroundService) mContext).PlayerManagerZoneA.IsPlayerPaused) {

                                    File OldFailOverPlaylistFile;
                                    OldFailOverPlaylistFile = DownloadFailOverPlayList();
                                    // With no failover name, DownloadFailOverPlayList returns
                                    // null, and the overnight-download message is shown instead of
                                    // fetching songs.
                                    if (OldFailOverPlaylistFile != null && isSongDownloadAllowed)
                                        DownloadFailOverMp3s(OldFailOverPlaylistFile, ManualConnection);
                                    else {
                                        CountWhileAdvUpdate++;

                                        String AdvSyncTime = UmixData.AdvSyncTime;
                                        String CurrDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());

                                        SimpleDateFormat sdf_24hour = new SimpleDateFormat("HH:mm");
                                        SimpleDateFormat sdf_12hour = new SimpleDateFormat("hh:mm aa");

                                        Date t;
                                        try {
                                            // Turns the stored 24-hour time into 12-hour text, for
                                            // example 17:30 becomes 05:30 PM; if parsing fails the
                                            // message is dropped without a log entry.
                                            t = sdf_24hour.parse(AdvSyncTime);
                                            String hour = sdf_12hour.format(t);

                                            ManualMakeConnectionMessage("Overnight Download is Enabled. Downloading Mp3s will resume after " + hour + ".", false);
                                        } catch (final ParseException e) {

                                        }
                                    }
                                }

                                // Resets per-pass song bookkeeping so the next pass starts empty.
                                DownloadedPointerList.clear();
                                DownloadedList.clear();
                                Mp3DownloadedCounter = 0;
                                WriteMp3DownloadStartMsg = true;
                            }
                        }
                    } else {
                        FailSyncTime = Calendar.getInstance().getTimeInMillis();
                    }
                } else {
                    // On an invalid serial both stored execution timestamps are reset to 0, and
                    // both zone players are closed in their own try block.
                    UmixData.SetLongSharedPrefValue(mContext, UmixData.AdvAdditionalSyncExecutionTimeVar, 0);
                    UmixData.SetLongSharedPrefValue(mContext, UmixData.SyncLastExecutionVar, 0);
                    try {
                        ((BackgroundService) mContext).PlayerManagerZoneA.closePlayer(closePlayers);
                        ((BackgroundService) mContext).PlayerManagerZoneB.closePlayer(closePlayers);
                    } catch (Exception e) {
                        UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "Error on closing the players");
                    }
                }
                // Runs on the invalid-serial path and on the failed-sync path too, so the buffer
                // threads are always released when a connection exists.
                ReleaseBufferDMThreads();
            }
            UmixData.AppLogEntry(mContext, "DownloadManager - StartDownloadManager", "End");
            // Cleared on every exit from the guarded block, so StopLastProcess stops waiting.
            ThreadRunning = false;
            CurrentDownloadingSong = "";
        }

        RightProcessRunning = false;
        StopThread = false;

    }

    /**
     * Reads the event list for the given extension, finds the section that starts with a header
     * line "#" plus today's date as MM-dd-yyyy, and collects each distinct mp3 named by a play-mp3
     * line until the next line starting with "#". Those songs are then fetched from the song URL.
     * A missing or unreadable file downloads nothing.
     */
    private void DownloadMessages(String Extension) {
        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + Extension;
        if (!(new File(EvtFilePath)).exists()) return;

        ArrayList DownloadMp3List = new ArrayList();
        String DownloadedEvtFileName = UmixData.SerialNumber + Extension;

        String[] evtFileLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + DownloadedEvtFileName);

        if (evtFileLines != null) {
            String LineVal = "";
            boolean TodaysLinesFound = false;
            // Collect the mp3s listed below today's date header, up to the next header
            for (int CurrEvtLineCounter = 0; CurrEvtLineCounter < evtFileLines.length; CurrEvtLineCounter++) {
                // Checked on every line, so a stop or lost connection ends the scan without
                // downloading any song collected so far.
                if (StopThread) return;
                if (!UmixData.CheckInternetConnection(mContext)) return;

                LineVal = evtFileLines[CurrEvtLineCounter];
                String CurrDate = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

                if (TodaysLinesFound) {
                    if (LineVal.startsWith("#End")) break;
                    if (LineVal.startsWith("#")) break;

                    if (LineVal.indexOf(UmixData.CommandPlayMp3) > -1) {
                        String Mp3FileName = GetLineMp3Name(LineVal);
                        if (!DownloadMp3List.contains(Mp3FileName)) DownloadMp3List.add(Mp3FileName);
                    }
                }

                // The header test comes after the content test, so the header line itself is never
                // read as a song line.
                if (LineVal.equals("#" + CurrDate)) TodaysLinesFound = true;
            }
        }

        for (int Mp3Counter = 0; Mp3Counter < DownloadMp3List.size(); Mp3Counter++) {
            if (StopThread) return;
            if (!UmixData.CheckInternetConnection(mContext)) return;
            String Mp3FileName = (String) DownloadMp3List.get(Mp3Counter);

            // Skips only this song when downloads are not allowed right now; the remaining names
            // are still checked one by one.
            if (!UmixData.CheckAllowDownload(mContext)) continue;
            DownloadFromEncryptedURL(GetSongURL(Mp3FileName), UmixData.Mp3Folder, Mp3FileName, false);
        }
        DownloadMp3List.clear();
    }

    /**
     * Sets a flag that both buffer threads read; nothing is signalled when a stop is pending or
     * there is no connection.
     */
    private void ReleaseBufferDMThreads() {
        if (StopThread) return;
        if (!UmixData.CheckInternetConnection(mContext)) return;
        ((BackgroundService) mContext).BufferDMThreadA.FlagToStartBufferThread = true;
        ((BackgroundService) mContext).BufferDMThreadB.FlagToStartBufferThread = true;
    }

    /**
     * Fetches the test page into the temp folder with AlwaysDownload set, so a reachable server
     * always counts as success. On failure it waits 301 one-second sleeps, about five minutes,
     * then calls itself again. The outer call returns false whatever the later attempt gives, and
     * the wait ends early only on a stop.
     */
    private boolean TestInternetConnection() {
        Log.d(TAG, "TestInternetConnection");
        int RightDownloaded = DownloadFromEncryptedURL(UmixData.ServerURL + "/" + TestConnectionFName, UmixData.TempFolder, TestConnectionFName, true);
        Log.d(TAG, "Downloaded: " + RightDownloaded);
        if (RightDownloaded == SuccessValue) {
            ManualMakeConnectionMessage("Connection made successfully to " + UmixData.ServerURL + ".", false);
            return true;
        }

        ManualMakeConnectionMessage("Connection FAILED (System automatically retry after five minutes)", true);
        for (int CurrCounter = 0; CurrCounter <= 300; CurrCounter++) {
            Log.d(TAG, "Counter: " + CurrCounter);
            if (StopThread) return false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "TestInternetConnection", "Exception:" + e.getMessage());
            }
        }
        Log.d(TAG, "While loop End");
        TestInternetConnection();
        return false;
    }

    /**
     * Uploads the system log and reads the server's reply by case-insensitive prefix: "success"
     * validates the serial and clears the uploaded lines; "error: invalid serial number" marks the
     * serial invalid; any other "error:" or "connection error:" marks the sync failed. An empty
     * reply, which is what a stop, no connection or an I/O error gives, changes no flag and
     * returns true.
     */
    private boolean PrepareAndUploadLog(boolean ManualConnection) {
        if (StopThread) return false;
        if (!UmixData.CheckInternetConnection(mContext)) return false;
        String LogUploadRtnMsg = UploadSystemLogs(ManualConnection);

        Log.d("UMix", "UploadSystemLogs-RtnMsg: " + LogUploadRtnMsg);
        if (LogUploadRtnMsg.toLowerCase().startsWith("success")) {

            SuccessSync = true;
            InvalidSerialNumber = false;
            InvalidSerialNumberDisplayRedText = false;
            // Recording the first connection makes the constructor start the next instance with a
            // valid serial.
            AppState.setHasMadeFirstConnection(mContext, true);

            if (ManualConnection) {
                ManualMakeConnectionMessage("System security key validated.", false);
                ManualMakeConnectionMessage("Getting system updates:", true);
                ManualMakeConnectionMessage("Log file uploaded.", false);
            }

            ClearSystemLogs();

            // The app-output log goes up only when the log type is "full", in any letter case, or
            // when app output was switched on for this session; its lines are cleared only if that
            // second upload also reports success.
            if (((!UmixData.LogFileType.equals("")) && UmixData.LogFileType.toLowerCase().equals("full")) || UmixData.StartAppoutPutForCurrentSession) {
                String LogUploadRtnMsg2 = UploadAppOutputLogs(ManualConnection);
                Log.d("UMix", "UploadAppOutputLogs-RtnMsg: " + LogUploadRtnMsg2);
                if (LogUploadRtnMsg2.toLowerCase().startsWith("success")) ClearAppOutPutLogs();
            }
        } else {
            if (LogUploadRtnMsg.toLowerCase().startsWith("error: invalid serial number")) {
                UmixData.AppLogEntry(mContext, "PrepareAndUploadLog", "RtnMsg:" + LogUploadRtnMsg);
                SuccessSync = false;
                InvalidSerialNumber = true;
                InvalidSerialNumberDisplayRedText = true;

                if (ManualConnection && ManualConnection) {
                    // Only the exact text "Error:" is removed before the reply is shown; other
                    // letter cases stay in the message.
                    String InvalidSerialMsg = LogUploadRtnMsg.replace("Error:", "");
                    ManualMakeConnectionMessage(InvalidSerialMsg, true);
                }
                return false;
            } else if (LogUploadRtnMsg.toLowerCase().startsWith("error:") || LogUploadRtnMsg.toLowerCase().startsWith("connection error:")) {
                SuccessSync = false;
                InvalidSerialNumber = false;
                InvalidSerialNumberDisplayRedText = false;
                if (ManualConnection) {
                    ManualMakeConnectionMessage("Upload log file FAILED (Connection broken)", true);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes only the text captured by the last PrepareSystemLog, and does nothing when that text
     * was empty.
     */
    private void ClearSystemLogs() {
        Log.d("UMix", "ClearSystemLogs");

        if (!UploadedLogLines.equals(""))
            WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionDelete, mContext, UploadedLogLines, "", "");

    }

    /**
     * Same rule as ClearSystemLogs, for the app-output log; a null capture is also skipped.
     */
    private void ClearAppOutPutLogs() {
        Log.d("UMix", "ClearAppOutPutLogs");
        if (UploadedAppoutputLogLines != null && !UploadedAppoutputLogLines.equals(""))
            WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionDelete, mContext, UploadedAppoutputLogLines, "");
    }

    /**
     * Builds header, log body and footer, and keeps the body in UploadedLogLines so that a later
     * success deletes only what was sent.
     */
    private String PrepareSystemLog() {
        UploadedLogLines = "";
        StringBuilder RetMsg = new StringBuilder();
        RetMsg.append(PreFixLog());
        UploadedLogLines = WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionRead, mContext, "", "", "");
        if (!UploadedLogLines.equals("")) RetMsg.append(UploadedLogLines);
        RetMsg.append(SuffixLog());
        return RetMsg.toString();
    }

    /**
     * Same layout as PrepareSystemLog, reading the app-output log instead and keeping its body for
     * ClearAppOutPutLogs.
     */
    private String PrepareAppOutputLog() {
        UploadedAppoutputLogLines = "";
        StringBuilder RetMsg = new StringBuilder();
        RetMsg.append(PreFixLog());
        UploadedAppoutputLogLines = WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionRead, mContext, "", "");
        if (!UploadedAppoutputLogLines.equals("")) RetMsg.append(UploadedAppoutputLogLines);
        RetMsg.append(SuffixLog());
        return RetMsg.toString();

    }

    private String UploadAppOutputLogs(boolean ManualConnection) {
        if (StopThread) return "";
        if (!UmixData.CheckInternetConnection(mContext)) return "";
        return UploadLog(PrepareAppOutputLog(), true);
    }

    /**
     * The helper app's log is appended to the system log, and its file is deleted right after it
     * is appended, before UploadLog runs.
     */
    private String UploadSystemLogs(boolean ManualConnection) {
        if (StopThread) return "";
        if (!UmixData.CheckInternetConnection(mContext)) return "";
        String LogData = PrepareSystemLog();

        String HelperLog = UmixData.ReadHelperLog(mContext, UmixData.HELPER_APPLOG_FILENAME);
        Log.d(TAG, "HelperLog:" + HelperLog);

        if (!HelperLog.equals("")) {
            LogData += "\n" + HelperLog;
            String fPath = UmixData.GetOnlyInternalFilePath(UmixData.LogsFolder);
            File logFile = new File(fPath, UmixData.HELPER_APPLOG_FILENAME);
            if (logFile.exists()) logFile.delete();
        }
        return UploadLog(LogData, false);
    }

    /**
     * Posts the text as a form body and returns the reply body with all line breaks removed. It
     * returns "" when a stop is pending, there is no connection, or any I/O error occurs,
     * including an HTTP error status, since getInputStream throws then.
     */
    private String UploadLog(String LogData, boolean IsAppOutput) {
        Log.d(TAG, "UploadLog........................................");
        String UrlPath;

        String PostData = LogData;

        byte[] postDataBytes = null;
        try {
            // The ASCII byte count is used as Content-Length; writeBytes below writes one byte per
            // character, so the two lengths match.
            postDataBytes = PostData.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            UmixData.AppLogEntry(mContext, "UploadSystemLogs", "ASCII Exception:" + e.getMessage());
        }

        if (StopThread) return "";
        if (!UmixData.CheckInternetConnection(mContext)) return "";
        if (postDataBytes != null) {
            try {
                // The server URL is trimmed and the path is added with no separator in between.
                if (IsAppOutput)
                    UrlPath = UmixData.ServerURL.trim() + "postcrpl_logs/post_appoutput_log.aspx?type=enc";
                else
                    UrlPath = UmixData.ServerURL.trim() + "postcrpl_logs/index.aspx";

                URL uri = new URL(UrlPath);
                HttpURLConnection Connection = (HttpURLConnection) uri.openConnection();

                Connection.setReadTimeout(10000);
                Connection.setConnectTimeout(15000);
                Connection.setDoOutput(true);
                Connection.setDoInput(true);
                Connection.setInstanceFollowRedirects(false);
                Connection.setRequestMethod("POST");
                Connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                Connection.setRequestProperty("charset", "utf-8");
                Connection.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
                Connection.setUseCaches(false);

                DataOutputStream wr = new DataOutputStream(Connection.getOutputStream());
                wr.writeBytes(PostData);
                wr.flush();
                wr.close();

                // getResponseCode sends the request and waits for the status line before the body
                // is read.
                Log.d(TAG, "Response:" + Connection.getResponseCode());
                InputStream responseStream = Connection.getInputStream();

                InputStreamReader streamReader = new InputStreamReader(responseStream);

                BufferedReader streamReader1 = new BufferedReader(streamReader);
                StringBuilder responseStrBuilder = new StringBuilder();

                String InpuStr;
                while ((InpuStr = streamReader1.readLine()) != null) responseStrBuilder.append(InpuStr);

                return responseStrBuilder.toString();
            } catch (ProtocolException e) {
                Log.d(TAG, "UploadSystemLogs: Error: " + e.getMessage());
                UmixData.AppLogEntry(mContext, "UploadSystemLogs", "Exception 1:" + e.getMessage());
                return "";
            } catch (IOException e) {
                Log.d(TAG, "UploadSystemLogs: Error: " + e.getMessage());
                UmixData.AppLogEntry(mContext, "UploadSystemLogs", "Exception 2:" + e.getMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * Builds five header lines, each encrypted on its own with the log-file key and joined by
     * newlines. The serial-number and log-type lines carry no timestamp; the other three have the
     * form "#" + timestamp + "|name=value".
     */
    private String PreFixLog() {
        String CurrTimeStamp = WriteLog.getInstance().createTimeStamp();
        String Player_SerialNumber = "#PlayerSerialNumber=" + UmixData.GetSerialNumber(mContext);
        String LogFileType = "#LogFileType=" + UmixData.LogFileType;
        String SoftwareVersion = "#" + CurrTimeStamp + "|CRCPlayer Version=" + UmixData.GetAppVersionName(mContext);
        String _PC_OS_Name = "#" + CurrTimeStamp + "|PC OS Name=" + getAndroidOSName();
        String _PC_Monitor_Resolution = "#" + CurrTimeStamp + "|Screen Resolution=" + getScreenResolution(mContext);

        String RetLog = UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, Player_SerialNumber)
                + "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, LogFileType)
                + "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, SoftwareVersion)
                + "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, _PC_OS_Name)
                + "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, _PC_Monitor_Resolution);
        return RetLog;
    }

    /**
     * A single encrypted closing line, preceded by a newline so it starts on its own line after
     * the log body.
     */
    private String SuffixLog() {
        String CurrTimeStamp = WriteLog.getInstance().createTimeStamp();
        String Postfix = CurrTimeStamp + "|Player log file successfully prepared\n";
        String RetStrLog = "\n"
                + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, Postfix);
        return RetStrLog;
    }

    /**
     * Gives "Android: <release>" followed by " : NAME : sdk-N" for each public VERSION_CODES field
     * whose value equals the running SDK level. The fields are static, so the object passed to
     * getInt is ignored; a field that can't be read keeps -1 and never matches.
     */
    private String getAndroidOSName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android: ").append(Build.VERSION.RELEASE);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 1:" + e.getMessage());
            } catch (IllegalAccessException e) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 2:" + e.getMessage());
            } catch (NullPointerException e) {
                UmixData.AppLogEntry(mContext, "getAndroidOSName", "Exception 3:" + e.getMessage());
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk-").append(fieldValue);
            }
        }
        return builder.toString();
    }

    /**
     * Gives the default display's metrics as width "X" height, for example 1920X1080.
     */
    private String getScreenResolution(Context InpContext) {
        WindowManager wm = (WindowManager) InpContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels + "X" + metrics.heightPixels;
    }

    /**
     * With NewLine true the message starts a new line, with no leading newline when the text is
     * still empty; with false it is indented under the previous line. Starting from "", ("A",
     * true), ("B", false) and ("C", true) give "A\n\tB\nC".
     */
    private void ManualMakeConnectionMessage(String nMessage, boolean NewLine) {
        UmixData.UpdateMessage += ((NewLine) ? ((UmixData.UpdateMessage.equals("")) ? "" : "\n") : "\n\t") + nMessage;
    }

    /**
     * Copies a tree recursively and never overwrites a file already at the target. Only one
     * directory level is created per call, so the target's parent must already exist. A stop ends
     * the copy at the next check, part way through a file if need be.
     */
    private void CopyUMixMediaDirectory(File src, File dst) {

        if (StopThread) return;

        if (src.isDirectory()) {
            if (!dst.exists()) {
                dst.mkdir();
            }
            String files[] = src.list();
            int filesLength = files.length;
            for (int i = 0; i < filesLength; i++) {
                if (StopThread) return;
                File src1 = new File(src, files[i]);
                File dst1 = new File(dst, files[i]);
                CopyUMixMediaDirectory(src1, dst1);
            }
        } else {
            if (!dst.exists()) {
                Log.d("Marlo", "copyDirectory:" + src.getAbsolutePath() + " moved to " + dst.getAbsolutePath());
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        if (StopThread) return;
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    UmixData.AppLogEntry(mContext, "CopyUMixMediaDirectory", "Error: " + e.getMessage());
                }

            }
        }
    }

    /**
     * Deletes depth-first: children first, then the final delete removes the directory once it is
     * empty, or the file itself. A stop returns before that delete, leaving the rest in place.
     */
    private void DeleteOldUMixMediaDirectory(File src) {

        if (StopThread) return;

        if (src.isDirectory()) {
            String files[] = src.list();
            int filesLength = files.length;
            for (int i = 0; i < filesLength; i++) {
                if (StopThread) return;
                File src1 = new File(src, files[i]);
                DeleteOldUMixMediaDirectory(src1);
            }
        } else {
            if (src.exists()) {
                src.delete();
            }
        }

        src.delete();

    }

    /**
     * Fetches the system files in a fixed order: param once, a storage-location check, then the A
     * and B event lists, the download list, the video event list and the video download list. Each
     * retried file is requested until the result is not FailedValue, up to SystemFileTries times.
     * Only a failed param file marks the sync as failed; the others only add messages.
     */
    private void DownloadAllSystemFiles(boolean ManualConnection) {

        if (StopThread) return;
        int DownloadedParam = 0;
        DownloadedParam = DownloadSystemFiles(".param", "Sysparam", false);
        // NoNeedDownload counts as success, since the local param file is already current.
        if (DownloadedParam == SuccessValue || DownloadedParam == NoNeedDownload) {
            if (ManualConnection) {
                if (DownloadedParam == SuccessValue)
                    ManualMakeConnectionMessage("Param file updated.", false);
                else if (DownloadedParam == NoNeedDownload)
                    ManualMakeConnectionMessage("Param file not newer.", false);
            }
        } else {
            SuccessSync = false;
            if (ManualConnection) {
                ManualMakeConnectionMessage("Update param file FAILED.", false);
            }
        }

        // Runs after the param step and before any other file is written, so a folder move happens
        // before the event lists and playlists are stored.
        CheckNeedtoMoveScripts();

        int DownloadedA = 0, DownloadedB = 0, Tries = 0;
        do {
            if (StopThread) return;
            DownloadedA = DownloadSystemFiles(AEvtExtension, "EventListA", false);
            if (DownloadedA == SuccessValue) UpdatedEvtAFileFlag = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles: EventListA", "Exception:" + e.getMessage());
            }
        } while (DownloadedA == FailedValue && ++Tries < SystemFileTries);

        Log.d(TAG, "DownloadSystemFiles: StopThread=" + StopThread);
        Tries = 0;
        do {
            if (StopThread) return;
            DownloadedB = DownloadSystemFiles(BEvtExtension, "EventListB", false);
            if (DownloadedB == SuccessValue) UpdatedEvtBFileFlag = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles: EventListB", "Exception:" + e.getMessage());
            }
        } while (DownloadedB == FailedValue && ++Tries < SystemFileTries);

        // Success of either event list is enough; "FAILED" is reported only when neither list was
        // fetched or current.
        if (DownloadedA == SuccessValue || DownloadedA == NoNeedDownload || DownloadedB == SuccessValue || DownloadedB == NoNeedDownload) {
            if (ManualConnection) {
                String EvtMsg1 = "Event lists updated";
                String EvtMsg2 = "Event lists not newer.";
                ManualMakeConnectionMessage(((DownloadedA == SuccessValue || DownloadedB == SuccessValue) ? EvtMsg1 : EvtMsg2), false);
            }
        } else {
            if (ManualConnection) {
                ManualMakeConnectionMessage("Update event lists FAILED.", false);
            }
        }

        int DownloadedDnld = 0;
        Tries = 0;
        do {
            if (StopThread) return;
            DownloadedDnld = DownloadSystemFiles(".dnld", "Downloadlist", false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles: dnld", "Exception:" + e.getMessage());
            }
        } while (DownloadedDnld == FailedValue && ++Tries < SystemFileTries);
        if (DownloadedDnld == SuccessValue || DownloadedDnld == NoNeedDownload) {
            if (ManualConnection) {
                if (DownloadedDnld == SuccessValue)
                    ManualMakeConnectionMessage("Download lists updated.", false);
                else if (DownloadedDnld == NoNeedDownload)
                    ManualMakeConnectionMessage("Download lists not newer.", false);
            }
        } else {
            if (ManualConnection) {
                ManualMakeConnectionMessage("Update download list FAILED", false);
            }
        }

        // The two video files are fetched with the same retry rule, but their results are not
        // reported or checked.
        int DownloadVevt = 0;
        Tries = 0;
        do {
            if (StopThread) return;
            DownloadVevt = DownloadSystemFiles(".vevt", "EventListV", false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles: vevt", "Exception:" + e.getMessage());
            }
        } while (DownloadVevt == FailedValue && ++Tries < SystemFileTries);

        int DownloadVdnld = 0;
        Tries = 0;
        do {
            if (StopThread) return;
            DownloadVdnld = DownloadSystemFiles(".vdnld", "DownloadlistV", false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadSystemFiles: vdnld", "Exception:" + e.getMessage());
            }
        } while (DownloadVdnld == FailedValue && ++Tries < SystemFileTries);

    }

    /**
     * Moves the media folder when the storage location stored in preferences (-1 means never
     * stored) differs from the current one. 0 or -1 means the folder sits at the external-storage
     * root, 1 means it sits under the saved external path. For example, stored 0 and current 1
     * with path P: the root copy is copied under P, the old copy is deleted, and 1 is stored.
     */
    private void CheckNeedtoMoveScripts() {
        if (StopThread) return;
        int SavedAndroidStorageLocationValue = UmixData.GetIntegerSharedPrefValue(mContext, UmixData.PREF_AndroidStorageLocation, -1);
        Log.d(TAG, "SavedAndroidStorageLocationValue: " + SavedAndroidStorageLocationValue);
        Log.d(TAG, "UmixData.AndroidStorageLocation: " + UmixData.AndroidStorageLocation);

        if (SavedAndroidStorageLocationValue != UmixData.AndroidStorageLocation) {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UmixData.UMixMediaFolderName + "/";
            File RootPathdir = new File(rootPath);

            // Read from preferences even when the current location is 0, because moving back to
            // the root needs the path that was used before.
            String ExternalPathValueStr = UmixData.GetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, "");
            if (UmixData.AndroidStorageLocation == 1) {
                String SavedExternalPath = UmixData.GetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, "");
                Log.d(TAG, "ExternalPath: " + SavedExternalPath);
                if (SavedExternalPath.equals("")) {
                    SavedExternalPath = UmixData.getExternalStorage(mContext);
                    Log.d(TAG, "ExternalPath: " + SavedExternalPath);
                    if (!(SavedExternalPath == null || SavedExternalPath.equals(""))) {
                        UmixData.SetStringSharedPrefValue(mContext, UmixData.PREF_ExternalPathValueStr, SavedExternalPath);
                        ExternalPathValueStr = SavedExternalPath;
                    }
                } else {
                    ExternalPathValueStr = SavedExternalPath;
                }
            }

            if (StopThread) return;

            Log.d(TAG, "SavedAndroidStorageLocationValue: " + RootPathdir.getAbsolutePath());
            Log.d(TAG, "UmixData.AndroidStorageLocation: " + ExternalPathValueStr);

            // An empty external path skips the move, but the new location is still stored below
            // unless a stop is pending.
            if (!ExternalPathValueStr.equals("")) {
                File ExternalPathDir = new File(ExternalPathValueStr + "/" + UmixData.UMixMediaFolderName + "/");
                if ((SavedAndroidStorageLocationValue == 0) || (SavedAndroidStorageLocationValue == -1)) {
                    if (RootPathdir.exists()) {
                        CopyUMixMediaDirectory(RootPathdir, ExternalPathDir);
                        DeleteOldUMixMediaDirectory(RootPathdir);
                    }
                } else if ((SavedAndroidStorageLocationValue == 1)) {
                    if (ExternalPathDir.exists()) {
                        CopyUMixMediaDirectory(ExternalPathDir, RootPathdir);
                        DeleteOldUMixMediaDirectory(ExternalPathDir);
                    }
                }
            }

            // Storing the location only when no stop is pending means an interrupted move is tried
            // again on the next pass.
            if (!StopThread) {
                UmixData.SetIntegerSharedPrefValue(mContext, UmixData.PREF_AndroidStorageLocation, UmixData.AndroidStorageLocation);
            }
        }

    }

    /**
     * Fetches the file named serial + extension and returns DownloadFromEncryptedURL's code
     * unchanged. A newly fetched param file is applied line by line at once; a new A or B event
     * list clears that zone's cached message list and its fill date, so the messages are built
     * again.
     */
    private int DownloadSystemFiles(String PostFixURL, String PreProcessName, boolean AlwaysDownload) {
        if (!UmixData.CheckInternetConnection(mContext)) return IntruptedValue;
        if (StopThread) return IntruptedValue;
        String DownloadFileName = UmixData.SerialNumber + PostFixURL;
        Log.d(TAG, "DownloadSystemFiles: " + DownloadFileName);
        int DownloadRtnValue = DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(PostFixURL, UmixData.SerialNumber), UmixData.DownloadFolder, DownloadFileName, AlwaysDownload);
        if (DownloadRtnValue == SuccessValue && PostFixURL.equals(".param")) {

            String NewFName = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder);
            File fs = new File(NewFName);

            // Same fallback as in DownloadFromEncryptedURL: a param file is kept in the plain
            // internal path when the usual folder does not exist.
            if (!fs.exists()) NewFName = UmixData.GetOnlyInternalFilePath(UmixData.DownloadFolder);

            NewFName += DownloadFileName;

            String[] LinesList = UmixMediaCryptography.ReadAllLines(NewFName);

            if (LinesList != null) {
                for (int ParamExecuter = 0; ParamExecuter < LinesList.length; ParamExecuter++)
                    UmixData.ParseParameterFiles(mContext, LinesList[ParamExecuter], false);

                String LogMessage = "SUCCESS:" + DownloadFileName + " File Installation";
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", LogMessage);
            }
        }

        try {
            if (DownloadRtnValue == SuccessValue) {
                if (PostFixURL.equals(AEvtExtension)) {
                    RefreshDatabase = true;
                    if (((BackgroundService) mContext).PlayerManagerZoneA.ObjMsgList != null) {
                        ((BackgroundService) mContext).PlayerManagerZoneA.ObjMsgList.clear();
                        ((BackgroundService) mContext).PlayerManagerZoneA.MessageFilledDate = "";
                    }
                } else if (PostFixURL.equals(BEvtExtension)) {
                    RefreshDatabase = true;
                    if (((BackgroundService) mContext).PlayerManagerZoneB.ObjMsgList != null) {
                        ((BackgroundService) mContext).PlayerManagerZoneB.ObjMsgList.clear();
                        ((BackgroundService) mContext).PlayerManagerZoneB.MessageFilledDate = "";
                    }
                }
            }
        } catch (Exception e) {
            UmixData.AppLogEntry(mContext, "DownloadSystemFiles", "Exception:" + e.getMessage());
        }
        return DownloadRtnValue;
    }

    /**
     * Runs only when album art is switched on and the song was fetched or already current. The art
     * name comes from the playlist's s3u data; the server key is "Songs_Images\" plus the part of
     * that name before its first dot, so "abc.jpg" is requested as Songs_Images\abc with a .jpg
     * extension. Only a fresh fetch stores the song-to-thumbnail link.
     */
    private void DownloadAlbumArt(int DownloadResult, String DownloadTempPlaylistFile, String FormattedMp3Id, String DownloadM3UContent) {
        if (!UmixData.ShowAlbumArt.equals("1")) return;

        if ((DownloadResult != SuccessValue && DownloadResult != NoNeedDownload)) return;

        S3UInfo LocalS3UInfo = UmixData.getS3Uinfo(mContext, DownloadTempPlaylistFile, FormattedMp3Id, DownloadM3UContent);
        if ((LocalS3UInfo.AlbumArt != null) && (!LocalS3UInfo.AlbumArt.equals(""))) {
            if (UmixData.CheckToDownloadFile(mContext, LocalS3UInfo.AlbumArt)) {
                int AlbArtDownloadStatus = DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".jpg", "Songs_Images\\" + LocalS3UInfo.AlbumArt.split("\\.")[0]), UmixData.Mp3Folder, LocalS3UInfo.AlbumArt, false);
                if (AlbArtDownloadStatus == SuccessValue) {
                    SongAttributes songInfo = new SongAttributes();
                    songInfo.SongName = FormattedMp3Id;
                    songInfo.ThumbnailName = LocalS3UInfo.AlbumArt;
                    dbHelper.SongAttributes_InsertUpdate(songInfo);
                }
            }
        }
    }

    /**
     * Names that start with "Msg_" come from the Master folder, all other names from EMaster; the
     * part before the first dot is the key, so "Msg_7.mp3" gives Master\Msg_7 and "song.mp3" gives
     * EMaster\song.
     */
    private String GetSongURL(String Mp3FileName) {
        String ServerMp3Url = (Mp3FileName.startsWith("Msg_")) ? "Master" : "E" + "Master";
        return UmixMediaCryptography.GenerateHardURL(".mp3", ServerMp3Url + "\\" + Mp3FileName.split("\\.")[0]);
    }

    /**
     * Only names containing ".m3u" are fetched; every ".m3u" in the name is removed, and the base
     * name is then used for both the m3u and the s3u file. Any other name, such as an mp3 name,
     * does nothing.
     */
    private void DownloadM3UFile(boolean ManualConnection, String M3UFileName) {
        if (StopThread) return;
        if (!UmixData.CheckInternetConnection(mContext)) return;
        if (M3UFileName.lastIndexOf(".m3u") > -1) {
            M3UFileName = M3UFileName.replace(".m3u", "");
            DownloadM3US3U(".m3u", M3UFileName);
            DownloadM3US3U(".s3u", M3UFileName);
        }
    }

    /**
     * When a buffer thread is fetching the same file, this waits five seconds and tries again by
     * calling itself, as many times as needed; any other result ends it without further checks.
     */
    private void DownloadM3US3U(String Ext, String M3UFileName) {

        Log.d(TAG, "DownloadM3US3U: " + Ext + "(" + M3UFileName + ")");

        if (StopThread)
            return;
        if (!UmixData.CheckInternetConnection(mContext)) return;

        String m3uFileName2 = M3UFileName + Ext;

        if (!UmixData.CheckInternetConnection(mContext)) return;

        int DownloadResult = DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(Ext, M3UFileName), UmixData.PlayListFolder, m3uFileName2, false);
        if (DownloadResult == DownloadInProcess) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                UmixData.AppLogEntry(mContext, "DownloadM3US3U", "Exception:" + e.getMessage());
            }
            Log.d(TAG, "Downloading " + m3uFileName2 + " on another DOWNLOAD MANAGER");
            DownloadM3US3U(Ext, M3UFileName);
        }
    }

    /**
     * Walks the A event list for play-from-list lines, then the B list for play-from-list or
     * play-mp3 lines, and fetches each playlist once. DownloadedM3U is one comma-wrapped string
     * shared by both lists, so after "" the first name gives ",a.m3u," and later "a.m3u" entries
     * are found by searching for ",a.m3u,". An mp3 name from the B list is recorded but
     * DownloadM3UFile ignores it.
     */
    private void DownloadAllM3U(boolean ManualConnection) {
        Log.d(TAG, "DownloadAllM3U Start");
        if (StopThread) return;
        if (!UmixData.CheckInternetConnection(mContext)) return;
        String EvtFileName = UmixData.SerialNumber + AEvtExtension;
        Log.d("Marlo", "evtFileName: " + EvtFileName);
        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFileName;
        // Comma-delimited names already handled, shared by both event files
        String DownloadedM3U = "";

        if ((new File(EvtFilePath)).exists()) {

            String[] lineList = UmixMediaCryptography.ReadAllLines(EvtFilePath);
            if (lineList != null) {
                // Writes the installation entry only when this instance has replaced the A list
                // and the list is not empty.
                if (UpdatedEvtAFileFlag == true && lineList.length > 0) {
                    String LogMessage = "SUCCESS:" + EvtFileName + " File Installation";
                    WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", LogMessage);
                }

                ManualMakeConnectionMessage("New Scheduled Playlist(s) being downloaded.", false);

                String SingleStr = "";
                for (int Counter = 0; Counter < lineList.length; Counter++) {
                    if (StopThread) return;
                    if (!UmixData.CheckInternetConnection(mContext)) return;
                    SingleStr = lineList[Counter];

                    if (!(SingleStr.indexOf(UmixData.CommandPlayFromList) > -1)) continue;

                    String StrFileName = "";
                    if (SingleStr.indexOf(UmixData.CommandPlayFromList) > -1)
                        StrFileName = GetLineM3UName(SingleStr);

                    if ((DownloadedM3U.indexOf("," + StrFileName + ",")) < 0) {
                        if (DownloadedM3U.equals("")) DownloadedM3U = ",";
                        DownloadedM3U = DownloadedM3U + StrFileName + ",";
                        DownloadM3UFile(ManualConnection, StrFileName);
                    }
                }
            }
        }

        String EvtFileName1 = UmixData.SerialNumber + BEvtExtension;
        String EvtFilePath1 = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + EvtFileName1;
        if ((new File(EvtFilePath1)).exists()) {

            String[] lineList2 = UmixMediaCryptography.ReadAllLines(EvtFilePath1);
            if (lineList2 != null) {
                if (UpdatedEvtBFileFlag == true && lineList2.length > 0) {
                    String LogMessage = "SUCCESS:" + EvtFileName1 + " File Installation";
                    WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", LogMessage);
                }
                String SingleStr1 = "";

                for (int Counter1 = 0; Counter1 < lineList2.length; Counter1++) {
                    if (StopThread) return;
                    if (!UmixData.CheckInternetConnection(mContext)) return;

                    SingleStr1 = lineList2[Counter1];

                    if (!(SingleStr1.indexOf(UmixData.CommandPlayFromList) > -1 || SingleStr1.indexOf(UmixData.CommandPlayMp3) > -1))
                        continue;

                    String StrFileName1 = "";
                    if (SingleStr1.indexOf(UmixData.CommandPlayFromList) > -1)
                        StrFileName1 = GetLineM3UName(SingleStr1);
                    else if (SingleStr1.indexOf(UmixData.CommandPlayMp3) > -1)
                        StrFileName1 = GetLineMp3Name(SingleStr1);

                    if ((DownloadedM3U.indexOf("," + StrFileName1 + ",")) < 0) {
                        if (DownloadedM3U.equals("")) DownloadedM3U = ",";

                        DownloadedM3U = DownloadedM3U + StrFileName1 + ",";
                        DownloadM3UFile(ManualConnection, StrFileName1);
                    }
                }
            }
        }

        Log.d(TAG, "DownloadAllM3U End");
    }

    /**
     * Takes the text between the first and last double quote, so a line ending in "x.mp3" gives
     * x.mp3. A line with no quote throws StringIndexOutOfBoundsException.
     */
    private String GetLineMp3Name(String MainStr) {
        String StrFileName = "";
        String StrFileName1 = "";

        StrFileName = MainStr.substring(MainStr.indexOf("\"") + 1, MainStr.length());
        StrFileName1 = StrFileName.substring(0, StrFileName.lastIndexOf("\""));

        return StrFileName1;
    }

    /**
     * Cuts the line just after the last m3u" and then takes the text between the first and last
     * quote in that prefix, so a line like PLAY "list.m3u" "08:00" gives list.m3u.
     */
    private String GetLineM3UName(String MainStr) {
        String StrFileName = "";
        String StrFileName1 = "";

        StrFileName = MainStr.substring(0, MainStr.lastIndexOf("m3u\"") + 4);
        StrFileName1 = StrFileName.substring(StrFileName.indexOf("\"") + 1, StrFileName.lastIndexOf("\""));

        return StrFileName1;
    }

    /**
     * Returns everything between the first and last double quote of the line.
     */
    private String GetLineWaitUntilTime(String MainStr) {
        String StrTime1 = "";

        StrTime1 = MainStr.substring(MainStr.indexOf("\"") + 1, MainStr.lastIndexOf("\""));

        return StrTime1;
    }

    /**
     * Takes what follows the last m3u" up to and including the last quote, then the text between
     * the quotes, so PLAY "list.m3u" "08:00" gives 08:00.
     */
    private String GetLineM3UTime(String MainStr) {
        String StrFileName = "";
        String StrTime1 = "";

        StrFileName = MainStr.substring(MainStr.lastIndexOf("m3u\"") + 4, MainStr.lastIndexOf("\"") + 1);
        StrTime1 = StrFileName.substring(StrFileName.indexOf("\"") + 1, StrFileName.lastIndexOf("\""));

        return StrTime1;
    }

    /**
     * Reads the failover playlist name from the param file; when it is set, it removes the
     * previous failover playlist if the name changed, stores the new name, and fetches the new m3u
     * and s3u. It returns the local m3u path whether or not the fetch worked, and null when no
     * name is set, a stop is pending, or the connection drops between steps.
     */
    private File DownloadFailOverPlayList() {
        if (StopThread) return null;
        if (!UmixData.CheckInternetConnection(mContext)) return null;

        File OldFailOverPlaylistFile = null;
        FailoverPlaylistName = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        Log.d("Marlo", "DownloadFailOverPlayList: " + FailoverPlaylistName);
        if (!FailoverPlaylistName.equals("")) {
            String PlaylistBaseName = FailoverPlaylistName.replace(".m3u", "");
            String m3uFileName2 = PlaylistBaseName + ".m3u";
            OldFailOverPlaylistFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + m3uFileName2);
            String PrevPlaylist1 = UmixData.GetStringSharedPrefValue(mContext, PREF_FailOverPlaylist, "");

            Log.d(TAG, (PrevPlaylist1 + " = " + FailoverPlaylistName));
            if ((!PrevPlaylist1.equals(""))) {
                if (!PrevPlaylist1.equals(FailoverPlaylistName)) DeleteOldFailOverPlaylist(PrevPlaylist1);
            }

            // Stored before the downloads, so a failed fetch does not cause the old playlist to be
            // removed again next pass.
            UmixData.SetStringSharedPrefValue(mContext, PREF_FailOverPlaylist, FailoverPlaylistName);
            if (!UmixData.CheckInternetConnection(mContext)) return null;
            DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".m3u", PlaylistBaseName), UmixData.PlayListFolder, m3uFileName2, false);

            String s3uFileName2 = PlaylistBaseName + ".s3u";
            if (!UmixData.CheckInternetConnection(mContext)) return null;

            DownloadFromEncryptedURL(UmixMediaCryptography.GenerateHardURL(".s3u", PlaylistBaseName), UmixData.PlayListFolder, s3uFileName2, false);

            ManualMakeConnectionMessage("New Failover Playlist being downloaded.", false);
        }
        return OldFailOverPlaylistFile;
    }

    /**
     * Deletes the previous failover playlist's mp3s and their album art, except songs also named
     * by a playlist in the current event lists. Then it deletes the old m3u and s3u files and
     * empties the failover table. A stop or lost connection in the song loop returns before the
     * playlist files are deleted.
     */
    private void DeleteOldFailOverPlaylist(String PreviousPlaylist) {
        Log.d(TAG, "CRCDownloadManager: Delete FailOverPlayList:" + PreviousPlaylist);
        File OldFailOverPlaylistFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder), PreviousPlaylist);
        // The s3u text is read before any deletion because getS3Uinfo needs it to find each song's
        // album-art file.
        String OldM3UContent = UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + (OldFailOverPlaylistFile.getName()).replace(".m3u", ".s3u"));
        Log.d(TAG, "OldFailOverPlaylistFile.exists():" + OldFailOverPlaylistFile.exists());
        if (OldFailOverPlaylistFile.exists()) {
            String[] linelist = UmixMediaCryptography.ReadAllLines(OldFailOverPlaylistFile.getAbsolutePath());
            if (linelist != null) {
                ArrayList<String> MasterMp3s = ParseEvtAndFillMp3s(PreviousPlaylist);
                String SingleLine = "";
                for (int i = 0; i < linelist.length; i++) {
                    if (StopThread) return;
                    if (!UmixData.CheckInternetConnection(mContext)) return;
                    SingleLine = linelist[i];
                    if (SingleLine.startsWith("#")) continue;
                    if (SingleLine.equals("")) continue;
                    if (SingleLine.endsWith(".mp3")) {
                        // Trailing whitespace is removed so the name matches the file name on disk
                        // and the names in the live list.
                        String tempMp3Id = SingleLine.replaceFirst("\\s+$", "");

                        // No list (the playlist is still scheduled, or a stop) keeps every song.
                        if (MasterMp3s == null || CheckExistInList(tempMp3Id, MasterMp3s) == true) continue;

                        File Mp3File = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + tempMp3Id);
                        if (Mp3File.exists()) {
                            boolean ret1 = Mp3File.delete();
                            Log.d(TAG, tempMp3Id + " deleted (" + ret1 + ")...!!");

                            // Delete albumart corresponding to the song.
                            S3UInfo LocalS3UInfo = UmixData.getS3Uinfo(mContext, OldFailOverPlaylistFile.getName(), tempMp3Id, OldM3UContent);
                            if ((LocalS3UInfo.AlbumArt != null) && (!LocalS3UInfo.AlbumArt.equals(""))) {
                                File AlbumArtFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + LocalS3UInfo.AlbumArt);
                                if (AlbumArtFile.exists()) {
                                    boolean ret2 = AlbumArtFile.delete();
                                    Log.d(TAG, LocalS3UInfo.AlbumArt + " deleted (" + ret2 + ")...!!");
                                }
                            }
                        }
                    }
                }
                if (MasterMp3s != null) MasterMp3s.clear();
            }
        }
        boolean ret1 = OldFailOverPlaylistFile.delete();
        Log.d(TAG, PreviousPlaylist + " deleted (" + ret1 + ")...!!");

        File OldFailOverPlaylistS3UFile = new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder), PreviousPlaylist.replace(".m3u", ".s3u"));
        if (OldFailOverPlaylistS3UFile.exists()) {
            ret1 = OldFailOverPlaylistS3UFile.delete();
            Log.d(TAG, PreviousPlaylist.replace(".m3u", ".s3u") + " deleted (" + ret1 + ")...!!");
        }

        // Clear stored failover entries
        dbHelper.FailOverInfo_DeleteAll();

    }

    /**
     * Joins the songs of the playlists named in the A and B event lists. It returns null if either
     * part returns null, which happens on a stop, no connection, or when the given playlist is
     * still scheduled.
     */
    private ArrayList<String> ParseEvtAndFillMp3s(String ExceptionFileName) {

        Log.d(TAG, "ParseEvtAndFillMp3s Start");

        ArrayList<String> LiveMp3List = new ArrayList<String>();
        if (StopThread) return null;
        if (!UmixData.CheckInternetConnection(mContext)) return null;

        ArrayList<String> LiveMp3List11 = ParseFullEVTAndGetAllMP3(AEvtExtension, ExceptionFileName);
        if (LiveMp3List11 == null) {
            return null;
        }
        LiveMp3List.addAll(LiveMp3List11);
        Log.d(TAG, ("LiveMp3List Size1:" + LiveMp3List.size()));

        ArrayList<String> LiveMp3List21 = ParseFullEVTAndGetAllMP3(BEvtExtension, ExceptionFileName);
        if (LiveMp3List21 == null) {
            return null;
        }
        LiveMp3List.addAll(LiveMp3List21);
        Log.d(TAG, ("LiveMp3List Size2:" + LiveMp3List.size()));

        return LiveMp3List;
    }

    /**
     * Collects every mp3 line, with trailing whitespace removed, from each distinct playlist named
     * in one event list. A missing or unreadable event list gives an empty list; a playlist with
     * no file is skipped. The same song can appear more than once when two playlists share it.
     * Meeting ExceptionFileName returns null at once.
     */
    private ArrayList<String> ParseFullEVTAndGetAllMP3(String EvtExt, String ExceptionFileName) {

        ArrayList<String> LiveMp3List1 = new ArrayList<String>();
        ArrayList<String> LiveM3UList = new ArrayList<String>();

        String EvtFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + EvtExt;
        if (!(new File(EvtFilePath)).exists()) return LiveMp3List1;

        String RemoteDeviceEvtFileName = UmixData.SerialNumber + EvtExt;
        String[] evtFileLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + RemoteDeviceEvtFileName);

        if (evtFileLines == null) return LiveMp3List1;
        String Linestring = "";

        for (int evtLineCtr = 0; evtLineCtr < evtFileLines.length; evtLineCtr++) {
            if (StopThread) return null;
            if (!UmixData.CheckInternetConnection(mContext)) return null;
            Linestring = evtFileLines[evtLineCtr];

            if (Linestring.indexOf(UmixData.CommandPlayFromList) > -1) {
                String StrFileName1 = GetLineM3UName(Linestring);
                if (ExceptionFileName.equals(StrFileName1)) return null;

                if (CheckExistInList(StrFileName1, LiveM3UList) == true) continue;
                Log.d(TAG, ("ParseFullEVTAndGetAllMP3 PlayList:" + StrFileName1));
                LiveM3UList.add(StrFileName1);

                String[] linelist = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + StrFileName1);
                if (linelist != null) {
                    String SingleLine = "";
                    for (int i = 0; i < linelist.length; i++) {
                        if (StopThread) return null;
                        if (!UmixData.CheckInternetConnection(mContext)) return null;
                        SingleLine = linelist[i];

                        if (SingleLine.startsWith("#"))
                            continue;

                        if (SingleLine.equals(""))
                            continue;

                        if (SingleLine.endsWith(".mp3")) {
                            SingleLine = SingleLine.replaceFirst("\\s+$", "");
                            LiveMp3List1.add(SingleLine);
                        }
                    }
                }
            }
        }
        return LiveMp3List1;
    }

    /**
     * Exact, case-sensitive match by linear scan; a null list counts as not found.
     */
    private boolean CheckExistInList(String StrFileName1, ArrayList<String> ExistingMp3ListArray) {
        if (ExistingMp3ListArray == null) return false;
        for (int i = 0; i < ExistingMp3ListArray.size(); i++) {
            String Mp3PlayListName = ExistingMp3ListArray.get(i);
            if (Mp3PlayListName.equals(StrFileName1)) return true;
        }
        return false;
    }

    /**
     * Fetches the failover playlist's songs in file order. FailOverCache limits how many mp3 lines
     * are handled, songs already present included, so a cache of 3 stops after three mp3 lines; 0
     * handles none, and a negative value never reaches 0 and so sets no limit. The first 10 mp3
     * lines are handled even when downloads are not allowed right now; after that, a disallowed
     * moment ends the loop.
     */
    private void DownloadFailOverMp3s(File OldFailOverPlaylistFile, boolean ManualConnection) {
        int FailOverCache = UmixData.FailOverCache;
        UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);
        Log.d(TAG, "CRCDownloadManager: DownloadFailOverMp3s");

        if (StopThread) return;
        if (!UmixData.CheckInternetConnection(mContext)) return;

        // The s3u text is read once here and passed to DownloadAlbumArt for every song.
        String OldM3UContent = UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + (OldFailOverPlaylistFile.getName()).replace(".m3u", ".s3u"));
        if (OldFailOverPlaylistFile != null) {
            if (OldFailOverPlaylistFile.exists()) {
                String[] linelist = UmixMediaCryptography.ReadAllLines(OldFailOverPlaylistFile.getAbsolutePath());
                if (linelist == null) return;
                if (ManualConnection) {
                    WriteMp3DownloadStartMsg = false;
                    ManualMakeConnectionMessage("Mp3s are being downloaded (failover).", false);
                }

                int approxMp3Downloadcounter = 10;
                String SingleLine = "";
                for (int i = 0; i < linelist.length; i++) {
                    if (!UmixData.CheckAllowDownload(mContext) && approxMp3Downloadcounter <= 0) break;

                    if (StopThread)
                        break;

                    if (!UmixData.CheckInternetConnection(mContext))
                        break;

                    if (FailOverCache == 0)
                        break;

                    SingleLine = linelist[i];
                    if (SingleLine.startsWith("#")) continue;
                    if (SingleLine.equals("")) continue;
                    if (SingleLine.endsWith(".mp3")) {
                        int storeResult;
                        String tempMp3Id = SingleLine.replaceFirst("\\s+$", "");
                        String MasterMp3Id = GetSongURL(tempMp3Id);
                        storeResult = NoNeedDownload;
                        if (UmixData.CheckToDownloadFile(mContext, tempMp3Id)) {
                            Log.d(TAG, "DownloadFailOverMp3s: downloading mp3");
                            storeResult = DownloadFromEncryptedURL(MasterMp3Id, UmixData.Mp3Folder, tempMp3Id, false);
                            if (storeResult == SuccessValue) {
                                // Only songs fetched in this pass are recorded in the failover
                                // table; songs already present are not.
                                dbHelper.FailOverInfo_InsertUpdate(tempMp3Id, false);
                            }
                        }
                        FailOverCache--;
                        approxMp3Downloadcounter--;

                        DownloadAlbumArt(storeResult, OldFailOverPlaylistFile.getName(), tempMp3Id, OldM3UContent);
                    }
                }
            }
        }
    }

    /**
     * Central fetch routine; DisplayFileName is the target folder name. It returns -2 when a
     * buffer thread is fetching the same name, -1 on stop or no connection, 1 on a non-200 status
     * or any exception, 2 when the local copy is judged current, and 0 after a fetch. The body
     * goes to a "temp"-prefixed file in the temp folder and is then renamed onto the target, so a
     * broken transfer never replaces a good file.
     */
    public int DownloadFromEncryptedURL(String DestURL, String DisplayFileName, String DestFileName, boolean AlwaysDownload) {

        Log.d(TAG, ("DownloadFromEncryptedURL: " + DisplayFileName + "/" + DestFileName + " (always download: " + AlwaysDownload + ")"));

        if (StopThread) return IntruptedValue;
        if (!UmixData.CheckInternetConnection(mContext)) return IntruptedValue;
        String fileName = DestFileName;

        String Ext = DestFileName.toLowerCase();

        String BufADownloadingSong = ((BackgroundService) mContext).BufferDMThreadA.CurrentDownloadingSong;
        String BufBDownloadingSong = ((BackgroundService) mContext).BufferDMThreadB.CurrentDownloadingSong;
        // Compares against what each buffer thread reports it is fetching, so the same file is not
        // written by two threads at once.
        if ((!BufADownloadingSong.equals("") && BufADownloadingSong.equals(DestFileName)) || (!BufBDownloadingSong.equals("") && BufBDownloadingSong.equals(DestFileName))) {
            Log.d(TAG, "DownloadFromEncryptedURL: download in progress");
            return DownloadInProcess;
        }

        String localFileName = "temp" + fileName;
        URL url = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        File DestinationFile = null, DestTempFile = null;
        String Mp3DownloadPath, TempDownloadPath;
        Mp3DownloadPath = UmixData.GetInternalFilesPath(mContext, DisplayFileName);
        TempDownloadPath = UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder) + localFileName;
        DestTempFile = new File(TempDownloadPath);
        // Only a param file falls back to the plain internal path when the usual target folder is
        // missing; other types keep the original paths.
        if (!((new File(Mp3DownloadPath)).exists())) {
            if (Ext.lastIndexOf(".param") > -1) {
                Mp3DownloadPath = UmixData.GetOnlyInternalFilePath(DisplayFileName);
                TempDownloadPath = UmixData.GetOnlyInternalFilePath(UmixData.TempFolder) + localFileName;
                DestTempFile = new File(TempDownloadPath);
            }
        }

        String DestCompleteFilePAth = Mp3DownloadPath + DestFileName;
        DestinationFile = new File(DestCompleteFilePAth);
        // A temp file left by an interrupted transfer is removed first, so bytes from an earlier
        // try are not kept.
        if (DestTempFile.exists()) DestTempFile.delete();
        boolean DownloadTemp = true;

        try {
            Log.d(TAG, "Path: " + DestFileName);
            url = new URL(DestURL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            if (!(DestFileName.equals(TestConnectionFName))) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ClearConnectionObjects(connection, is, os);
                Log.d(TAG, "DownloadFromEncryptedURL: download failed");
                return FailedValue;
            }
            // Without a Last-Modified header, a "Msg_" file is fetched only if it is missing
            // locally. Any other file is fetched only when AlwaysDownload is set: otherwise a
            // stream reporting available bytes gives NoNeedDownload and an empty one gives
            // FailedValue.
            String lastModified = connection.getHeaderField("Last-Modified");
            if (lastModified == null || lastModified.equals("")) {
                if (fileName.startsWith("Msg_")) {
                    if (!DestinationFile.exists()) {
                        DownloadTemp = true;
                    } else DownloadTemp = false;
                } else {
                    if (AlwaysDownload || DestFileName.equals(TestConnectionFName) || connection.getInputStream().available() != 0)
                        DownloadTemp = false;
                    else {
                        ClearConnectionObjects(connection, is, os);
                        Log.d(TAG, "DownloadFromEncryptedURL: download failed");
                        return FailedValue;
                    }
                }
            } else if (DestinationFile.exists()) {

                // Both times are brought onto one wall-clock basis. The header time is parsed as
                // local wall time. The file's time is formatted as local wall time, which drops
                // milliseconds, and then shifted by cvtToGmt. At UTC+2 without DST, a file written
                // at 12:00 local becomes 10:00; a header of 10:30 GMT gives 10:30, which is later,
                // so the file is fetched.
                long l = 0;
                long fileTS = DestinationFile.lastModified();
                String s = "";
                SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:m:s a");

                try {
                    // A header containing " GMT" is first reparsed from the HTTP date layout into
                    // the M/d/yyyy form the later parse expects; the parse ignores the trailing
                    // zone text.
                    if (lastModified.indexOf(" GMT") > -1) {
                        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss", Locale.US);
                        Date parsed = formatter.parse(lastModified);
                        SimpleDateFormat tempc = new SimpleDateFormat("M/d/yyyy h:m:s a");
                        lastModified = tempc.format(parsed);
                    }
                    Date dateSM = df.parse(lastModified);
                    l = dateSM.getTime();
                    s = df.format(fileTS);
                    dateSM = df.parse(s);
                    dateSM = cvtToGmt(dateSM);
                    fileTS = dateSM.getTime();
                } catch (ParseException pe) {
                    UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL", "ParseException:" + pe.getMessage() + " - " + fileTS + " - " + s);
                }
                if (l > fileTS)
                    DownloadTemp = true;
                else {
                    // Log element for server last modified not being newer
                    if (Ext.lastIndexOf(".param") > -1 || Ext.lastIndexOf(".evt") > -1 || Ext.lastIndexOf(".dnld") > -1 || Ext.lastIndexOf(".vevt") > -1 || Ext.lastIndexOf(".vdnld") > -1) {
                        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + fileName + " File not newer");
                    }
                    DownloadTemp = false;
                }
                if (DownloadTemp == false) {
                    // A file that is not newer is still fetched when the server's Content-Length
                    // differs from the local size, except for a param file, which is never fetched
                    // again on size alone.
                    if (!(Ext.lastIndexOf(".param") > -1)) {
                        String contentLength = connection.getHeaderField("Content-Length");
                        if (contentLength != null && Long.parseLong(contentLength) != DestinationFile.length()) {
                            Log.d(TAG, "Content Length: " + contentLength + "=" + DestinationFile.length());
                            DownloadTemp = true;
                        }
                    }
                }
            } else {
                DownloadTemp = true;
            }

            if (DownloadTemp != false || AlwaysDownload) {
                // The name is published while the bytes are copied and cleared on every exit from
                // the copy, including a stop.
                CurrentDownloadingSong = DestFileName;
                Log.d(TAG, "CRCDownloadManager: " + DestFileName + " downloading...!!!");
                is = connection.getInputStream();
                os = new FileOutputStream(DestTempFile);
                byte[] buffer = new byte[4096];
                int bytesRead;
                boolean RetBool;
                while ((bytesRead = is.read(buffer)) != -1) {
                    // On a stop the partial temp file is left as it is; it is deleted on the next
                    // call for the same name.
                    if (StopThread) {
                        CurrentDownloadingSong = "";
                        ClearConnectionObjects(connection, is, os);
                        Log.d(TAG, "DownloadFromEncryptedURL: download interrupted");
                        return IntruptedValue;
                    }
                    os.write(buffer, 0, bytesRead);
                }
                // SuccessValue is returned whether or not the rename works; only the download
                // list, the log entries and the refresh flag depend on it.
                RetBool = DestTempFile.renameTo(DestinationFile);
                CurrentDownloadingSong = "";
                if (RetBool) {
                    // Extension tests are substring searches on the lower-cased name, so ".mp3"
                    // matches any name containing that text.
                    if (Ext.lastIndexOf(".mp3") > -1)
                        DownloadedList.add(DestFileName);
                    // Log element
                    if (Ext.lastIndexOf(".m3u") > -1 || Ext.lastIndexOf(".s3u") > -1 || Ext.lastIndexOf(".mp3") > -1 || Ext.lastIndexOf(".jpg") > -1) {
                        WriteDownloadLog(DestFileName);

                        if (Ext.lastIndexOf(".m3u") > -1) {
                            RefreshDatabase = true;
                        }
                    }

                    if (Ext.lastIndexOf(".param") > -1 || Ext.lastIndexOf(".evt") > -1 || Ext.lastIndexOf(".dnld") > -1 || Ext.lastIndexOf(".vevt") > -1 || Ext.lastIndexOf(".vdnld") > -1) {
                        //  Log element of successful download
                        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", "SUCCESS:" + DestFileName + " File Download");
                    }

                    Log.d(TAG, "CRCDownloadManager: " + DestFileName + " (" + RetBool + ")Downloaded Successfully..!!");
                }
                ClearConnectionObjects(connection, is, os);
                Log.d(TAG, "DownloadFromEncryptedURL: download success");
                return SuccessValue;
            } else {
                ClearConnectionObjects(connection, null, null);
                Log.d(TAG, "DownloadFromEncryptedURL: download not needed");
                return NoNeedDownload;
            }
        } catch (Exception ex) {
            // Only playlists and songs get a download-error entry in the player log; all types are
            // written to the app log.
            if (Ext.lastIndexOf(".m3u") > -1 || Ext.lastIndexOf(".s3u") > -1 || Ext.lastIndexOf(".mp3") > -1)
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine", "ERROR:" + fileName);

            UmixData.AppLogEntry(mContext, "DownloadFromEncryptedURL", "Exception:" + ex.getMessage());
            ClearConnectionObjects(connection, is, os);
            Log.d(TAG, "DownloadFromEncryptedURL: download failed");
            return FailedValue;
        } finally {
            // Also runs after the explicit cleanups above; a repeated close or disconnect is
            // tolerated, and any IOException from it is caught and logged.
            ClearConnectionObjects(connection, is, os);
        }
    }

    /**
     * Flushes and closes the output first so the temp file is complete, then closes the input and
     * disconnects; null arguments are skipped.
     */
    private void ClearConnectionObjects(HttpURLConnection connection, InputStream is, OutputStream os) {
        try {
            if (os != null) {
                os.flush();
                os.close();
            }
            if (is != null) {
                is.close();
            }
        } catch (IOException ignored) {
            UmixData.AppLogEntry(mContext, "DownloadEncryptedMLSong", "IOException ignored:" + ignored.getMessage());
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void WriteDownloadLog(String fName) {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "DNLD", "Download Routine", "SUCCESS:Downloaded " + fName);
    }

    /**
     * Subtracts the zone's raw offset, then the DST saving only when both the shifted time and the
     * time after removing the saving fall in daylight time. At UTC+2 without DST, 12:00 becomes
     * 10:00.
     */
    private Date cvtToGmt(Date istDate) {

        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date(istDate.getTime() - tz.getRawOffset());
        // if we are now in DST, back off by the delta.  Note that we are checking the GMT date,
        // this is the KEY.
        if (tz.inDaylightTime(ret)) {
            Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());
            // check to make sure we have not crossed back into standard time
            if (tz.inDaylightTime(dstDate)) ret = dstDate;
        }
        return ret;
    }

    /**
     * The in-memory pointer list wins over the database; the lookup is by playlist and channel
     * with single quotes escaped, and "" is returned when neither has an entry.
     */
    private String GetLastDownloadedMp3Song(String CurrentPlayList, String ChannelName) {
        for (int DPCounter = 0; DPCounter < DownloadedPointerList.size(); DPCounter++) {
            DownloadPointer CurrentPointer = (DownloadPointer) DownloadedPointerList.get(DPCounter);
            if (CurrentPointer.PlayList.equals(CurrentPlayList))
                return CurrentPointer.LastDownloadedSong;
        }

        PlayListPointer objPlayListPointer = dbHelper.PlayListPointer_FetchSingleRecord("PlayList='" + dbHelper.EscapSingleQuote(CurrentPlayList)
                + "' and ChannelName='" + dbHelper.EscapSingleQuote(ChannelName) + "'");
        return (objPlayListPointer != null) ? objPlayListPointer.SongName : "";
    }

    /**
     * Updates every in-memory entry for the playlist, or appends a new one when none exists; the
     * database is not written.
     */
    private void SetLastDownloadedMp3Song(String CurrentPlayList, String LastDownloadedSong) {

        boolean FoundPointerOfPlaylist = false;
        for (int DPCounter = 0; DPCounter < DownloadedPointerList.size(); DPCounter++) {
            DownloadPointer CurrentPointer = (DownloadPointer) DownloadedPointerList.get(DPCounter);
            if (CurrentPointer.PlayList.equals(CurrentPlayList)) {
                ((DownloadPointer) DownloadedPointerList.get(DPCounter)).LastDownloadedSong = LastDownloadedSong;
                FoundPointerOfPlaylist = true;
            }
        }

        if (FoundPointerOfPlaylist == false) {
            DownloadPointer CurrentPointer = new DownloadPointer();
            CurrentPointer.PlayList = CurrentPlayList;
            CurrentPointer.LastDownloadedSong = LastDownloadedSong;
            DownloadedPointerList.add(CurrentPointer);
        }
    }

    /**
     * Walks back from the entry before CurrentPosition and returns the first non-empty DateTime,
     * or "" when there is none; a CurrentPosition of 0 or less returns "" at once.
     */
    private String GetValidatePreviousTime(int CurrentPosition, List<ValidateM3UInfo> ValidateM3UList) {
        ValidateM3UInfo LocalValidateM3UInfo;
        for (int i = CurrentPosition - 1; i >= 0; i--) {
            LocalValidateM3UInfo = ValidateM3UList.get(i);
            if (LocalValidateM3UInfo != null && !LocalValidateM3UInfo.DateTime.equals(""))
                return LocalValidateM3UInfo.DateTime;
        }
        return "";
    }

    /**
     * Reads the number between the first "|" and the first ", ", so "#EXTINF:215|3, Title" gives
     * 3; an empty field gives 0, and non-numeric text throws NumberFormatException.
     */
    private int GetSongType(String SingleLine) {

        String SongTypeStr1 = SingleLine.substring(SingleLine.indexOf("|") + 1, SingleLine.indexOf(", "));
        if (SongTypeStr1.equals("")) return 0;
        return Integer.parseInt(SongTypeStr1);
    }

    /**
     * Reads the text between "#EXTINF:" (eight characters) and the first "|", so "#EXTINF:215|3,
     * Title" gives "215".
     */
    private String GetLineMP3Seconds(String MainStr) {
        String StrTime1 = MainStr.substring(MainStr.indexOf("#EXTINF:") + 8, MainStr.indexOf("|"));
        return StrTime1;
    }

    /**
     * Performs no update; it only writes "not assigned" entries for the two package files to the
     * update log.
     */
    private void UpdateProcess() {
        Log.d(TAG, "UpdateProcess");

        WriteMainLog("N/A:" + UmixMediaHelperAPKName + " File not assigned");

        WriteMainLog("N/A:" + UMixMediaAPKName + " File not assigned");

    }

    private void WriteMainLog(String LogMesage) {
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "UPDT", "Update Routine", LogMesage);
    }

    /**
     * With IsAPK false this is only a reachability test: a 200 status returns SuccessValue without
     * reading the body. With IsAPK true the reply must have a package-archive Content-Type before
     * it is streamed through a temp file and renamed. Unlike DownloadFromEncryptedURL, it does not
     * compare dates or sizes and does not check the buffer threads.
     */
    public int ExecuteURL(String DestURL, String DisplayFileName, String DestFileName, boolean IsAPK) {
        Log.d(TAG, "DownloadAPK called");
        if (StopThread) return IntruptedValue;
        if (!UmixData.CheckInternetConnection(mContext)) return IntruptedValue;
        String fileName = DestFileName;
        String Ext = DestFileName.toLowerCase();

        String localFileName = "temp" + fileName;
        URL url = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        File DestinationFile = null, DestTempFile = null;
        String Mp3DownloadPath, TempDownloadPath;
        Mp3DownloadPath = UmixData.GetInternalFilesPath(mContext, DisplayFileName);
        TempDownloadPath = UmixData.GetInternalFilesPath(mContext, UmixData.TempFolder) + localFileName;
        DestTempFile = new File(TempDownloadPath);

        String DestCompleteFilePAth = Mp3DownloadPath + DestFileName;
        DestinationFile = new File(DestCompleteFilePAth);

        if (DestTempFile.exists()) DestTempFile.delete();

        try {

            Log.d(TAG, "DownloadURL: " + DestURL);

            url = new URL(DestURL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");

            connection.connect();
            Log.d(TAG, "Response Code: " + connection.getResponseCode());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ClearConnectionObjects(connection, is, os);
                return FailedValue;
            } else if (!IsAPK) {
                ClearConnectionObjects(connection, null, null);
                return SuccessValue;
            }

            String headerValue = connection.getHeaderField("Content-Type");
            Log.d(TAG, "headerValue: " + headerValue);

            if (!(headerValue != null && headerValue.indexOf("vnd.android.package-archive") > -1)) {
                ClearConnectionObjects(connection, null, null);
                return FailedValue;
            }

            CurrentDownloadingSong = DestFileName;
            Log.d(TAG, "CRCDownloadManager: " + DestFileName + " downloading...!!!");
            is = connection.getInputStream();

            os = new FileOutputStream(DestTempFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            boolean RetBool;

            while ((bytesRead = is.read(buffer)) != -1) {
                if (StopThread) {
                    CurrentDownloadingSong = "";
                    ClearConnectionObjects(connection, is, os);
                    return IntruptedValue;
                }
                os.write(buffer, 0, bytesRead);
            }
            RetBool = DestTempFile.renameTo(DestinationFile);
            Log.d("Marlo", "renamed:" + RetBool);
            CurrentDownloadingSong = "";
            if (RetBool) {
                Log.d(TAG, "CRCDownloadManager: " + DestFileName + " (" + RetBool + ")Downloaded Successfully..!!");
            }

            ClearConnectionObjects(connection, is, os);

            // Returned whether or not the rename succeeded, as in DownloadFromEncryptedURL.
            return SuccessValue;
        } catch (Exception ex) {
            ClearConnectionObjects(connection, is, os);
            return FailedValue;
        } finally {
            ClearConnectionObjects(connection, is, os);
        }
    }

    /**
     * Starts the helper app's main activity with a boolean restart extra, only if its package is
     * installed. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
     */
    public static void StartHelperApplication(Context context) {
        boolean isAppInstalled = isAppInstalled(context, UmixData.HelperAppPkgName);

        Log.d(TAG, "AppInstalled: " + isAppInstalled);

        if (isAppInstalled) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(UmixData.HelperAppPkgName, UmixData.HelperAppPkgName + ".MainActivity"));
            intent.putExtra("RestartUMixMedia", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case reported as false.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
