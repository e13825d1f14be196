/*
 * Drives playback for one audio channel of a two-channel player: it reads today's block of the
 * channel's .evt schedule, turns its timed commands into a short queue of playlist songs and a
 * list of timed messages, and plays them through one MediaPlayerExtended. StartPlayerManager is
 * the entry point; it calls updateSongList, which runs ParseEvtFile (with FillMessages and
 * ParsePlayList). It then starts a due message, the song at the current queue slot, a failover
 * playlist song or a bundled default asset. Each successful playSong installs a completion
 * listener that calls nextSong, so playback advances by itself, and exceptions while starting a
 * song go through PlaySongCatch to the next choice. The two channel instances read each other's
 * state through the shared BackgroundService context and split the stereo output between them.
 */
package com.zenvilia.music.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.zenvilia.music.BackgroundService;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance serves one channel. The Context passed in is cast to BackgroundService wherever the
 * other channel's manager is read, so it must be that service. Much of the state sits in public
 * fields that the service and the other channel read directly.
 */
public class PlayerManager {
    private Context mContext;

    /**
     * Compared with UmixData.ChannelAName and ChannelBName to choose the .evt file suffix (_A or
     * _B), the output side of the volume and the channel filter of pointer lookups; it also
     * prefixes every log tag.
     */
    private String ChannelName = "";

    /**
     * Created lazily by StartPlayerManager, PlayDefaultSongs or playSong, released and set to null
     * by closePlayer, and replaced with a fresh instance by PlaySongCatch after an error. Its
     * CurrentSongPlayListPointer tells StartPlayerManager whether a song is loaded but not
     * playing.
     */
    public MediaPlayerExtended mPlayer = null;
    /**
     * Millisecond position saved by pauseMusic and restored with seekTo by resumeMusic.
     */
    private int PausedPosition = 0;

    /**
     * Today's timed messages with their windows; FillMessages replaces the whole list at most once
     * per day, and PlayMessage marks entries played and prunes them.
     */
    public List<MessagesList> ObjMsgList = new ArrayList<MessagesList>();
    /**
     * Scratch list that FillMessages builds first, so an empty result leaves ObjMsgList untouched.
     */
    public List<MessagesList> TempMsgList = new ArrayList<MessagesList>();
    /**
     * Play queue indexed by currentPosition. ParseEvtFile sets slots before currentPosition to
     * null instead of removing them so indices stay valid, and ParsePlayList writes new songs from
     * currentPosition + 1 on.
     */
    public List<PlayListPointer> songsList = new ArrayList<PlayListPointer>();
    /**
     * Consulted by CheckSongExist for type 1 songs and by Mp3DecryptedSongExist; closePlayer
     * clears it.
     */
    public List<SongMp3Info> SongMp3InfoList = new ArrayList<SongMp3Info>();
    /**
     * Songs gathered during one ParseEvtFile run across all playlist commands; its size is what
     * ArrayBufferLength caps.
     */
    private List<PlayListPointer> TempsongsList = new ArrayList<PlayListPointer>();

    /**
     * Names of the two bundled asset songs, filled once by FillDefaultSongs.
     */
    private List<String> DefaultList = new ArrayList<String>();

    /**
     * Resume point per playlist for the current parse only, so a playlist read twice in one run
     * continues where the first read stopped instead of going back to the database pointer.
     */
    private List<M3UInfo> ObjM3UInfoList = new ArrayList<M3UInfo>();
    /**
     * Passed to playSong as the folder for default songs, though the default branch opens the
     * asset by name through getAssets.
     */
    private String DefaultPath = "file:///android_asset/";

    /**
     * -1 means no queued song has been played yet; nextSong and StartPlayerManager map -1 to slot
     * 0.
     */
    public int currentPosition = -1;
    /**
     * Index into DefaultList of the asset song last played; -1 until the first default play, when
     * playSong picks a different start index per channel.
     */
    private int DefaultcurrentPosition = -1;
    /**
     * Upper bound on songs queued per parse: with 3, ParsePlayList stops adding once three songs
     * are gathered and reports the queue full.
     */
    public int ArrayBufferLength = 3;

    /**
     * Set after a successful start and cleared by closePlayer and PlaySongCatch; pauseMusic,
     * resumeMusic, skipMusic and the stop in updateSongList act only while it is true.
     */
    public boolean PlayerActivated = false;
    /**
     * Read from the parameter store on first need and cached; while empty, PlayFromFailOver finds
     * no song and goes to the default songs.
     */
    private String FailoverPlaylistName = "";

    /**
     * True while PlaySongCatch recovers from an error; while set, StartPlayerManager does not
     * start the queue, wait-until commands are ignored, updateSongList does not stop the player
     * and pause and resume do nothing.
     */
    public boolean SongSkippedProcess = false;

    /**
     * True when the song last handed to playSong was a bundled default.
     */
    public boolean PreviousSongFromDefault = false;
    /**
     * Re-entry guard for ParseEvtFile.
     */
    private boolean UpdateSongRunning = false;

    public int IsPlayerConfigured = -1; //0-the player is not configured, 1-The player is configured
    /**
     * Set by pause lines or when no command for today was handled; cleared when today's date
     * header is found.
     */
    public boolean IsPlayerPaused = false;


    /**
     * Cleared whenever a queued song starts or the player closes.
     */
    public WaitingCurrentSongInfo ObjWaitingCurrentSongInfo = null;


    private DatabaseHelper dbHelper;

    /**
     * The single cache file holding the decrypted song being played; the old one is deleted before
     * each new one is created, so at most one stays per channel.
     */
    private File TempPlayingMp3 = null;

    /**
     * Set when a wait-until command stops playback; the next completion or skip consumes it and
     * does not advance the queue.
     */
    private boolean WaitUntillExecuted = false;
    /**
     * Reset to true at every parse and cleared when a wait-until fires, so StartPlayerManager does
     * not start failover songs into an empty queue during a scheduled wait.
     */
    private boolean StartWithDefaultPlay = true;
    /**
     * Failover song this channel last started; the other channel reads it so both do not pick the
     * same failover song.
     */
    public String LastPlayingFailOver = "";
    /**
     * Song and playlist key of the last completion written to the play log, used with
     * LastSongLogEntryTime to drop repeats.
     */
    public String LastPlayedSongLogEntry = "";
    public long LastSongLogEntryTime = 0;
    /**
     * Seconds within which a second completion of the same song and playlist is not logged.
     */
    public long TrimSkipDuration = 6;
    /**
     * Date (MM-dd-yyyy) on which FillMessages last ran, so messages are built once a day.
     */
    public String MessageFilledDate = "";
    /**
     * Guards onCompletion against running twice at once.
     */
    public boolean MoveToNextSong = false;
    /**
     * True while playSong runs; StartPlayerManager returns early while it is set.
     */
    public boolean PlaySongCalled = false;
    /**
     * Whether the last non-message song came from failover; nextSong then records a missing queued
     * song as its playlist pointer.
     */
    private boolean LastPlayedFailOver = false;
    /**
     * Limits playSong to one extra failover pick per decryption failure.
     */
    private boolean FailOverRetried = false;
    private boolean DecryptSongThreadRunning = false;


    /**
     * Only stores the collaborators and resets per-run flags; nothing plays until
     * StartPlayerManager is called.
     */
    public PlayerManager(Context context, DatabaseHelper dbHelper, String ChannelName) {
        this.mContext = context;
        this.ChannelName = ChannelName;
        this.dbHelper = dbHelper;
        UpdateSongRunning = false;
        LastPlayedSongLogEntry = "";
        LastSongLogEntryTime = 0;
        MoveToNextSong = false;
        PlaySongCalled = false;
        LastPlayedFailOver = false;
    }

    /**
     * Accepts names by a case-sensitive .mp3 suffix only.
     */
    class Mp3Filter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3"));
        }
    }

    /**
     * Refreshes the schedule and queue, then starts playback only if nothing is loaded. A player
     * that exists, is not playing and still holds a song pointer counts as paused and is left
     * alone, so a paused channel is not restarted. With a queue, a due message goes first, then
     * the song at the current slot; without one, the channel falls back to failover once the
     * schedule has been updated.
     */
    public void StartPlayerManager() {


        // Must run first: it may fill songsList, change IsPlayerPaused or close the player.
        updateSongList();

        Log.d("PlayerManager" + ChannelName, "PlayerManager: songs: " + songsList.size());

        // A playSong call is already in progress, so this call must not start a second one.
        if (PlaySongCalled)
            return;

        try {
            if (!SongSkippedProcess && songsList.size() > 0) {
                Boolean IsPlayerStopped = false;

                if (mPlayer != null && !mPlayer.isPlaying() && mPlayer.CurrentSongPlayListPointer != null)
                    IsPlayerStopped = true;

                // Only a missing player or one with no song loaded is started; the pause check
                // above keeps a paused song in place.
                if ((mPlayer == null || !mPlayer.isPlaying()) && !IsPlayerStopped) {

                    Log.d("PlayerManager" + ChannelName, "mPlayer: " + mPlayer);

                    if (mPlayer == null)
                        mPlayer = new MediaPlayerExtended();

                    // A message whose time window is open takes priority over the queue.
                    boolean IsMsgPlayed = PlayMessage();

                    if (IsMsgPlayed) {
                        return;
                    }
                    // Starts from the first slot a re-parse left, the current one (index 0 before
                    // any song). A missing first song goes to failover rather than to the next
                    // queued song.
                    int FirstIndex = Math.max(currentPosition, 0);
                    if (CheckSongExist(songsList.get(FirstIndex).SongName,songsList.get(FirstIndex).SongType,true)) {
                        currentPosition = FirstIndex;
                        playSong(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), songsList.get(FirstIndex), true, true, false);
                    } else {
                        PlayFromFailOver();
                    }

                }

            } else {

                // Channel A falls back whenever nothing is queued; channel B only once its
                // schedule has a header for today. A pending wait-until (StartWithDefaultPlay
                // false) or a pause keeps the channel silent.
                if ((ChannelName.equals(UmixData.ChannelAName) || (ChannelName.equals(UmixData.ChannelBName) && IsPlayerConfigured == 1)) && IsPlayerPaused == false && StartWithDefaultPlay && songsList.size() == 0) {

                    Boolean IsPlayerStopped = false;
                    if (mPlayer != null && !mPlayer.isPlaying() && mPlayer.CurrentSongPlayListPointer != null)
                        IsPlayerStopped = true;

                    if ((mPlayer == null || !mPlayer.isPlaying()) && !IsPlayerStopped) {
                        // An empty UmixData.UpdateTime keeps the channel silent until it has been
                        // set.
                        if (!UmixData.UpdateTime.equals("")) {
                            PlayFromFailOver();
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // Errors are logged with their stack trace and not rethrown to the caller.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            UmixData.AppLogEntry(mContext, "MainActivity", "StartPlayerManager - Exception: " + ex.getMessage() + " - " + sStackTrace);
        }
    }

    /**
     * Tells whether a song can be played: type 0 needs the file in the mp3 folder, type 1 is found
     * in SongMp3InfoList or through UmixData.CheckMLSongExist, and any other type reports false.
     */
    public boolean CheckSongExist(String SongName, int SongType, boolean IsFilePath) {
        if (SongType == 0) { //NORML SONGS
            String OriginalSongPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);

            final File file = new File(OriginalSongPath, SongName);

            if (file.exists()) {
                return true;
            }

        } else if (SongType == 1) {

            for (int i = 0; i < SongMp3InfoList.size(); i++) {
                if (SongMp3InfoList.get(i).SongName.equals(SongName)) {
                    return true;
                }
            }

            return UmixData.CheckMLSongExist(mContext, SongName);

        }
        return false;
    }


    /**
     * Picks the failover song to play next and plays it, falling back to the bundled default songs
     * when no playlist is configured, its file is missing or none of its songs is downloaded. The
     * first pass continues after the song stored as this playlist's pointer and skips the song the
     * other channel is playing; the second pass takes the first downloaded song from the top.
     */
    public void PlayFromFailOver() {
        Log.d("PlayerManager" + ChannelName, "PlayFromFailOver");

        String SongNmae = "";
        String PlayListName = "";
        String extInf = "";
        if (FailoverPlaylistName.equals("")) {
            FailoverPlaylistName = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        }

        if (!FailoverPlaylistName.equals("")) {
            if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + FailoverPlaylistName).exists()) {
                String Lastmp3Song = "";

                //fill last pointing song to resume failover

                PlayListPointer PlListPointer = dbHelper.PlayListPointer_FetchSingleRecord("PlayList='" + dbHelper.EscapSingleQuote(FailoverPlaylistName) + "'");
                // The pointer is looked up by playlist only, with no channel filter, and
                // InsertUpdateDBEntryFnc saves failover pointers with an empty channel name, so a
                // failover position saved by either channel is found here.
                if (PlListPointer != null) {
                    Lastmp3Song = PlListPointer.SongName;
                    UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "DB Lastmp3Song: " + Lastmp3Song);
                }

                // No stored pointer: every song line is a candidate from the top.
                boolean LastPlSongSearched = false;
                if (Lastmp3Song.equals(""))
                    LastPlSongSearched = true;

                String[] PlaylistLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + FailoverPlaylistName);
                if (PlaylistLines != null && PlaylistLines.length > 0) {
                    // #EXTINF and #M3UTITLE lines are tracked on the way, so after a break extInf
                    // holds the tag just above the chosen song. Example: lines a.mp3, b.mp3, c.mp3
                    // with pointer b.mp3 give c.mp3 if it is downloaded and not the other
                    // channel's current failover song.
                    for (int i = 0; i < PlaylistLines.length; i++) {
                        String line = PlaylistLines[i];
                        if (line.indexOf("#EXTINF") > -1) {
                            extInf = line;
                        }
                        if (line.indexOf("#M3UTITLE") > -1) {
                            PlayListName = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
                        }
                        // The pointer is compared with the raw line, before trailing whitespace is
                        // trimmed.
                        if (line.equals(Lastmp3Song)) {
                            LastPlSongSearched = true;
                        } else {
                            if (LastPlSongSearched && !line.startsWith("#") && !line.equals("") && line.endsWith(".mp3")) {
                                // Trailing whitespace is removed so the name matches the file in
                                // the mp3 folder.
                                line = line.replaceFirst("\\s+$", "");
                                Lastmp3Song = line;
                                UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "Lastmp3Song: " + Lastmp3Song);
                                if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), Lastmp3Song).exists()) {
                                    // The other channel's manager is reached through the service;
                                    // a song equal to its LastPlayingFailOver is passed over and
                                    // the scan goes on.
                                    if (ChannelName.equals(UmixData.ChannelAName)) {
                                        if (!((BackgroundService) mContext).PlayerManagerZoneB.LastPlayingFailOver.equals(Lastmp3Song)) {
                                            SongNmae = Lastmp3Song;
                                            break;
                                        }
                                    } else if (ChannelName.equals(UmixData.ChannelBName)) {
                                        if (!((BackgroundService) mContext).PlayerManagerZoneA.LastPlayingFailOver.equals(Lastmp3Song)) {
                                            SongNmae = Lastmp3Song;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // No candidate after the pointer, for example when the pointer is the last song:
                // the scan restarts from the top and takes the first downloaded song, which wraps
                // the playlist around. This pass does not skip the other channel's song.
                if (SongNmae.equals("")) {
                    UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "Failover file not exist");
                    for (int i = 0; PlaylistLines != null && i < PlaylistLines.length; i++) {
                        String line = PlaylistLines[i];
                        if (line.indexOf("#EXTINF") > -1) {
                            extInf = line;
                        }
                        if (line.indexOf("#M3UTITLE") > -1) {
                            PlayListName = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
                        }
                        if (!line.startsWith("#") && !line.equals("") && line.endsWith(".mp3")) {
                            line = line.replaceFirst("\\s+$", "");
                            if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), line).exists()) {
                                SongNmae = line;
                                if (!line.equals("")) {
                                    break;
                                }
                            }
                        }
                    }

                    if (SongNmae.equals("")) {
                        UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "Default songs will play because no song downloaded for this FailOverPlayList");
                    }
                }

            } else {
                UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "Failover file not exist");
            }
        }

        UmixData.AppLogEntry(mContext, ChannelName + " -PlayFromFailOver", "FailOverPlaySongName:" + SongNmae);

        PlayListPointer PlSongInfo = null;

        // The existence check is repeated so a song gone since the scan still leads to the default
        // songs.
        if (!SongNmae.equals("") && new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), SongNmae).exists()) {
            // Published before playing so the other channel skips this song.
            LastPlayingFailOver = SongNmae;

            // If a decrypted copy of the failover song exists, playSong gets the folder of
            // decrypted failover copies; otherwise the mp3 folder serves as the decryption source.
            String OriginalSongPath = UmixData.GetDecryptedFailOverPath(mContext, SongNmae);

            String FolderPath = "";
            if (!new File(OriginalSongPath).exists()) {
                FolderPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);
            } else {
                FolderPath = UmixData.GetDecryptedFailOverPath(mContext, "");
            }

            String ParseSongName = "";
            // Title and author come from the #EXTINF tag nearest above the chosen song.
            ParseSongName = GetSongTitle(extInf);
            String Author = "";

            Author = GetAuthorName(extInf);
            S3UInfo SongS3Uinfo = UmixData.getS3Uinfo(mContext, FailoverPlaylistName, SongNmae, "");
            PlSongInfo = new PlayListPointer();
            PlSongInfo.PlayList = FailoverPlaylistName;
            PlSongInfo.PlayListName = PlayListName;
            PlSongInfo.SongName = SongNmae;
            PlSongInfo.SongTitle = ParseSongName;
            PlSongInfo.Author = Author;
            PlSongInfo.SongS3UInfo = SongS3Uinfo;
            // Failover songs are played as type 0, and an empty PlayCmdVolume means playSong uses
            // the channel's music volume.
            PlSongInfo.ExtraInfo = "Downloaded";
            PlSongInfo.SongType = 0;
            PlSongInfo.PlayCmdVolume = "";
            PlSongInfo.ChannelName = "";


            // Saved to the database as the new failover pointer and played as failover, so a
            // decryption failure triggers one more failover pick.
            playSong(FolderPath, PlSongInfo, false, true, true);


        } else {
            // Nothing usable in the failover playlist: play the next bundled asset song.
            PlayDefaultSongs();
        }

    }

    /**
     * Removes every occurrence of "Channel" from the name; what remains is the suffix of the play
     * log type.
     */
    private String GetOnlyChannelName() {
        return ChannelName.replace("Channel", "");
    }

    /**
     * Re-reads the schedule, then stops a playing channel when the schedule now says paused;
     * closePlayer(true) keeps today's messages.
     */
    public void updateSongList() {
        ParseEvtFile();

        Log.d("PlayerManager" + ChannelName, "PlayerManager - IsPlayerPaused: " + IsPlayerPaused);


        if ((IsPlayerPaused && !SongSkippedProcess) && PlayerActivated) {

            if (mPlayer != null && mPlayer.isPlaying()) {
                closePlayer(true);
            }
        }

    }

    /**
     * Same lookup as the first half of CheckSongExist for type 1 songs, without the UmixData
     * fallback.
     */
    public boolean Mp3DecryptedSongExist(String SongName) {
        for (int i = 0; i < SongMp3InfoList.size(); i++) {
            if (SongMp3InfoList.get(i).SongName.equals(SongName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only checks that the decrypted file is on disk; playSong decrypts into a temp file when this
     * is false.
     */
    private boolean GetDecryptedSongBytes(File file) {
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Reads today's block of the channel's .evt file and turns it into state: messages, the song
     * queue, the paused and configured flags and wait-until handling. The file is a list of date
     * headers "#MM-dd-yyyy", each followed by command lines up to the next header. Commands are
     * handled in order until one stops the scan: a wait-until whose time is still ahead, or a
     * playlist that fills the queue.
     */
    private void ParseEvtFile() {
        // Nothing is parsed once the app is closing.
        if (UmixData.CloseApp) {
            return;
        }
        UmixData.AppLogEntry(mContext, ChannelName + " -ParseEvtFile", "UpdateSongRunning: " + UpdateSongRunning);
        // Guards against re-entry. The finally below clears it even if an exception escapes.
        if (!UpdateSongRunning) {
            UpdateSongRunning = true;
            try {

            String GetCurrentDate = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

            String evtFileName = "";
            String[] SongLinknames;

            // Each parse rebuilds the gathered songs and per-playlist resume points from scratch;
            // songsList itself is only overwritten slot by slot.
            TempsongsList.clear();
            ObjM3UInfoList.clear();
            StartWithDefaultPlay = true;
            if (ChannelName.equals(UmixData.ChannelAName)) {
                evtFileName = UmixData.SerialNumber + "_A.evt";
            } else if (ChannelName.equals(UmixData.ChannelBName)) {
                evtFileName = UmixData.SerialNumber + "_B.evt";
            }


            // Without an .evt file the channel counts as not configured, which stops channel B's
            // failover start in StartPlayerManager.
            if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + evtFileName).exists()) {
                SongLinknames = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + evtFileName);

                // stays true while no schedule command of today has been handled
                boolean GoAhedPlay = true;

                if (SongLinknames != null) {
                    for (int i = 0; i < SongLinknames.length; i++) {
                        String Songssetting = SongLinknames[i];

                        // Today's header: the channel is configured and unpaused, and only the
                        // lines after it up to the next header are read.
                        if (Songssetting.equals("#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()))) {

                            IsPlayerConfigured = 1;
                            IsPlayerPaused = false;

                            if (!MessageFilledDate.equals(GetCurrentDate)) {
                                FillMessages(SongLinknames, i);
                                MessageFilledDate = GetCurrentDate;
                            }

                            // True until a playlist command fails to fill the queue; after that, a
                            // later wait-until neither plays a message nor stops the player, so
                            // the songs already queued keep playing into the wait.
                            boolean PlayMLmp3s = true;
                            for (int j = i + 1; j < SongLinknames.length; j++) {
                                Songssetting = SongLinknames[j];
                                if (Songssetting.startsWith("#")) {
                                    break;
                                } else if (Songssetting.indexOf(UmixData.CommandWaitUntill) > -1) {
                                    // NeedtoWaitUntill is true while the wait time is still ahead
                                    // of now. Example: wait-until 14:00:00 at 13:30:00 gives -1800
                                    // seconds, so the channel waits.
                                    if (!SongSkippedProcess && NeedtoWaitUntill(Songssetting)) {
                                        Log.d("PlayerManager" + ChannelName, "CRCPlayerManager: NEEDTOWAITUNTILL:" + Songssetting + " - " + PlayMLmp3s);

                                        if (PlayMLmp3s) {
                                            PlayMessage();
                                            StartWithDefaultPlay = false;

                                            if (mPlayer != null) {

                                                // The song that ends next will not advance the
                                                // queue.
                                                WaitUntillExecuted = true;

                                                Boolean IsPlayerStopped = false;
                                                // A message that is playing is allowed to finish;
                                                // any other song is stopped with closePlayer(true),
                                                // which keeps the message lists.
                                                if (mPlayer != null && mPlayer.isPlaying() && mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"))
                                                    IsPlayerStopped = true;

                                                if (IsPlayerStopped == false) {
                                                    closePlayer(true);
                                                }
                                            }


                                        }

                                        // The wait stops the scan: no later command of today is
                                        // read, so nothing more is queued.
                                        GoAhedPlay = false;
                                        break;
                                    }
                                } else if (Songssetting.indexOf(UmixData.CommandPlayFromList) > -1) {

                                    // A playlist command ends any earlier wait.
                                    WaitUntillExecuted = false;
                                    M3UInfo CurrentPlayList = GetCurrentPlayList(Songssetting);
                                    // GetCurrentPlayList returns null once the playlist's end time
                                    // has passed, so such a command queues nothing but still
                                    // counts as handled.
                                    if (CurrentPlayList != null && !CurrentPlayList.PlayList.equals("")) {
                                        if (CurrentPlayList.PlayListPlayRemainTimeInMiliSeconds > 0) {
                                            // Messages written just above the command shorten its
                                            // time: 600000 ms remaining with messages of 30 and 45
                                            // seconds leaves 525000 ms.
                                            int TotalSeconds = GetPreviousMessagesLength(SongLinknames, j);
                                            CurrentPlayList.PlayListPlayRemainTimeInMiliSeconds = CurrentPlayList.PlayListPlayRemainTimeInMiliSeconds - TotalSeconds * 1000L;
                                        }
                                        // A play-command line directly above the playlist sets its
                                        // volume: the text after its first colon becomes
                                        // PlayCmdVolume, otherwise the channel default applies. j
                                        // - 1 is at least the header line, so the index is valid.
                                        String PlayCommand = SongLinknames[j - 1];
                                        if (PlayCommand.indexOf(UmixData.CommandPlayCmd) > -1) {
                                            PlayCommand = PlayCommand.substring(PlayCommand.indexOf(":") + 1, PlayCommand.length());
                                        } else {
                                            PlayCommand = "";
                                        }
                                        // A full queue ends the scan; a playlist that runs short
                                        // lets the next playlist command add songs after it.
                                        if (ParsePlayList(CurrentPlayList.PlayList, CurrentPlayList.PlayListPlayRemainTimeInMiliSeconds, true, PlayMLmp3s, PlayCommand)) {
                                            GoAhedPlay = false;
                                            break;
                                        } else {
                                            PlayMLmp3s = false;
                                        }
                                    }

                                } else if (Songssetting.indexOf(UmixData.CommandPlayMp3) <= -1) {
                                    continue;
                                }
                                GoAhedPlay = false;
                            }

                            // Only today's block is read; later dates are ignored.
                            break;
                        } else if (Songssetting.indexOf("Pause \"b\"") > -1 || Songssetting.indexOf("Pause \"a\"") > -1) {
                            IsPlayerPaused = true;
                            IsPlayerConfigured = 0;
                        }
                    }
                }

                // No command was handled for today (no header, or only unknown lines), so the
                // channel pauses.
                if (GoAhedPlay) {
                    IsPlayerPaused = true;
                }
            } else {
                IsPlayerConfigured = 0;
            }

            // Slots before the current song are set to null, not removed, so currentPosition and
            // the write offset used by ParsePlayList stay valid. Example: currentPosition 2 nulls
            // slots 0 and 1.
            if (songsList.size() > 0) {
                for (int i = 0; i < currentPosition; i++) {

                    if (songsList.get(i) != null) {
                        Log.d("PlayerManager" + ChannelName, "songsList SET INDEX NULL FOR::::: " + songsList.get(i).SongName);
                        songsList.set(i, null);
                    }

                }
            }
            } finally {
            UpdateSongRunning = false;
            }
        }
    }

    /**
     * Builds the message list for today's block after the header at MainIndex. Each PlayMp3 line
     * gets a window that opens at the time of the latest wait-until or playlist command above it
     * (00:00:00 if none) and closes at the next such time below it. Example: wait-until 08:00:00,
     * Msg_a.mp3, Msg_b.mp3, then a playlist ending 09:00:00 gives both messages the window
     * 08:00:00 to 09:00:00.
     */
    private void FillMessages(String[] SongLinknames, int MainIndex) {

        String Songssetting = "";

        if (TempMsgList != null)
            TempMsgList.clear();

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        String TimeFirst = "00:00:00";
        String TimeSecond = "00:00:00";

        // the next date line is still read before the loop ends
        for (int j = MainIndex + 1; j < SongLinknames.length && !Songssetting.startsWith("#"); j++) {
            Songssetting = SongLinknames[j];
            // A new time command opens a new window and clears the close time, so GetNextTime is
            // asked again for the next message.
            if (Songssetting.indexOf(UmixData.CommandWaitUntill) > -1) {
                TimeFirst = GetLineWaitUntilTime(Songssetting);
                TimeSecond = "";
            } else if (Songssetting.indexOf(UmixData.CommandPlayFromList) > -1) {
                TimeFirst = GetLineM3UTime(Songssetting);
                TimeSecond = "";
            } else if (Songssetting.indexOf(UmixData.CommandPlayMp3) > -1) {
                try {
                    MessagesList ObjMeesagesList = new MessagesList();

                    ObjMeesagesList.MessageName = GetLineMp3Name(Songssetting);
                    ObjMeesagesList.TimeFirst = dateFormat.parse(TimeFirst);
                    // The close time is looked up once per group of messages and reused by the
                    // next message in the same group.
                    if (TimeSecond.equals(""))
                        TimeSecond = GetNextTime(SongLinknames, j);

                    // With no later time command the close time stays null, and PlayMessage never
                    // plays such a message.
                    if (!TimeSecond.equals(""))
                        ObjMeesagesList.TimeSecond = dateFormat.parse(TimeSecond);

                    ObjMeesagesList.IsPlayed = false;
                    TempMsgList.add(ObjMeesagesList);

                } catch (ParseException e) {
                    // A bad time drops this message only; the rest of the block is still read.
                    UmixData.AppLogEntry(mContext, ChannelName + " -FillMessages", Songssetting + " - " + TimeSecond + " - Exception:" + e.getMessage());
                }
            }
        }

        if (UmixData.CloseApp) {
            return;
        }

        // An empty result keeps the previous list.
        if (TempMsgList.size() > 0) {
            ObjMsgList.clear();
            ObjMsgList.addAll(TempMsgList);
            Log.d("PlayerManager" + ChannelName, "ObjMsgList.size: " + ObjMsgList.size());
        }

    }

    /**
     * Returns the time of the first wait-until or playlist command after CurrentIndex, or empty if
     * none; the scan does not stop at a date header.
     */
    private String GetNextTime(String[] SongLinknames, int CurrentIndex) {
        for (int i = CurrentIndex + 1; i < SongLinknames.length; i++) {
            String Songssetting = SongLinknames[i];
            if (Songssetting.indexOf(UmixData.CommandWaitUntill) > -1) {
                return GetLineWaitUntilTime(Songssetting);
            } else if (Songssetting.indexOf(UmixData.CommandPlayFromList) > -1) {
                return GetLineM3UTime(Songssetting);
            }
        }
        return "";
    }

    /**
     * Walks upward from the line above a playlist command and adds up the lengths in seconds of
     * the PlayMp3 files it meets, stopping at the header or another time command; files not on
     * disk add nothing.
     */
    private int GetPreviousMessagesLength(String[] SongLinknames, int CurrentIndex) {
        int PreviousSongTotalSec = 0;
        String FolderPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder);
        for (int i = CurrentIndex - 1; i >= 0; i--) {
            String Songssetting = SongLinknames[i];
            if (Songssetting.startsWith("#")) {
                break;
            } else if (Songssetting.indexOf(UmixData.CommandWaitUntill) > -1) {
                break;
            } else if (Songssetting.indexOf(UmixData.CommandPlayFromList) > -1) {
                break;
            } else if (Songssetting.indexOf(UmixData.CommandPlayMp3) > -1) {
                String PreviousSongName = GetLineMp3Name(Songssetting);
                if (!PreviousSongName.equals("") && new File(FolderPath + PreviousSongName).exists()) {
                    PreviousSongTotalSec += UmixData.GetTotalSeconds(mContext, PreviousSongName);
                }
            }
        }

        return PreviousSongTotalSec;
    }

    /**
     * Queues songs from one playlist into TempsongsList and merges them into songsList after the
     * current song. It resumes after the playlist's pointer (in memory for this parse, else the
     * database record for this playlist and channel), subtracts each queued song's length from the
     * remaining time and stops when the time is used up or ArrayBufferLength songs are gathered.
     * Returns true when the queue is full or the playlist file is missing.
     */
    private boolean ParsePlayList(String PlayList, long PlayListPlayRemainTimeInMiliSeconds, boolean ReadFromFirst, boolean PlayMLmp3s, String PlayVolume) {
        M3UInfo ObjM3u = new M3UInfo();
        ObjM3u.PlayList = PlayList;
        ObjM3u.LastPointerSong = GetLastPointingSong(PlayList);

        String ApendLog = "";

        if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + PlayList).exists()) {
            String[] PlaylistLines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + PlayList);

            String LastPointerSong = "";
            if (ObjM3u.LastPointerSong != null)
                LastPointerSong = ObjM3u.LastPointerSong;
            else {
                PlayListPointer PlListPointer = dbHelper.PlayListPointer_FetchSingleRecord("PlayList='" + dbHelper.EscapSingleQuote(PlayList) + "' and ChannelName='" + dbHelper.EscapSingleQuote(ChannelName) + "'");
                if (PlListPointer != null) {
                    LastPointerSong = PlListPointer.SongName;
                }
            }
            ApendLog = "ParsePlayList-- LastPointerSong:" + LastPointerSong;
            boolean LastSongFound = false;
            if (LastPointerSong.equals(""))
                LastSongFound = true;

            // Merge offset, taken before any queuing: the slot after the current song.
            int StartIndex = currentPosition + 1;

            // The .s3u file beside the .m3u supplies the per-song trim data read by getS3Uinfo.
            String S3UText = UmixMediaCryptography.ReadAllText(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder) + "/" + PlayList.replace(".m3u", ".s3u"));

            String extInf = "";
            if (PlaylistLines != null) {
                ApendLog += "-- PlaylistLines.length:" + PlaylistLines.length;
                String PlayListName = "";
                for (int i = 0; i < PlaylistLines.length; i++) {
                    String line = PlaylistLines[i];
                    // The pointer line itself is not queued; the lines after it are.
                    if (line.equals(LastPointerSong)) {
                        LastSongFound = true;
                    } else {

                        if (line.indexOf("#EXTINF") > -1) {
                            extInf = line;
                        }
                        if (line.indexOf("#M3UTITLE") > -1) {
                            PlayListName = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
                        }

                        if (LastSongFound && !line.startsWith("#") && !line.equals("") && line.endsWith(".mp3")) {

                            line = line.replaceFirst("\\s+$", "");

                            // Songs that their #EXTINF tag blocks for the country are neither
                            // queued nor counted against the time.
                            if (UmixData.CheckAllowToDownloadByCountry(extInf)) {

                                String LineMP3Sec = GetLineMP3Seconds(extInf);
                                // The #EXTINF tag gives length, type, title and author. For
                                // "#EXTINF:215|1, Song<Artist>", the length is 215 seconds (215000
                                // ms), the type 1, the title " Song" with its leading space and
                                // the author "Artist".
                                long mp3InMilisSec = Integer.parseInt(LineMP3Sec) * 1000;

                                S3UInfo SongS3Uinfo = UmixData.getS3Uinfo(mContext, PlayList, line, S3UText);


                                ApendLog += "-- TempsongsList.size():" + TempsongsList.size() + "-- PlayListPlayRemainTimeInMiliSeconds: " + PlayListPlayRemainTimeInMiliSeconds;

                                // The check runs before a song is added, so a song is queued as
                                // long as any time remains and the last one may run past the end.
                                // Example: with 100000 ms left and 180 s songs, one is queued
                                // (leaving -80000) and the next stops the loop.
                                if (PlayListPlayRemainTimeInMiliSeconds < 0 || ArrayBufferLength <= TempsongsList.size()) {
                                    break;
                                }
                                String ParseSongName = "";

                                int SongType = GetSongType(extInf);
                                String ExInfo = "Downloaded";
                                // A song that is not on disk is still queued, marked "Not
                                // Downloaded"; nextSong skips it at play time.
                                if (!CheckSongExist(line, SongType,false)) {
                                    ExInfo = "Not Downloaded";
                                }

                                ParseSongName = GetSongTitle(extInf);

                                String Author = GetAuthorName(extInf);

                                PlayListPointer PlListPointer = new PlayListPointer();
                                PlListPointer.PlayList = PlayList;
                                PlListPointer.PlayListName = PlayListName;
                                PlListPointer.SongName = line;
                                PlListPointer.SongTitle = ParseSongName;
                                PlListPointer.Author = Author;
                                PlListPointer.SongS3UInfo = SongS3Uinfo;
                                PlListPointer.ExtraInfo = ExInfo;
                                PlListPointer.SongType = SongType;
                                PlListPointer.PlayCmdVolume = PlayVolume;
                                TempsongsList.add(PlListPointer);

                                ObjM3u.LastPointerSong = line;
                                // A trimmed song counts only its played part, min(length -
                                // StartPos, EndPos): 240000 ms with StartPos 10000 and EndPos
                                // 200000 counts 200000.
                                if (SongS3Uinfo != null && SongS3Uinfo.IsTrim) {
                                    mp3InMilisSec = mp3InMilisSec - SongS3Uinfo.StartPos;
                                    if (SongS3Uinfo.EndPos < mp3InMilisSec) {
                                        mp3InMilisSec = mp3InMilisSec - (mp3InMilisSec - SongS3Uinfo.EndPos);
                                    }
                                }
                                PlayListPlayRemainTimeInMiliSeconds = PlayListPlayRemainTimeInMiliSeconds - mp3InMilisSec;
                            }
                        }
                    }
                    // Reaching the end of the file without a stop resets the pointer; on the first
                    // pass a queue that is still short is topped up by reading the playlist once
                    // more from the top, and ReadFromFirst false prevents a third pass.
                    if (i + 1 == PlaylistLines.length) {
                        Log.d("PlayerManager" + ChannelName, "CRCDownloadManager: Reset PlayList");
                        ObjM3u.LastPointerSong = "";
                        ObjM3UInfoList.add(ObjM3u);
                        SetLastPointingSong(ObjM3u);
                        if (ReadFromFirst && ArrayBufferLength > TempsongsList.size()) {
                            ParsePlayList(PlayList, PlayListPlayRemainTimeInMiliSeconds, false, false, PlayVolume);
                        }
                    }
                }
            }
            // Stores the resume point for the rest of this parse.
            ObjM3UInfoList.add(ObjM3u);
            SetLastPointingSong(ObjM3u);

            int count = songsList.size();
            int index = StartIndex;
            if (index == -1) {
                index = 0;
            }
            for (int i = 0; i < TempsongsList.size(); i++) {
                ApendLog += "-- Index:" + (index + i) + " - filledsize:" + count;
                // Existing slots are overwritten and the rest appended. TempsongsList holds the
                // songs of every playlist read in this parse, so a later playlist's songs land
                // after the earlier ones. Example: currentPosition 0, three slots and three
                // gathered songs set slots 1 and 2 and append slot 3.
                if ((index + i) < count)
                    songsList.set(index + i, TempsongsList.get(i));
                else
                    songsList.add(TempsongsList.get(i));
            }
            UmixData.AppLogEntry(mContext, ChannelName + " -ParsePlayList", ApendLog);
            Log.d("PlayerManager" + ChannelName, "songsList: " + songsList.size());
            return ArrayBufferLength <= TempsongsList.size();
        }
        // A missing playlist file counts as full, which ends the schedule scan in ParseEvtFile.
        return true;
    }

    /**
     * Title is the text after the first comma, up to "<" or "[{" or the end; a malformed tag is
     * logged and gives an empty title.
     */
    private String GetSongTitle(String extInfline) {
        String ParseSongName = "";
        try {
            if (extInfline.indexOf("<") > 0)
                ParseSongName = extInfline.substring(extInfline.indexOf(",") + 1, extInfline.indexOf("<"));
            else if (extInfline.indexOf("[{") > 0) {
                ParseSongName = extInfline.substring(extInfline.indexOf(",") + 1, extInfline.indexOf("[{"));
            } else {
                ParseSongName = extInfline.substring(extInfline.indexOf(",") + 1, extInfline.length());
            }

        } catch (Exception ex) {
            UmixData.AppLogEntry(mContext, ChannelName + " -GetSongTitle", "extInfline: " + extInfline);
        }
        return ParseSongName;
    }

    /**
     * Author is the text between "<" and ">"; empty when either is missing or at the start of the
     * line.
     */
    private String GetAuthorName(String extInfline) {
        String Author = "";
        try {
            if (extInfline.indexOf("<") > 0 && extInfline.indexOf(">") > 0)
                Author = extInfline.substring(extInfline.indexOf("<") + 1, extInfline.indexOf(">"));
        } catch (Exception ex) {
            UmixData.AppLogEntry(mContext, ChannelName + " -GetSongTitle", "extInfline: " + extInfline);
        }
        return Author;
    }

    /**
     * Type is the text between the first "|" and the first ", "; empty means 0. A tag without
     * these marks throws out of ParsePlayList.
     */
    private int GetSongType(String extInfline) {
        String SongType = extInfline.substring(extInfline.indexOf("|") + 1, extInfline.indexOf(", "));
        if (SongType.equals("")) {
            return 0;
        }
        return Integer.parseInt(SongType);
    }

    /**
     * Null means this playlist was not read yet in this parse, which sends ParsePlayList to the
     * database pointer; an empty string means it was read to the end and restarts at the top.
     */
    private String GetLastPointingSong(String PlayList) {
        for (int i = 0; i < ObjM3UInfoList.size(); i++) {
            if (ObjM3UInfoList.get(i).PlayList.equals(PlayList)) {
                return ObjM3UInfoList.get(i).LastPointerSong;
            }
        }
        return null;
    }

    /**
     * Updates every entry for the playlist, since one playlist can be added more than once.
     */
    private void SetLastPointingSong(M3UInfo ObjM3u) {
        for (int i = 0; i < ObjM3UInfoList.size(); i++) {
            if (ObjM3UInfoList.get(i).PlayList.equals(ObjM3u.PlayList)) {
                ObjM3UInfoList.get(i).LastPointerSong = ObjM3u.LastPointerSong;
            }
        }
    }

    /**
     * Plays the next bundled asset song; playSong with a null pointer chooses and decrypts it.
     */
    private void PlayDefaultSongs() {
        if (mPlayer == null)
            mPlayer = new MediaPlayerExtended();

        FillDefaultSongs();

        UmixData.AppLogEntry(mContext, ChannelName + " -PlayDefaultSongs", "");

        playSong(DefaultPath, null, false, false, false);
    }

    private void FillDefaultSongs() {
        if (DefaultList.size() == 0) {
            DefaultList.add("default1.mp3");
            DefaultList.add("default2.mp3");
        }
    }


    /**
     * Stops the channel and empties the queue and position. With true (schedule-driven stops)
     * today's messages are kept; with false they are dropped as well.
     */
    public void closePlayer(Boolean IsFromupdateSongList) {

        UmixData.AppLogEntry(mContext, ChannelName + " -closePlayer", "FromWaitUntill:" + IsFromupdateSongList);

        Log.d("PlayerManager" + ChannelName, "closePlayer");
        if (songsList != null)
            songsList.clear();

        if (!IsFromupdateSongList) {
            if (ObjMsgList != null)
                ObjMsgList.clear();

            if (TempMsgList != null)
                TempMsgList.clear();
        }


        SongMp3InfoList.clear();
        currentPosition = -1;

        PlayerActivated = false;
        if (mPlayer != null) {
            mPlayer.CurrentSongPlayListPointer = null;
            mPlayer.release();
        }

        ObjWaitingCurrentSongInfo = null;
        mPlayer = null;

    }

    /**
     * Returns the playlist of a play-from-list line with its remaining time, or null when its end
     * time has passed, cannot be parsed or the name is empty. Both times are parsed as HH:mm:ss on
     * the same day, so the span never crosses midnight. Example: end 15:00:00 at 14:20:00 gives
     * 2400000 ms.
     */
    private M3UInfo GetCurrentPlayList(String m3ulineSetting) {
        String PlayListTimeString = "";
        String PlayListName = GetLineM3UName(m3ulineSetting);
        PlayListTimeString = GetLineM3UTime(m3ulineSetting);

        long differencemiliSC = 0;
        if (!PlayListTimeString.equals("") && !PlayListName.equals("")) {
            Date d1;
            Date d2;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                d1 = dateFormat.parse(PlayListTimeString);
                d2 = dateFormat.parse(new SimpleDateFormat("HH:mm:ss").format(new Date()));
                differencemiliSC = d1.getTime() - d2.getTime();
            } catch (ParseException e) {
                UmixData.AppLogEntry(mContext, ChannelName + " -GetCurrentPlayList", m3ulineSetting + " - Exception:" + e.getMessage());
            }
        }
        if (differencemiliSC > 0) {
            M3UInfo ObjM3uInfo = new M3UInfo();
            ObjM3uInfo.PlayList = PlayListName;
            ObjM3uInfo.DateTime = PlayListTimeString;
            ObjM3uInfo.PlayListPlayRemainTimeInMiliSeconds = differencemiliSC;
            return ObjM3uInfo;
        }
        return null;
    }

    /**
     * For a line ending in "list.m3u" "15:00:00", the text is cut after m3u" and the part between
     * its first and last quote, list.m3u, is returned.
     */
    private String GetLineM3UName(String line) {
        line = line.substring(0, line.lastIndexOf("m3u\"") + 4);
        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        return line;
    }

    /**
     * Takes the part after m3u" through the last quote, then the text inside its quotes: 15:00:00
     * for the same line.
     */
    private String GetLineM3UTime(String line) {
        line = line.substring(line.lastIndexOf("m3u\"") + 4, line.lastIndexOf("\"") + 1);
        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        return line;
    }

    /**
     * Text between the first and last double quote of the line.
     */
    private String GetLineWaitUntilTime(String line) {
        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        return line;
    }

    private String GetLineMp3Name(String line) {
        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        return line;
    }

    /**
     * Digits between "#EXTINF:" and the first "|"; Integer.parseInt in ParsePlayList throws if
     * they are not a number.
     */
    private String GetLineMP3Seconds(String line) {
        line = line.substring(line.indexOf("#EXTINF:") + 8, line.indexOf("|"));
        return line;
    }

    /**
     * True while the wait time is still ahead of now. A time that fails to parse leaves the
     * difference 0, so the channel does not wait.
     */
    private boolean NeedtoWaitUntill(String WaitUntillSetting) {
        int differenceSeconds = 0;

        String TimeString = GetLineWaitUntilTime(WaitUntillSetting);
        Date d1;
        Date d2;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            d1 = dateFormat.parse(TimeString);
            d2 = dateFormat.parse(new SimpleDateFormat("HH:mm:ss").format(new Date()));
            long differencemiliSC = d2.getTime() - d1.getTime();
            differenceSeconds = (int) (differencemiliSC / 1000);
        } catch (ParseException e) {
            UmixData.AppLogEntry(mContext, ChannelName + " -NeedtoWaitUntill", WaitUntillSetting + " - Exception:" + e.getMessage());
        }

        if (differenceSeconds < 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean WaitForCurrentDownloadingSong(PlayListPointer PlListPointer) {
        if (UmixData.CloseApp) {
            return false;
        }
        return false;
    }


    /**
     * Loads and starts one song. A non-null pointer plays a queued, failover or message song from
     * its decrypted copy, decrypting it into a cache temp file when none exists; a null pointer
     * plays the next bundled default song. With saveEntryInDatabse the pointer is stored as the
     * playlist's resume point and the decrypted file deleted. After start, the completion listener
     * moves on with nextSong; exceptions go to PlaySongCatch.
     */
    private void playSong(String FolderPath, PlayListPointer PlListPointerObj, boolean CheckWaitingSong, boolean saveEntryInDatabse, boolean IsFailoverPlaylist) {
        // Messages leave LastPlayedFailOver unchanged, so it keeps describing the last real song.
        if (PlListPointerObj != null && !PlListPointerObj.SongName.startsWith("Msg_")) {
            LastPlayedFailOver = IsFailoverPlaylist;
        }
        PlaySongCalled = true;
        if (UmixData.CloseApp) {
            PlaySongCalled = false;
            return;
        }
        boolean SongSaveEntryInDatabase = false;
        boolean SongSaveEntryInDatabaseError = false;
        boolean SongSaveEntryInDatabaseIO = false;

        try {
            if (mPlayer == null)
                mPlayer = new MediaPlayerExtended();

            // Volume is a percent scaled to 0..1. Channel A plays on the left only, or on both
            // sides when channel B is not configured; channel B plays on the right only. Example:
            // PlayCmdVolume "80" gives 0.8, and a value that is not a number falls back to the
            // music volume.
            if (ChannelName.equals(UmixData.ChannelAName)) {
                int iMusicvolume = UmixData.MusicVolumeZoneA;

                // Default songs (null pointer) and messages use the message volume.
                if (PlListPointerObj == null || PlListPointerObj.SongName.startsWith("Msg_")) {
                    iMusicvolume = UmixData.MessageVolumeZoneA;
                }

                if (PlListPointerObj != null && !PlListPointerObj.PlayCmdVolume.equals("")) {
                    try {
                        iMusicvolume = Integer.parseInt(PlListPointerObj.PlayCmdVolume);
                    } catch (Exception e) {
                        iMusicvolume = UmixData.MusicVolumeZoneA;
                    }
                }
                if (((BackgroundService) mContext).PlayerManagerZoneB.IsPlayerConfigured == 0) {
                    mPlayer.setVolume(iMusicvolume / 100f, iMusicvolume / 100f);
                } else {
                    mPlayer.setVolume(iMusicvolume / 100f, 0);
                }

            } else if (ChannelName.equals(UmixData.ChannelBName)) {
                int iMusicvolume = UmixData.MusicVolumeZoneB;

                if (PlListPointerObj == null || PlListPointerObj.SongName.startsWith("Msg_")) {
                    iMusicvolume = UmixData.MessageVolumeZoneB;
                }

                if (PlListPointerObj != null && !PlListPointerObj.PlayCmdVolume.equals("")) {
                    try {
                        iMusicvolume = Integer.parseInt(PlListPointerObj.PlayCmdVolume);
                    } catch (Exception e) {
                        iMusicvolume = UmixData.MusicVolumeZoneB;
                    }
                }
                mPlayer.setVolume(0, iMusicvolume / 100f);
            }


            if (PlListPointerObj != null) {

                if (UmixData.CloseApp) {
                    PlaySongCalled = false;
                    return;
                }
                PreviousSongFromDefault = false;
                String path = "";
                // Failover and queued songs keep their decrypted copies in different places.
                if (IsFailoverPlaylist) {
                    path = UmixData.GetDecryptedFailOverPath(mContext, PlListPointerObj.SongName);
                } else {
                    path = UmixData.GetDecryptedPlaySongPath(mContext, PlListPointerObj.SongName);
                }
                File GetDecryptedMp3File = new File(path);
                Log.d("DevTrace", "_Path: " + path);
                boolean blnDecrypted = GetDecryptedSongBytes(GetDecryptedMp3File);
                // No ready copy: decrypt from FolderPath into a new temp file in the cache,
                // replacing the previous one.
                if (!blnDecrypted) {
                    if (!PlListPointerObj.SongName.startsWith("Msg_")) {
                        UmixData.AppLogEntry(mContext, ChannelName + " -playSong", "Not Decrypted: " + PlListPointerObj.SongName + " (" + PlListPointerObj.PlayList + ")-" + IsFailoverPlaylist);
                    }

                    if (TempPlayingMp3 != null && TempPlayingMp3.exists())
                        TempPlayingMp3.delete();

                    TempPlayingMp3 = File.createTempFile("tempCRCUmixMedia" + ChannelName, "mp3", mContext.getCacheDir());
                    String TempFileName = TempPlayingMp3.getName();
                    GetDecryptedMp3File = TempPlayingMp3;
                    blnDecrypted = UmixMediaCryptography.DecryptedFilePath(mContext, FolderPath, PlListPointerObj.SongName, PlListPointerObj.SongType, mContext.getCacheDir().getPath(), TempFileName);
                }

                // Decryption failed: when saving is asked, the pointer is still stored so the next
                // parse resumes after this song; then a failover song is picked once more or a
                // default song plays.
                if (!blnDecrypted) {
                    SongSaveEntryInDatabaseError = true;
                    SongSaveEntryInDatabaseIO = true;
                    SongSaveEntryInDatabase = true;
                    if (saveEntryInDatabse) {
                        InsertUpdateDBEntryFnc(IsFailoverPlaylist, PlListPointerObj, GetDecryptedMp3File);
                    } else {
                        SongSaveEntryInDatabase = false;
                        SongSaveEntryInDatabaseError = false;
                        SongSaveEntryInDatabaseIO = false;
                    }
                    // Failover gets one more pick per failure; if that song fails too (it may be the
                    // same one), the default songs play.
                    if (IsFailoverPlaylist && !FailOverRetried) {
                        FailOverRetried = true;
                        try {
                            PlayFromFailOver();
                        } finally {
                            FailOverRetried = false;
                        }
                    } else {
                        PlayDefaultSongs();
                    }

                    PlaySongCalled = false;
                    return;
                }

                // The player is reset before taking a new source; the stream may be closed once
                // setDataSource has returned, since the player keeps its own reference.
                mPlayer.reset();

                FileInputStream isTemp = new FileInputStream(GetDecryptedMp3File);

                mPlayer.setDataSource(isTemp.getFD());
                mPlayer.CurrentSongPlayListPointer = PlListPointerObj;
                mPlayer.PlayFromFailOver = IsFailoverPlaylist;
                isTemp.close();

                // The flags record that the pointer is saved, so PlaySongCatch does not store it
                // again if a later step throws. The decrypted file is deleted after setDataSource,
                // when the player already holds it.
                if (saveEntryInDatabse) {
                    SongSaveEntryInDatabase = true;
                    SongSaveEntryInDatabaseError = true;
                    SongSaveEntryInDatabaseIO = true;
                    InsertUpdateDBEntryFnc(IsFailoverPlaylist, PlListPointerObj, GetDecryptedMp3File);
                }

                ObjWaitingCurrentSongInfo = null;

                UmixData.AppLogEntry(mContext, ChannelName + " -playSong", PlListPointerObj.SongName + " (" + PlListPointerObj.PlayList + ")-" + IsFailoverPlaylist);

            } else {

                PreviousSongFromDefault = true;

                // First default play per channel: A starts at index 0 and B at index 1 (-1 + 2),
                // so the two channels begin on different songs. Later calls step by one and wrap
                // at the list size, so B plays 1, 0, 1 and so on.
                if (DefaultcurrentPosition == -1) {
                    if (ChannelName.equals(UmixData.ChannelAName)) {
                        DefaultcurrentPosition++;
                    } else if (ChannelName.equals(UmixData.ChannelBName)) {
                        DefaultcurrentPosition++;
                        DefaultcurrentPosition++;
                    }
                } else
                    DefaultcurrentPosition++;

                FillDefaultSongs();

                if (DefaultcurrentPosition >= DefaultList.size())
                    DefaultcurrentPosition = 0;

                PlayListPointer PlListPointer = new PlayListPointer();
                PlListPointer.PlayListName = "Default";
                PlListPointer.PlayList = "default.m3u";

                // Display data is set by index; DefaultList holds two names, so only 0 and 1
                // occur.
                if (DefaultcurrentPosition == 0) {
                    PlListPointer.SongTitle = "Sensor Warsaw";
                    PlListPointer.SongName = "default1.mp3";
                    PlListPointer.Author = "MasterSource";

                } else if (DefaultcurrentPosition == 1) {
                    PlListPointer.SongTitle = "Venez Avec Moi";
                    PlListPointer.SongName = "default2.mp3";
                    PlListPointer.Author = "MasterSource";
                }
                mPlayer.CurrentSongPlayListPointer = PlListPointer;

                // The asset is decrypted into the temp cache file before playing, like a
                // downloaded song.
                AssetFileDescriptor afd = mContext.getAssets().openFd(DefaultList.get(DefaultcurrentPosition));
                mPlayer.reset();

                if (TempPlayingMp3 != null && TempPlayingMp3.exists())
                    TempPlayingMp3.delete();

                TempPlayingMp3 = File.createTempFile("tempCRCUmixMedia" + ChannelName, "mp3", mContext.getCacheDir());
                String TempFileName = TempPlayingMp3.getName();
                File GetDecryptedMp3File = TempPlayingMp3;

                UmixMediaCryptography.DecryptedAssetPath(mContext, afd, PlListPointer.SongName, 0, mContext.getCacheDir().getPath(), TempFileName);

                afd.close();
                FileInputStream isTemp = new FileInputStream(GetDecryptedMp3File);
                mPlayer.setDataSource(isTemp.getFD());
                isTemp.close();
                UmixData.AppLogEntry(mContext, ChannelName + " -playSong", PlListPointer.SongTitle + " (Default)");
            }
            // prepare() is synchronous here, so start can follow at once.
            mPlayer.prepare();
            mPlayer.start();
            PlayerActivated = true;

            // A trimmed song starts at StartPos milliseconds.
            if (PlListPointerObj != null && PlListPointerObj.SongS3UInfo != null && PlListPointerObj.SongS3UInfo.IsTrim) {
                mPlayer.seekTo(PlListPointerObj.SongS3UInfo.StartPos);
            }

            // Each started song installs a new listener. When the song ends it is written to the
            // play log (messages always, a repeated song and playlist only after TrimSkipDuration)
            // and the queue advances by one unless a wait-until stopped playback.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    Log.d("PlayerManager" + ChannelName, "onCompletion-MoveToNextSong: " + MoveToNextSong);
                    if (!MoveToNextSong) {
                        MoveToNextSong = true;

                        if (mPlayer != null && mPlayer.CurrentSongPlayListPointer != null) {
                            try {
                                String CompareLog = mPlayer.CurrentSongPlayListPointer.SongName + "_" + mPlayer.CurrentSongPlayListPointer.PlayList;
                                long diff = System.currentTimeMillis() - LastSongLogEntryTime;
                                long DurationSQ = diff / 1000;

                                // Example: the same song and playlist completing 4 seconds after
                                // the last entry gives DurationSQ 4, not above 6, so no second log
                                // line is written.
                                if (LastPlayedSongLogEntry.equals("") || mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_") || !LastPlayedSongLogEntry.equals(CompareLog) ||
                                        (LastPlayedSongLogEntry.equals(CompareLog) && DurationSQ > TrimSkipDuration)) {
                                    LastPlayedSongLogEntry = CompareLog;
                                    Log.d("DevTrace", "onCompletion: " + LastSongLogEntryTime + "---" + mPlayer.CurrentSongPlayListPointer.SongName + "(" + mPlayer.CurrentSongPlayListPointer.PlayList + "-" + DurationSQ + ")");
                                    LastSongLogEntryTime = System.currentTimeMillis();
                                    UmixData.AppLogEntry(mContext, ChannelName + " -onCompletion", mPlayer.CurrentSongPlayListPointer.SongName + "(" + mPlayer.CurrentSongPlayListPointer.PlayList + "-" + DurationSQ + ")");
                                    SongPlayedLogEntry(mPlayer.CurrentSongPlayListPointer.SongName, mPlayer.CurrentSongPlayListPointer.PlayList, mPlayer.PlayFromFailOver);
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // WaitUntillExecuted is consumed here whether or not the queue advances.
                        if (!WaitUntillExecuted)
                            nextSong("onCompletion", currentPosition + 1);
                        WaitUntillExecuted = false;

                        MoveToNextSong = false;
                        Log.d("PlayerManager" + ChannelName, "onCompletion-MoveToNextSong set false: " + MoveToNextSong);
                    }
                }
            });

        } catch (IOException e) {
            // Each flag tells PlaySongCatch whether the pointer was already stored before the
            // exception.
            PlaySongCatch(PlListPointerObj, e.getMessage(), "IOException", SongSaveEntryInDatabaseIO, IsFailoverPlaylist);
        } catch (IllegalStateException e) {
            PlaySongCatch(PlListPointerObj, e.getMessage(), "IllegalStateException", SongSaveEntryInDatabaseError, IsFailoverPlaylist);
        } catch (Exception e) {
            PlaySongCatch(PlListPointerObj, e.getMessage(), "Exception", SongSaveEntryInDatabase, IsFailoverPlaylist);
        }
        PlaySongCalled = false;
    }

    /**
     * Stores the song as its playlist's resume point and deletes the decrypted file. Failover
     * songs are stored with an empty channel name, matching the channel-free lookup in
     * PlayFromFailOver; queued songs carry this channel's name, matching the lookup in
     * ParsePlayList.
     */
    private void InsertUpdateDBEntryFnc(boolean IsFailoverPlaylist, PlayListPointer PlListPointerObj, File GetDecryptedMp3File) {
        if (IsFailoverPlaylist) {
            PlListPointerObj.ChannelName = "";
        } else {
            PlListPointerObj.ChannelName = ChannelName;
        }
        dbHelper.PlayListPointer_InsertUpdate(mContext, PlListPointerObj, "playSong");

        boolean IsExist = false;

        if (GetDecryptedMp3File.exists())
            IsExist = GetDecryptedMp3File.delete();

        Log.d("PlayerManager" + ChannelName, "Song '" + PlListPointerObj.SongName + "' (" + IsFailoverPlaylist + ") deleted:" + IsExist);
    }

    /**
     * Recovers from a failed start: stores the pointer unless already stored, releases the player,
     * creates a fresh one and moves on to the next failover pick or the next queued song.
     */
    private void PlaySongCatch(PlayListPointer PlListPointerObj, String errorMsg, String ErrorTag, boolean SongSaveEntryInDatabase, boolean IsFailover) {
        if (!SongSaveEntryInDatabase)
            dbHelper.PlayListPointer_InsertUpdate(mContext, PlListPointerObj, "playSong IOException");

        PlayerActivated = false;
        Log.d("PlayerManager" + ChannelName, ErrorTag + ":" + errorMsg);


        if (PlListPointerObj != null)
            UmixData.AppLogEntry(mContext, ChannelName + " -playSong", PlListPointerObj.SongName + " (" + PlListPointerObj.PlayListName + ")  - " + ErrorTag + ":" + errorMsg);
        else
            UmixData.AppLogEntry(mContext, ChannelName + " -playSong", " (" + DefaultcurrentPosition + ")  - Exception:" + errorMsg);

        // SongSkippedProcess is raised for the recovery and cleared only if it was clear on entry,
        // so a nested failure does not end an outer recovery early.
        boolean SongSkippedProcessCopy = SongSkippedProcess;
        SongSkippedProcess = true;
        if (mPlayer != null) {
            UmixData.AppLogEntry(mContext, ChannelName + " -PlaySongCatch", "mPlayer not null Start");
            mPlayer.release();
            UmixData.AppLogEntry(mContext, ChannelName + " -PlaySongCatch", "mPlayer not null End");
        }
        mPlayer = new MediaPlayerExtended();

        if (IsFailover)
            PlayFromFailOver();
        else
            nextSong("playSong IOException", currentPosition + 1);

        if (!SongSkippedProcessCopy)
            SongSkippedProcess = false;
        Log.d("PlayerManager" + ChannelName, "SongSkippedProcess:" + SongSkippedProcess);
    }

    /**
     * Writes a play log entry: type "PMP" plus the channel suffix for messages (names starting
     * "Msg_"), "SNG" plus the suffix for songs, with the playlist in brackets.
     */
    public void SongPlayedLogEntry(String mSongName, String widgetTitle, boolean IsFailoverPlaylist) {
        String Logdate = "Played";
        if (IsFailoverPlaylist) {
            Logdate = "Played from Failover playlist";
        }
        String LogType;
        if (mSongName.startsWith("Msg_")) {
            LogType = "PMP" + GetOnlyChannelName();
        } else {
            LogType = "SNG" + GetOnlyChannelName();
        }
        WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, LogType, mSongName, Logdate + " [" + widgetTitle + "]");
    }

    /**
     * Plays the song at NextSongIndex, or a due message first. A missing song is skipped over by
     * one slot; if the next one is missing too, or the index is past the queue, failover plays.
     * Example: queue x, y, z at position 0 with y missing and z present plays z and sets position
     * 2.
     */
    private void nextSong(String SkipTrigger, int NextSongIndex) {
        if (PlayMessage()) {
            return;
        }

        Log.d("PlayerManager" + ChannelName, "CRCPlayerManager: nextSong Index: " + NextSongIndex + " - " + songsList.size());

        UmixData.AppLogEntry(mContext, ChannelName + " -nextSong", "NextSongIndex:" + NextSongIndex + " songsList.size():" + songsList.size());

        if (songsList.size() > 0) {
            if (NextSongIndex >= songsList.size()) {
                Log.d("PlayerManager" + ChannelName, "CRCPlayerManager: nextSong index out of songList...");
                PlayFromFailOver();
            } else {
                try {


                    // -1 (no song yet) maps to the first slot.
                    if (NextSongIndex == -1)
                        NextSongIndex = 0;

                    if (CheckSongExist(songsList.get(NextSongIndex).SongName,songsList.get(NextSongIndex).SongType,true)) {
                        currentPosition = NextSongIndex;
                        Log.d("PlayerManager" + ChannelName, "SongName: " + songsList.get(NextSongIndex).SongName + "(" + NextSongIndex + ")");
                        UmixData.AppLogEntry(mContext, ChannelName + " -nextSong", "SongName Case 1: " + songsList.get(NextSongIndex).SongName + "(" + NextSongIndex + ") - " + SkipTrigger);
                        playSong(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), songsList.get(NextSongIndex), true, true, false);

                    } else if (NextSongIndex + 1 < songsList.size() && CheckSongExist(songsList.get(NextSongIndex + 1).SongName,songsList.get(NextSongIndex + 1).SongType,true)) {

                            NextSongIndex = NextSongIndex + 1;
                            currentPosition = NextSongIndex;
                            Log.d("PlayerManager" + ChannelName, "SongName: " + songsList.get(NextSongIndex).SongName + "(" + NextSongIndex + ")");
                            UmixData.AppLogEntry(mContext, ChannelName + " -nextSong", "SongName Case 2: " + songsList.get(NextSongIndex).SongName + "(" + NextSongIndex + ") - " + SkipTrigger);
                            playSong(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), songsList.get(NextSongIndex), true, true, false);

                    } else {
                        Log.d("DevTrace", "LastPlayedFailOver: " + LastPlayedFailOver);
                        // While failover is playing, the missing queued song is stored as its
                        // playlist's pointer and the position moves onto it, so the next advance
                        // goes past it.
                        if(LastPlayedFailOver){
                            PlayListPointer pointer = songsList.get(NextSongIndex);
                            pointer.ChannelName = ChannelName;
                            dbHelper.PlayListPointer_InsertUpdate(mContext, pointer, "SkipDuetoNotExist");
                            currentPosition = NextSongIndex;
                        }
                        PlayFromFailOver();

                    }
                } catch (Exception ex) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string
                    UmixData.AppLogEntry(mContext, ChannelName + " -nextSong", "Exception: " + ex.getMessage() + " - " + sStackTrace);
                }

            }
        } else {
            PlayFromFailOver();
        }
    }

    /**
     * True only when today's block of this channel's .evt file has a play-from-list command for
     * the given playlist name.
     */
    private boolean CheckPlayListExistForSecondChannel(String CurrentPlayList) {
        String evtFileName = "";
        if (ChannelName.equals(UmixData.ChannelAName)) {
            evtFileName = UmixData.SerialNumber + "_A.evt";
        } else if (ChannelName.equals(UmixData.ChannelBName)) {
            evtFileName = UmixData.SerialNumber + "_B.evt";
        }

        String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + "/" + evtFileName);

        if (lines != null) {
            String GetCurrentDate = "#" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals(GetCurrentDate)) {
                    for (int j = i + 1; j < lines.length; j++) {
                        String Songssetting = lines[j];
                        if (Songssetting.startsWith("#")) {
                            return false;
                        } else if (Songssetting.indexOf(UmixData.CommandPlayFromList) > -1) {
                            String CheckPlayListname = GetLineM3UName(Songssetting);
                            if (CurrentPlayList.equals(CheckPlayListname)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Plays the first message whose window is open now and returns true; otherwise drops messages
     * that are played or whose window has opened, and returns false. Now is taken as HH:mm, so at
     * 09:15:40 it is compared as 09:15:00 against the HH:mm:ss window bounds.
     */
    public boolean PlayMessage() {
        try {

            Log.d("PlayerManager" + ChannelName, "PlayMessage Start: " + ObjMsgList.size());

            if (ObjMsgList != null && ObjMsgList.size() > 0) {

                PlayListPointer PlListPointer;


                Date date = null;
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    date = dateFormat.parse(dateFormat.format(new Date()));
                } catch (ParseException e) {
                    UmixData.AppLogEntry(mContext, ChannelName + " -PlayMessage", "Exception:" + e.getMessage());
                }

                for (int i = 0; i < ObjMsgList.size(); i++) {

                    if (ObjMsgList.get(i) != null) {
                        MessagesList msginfo = ObjMsgList.get(i);
                        if (msginfo != null && msginfo.TimeFirst != null && msginfo.TimeSecond != null && !msginfo.IsPlayed) {
                            // Both bounds are exclusive: a message with window 09:00:00 to
                            // 10:00:00 plays from 09:01 up to 09:59.
                            if (date.getTime() - msginfo.TimeFirst.getTime() > 0 && date.getTime() - msginfo.TimeSecond.getTime() < 0) {
                                if (ObjMsgList.get(i) != null) {
                                    // Marked played before the file check, so a message whose file
                                    // is missing is not tried again.
                                    ObjMsgList.get(i).IsPlayed = true;
                                }
                                Log.d("PlayerManager" + ChannelName, msginfo.MessageName + "(" + new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), msginfo.MessageName).exists() + ")" + "  :  " + ObjMsgList.get(i).TimeFirst + "  :  " + ObjMsgList.get(i).TimeSecond);
                                if (new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), msginfo.MessageName).exists()) {
                                    Log.d("PlayerManager" + ChannelName, "PlayMessage: " + msginfo.MessageName);
                                    PlListPointer = new PlayListPointer();
                                    PlListPointer.PlayList = "Message";
                                    PlListPointer.PlayListName = "Message";
                                    PlListPointer.SongName = msginfo.MessageName;
                                    PlListPointer.SongTitle = msginfo.MessageName;
                                    PlListPointer.Author = "";
                                    PlListPointer.SongS3UInfo = null;
                                    PlListPointer.ExtraInfo = "Downloaded";
                                    PlListPointer.SongType = 0;
                                    PlListPointer.PlayCmdVolume = "";
                                    playSong(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), PlListPointer, false, false, false);
                                    return true;
                                }
                            }
                        }
                    }
                }

                List<MessagesList> RemoveSavedMsg = new ArrayList<MessagesList>();
                for (int i = 0; i < ObjMsgList.size(); i++) {

                    // Reached only when no message played in this call; messages whose window has
                    // opened but could not play are discarded here.
                    if (ObjMsgList.get(i) != null && (date.getTime() - ObjMsgList.get(i).TimeFirst.getTime() > 0 || ObjMsgList.get(i).IsPlayed))
                        if (ObjMsgList != null) {
                            RemoveSavedMsg.add(ObjMsgList.get(i));
                        }
                }
                if (RemoveSavedMsg.size() > 0 && ObjMsgList != null) {
                    ObjMsgList.removeAll(RemoveSavedMsg);
                }
                RemoveSavedMsg.clear();
            }
            Log.d("PlayerManager" + ChannelName, "PlayMessage End:" + ObjMsgList.size());
        } catch (Exception ex) {
            UmixData.AppLogEntry(mContext, ChannelName + " -PlayMessage", "Exception:" + ex.getMessage());
        }
        return false;

    }

    /**
     * Acts only on a playing song and records its position for resumeMusic.
     */
    public void pauseMusic() {
        if (PlayerActivated) {

            if (mPlayer != null && !SongSkippedProcess) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    PausedPosition = mPlayer.getCurrentPosition();
                }
            }
        }
    }

    /**
     * Restarts from the saved position; pause and resume do nothing while PlaySongCatch is
     * recovering.
     */
    public void resumeMusic() {
        if (PlayerActivated) {

            if (mPlayer != null && !SongSkippedProcess) {
                if (!mPlayer.isPlaying()) {
                    mPlayer.seekTo(PausedPosition);
                    mPlayer.start();
                }
            }
        }
    }

    /**
     * Same advance as the completion listener: a pending wait-until cancels this one skip instead
     * of moving the queue.
     */
    public void skipMusic(String SkipTrigger) {
        if (PlayerActivated) {
            Log.d("DevTrace", "skipMusic >> WaitUntillExecuted: " + WaitUntillExecuted);
            if (!WaitUntillExecuted)
                nextSong(SkipTrigger, (currentPosition + 1));
            WaitUntillExecuted = false;

        }
    }

    /**
     * True when there is no player or it is not playing; a call on a released player that throws
     * also counts as stopped.
     */
    public boolean PlayerIsStopped() {
        try {

            if (mPlayer != null && mPlayer.isPlaying())
                return false;
            else
                return true;
        } catch (Exception e) {
            return true;
        }
    }

    private void BufferDecryptedSongThread() {

    }

    private void RemoveMLSongProcess() {

    }
}
