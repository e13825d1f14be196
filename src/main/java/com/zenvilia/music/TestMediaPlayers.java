/*
 * Runs the player's main screen, which shows and controls two playback zones, A and B, owned by a
 * bound BackgroundService. onCreate loads settings, builds the views in initControls and then
 * binds the service; once the binding arrives, seekUpdationA and seekUpdationB each repost
 * themselves every 500 ms through runA and runB. Each pass copies player state into the views,
 * detects when a song has ended and refreshes the up-next lists and the volume. A side drawer
 * swaps the centre panel between home, manual connection, information, volume and support, and
 * offers power-off. The static mServ and IV_VolumLevel are shared with the static skip, mute,
 * pause and resume methods.
 */
package com.zenvilia.music;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilia.music.data.PlayListPointer;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;
import com.zenvilia.music.data.WriteLog;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * The activity is its own click listener, so onClick receives every button and drawer item
 * registered with this in initControls and in the inflated panels, and branches on the view id.
 */
public class TestMediaPlayers extends AppCompatActivity implements OnClickListener
{

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; static so that the static
     * SkipMusic, MuteUnMute, SetZoneAVolume, ResumeMusic and PauseMusic can reach the zone player
     * managers without an activity instance.
     */
    public static BackgroundService mServ;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private LinearLayout mLeftDrawerLinearLayout;
    /**
     * Panel views that are inflated again each time their drawer item is chosen; seekUpdationA
     * reads manualconnection to keep its status text current while that panel is visible.
     */
    private View manualconnection, information, volume_layout, leftview, support_layout;

    private LinearLayout HomeLL, ll_home, ll_makeconnection, ll_OffPlayer, ll_support, ll_inforomation, ll_volume;
    private LinearLayout InformationLL, ManualMakeConnLL, VolumeLayout, SupportLayout, VolumLL, PopupLL;
    private LinearLayout VolumLL2, ZoneBLL, UpNextSongsll_bottom, UpNextSongsll_left, UpNextSongsll2, upNextll_bottom, upNextll_left;
    private ImageView PopupLL_Close;
    private SeekBar MusicSeekBarA, MessageSeekBarA, MusicSeekBarB, MessageSeekBarB;

    ImageView PauseBtn, ResumeBtn, SkipBtn, PauseBtn2, ResumeBtn2, SkipBtn2;
    /**
     * Its visibility doubles as the zone A mute flag: VISIBLE means unmuted. It is static because
     * the static MuteUnMute and SetZoneAVolume test it.
     */
    private static ImageView IV_VolumLevel;

    private TextView SubscriberNameTV, LocationNameTV, NowPlayingSongNameTV2, NowPlayingSongArtistTV2;
    private TextView MusicSeekBarATV, MessageSeekBarATV, MusicSeekBarBTV, MessageSeekBarBTV;
    private TextView ByTV, ByTV2, TVPlayListName2, TVPlayListCaption, TVPlayListCaption2, DownloadingInfoTV, DownloadingInfoTV2;
    private SeekBar playseekbar, playseekbar2;
    private TextView SeekStartTimeTV, SeekEndTimeTV, TVPlayListName, NowPlayingSongNameTV, NowPlayingSongArtistTV, SeekStartTimeTV2, SeekEndTimeTV2;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper and
     * runA and runB can touch views directly.
     */
    private Handler seekHandler = new Handler();

    private View upNextline1;

    /**
     * Lets doUnbindService call unbindService only once, after a matching bindService.
     */
    private boolean mIsBound = false;
    private ImageView IVAlbumArt, IVAlbumArt2, IV_VolumLevel2;
    private Typeface RobotoLightTF, RobotoBoldTF;
    private Context mContext = this;

    private NotificationPanel nPanel;
    /**
     * IsMute is recomputed on every zone A pass before it goes to the notification. ExecuteOnce
     * becomes true the first time the invalid serial number popup is shown; from then on
     * seekUpdationB only hides the popup.
     */
    private boolean IsMute = false, ExecuteOnce = false;
    /**
     * Only cancelled in onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Filled in initControls; seekUpdationA reads the music stream volume from it to decide the
     * mute state when zone A has nothing playing.
     */
    static AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.d("UMix", "onCreate");
        // Reset on every creation so that a power-off in an earlier run does not stop
        // StartNotification from showing the notification now.
        UmixData.CloseApp = false;
        super.onCreate(savedInstanceState);

        // Installed before any other setup, so failures during the rest of startup reach
        // CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(mContext));
        // Must run first because the next call reads UmixData.SerialNumber, which this fills.
        UmixData.GetSerialNumber(mContext);
        UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
        // The layout has to be inflated before initControls calls findViewById.
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        DatabaseHelper.getHelper(mContext);
        UmixData.LoadLocalParameterFiles(mContext);
        // initControls runs before doBindService because onServiceConnected immediately calls
        // seekUpdationA and seekUpdationB, which use the views found there.
        initControls();
        doBindService();
    }

    // Title is the part after the first comma, up to the author ("<") or extra info ("[{") marker
    private String GetSongTitle(String line)
    {
        // indexOf > 0 counts a marker as present only past index 0. Example "12,Song<Artist>": the
        // comma is at 2 and "<" at 7, so substring(3, 7) gives "Song". With no comma, indexOf
        // returns -1 and the title starts at index 0.
        if (line.indexOf("<") > 0)
        {
            return line.substring(line.indexOf(",") + 1, line.indexOf("<"));
        } else if (line.indexOf("[{") > 0)
        {
            return line.substring(line.indexOf(",") + 1, line.indexOf("[{"));
        }
        return line.substring(line.indexOf(",") + 1, line.length());
    }

    // Author is enclosed in "<" and ">"
    private String GetAuthorName(String line)
    {
        // Example "12,Song<Artist>": "<" is at 7 and ">" at 14, so substring(8, 14) gives
        // "Artist". If either marker is missing the result is the empty string.
        if (line.indexOf("<") > 0 && line.indexOf(">") > 0)
        {
            return line.substring(line.indexOf("<") + 1, line.indexOf(">"));
        }
        return "";
    }

    /**
     * Month-day-year, then hours on the 24-hour clock, minutes and seconds, all separated by
     * dashes and colons, in the default locale and time zone; UpdateVolumeInParameterFile prefixes
     * each rewritten line with it.
     */
    private String createTimeStamp()
    {
        return new SimpleDateFormat("MM'-'dd'-'yyyy':'HH':'mm':'ss").format(new Date());
    }

    /**
     * Reads the plain .param file line by line and replaces every line that holds one of the four
     * volume keys with a fresh timestamp and the new value. It then joins all lines with "\n",
     * encrypts the text and writes it to "<serial>_Encrypted.param". Finally it reads that file
     * back and logs each line; the plain .param file itself is not written.
     */
    private void UpdateVolumeInParameterFile(String MessageVolumeZoneA, String MessageVolumeZoneB, String MusicVolumeZoneA, String MusicVolumeZoneB)
    {
        // The path is the internal DownloadFolder path followed by the serial number and ".param",
        // so GetSerialNumber must have run before this.
        String ParamFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
        String TimeStamp = createTimeStamp();
        String[] ParamLines = UmixMediaCryptography.ReadAllLines(ParamFilePath);
        // A null or empty read leaves both files untouched.
        if (ParamLines != null && ParamLines.length > 0)
        {
            for (int i = 0; i < ParamLines.length; i++)
            {
                // The four tests are independent, and a matching line is replaced whole, so
                // whatever came before the "|" is replaced by the new timestamp. Example "<old
                // time>|MusicVolumeZoneA=50" becomes "<now>|MusicVolumeZoneA=70".
                if (ParamLines[i].indexOf("|MessageVolumeZoneA=") > -1)
                {
                    ParamLines[i] = TimeStamp + "|MessageVolumeZoneA=" + MessageVolumeZoneA;
                }
                if (ParamLines[i].indexOf("|MessageVolumeZoneB=") > -1)
                {
                    ParamLines[i] = TimeStamp + "|MessageVolumeZoneB=" + MessageVolumeZoneB;
                }
                if (ParamLines[i].indexOf("|MusicVolumeZoneA=") > -1)
                {
                    ParamLines[i] = TimeStamp + "|MusicVolumeZoneA=" + MusicVolumeZoneA;
                }
                if (ParamLines[i].indexOf("|MusicVolumeZoneB=") > -1)
                {
                    ParamLines[i] = TimeStamp + "|MusicVolumeZoneB=" + MusicVolumeZoneB;
                }
            }
            StringBuffer ParamData = new StringBuffer();
            for (int i = 0; i < ParamLines.length; i++)
            {
                ParamData.append(ParamLines[i] + "\n");
            }
            // The text is encrypted with a key produced by GetRandomUniqueKey(16, 16).
            byte[] EncryptedData = UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16), ParamData.toString());
            try
            {
                String EncryptedFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + "_Encrypted.param";
                // Any earlier encrypted copy is deleted before the new bytes are written.
                if (new File(EncryptedFilePath).exists())
                {
                    new File(EncryptedFilePath).delete();
                }
                FileOutputStream fos = new FileOutputStream(EncryptedFilePath);
                fos.write(EncryptedData);
                fos.close();
                // Reads back the file just written and logs it line by line under the "UMix" tag.
                String[] ParamLines1 = UmixMediaCryptography.ReadAllLines(EncryptedFilePath);
                Log.d("UMix", "ParamLines1.length: " + ParamLines1.length);
                if (ParamLines1 != null && ParamLines1.length > 0)
                {
                    for (int i = 0; i < ParamLines1.length; i++)
                    {
                        Log.d("UMix", "test: " + ParamLines1[i]);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called on every zone A pass from runA and once at binding.
     */
    private void ChangeButtonStateA()
    {

        if (mServ != null)
        {
            // Skip is enabled only while the zone A player is not stopped.
            if (mServ.PlayerManagerZoneA.PlayerIsStopped())
            {
                SkipBtn.setEnabled(false);
            } else
            // Ready for skip
            {
                SkipBtn.setEnabled(true);
            }
            // The zone A volume is reapplied on every pass, so a saved volume or a switch between
            // a song and a "Msg_" message takes effect within about 500 ms.
            SetZoneAVolume();
        }

    }

    /**
     * Zone B counts as absent when IsPlayerConfigured is -1 or 0.
     */
    private void ChangeButtonStateB()
    {

        if (mServ != null)
        {
            // Without zone B, its panel and skip button are disabled and hidden and zone A's
            // up-next list moves to the bottom area; with zone B the list moves to the left
            // column. seekUpdationA makes the same test to pick the list container.
            if (mServ.PlayerManagerZoneB.IsPlayerConfigured == -1 || mServ.PlayerManagerZoneB.IsPlayerConfigured == 0)
            {
                upNextll_bottom.setVisibility(View.VISIBLE);
                upNextline1.setVisibility(View.GONE);
                upNextll_left.setVisibility(View.GONE);
                SkipBtn2.setEnabled(false);
                ZoneBLL.setVisibility(View.GONE);
            } else
            {
                upNextline1.setVisibility(View.VISIBLE);
                upNextll_left.setVisibility(View.VISIBLE);
                upNextll_bottom.setVisibility(View.GONE);
                SkipBtn2.setEnabled(true);
                ZoneBLL.setVisibility(View.VISIBLE);

            }

            // Reapplied on every pass, just as SetZoneAVolume is for zone A.
            SetZoneBVolume();
        }
    }


    /**
     * One zone A tick: refresh the views, then the skip button and volume. seekUpdationA reposts
     * this runnable as its last step, so the loop goes on only when that method reaches its end;
     * an exception is written to the app log.
     */
    Runnable runA = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                seekUpdationA();
                ChangeButtonStateA();
            } catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                UmixData.AppLogEntry(mContext, "MainActivity", "Runnable: " + e.getMessage() + " - " + sw.toString());
            }

        }
    };

    /**
     * The zone B tick, built the same way; seekUpdationB reposts it as its last step.
     */
    Runnable runB = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                seekUpdationB();
                ChangeButtonStateB();
            } catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                UmixData.AppLogEntry(mContext, "MainActivity", "Runnable: " + e.getMessage() + " - " + sw.toString());
            }

        }
    };

    /**
     * Copies zone A's state into the screen, handles the end of a song and updates the
     * notification when one exists; it ends by scheduling runA again.
     */
    public void seekUpdationA()
    {
        Log.d("UMix", "seekUpdation Start");
        // Both "by" labels are hidden first; each zone's pass shows its own again only when the
        // song has an author.
        ByTV.setVisibility(View.INVISIBLE);
        ByTV2.setVisibility(View.INVISIBLE);
        // The names are written only when non-empty, so a blank value keeps the text already
        // shown.
        if (!UmixData.SubscriberName.equals(""))
        {
            SubscriberNameTV.setText(UmixData.SubscriberName);
        }
        if (!UmixData.LocationName.equals(""))
        {
            LocationNameTV.setText(UmixData.LocationName);
        }

        // While the manual connection panel is open, its status text follows
        // UmixData.UpdateMessage on every tick.
        if (ManualMakeConnLL.getVisibility() == View.VISIBLE)
        {
            TextView ManualConnectionTV = (TextView) manualconnection.findViewById(R.id.ManualConnectionTV);
            ManualConnectionTV.setText(UmixData.UpdateMessage);
        }

        // Details are shown only for an activated zone with a player that is not in the middle of
        // a skip; otherwise the else branch clears the zone A views.
        if (mServ.PlayerManagerZoneA.PlayerActivated && mServ.PlayerManagerZoneA.mPlayer != null && !mServ.PlayerManagerZoneA.SongSkippedProcess)
        {
            int MediaPlayerTotalDurationInt;
            int MediaPlayerCurrentPositionInt;
            // The manager's currentPosition serves below as a list index: up-next starts at the
            // entry after it.
            int songduration = mServ.PlayerManagerZoneA.currentPosition;
            PlayListPointer lp = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer;
            // A non-null ObjWaitingCurrentSongInfo shows the downloading text and forces the bar
            // and both times to zero.
            if (mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo == null)
            {
                DownloadingInfoTV.setVisibility(View.GONE);
                MediaPlayerTotalDurationInt = mServ.PlayerManagerZoneA.mPlayer.getDuration(); //get audio length
                MediaPlayerCurrentPositionInt = mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition(); //get audio current position
                // A positive EndPos replaces the player's duration, both as the bar maximum and as
                // the point where the song counts as finished below.
                if (lp.SongS3UInfo != null && lp.SongS3UInfo.EndPos > 0)
                {
                    MediaPlayerTotalDurationInt = lp.SongS3UInfo.EndPos;
                }

                playseekbar.setMax(MediaPlayerTotalDurationInt);
                playseekbar.setProgress(mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition());

            } else
            {
                DownloadingInfoTV.setVisibility(View.VISIBLE);
                MediaPlayerTotalDurationInt = 0;
                MediaPlayerCurrentPositionInt = 0;
                playseekbar.setMax(0);
                playseekbar.setProgress(0);
            }

            // The times are shown as minutes and seconds within the hour, and whole hours are
            // dropped. Example 245,000 ms gives 4 min 5 s, "04:05"; 3,725,000 ms leaves 125,000
            // after % 3,600,000 and shows "02:05".
            int durationMins = (MediaPlayerTotalDurationInt % (60 * 60 * 1000)) / (60 * 1000);
            int durationSecs = ((MediaPlayerTotalDurationInt % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

            int positionMins = (MediaPlayerCurrentPositionInt % (60 * 60 * 1000)) / (60 * 1000);
            int positionSecs = ((MediaPlayerCurrentPositionInt % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

            String positionMinsStr = String.valueOf(positionMins);
            String positionSecsStr = String.valueOf(positionSecs);

            // A single digit is padded with a leading zero, so 4 minutes and 5 seconds become "04"
            // and "05".
            if (positionMinsStr.length() == 1)
                positionMinsStr = "0" + positionMins;
            if (positionSecsStr.length() == 1)
                positionSecsStr = "0" + positionSecs;

            String durationMinsStr = String.valueOf(durationMins);
            String durationSecsStr = String.valueOf(durationSecs);

            if (durationMinsStr.length() == 1)
                durationMinsStr = "0" + durationMinsStr;
            if (durationSecsStr.length() == 1)
                durationSecsStr = "0" + durationSecsStr;

            String positionTime = positionMinsStr + ":" + positionSecsStr;
            String durationTime = durationMinsStr + ":" + durationSecsStr;

            // The start time moves only while the position is below the total, or when both are
            // zero, so it stays at the last value once the end is reached.
            if (MediaPlayerTotalDurationInt > MediaPlayerCurrentPositionInt || (MediaPlayerTotalDurationInt == 0 && MediaPlayerCurrentPositionInt == 0))
            {
                SeekStartTimeTV.setText(positionTime);
            }

            SeekEndTimeTV.setText(durationTime);

            HideShowPauseResumeButtons();

            // Puts the up-next rows in the same container that ChangeButtonStateB made visible.
            if (mServ.PlayerManagerZoneB.IsPlayerConfigured == -1 || mServ.PlayerManagerZoneB.IsPlayerConfigured == 0)
            {
                FillNextSongs(mServ.PlayerManagerZoneA.songsList, songduration + 1, UpNextSongsll_bottom);
            } else
            {
                FillNextSongs(mServ.PlayerManagerZoneA.songsList, songduration + 1, UpNextSongsll_left);
            }


            // When the song is not waiting on a download and the position has reached the total,
            // the play is logged and SkipMusic moves on. With EndPos 180000, for example, the song
            // is logged and skipped at 3:00 even if the file is longer.
            if (mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo == null && MediaPlayerCurrentPositionInt >= MediaPlayerTotalDurationInt)
            {
                mServ.PlayerManagerZoneA.SongPlayedLogEntry(lp.SongName, lp.PlayList, mServ.PlayerManagerZoneA.mPlayer.PlayFromFailOver);
                SkipMusic();
            }

            String PlayListName = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayListName;
            String SongTitle = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongTitle;
            String Author = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.Author;
            // For entries whose title starts with "Msg_" the zone A playlist caption is blanked;
            // every other title shows it.
            if (SongTitle.startsWith("Msg_"))
            {
                TVPlayListCaption.setText("");
            } else
            {
                TVPlayListCaption.setText(getResources().getString(R.string.PlaylistAStr));
            }
            TVPlayListName.setText(PlayListName);
            NowPlayingSongNameTV.setText(SongTitle);
            NowPlayingSongArtistTV.setText(Author);
            if (!Author.equals(""))
            {
                ByTV.setVisibility(View.VISIBLE);
            }

            //set album art
            String AlbumArtPath = "";
            // The art file name is joined to the internal Mp3Folder path; a blank name or a
            // missing file clears the image.
            if (lp.SongS3UInfo != null && !lp.SongS3UInfo.AlbumArt.equals(""))
            {
                AlbumArtPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + lp.SongS3UInfo.AlbumArt;
            }
            if (!AlbumArtPath.equals("") && new File(AlbumArtPath).exists())
            {
                // The bitmap is decoded from disk again on every 500 ms tick.
                Bitmap bmp = BitmapFactory.decodeFile(AlbumArtPath);
                Bitmap DisplayBitmap = bmp;
                IVAlbumArt.setImageBitmap(DisplayBitmap);
            } else
            {
                IVAlbumArt.setImageDrawable(null);
            }

            // nPanel exists only between onPause and onResume, so the notification is updated only
            // while the activity is in the background.
            if (nPanel != null)
            {
                IsMute = false;
                // Zone A counts as muted when its volume icon is not VISIBLE, the same flag that
                // MuteUnMute toggles.
                if (IV_VolumLevel.getVisibility() != View.VISIBLE)
                {
                    IsMute = true;
                }
                // The current visibility values of the resume and pause buttons are passed on, so
                // the notification mirrors whichever one HideShowPauseResumeButtons just made
                // visible.
                nPanel.ChangeNotificationLayout(mContext, PlayListName, SongTitle, Author, positionTime, durationTime, ResumeBtn.getVisibility(), PauseBtn.getVisibility(), IsMute, 0, 0);
            }

        } else
        {
            playseekbar.setMax(0);
            playseekbar.setProgress(0);
            SeekStartTimeTV.setText("");
            SeekEndTimeTV.setText("");
            TVPlayListName.setText("");
            NowPlayingSongNameTV.setText("");
            NowPlayingSongArtistTV.setText("");
            IVAlbumArt.setImageDrawable(null);
            // Even with nothing playing, the pause and resume buttons are refreshed and the
            // up-next lists are emptied.
            HideShowPauseResumeButtons();
            UpNextSongsll_bottom.removeAllViews();
            UpNextSongsll_left.removeAllViews();


            if (nPanel != null)
            {
                IsMute = false;
                // With no active song, mute is judged from the device's music stream volume being
                // 0 instead of from the icon.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
                {
                    IsMute = true;
                }
                nPanel.ChangeNotificationLayout(mContext, "", "", "", "", "", 0, 0, IsMute, 0, 0);
            }
        }


        Log.d("PlayerDebug", "seekUpdation Start");
        // Schedules the next zone A pass; onDestroy and the power-off dialog remove this callback
        // to stop the loop.
        seekHandler.postDelayed(runA, 500);
    }

    /**
     * Same pass as seekUpdationA for zone B with its own views. It does not update the
     * notification, always uses UpNextSongsll2, and also handles the invalid serial number popup
     * before it reposts runB.
     */
    private void seekUpdationB()
    {

        if (mServ.PlayerManagerZoneB.PlayerActivated && mServ.PlayerManagerZoneB.mPlayer != null && !mServ.PlayerManagerZoneB.SongSkippedProcess)
        {
            int MediaPlayerTotalDurationInt;
            int MediaPlayerCurrentPositionInt;
            int songduration = mServ.PlayerManagerZoneB.currentPosition;
            PlayListPointer lp = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer;
            if (mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo == null)
            {
                DownloadingInfoTV2.setVisibility(View.GONE);
                MediaPlayerTotalDurationInt = mServ.PlayerManagerZoneB.mPlayer.getDuration(); //get audio length
                MediaPlayerCurrentPositionInt = mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition(); //get audio current position
                if (lp.SongS3UInfo != null && lp.SongS3UInfo.EndPos > 0)
                {
                    MediaPlayerTotalDurationInt = lp.SongS3UInfo.EndPos;
                }

                playseekbar2.setMax(MediaPlayerTotalDurationInt);
                playseekbar2.setProgress(mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition());

            } else
            {
                DownloadingInfoTV2.setVisibility(View.VISIBLE);
                MediaPlayerTotalDurationInt = 0;
                MediaPlayerCurrentPositionInt = 0;
                playseekbar2.setMax(0);
                playseekbar2.setProgress(0);
            }

            int durationMins = (MediaPlayerTotalDurationInt % (60 * 60 * 1000)) / (60 * 1000);
            int durationSecs = ((MediaPlayerTotalDurationInt % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

            int positionMins = (MediaPlayerCurrentPositionInt % (60 * 60 * 1000)) / (60 * 1000);
            int positionSecs = ((MediaPlayerCurrentPositionInt % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

            String positionMinsStr = String.valueOf(positionMins);
            String positionSecsStr = String.valueOf(positionSecs);

            if (positionMinsStr.length() == 1)
                positionMinsStr = "0" + positionMins;
            if (positionSecsStr.length() == 1)
                positionSecsStr = "0" + positionSecs;

            String durationMinsStr = String.valueOf(durationMins);
            String durationSecsStr = String.valueOf(durationSecs);

            if (durationMinsStr.length() == 1)
                durationMinsStr = "0" + durationMinsStr;
            if (durationSecsStr.length() == 1)
                durationSecsStr = "0" + durationSecsStr;

            String positionTime = positionMinsStr + ":" + positionSecsStr;
            String durationTime = durationMinsStr + ":" + durationSecsStr;

            if (MediaPlayerTotalDurationInt > MediaPlayerCurrentPositionInt || (MediaPlayerTotalDurationInt == 0 && MediaPlayerCurrentPositionInt == 0))
            {
                SeekStartTimeTV2.setText(positionTime);
            }

            SeekEndTimeTV2.setText(durationTime);

            HideShowPauseResumeButtons();
            // Zone B has a single up-next container, so no layout choice is made here.
            FillNextSongs(mServ.PlayerManagerZoneB.songsList, songduration + 1, UpNextSongsll2);

            // The end of a song is found the same way as in zone A, but the skip goes through
            // SkipMusicB.
            if (mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo == null && MediaPlayerCurrentPositionInt >= MediaPlayerTotalDurationInt)
            {
                mServ.PlayerManagerZoneB.SongPlayedLogEntry(lp.SongName, lp.PlayList, mServ.PlayerManagerZoneB.mPlayer.PlayFromFailOver);
                SkipMusicB();
            }
            String PlayListName = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayListName;
            String SongTitle = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongTitle;
            String Author = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.Author;
            if (SongTitle.startsWith("Msg_"))
            {
                TVPlayListCaption2.setText("");
            } else
            {
                TVPlayListCaption2.setText(getResources().getString(R.string.PlaylistBStr));
            }
            TVPlayListName2.setText(PlayListName);
            NowPlayingSongNameTV2.setText(SongTitle);
            NowPlayingSongArtistTV2.setText(Author);
            if (!Author.equals(""))
            {
                ByTV2.setVisibility(View.VISIBLE);
            }

            //set album art
            String AlbumArtPath = "";
            if (lp.SongS3UInfo != null && !lp.SongS3UInfo.AlbumArt.equals(""))
            {
                AlbumArtPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + lp.SongS3UInfo.AlbumArt;
            }
            if (!AlbumArtPath.equals("") && new File(AlbumArtPath).exists())
            {
                Bitmap bmp = BitmapFactory.decodeFile(AlbumArtPath);
                Bitmap DisplayBitmap = bmp;
                IVAlbumArt2.setImageBitmap(DisplayBitmap);
            } else
            {
                IVAlbumArt2.setImageDrawable(null);
            }
        } else
        {
            playseekbar2.setMax(0);
            playseekbar2.setProgress(0);
            SeekStartTimeTV2.setText("");
            SeekEndTimeTV2.setText("");
            TVPlayListName2.setText("");
            NowPlayingSongNameTV2.setText("");
            NowPlayingSongArtistTV2.setText("");
            IVAlbumArt2.setImageDrawable(null);
            HideShowPauseResumeButtons();
            UpNextSongsll2.removeAllViews();
        }


        // The popup is shown once, the first time the download manager reports an invalid serial
        // number. Afterwards it is only hidden, when the flag turns false, and because ExecuteOnce
        // stays true it is never shown again.
        if (!ExecuteOnce)
        {
            if (mServ != null && mServ.DownloadManagerMain != null && mServ.DownloadManagerMain.InvalidSerialNumber)
            {
                ExecuteOnce = true;
                PopupLL.setVisibility(View.VISIBLE);
            }

        } else
        {
            if (PopupLL.getVisibility() == View.VISIBLE)
            {
                if (mServ != null && mServ.DownloadManagerMain != null && mServ.DownloadManagerMain.InvalidSerialNumber == false)
                {
                    PopupLL.setVisibility(View.GONE);
                }
            }
        }
        // Schedules the next zone B pass.
        seekHandler.postDelayed(runB, 500);
    }

    /**
     * Rebuilds the container with at most three rows, taken from index onward. Example: a list of
     * 10 entries with index 8 gives rows for entries 8 and 9. A null list returns early and leaves
     * the existing rows in place.
     */
    private void FillNextSongs(List<PlayListPointer> songsList, int index, LinearLayout UpNextSongsll)
    {
        if (songsList == null)
        {
            return;
        }
        UpNextSongsll.removeAllViews();
        for (int i = index; i < songsList.size() && i < (index + 3); i++)
        {
            // Inflated without a parent, so addView applies the container's default layout
            // parameters.
            View convertview1 = LayoutInflater.from(mContext).inflate(R.layout.up_next_item, null);
            TextView SongNameTV = (TextView) convertview1.findViewById(R.id.SongNameTV);
            TextView SongArtistTV = (TextView) convertview1.findViewById(R.id.SongArtistTV);
            SongNameTV.setText(songsList.get(i).SongTitle);
            // The second line reads "Author (ExtraInfo)", so an empty author still shows the
            // brackets.
            SongArtistTV.setText(songsList.get(i).Author + " (" + songsList.get(i).ExtraInfo + ")");
            UpNextSongsll.addView(convertview1);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The home item opens the drawer when it is closed and closes it when it is open.
        if (item.getItemId() == android.R.id.home)
        {
            if (mDrawerLayout.isDrawerOpen(mLeftDrawerLinearLayout))
            {
                mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
            } else
            {
                mDrawerLayout.openDrawer(mLeftDrawerLinearLayout);
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The notification is cancelled while the activity is in front, and onPause creates it
        // again.
        CloseNotification();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("PlayerDebug", "onPause");
        // Going to the background creates the notification, which seekUpdationA then keeps
        // current.
        StartNotification();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back moves the task to the background instead of finishing, so the activity, its polling
        // and the service binding all stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("PlayerDebug", "onDestroy");
        super.onDestroy();
        // Both the app cache directory and the cache and ML folders are emptied whenever the
        // activity is destroyed.
        File cacheDir = mContext.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory())
        {
            UmixData.deleteDir(cacheDir, "");
        }
        UmixData.ClearCacheAndMLFolders(mContext);
        // Removing both runnables before unbinding keeps pending ticks from running against views
        // that are being torn down.
        seekHandler.removeCallbacks(runA);
        seekHandler.removeCallbacks(runB);
        timer.cancel();
        doUnbindService();
    }


    private void doBindService()
    {
        // BIND_AUTO_CREATE creates BackgroundService if it is not already running; mIsBound is set
        // as soon as the call returns.
        bindService(new Intent(mContext, BackgroundService.class), Scon, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService()
    {
        if (mIsBound)
        {
            unbindService(Scon);
            mIsBound = false;
        }
    }

    private ServiceConnection Scon = new ServiceConnection()
    {

        // The binder is cast to BackgroundService.ServiceBinder to get the service instance
        // itself.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.d("PlayerDebug", "ServiceConnection");
            // This is the first refresh after binding. The seekUpdationA and seekUpdationB calls
            // here start the 500 ms polling loops of zones A and B.
            mServ = ((BackgroundService.ServiceBinder) binder).getService();
            seekUpdationA();
            seekUpdationB();
            ChangeButtonStateA();
            ChangeButtonStateB();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            Log.d("PlayerDebug", "onServiceDisconnected");
            // After this, the static methods and the next ticks find mServ null.
            mServ = null;
        }
    };

    /**
     * SongSkippedProcess prevents a second skip while one is already under way, for example a
     * button press that comes at the same moment as end-of-song detection. The player is paused
     * before the manager skips, and the string passed in is a label for the manager.
     */
    public static void SkipMusic()
    {

        if (!mServ.PlayerManagerZoneA.SongSkippedProcess)
        {
            Log.d("PlayerDebug", "SkipMusic A Called...!!!");
            mServ.PlayerManagerZoneA.mPlayer.pause();
            mServ.PlayerManagerZoneA.skipMusic("skipMusic a");
        }

    }

    /**
     * The zone B twin of SkipMusic, guarded the same way by the zone B manager's
     * SongSkippedProcess.
     */
    public static void SkipMusicB()
    {
        if (!mServ.PlayerManagerZoneB.SongSkippedProcess)
        {
            Log.d("PlayerDebug", "SkipMusic B Called...!!!");
            mServ.PlayerManagerZoneB.mPlayer.pause();
            mServ.PlayerManagerZoneB.skipMusic("skipMusic b");
        }
    }

    /**
     * Toggles zone A's mute through the icon's visibility. Muting sets both channels to 0;
     * unmuting shows the icon and lets SetZoneAVolume work out the level again. It does nothing
     * until initControls has set IV_VolumLevel.
     */
    public static void MuteUnMute()
    {
        if (IV_VolumLevel != null)
        {
            if (IV_VolumLevel.getVisibility() == View.VISIBLE)
            {
                Log.d("PlayerDebug", "UmixData.MusicVolumeZoneA: 00");
                IV_VolumLevel.setVisibility(View.INVISIBLE);
                if (mServ.PlayerManagerZoneA.mPlayer != null)
                    mServ.PlayerManagerZoneA.mPlayer.setVolume(0, 0);
            } else
            {
                Log.d("PlayerDebug", "UmixData.MusicVolumeZoneA:" + UmixData.MusicVolumeZoneA);
                IV_VolumLevel.setVisibility(View.VISIBLE);
                SetZoneAVolume();
            }
        }
    }

    /**
     * Applies only while zone A is unmuted. Because ChangeButtonStateA calls this on every tick, a
     * hidden icon is what keeps the mute in place.
     */
    private static void SetZoneAVolume()
    {
        if (mServ != null && mServ.PlayerManagerZoneA.mPlayer != null && IV_VolumLevel.getVisibility() == View.VISIBLE)
        {
            // Precedence: the music volume by default, the message volume for songs named
            // "Msg_...", and a non-empty PlayCmdVolume over both. Example PlayCmdVolume "40" gives
            // 40 / 100f = 0.4.
            int MusicVolumeZoneA = UmixData.MusicVolumeZoneA;
            if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer != null)
            {
                if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"))
                {
                    MusicVolumeZoneA = UmixData.MessageVolumeZoneA;
                }
                if (!mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals(""))
                {
                    // A PlayCmdVolume that is not a number throws NumberFormatException; during a
                    // tick it is caught by runA and logged.
                    MusicVolumeZoneA = Integer.parseInt(mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);
                }
            }
            // Zone A uses both channels unless zone B is configured, then only the left one
            if (mServ.PlayerManagerZoneB.IsPlayerConfigured == 0)
            {
                mServ.PlayerManagerZoneA.mPlayer.setVolume(MusicVolumeZoneA / 100f, MusicVolumeZoneA / 100f);
            } else
            {
                mServ.PlayerManagerZoneA.mPlayer.setVolume(MusicVolumeZoneA / 100f, 0);
            }
        }

    }


    private void SetZoneBVolume()
    {
        // Uses the same precedence as zone A, gated by the zone B icon, and always plays on the
        // right channel only, with the left channel at 0.
        if (mServ != null && mServ.PlayerManagerZoneB.mPlayer != null && IV_VolumLevel2.getVisibility() == View.VISIBLE)
        {
            int MusicVolumeZoneB = UmixData.MusicVolumeZoneB;
            if (mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer != null)
            {
                if (mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"))
                {
                    MusicVolumeZoneB = UmixData.MessageVolumeZoneB;
                }
                if (!mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals(""))
                {
                    MusicVolumeZoneB = Integer.parseInt(mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);
                }
            }
            mServ.PlayerManagerZoneB.mPlayer.setVolume(0, MusicVolumeZoneB / 100f);
        }
    }


    /**
     * Static entry point that resumes zone A only.
     */
    public static void ResumeMusic()
    {
        mServ.PlayerManagerZoneA.resumeMusic();
    }

    /**
     * Static entry point that pauses zone A only.
     */
    public static void PauseMusic()
    {
        mServ.PlayerManagerZoneA.pauseMusic();
    }

    /**
     * Leaves exactly one of pause and resume visible in each zone: pause while the player reports
     * isPlaying, resume when it is paused, stopped or missing.
     */
    private void HideShowPauseResumeButtons()
    {
        try
        {
            if (mServ.PlayerManagerZoneA.mPlayer != null && mServ.PlayerManagerZoneA.mPlayer.isPlaying())
            {
                PauseBtn.setVisibility(View.VISIBLE);
                ResumeBtn.setVisibility(View.GONE);
            } else
            {
                ResumeBtn.setVisibility(View.VISIBLE);
                PauseBtn.setVisibility(View.GONE);
            }

            if (mServ.PlayerManagerZoneB.mPlayer != null && mServ.PlayerManagerZoneB.mPlayer.isPlaying())
            {
                PauseBtn2.setVisibility(View.VISIBLE);
                ResumeBtn2.setVisibility(View.GONE);
            } else
            {
                ResumeBtn2.setVisibility(View.VISIBLE);
                PauseBtn2.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            UmixData.AppLogEntry(mContext, "MainActivity", "HideShowPauseResumeButtons: " + e.getMessage() + " - " + sw.toString());
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.PauseBtn)
        {
            // The buttons are swapped at once for quick feedback; the next tick sets them again
            // from isPlaying.
            mServ.PlayerManagerZoneA.pauseMusic();
            ResumeBtn.setVisibility(View.VISIBLE);
            PauseBtn.setVisibility(View.GONE);
        } else if (v.getId() == R.id.PauseBtn2)
        {
            mServ.PlayerManagerZoneB.pauseMusic();
            ResumeBtn2.setVisibility(View.VISIBLE);
            PauseBtn2.setVisibility(View.GONE);
        } else if (v.getId() == R.id.ResumeBtn)
        {
            mServ.PlayerManagerZoneA.resumeMusic();
            PauseBtn.setVisibility(View.VISIBLE);
            ResumeBtn.setVisibility(View.GONE);
        } else if (v.getId() == R.id.ResumeBtn2)
        {
            mServ.PlayerManagerZoneB.resumeMusic();
            PauseBtn2.setVisibility(View.VISIBLE);
            ResumeBtn2.setVisibility(View.GONE);
        } else if (v.getId() == R.id.SkipBtn)
        {
            Log.d("PlayerDebug", "SkipBtn Clicked...!!!");
            SkipMusic();
        } else if (v.getId() == R.id.SkipBtn2)
        {
            SkipMusicB();
        } else if (v.getId() == R.id.VolumLL)
        {
            MuteUnMute();
        } else if (v.getId() == R.id.VolumLL2)
        {
            // Zone B's mute toggle, built inline in the same way as MuteUnMute but with
            // IV_VolumLevel2 and SetZoneBVolume.
            if (IV_VolumLevel2.getVisibility() == View.VISIBLE)
            {
                IV_VolumLevel2.setVisibility(View.INVISIBLE);
                if (mServ.PlayerManagerZoneB.mPlayer != null)
                    mServ.PlayerManagerZoneB.mPlayer.setVolume(0, 0);
            } else
            {
                IV_VolumLevel2.setVisibility(View.VISIBLE);
                SetZoneBVolume();
            }
        } else if (v.getId() == R.id.ll_home)
        {
            // Each drawer item hides the other centre panels, shows its own and closes the drawer.
            InformationLL.setVisibility(View.GONE);
            ManualMakeConnLL.setVisibility(View.GONE);
            VolumeLayout.setVisibility(View.GONE);
            SupportLayout.setVisibility(View.GONE);
            HomeLL.setVisibility(View.VISIBLE);
            mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
        } else if (v.getId() == R.id.ll_makeconnection)
        {
            HomeLL.setVisibility(View.GONE);
            InformationLL.setVisibility(View.GONE);
            VolumeLayout.setVisibility(View.GONE);
            SupportLayout.setVisibility(View.GONE);
            // The panel is inflated again on every visit; the new view is stored in
            // manualconnection so that seekUpdationA refreshes its status text.
            ManualMakeConnLL.removeAllViews();
            manualconnection = LayoutInflater.from(mContext).inflate(R.layout.manualconnection, null);

            Button MakeManualConnBtm = (Button) manualconnection.findViewById(R.id.MakeManualConnBtm);
            MakeManualConnBtm.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Asks the bound service to make a connection by hand.
                    TestMediaPlayers.mServ.ManualMakeConnection();
                }
            });
            ManualMakeConnLL.addView(manualconnection);

            TextView ManualConnectionTV = (TextView) manualconnection.findViewById(R.id.ManualConnectionTV);
            ManualConnectionTV.setText(UmixData.UpdateMessage);
            ManualMakeConnLL.setVisibility(View.VISIBLE);
            mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
        } else if (v.getId() == R.id.ll_inforomation)
        {
            HomeLL.setVisibility(View.GONE);
            ManualMakeConnLL.setVisibility(View.GONE);
            VolumeLayout.setVisibility(View.GONE);
            SupportLayout.setVisibility(View.GONE);

            // Filled when the panel opens and not refreshed later: serial number, app version and
            // disk usage.
            information = LayoutInflater.from(mContext).inflate(R.layout.information, null);
            TextView PlayerSerialNumTV = (TextView) information.findViewById(R.id.PlayerSerialNumTV);
            TextView UsedSpaceTV = (TextView) information.findViewById(R.id.UsedSpaceTV);
            TextView TotalSpaceTV = (TextView) information.findViewById(R.id.TotalSpaceTV);
            PlayerSerialNumTV.setText(UmixData.GetSerialNumber(mContext));
            TextView VersionTV = (TextView) information.findViewById(R.id.VersionTV);
            VersionTV.setText(UmixData.GetAppVersionName(mContext));
            long usedSpace = UmixData.GetUsedSizeInMB(mContext);
            long totalSpace = UmixData.GetTotalSizeInMB(usedSpace);
            SeekBar DiskProgressBar = (SeekBar) information.findViewById(R.id.DiskProgressBar);
            // Both values are in MB and are cast to int for the bar's range.
            DiskProgressBar.setMax((int) totalSpace);
            DiskProgressBar.setProgress((int) usedSpace);
            DiskProgressBar.setOnSeekBarChangeListener(null);
            // The disk bar is display only
            DiskProgressBar.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent me)
                {
                    return true;
                }
            });
            // More than 1024 MB is shown as GB rounded to the nearest whole number. Example 1536
            // MB is 1.5, which rounds to "2 GB"; 900 MB is shown as "900 MB".
            if (usedSpace > 1024)
            {
                double used = usedSpace / 1024.0;
                long roundedUsedSpace = Math.round(used);
                UsedSpaceTV.setText(roundedUsedSpace + " GB");
            } else
            {
                long roundedUsedSpace = Math.round(usedSpace);
                UsedSpaceTV.setText(roundedUsedSpace + " MB");
            }
            // Integer division truncates before formatting: 30000 MB gives 29.
            long kb = totalSpace / 1024;
            TotalSpaceTV.setText(UmixData.floatForm(kb) + " GB");


            InformationLL.removeAllViews();
            InformationLL.addView(information);
            InformationLL.setVisibility(View.VISIBLE);
            mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
        } else if (v.getId() == R.id.ll_volume)
        {
            HomeLL.setVisibility(View.GONE);
            ManualMakeConnLL.setVisibility(View.GONE);
            SupportLayout.setVisibility(View.GONE);
            InformationLL.setVisibility(View.GONE);
            // Each bar is set from the stored volume, and SetVolumeByProgress writes its label.
            // The listener is attached only afterwards, so these setProgress calls do not reach
            // it.
            volume_layout = LayoutInflater.from(mContext).inflate(R.layout.volume_layout, null);
            MusicSeekBarA = (SeekBar) volume_layout.findViewById(R.id.MusicSeekBarA);
            MessageSeekBarA = (SeekBar) volume_layout.findViewById(R.id.MessageSeekBarA);
            MusicSeekBarB = (SeekBar) volume_layout.findViewById(R.id.MusicSeekBarB);
            MessageSeekBarB = (SeekBar) volume_layout.findViewById(R.id.MessageSeekBarB);
            MusicSeekBarATV = (TextView) volume_layout.findViewById(R.id.MusicSeekBarATV);
            MessageSeekBarATV = (TextView) volume_layout.findViewById(R.id.MessageSeekBarATV);
            MusicSeekBarBTV = (TextView) volume_layout.findViewById(R.id.MusicSeekBarBTV);
            MessageSeekBarBTV = (TextView) volume_layout.findViewById(R.id.MessageSeekBarBTV);
            Button BtnSave = (Button) volume_layout.findViewById(R.id.BtnSave);

            MusicSeekBarATV.setText(String.valueOf(UmixData.MusicVolumeZoneA));
            MusicSeekBarA.setProgress(UmixData.MusicVolumeZoneA);
            SetVolumeByProgress(MusicSeekBarA, UmixData.MusicVolumeZoneA);
            MusicSeekBarBTV.setText(String.valueOf(UmixData.MusicVolumeZoneB));
            MusicSeekBarB.setProgress(UmixData.MusicVolumeZoneB);
            SetVolumeByProgress(MusicSeekBarB, UmixData.MusicVolumeZoneB);
            MessageSeekBarATV.setText(String.valueOf(UmixData.MessageVolumeZoneA));
            MessageSeekBarA.setProgress(UmixData.MessageVolumeZoneA);
            SetVolumeByProgress(MessageSeekBarA, UmixData.MessageVolumeZoneA);
            MessageSeekBarBTV.setText(String.valueOf(UmixData.MessageVolumeZoneB));
            MessageSeekBarB.setProgress(UmixData.MessageVolumeZoneB);
            SetVolumeByProgress(MessageSeekBarB, UmixData.MessageVolumeZoneB);


            MusicSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);
            MessageSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);
            MusicSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);
            MessageSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);
            // Save goes through this same onClick and ends up in the BtnSave branch.
            BtnSave.setOnClickListener(this);

            VolumeLayout.removeAllViews();
            VolumeLayout.addView(volume_layout);
            VolumeLayout.setVisibility(View.VISIBLE);
            mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
        } else if (v.getId() == R.id.BtnSave)
        {
            // The values are read from the labels, which hold multiples of 5, not from the bars.
            // This branch can only run after the volume panel has set these fields.
            int MusicVolumeZoneA = Integer.parseInt(MusicSeekBarATV.getText().toString());
            int MessageVolumeZoneA = Integer.parseInt(MessageSeekBarATV.getText().toString());
            int MusicVolumeZoneB = Integer.parseInt(MusicSeekBarBTV.getText().toString());
            int MessageVolumeZoneB = Integer.parseInt(MessageSeekBarBTV.getText().toString());
            // Only a changed value is written to the shared preferences, the in-memory setting and
            // the log. Zone A picks it up through SetZoneAVolume and zone B through
            // SetZoneBVolume, both within about 500 ms.
            if (UmixData.MusicVolumeZoneA != MusicVolumeZoneA)
            {
                UmixData.SetIntegerSharedPrefValue(mContext, "MusicVolumeZoneA", MusicVolumeZoneA);
                UmixData.MusicVolumeZoneA = MusicVolumeZoneA;
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MusicVolumeZoneA=" + UmixData.MusicVolumeZoneA);
            }
            if (UmixData.MessageVolumeZoneA != MessageVolumeZoneA)
            {
                UmixData.SetIntegerSharedPrefValue(mContext, "MessageVolumeZoneA", MessageVolumeZoneA);
                UmixData.MessageVolumeZoneA = MessageVolumeZoneA;
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MessageVolumeZoneA=" + UmixData.MessageVolumeZoneA);
            }
            if (UmixData.MusicVolumeZoneB != MusicVolumeZoneB)
            {
                UmixData.SetIntegerSharedPrefValue(mContext, "MusicVolumeZoneB", MusicVolumeZoneB);
                UmixData.MusicVolumeZoneB = MusicVolumeZoneB;
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MusicVolumeZoneB=" + UmixData.MusicVolumeZoneB);
            }
            if (UmixData.MessageVolumeZoneB != MessageVolumeZoneB)
            {
                UmixData.SetIntegerSharedPrefValue(mContext, "MessageVolumeZoneB", MessageVolumeZoneB);
                UmixData.MessageVolumeZoneB = MessageVolumeZoneB;
                WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MessageVolumeZoneB=" + UmixData.MessageVolumeZoneB);
            }

            // Shown after every save, even when no value changed.
            Toast.makeText(getApplicationContext(), "Volumes have been updated successfully!", Toast.LENGTH_LONG).show();


        } else if (v.getId() == R.id.ll_support)
        {
            HomeLL.setVisibility(View.GONE);
            ManualMakeConnLL.setVisibility(View.GONE);
            VolumeLayout.setVisibility(View.GONE);
            InformationLL.setVisibility(View.GONE);
            support_layout = LayoutInflater.from(mContext).inflate(R.layout.support_layout, null);
            // Fills the support phone number; the two text views below become tappable links built
            // from HTML anchors, and LinkMovementMethod makes them respond to taps.
            TextView PhoneNumTV = (TextView) support_layout.findViewById(R.id.PhoneNumTV);
            PhoneNumTV.setText(UmixData.SupportPhoneNumber);

            TextView SubmitHelpTicketTV = (TextView) support_layout.findViewById(R.id.SubmitHelpTicketTV);
            SubmitHelpTicketTV.setClickable(true);
            SubmitHelpTicketTV.setMovementMethod(LinkMovementMethod.getInstance());
            String SubmitHelpTicketStr = "<a href='https://support.player.example/'>" + mContext.getString(R.string.SubmitHelpTicketURLStr) + "</a>";
            SubmitHelpTicketTV.setText(Html.fromHtml(SubmitHelpTicketStr));

            TextView ManageYourAccountTV = (TextView) support_layout.findViewById(R.id.ManageYourAccountTV);
            ManageYourAccountTV.setClickable(true);
            ManageYourAccountTV.setMovementMethod(LinkMovementMethod.getInstance());
            String ManageYourAccountStr = "<a href='https://player.example/'>" + mContext.getString(R.string.UmixMediaComStr) + "</a>";
            ManageYourAccountTV.setText(Html.fromHtml(ManageYourAccountStr));

            SupportLayout.removeAllViews();
            SupportLayout.addView(support_layout);
            SupportLayout.setVisibility(View.VISIBLE);

            mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);

        } else if (v.getId() == R.id.ll_OffPlayer)
        {
            // Nothing happens until the user confirms; the negative button just closes the dialog.
            new AlertDialog.Builder(this).setMessage(R.string.OffPlayerWarningStr).setPositiveButton(R.string.yesStr, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // CloseApp is set first so that the onPause triggered by finish does not
                    // create a new notification in StartNotification.
                    UmixData.CloseApp = true;
                    seekHandler.removeCallbacks(runA);
                    seekHandler.removeCallbacks(runB);
                    if (mServ != null)
                    {
                        // The service's own work is stopped and the service is told to stop
                        // itself; the activity then finishes and onDestroy unbinds.
                        TestMediaPlayers.mServ.StopServices();
                        mServ.stopSelf();
                    }
                    mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
                    finish();
                }
            }).setNegativeButton(R.string.noStr, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            }).show();
        }
    }

    // Volume labels move in steps of 5
    private void SetVolumeByProgress(SeekBar seekbar, int progress)
    {
        // Integer division rounds down to a multiple of 5, so 47 becomes 45. Only the label of the
        // bar whose id matches is changed.
        if (seekbar.getId() == R.id.MusicSeekBarA)
        {
            MusicSeekBarATV.setText(String.valueOf(Math.abs(progress / 5) * 5));
        }
        if (seekbar.getId() == R.id.MessageSeekBarA)
        {
            MessageSeekBarATV.setText(String.valueOf(Math.abs(progress / 5) * 5));
        }
        if (seekbar.getId() == R.id.MusicSeekBarB)
        {
            MusicSeekBarBTV.setText(String.valueOf(Math.abs(progress / 5) * 5));
        }
        if (seekbar.getId() == R.id.MessageSeekBarB)
        {
            MessageSeekBarBTV.setText(String.valueOf(Math.abs(progress / 5) * 5));
        }
    }

    /**
     * Only progress changes matter: the label follows the bar while the user drags, and nothing is
     * stored until Save.
     */
    OnSeekBarChangeListener SeekBarChangeListener = new OnSeekBarChangeListener()
    {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            SetVolumeByProgress(seekBar, progress);
        }
    };


    private void StartNotification()
    {
        // No notification is made before the service is bound or after a power-off; a non-null
        // nPanel is what lets seekUpdationA update it.
        if (mServ != null && !UmixData.CloseApp)
        {
            nPanel = new NotificationPanel(mContext, mServ);
        }
    }

    private void CloseNotification()
    {
        // nPanel is cleared first so that ticks stop updating the notification, and then the
        // notification under UmixData.NotificationID is cancelled.
        if (nPanel != null)
        {
            nPanel = null;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(UmixData.NotificationID);
        }
    }

    private void initControls()
    {
        // Runs once from onCreate after setContentView and before binding. It loads the fonts from
        // assets, builds the drawer menu and looks up every view that the ticks use.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        RobotoLightTF = Typeface.createFromAsset(getAssets(), UmixData.RobotoLight);
        RobotoBoldTF = Typeface.createFromAsset(getAssets(), UmixData.RobotoBold);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
        // The menu is inflated from its own layout, and its six items get the environment color
        // and this activity as click listener before it is added to the drawer.
        leftview = LayoutInflater.from(this).inflate(R.layout.left_menu, null);
        ll_home = (LinearLayout) leftview.findViewById(R.id.ll_home);
        ll_makeconnection = (LinearLayout) leftview.findViewById(R.id.ll_makeconnection);
        ll_inforomation = (LinearLayout) leftview.findViewById(R.id.ll_inforomation);
        ll_volume = (LinearLayout) leftview.findViewById(R.id.ll_volume);
        ll_support = (LinearLayout) leftview.findViewById(R.id.ll_support);
        ll_OffPlayer = (LinearLayout) leftview.findViewById(R.id.ll_OffPlayer);
        for (LinearLayout item : new LinearLayout[]{ll_home, ll_makeconnection, ll_inforomation, ll_volume, ll_support, ll_OffPlayer})
        {
            item.setBackgroundColor(getResources().getColor(UmixData.GetColorBasedOnEnvironment()));
            item.setOnClickListener(this);
        }
        mLeftDrawerLinearLayout.addView(leftview);

        HomeLL = (LinearLayout) findViewById(R.id.HomeLL);
        InformationLL = (LinearLayout) findViewById(R.id.InformationLL);
        ManualMakeConnLL = (LinearLayout) findViewById(R.id.ManualMakeConnLL);
        VolumeLayout = (LinearLayout) findViewById(R.id.VolumeLayout);
        SupportLayout = (LinearLayout) findViewById(R.id.SupportLayout);
        PopupLL = (LinearLayout) findViewById(R.id.PopupLL);
        ZoneBLL = (LinearLayout) findViewById(R.id.ZoneBLL);
        upNextll_bottom = (LinearLayout) findViewById(R.id.upNextll_bottom);
        upNextll_left = (LinearLayout) findViewById(R.id.upNextll_left);
        UpNextSongsll_bottom = (LinearLayout) findViewById(R.id.UpNextSongsll_bottom);
        UpNextSongsll_left = (LinearLayout) findViewById(R.id.UpNextSongsll_left);
        UpNextSongsll2 = (LinearLayout) findViewById(R.id.UpNextSongsllB);
        upNextline1 = findViewById(R.id.upNextline1);

        PauseBtn = (ImageView) findViewById(R.id.PauseBtn);
        ResumeBtn = (ImageView) findViewById(R.id.ResumeBtn);
        SkipBtn = (ImageView) findViewById(R.id.SkipBtn);
        PauseBtn2 = (ImageView) findViewById(R.id.PauseBtn2);
        ResumeBtn2 = (ImageView) findViewById(R.id.ResumeBtn2);
        SkipBtn2 = (ImageView) findViewById(R.id.SkipBtn2);
        IV_VolumLevel = (ImageView) findViewById(R.id.IV_VolumLevel);
        IV_VolumLevel2 = (ImageView) findViewById(R.id.IV_VolumLevel2);
        VolumLL = (LinearLayout) findViewById(R.id.VolumLL);
        VolumLL2 = (LinearLayout) findViewById(R.id.VolumLL2);
        // The zone buttons and both mute areas share the onClick handler.
        for (View control : new View[]{PauseBtn, ResumeBtn, SkipBtn, PauseBtn2, ResumeBtn2, SkipBtn2, VolumLL, VolumLL2})
            control.setOnClickListener(this);

        SubscriberNameTV = (TextView) findViewById(R.id.SubscriberNameTV);
        LocationNameTV = (TextView) findViewById(R.id.LocationNameTV);
        TVPlayListCaption = (TextView) findViewById(R.id.TVPlayListCaption);
        TVPlayListCaption2 = (TextView) findViewById(R.id.TVPlayListCaption2);
        TVPlayListName = (TextView) findViewById(R.id.TVPlayListName);
        TVPlayListName2 = (TextView) findViewById(R.id.TVPlayListName2);
        NowPlayingSongNameTV = (TextView) findViewById(R.id.NowPlayingSongNameTV);
        NowPlayingSongNameTV2 = (TextView) findViewById(R.id.NowPlayingSongNameTV2);
        NowPlayingSongArtistTV = (TextView) findViewById(R.id.NowPlayingSongArtistTV);
        NowPlayingSongArtistTV2 = (TextView) findViewById(R.id.NowPlayingSongArtistTV2);
        ByTV = (TextView) findViewById(R.id.ByTV);
        ByTV2 = (TextView) findViewById(R.id.ByTV2);
        DownloadingInfoTV = (TextView) findViewById(R.id.DownloadingInfoTV);
        DownloadingInfoTV2 = (TextView) findViewById(R.id.DownloadingInfoTV2);
        SeekStartTimeTV = (TextView) findViewById(R.id.SeekStartTimeTV);
        SeekStartTimeTV2 = (TextView) findViewById(R.id.SeekStartTimeTV2);
        SeekEndTimeTV = (TextView) findViewById(R.id.SeekEndTimeTV);
        SeekEndTimeTV2 = (TextView) findViewById(R.id.SeekEndTimeTV2);
        playseekbar = (SeekBar) findViewById(R.id.playseekbar);
        playseekbar2 = (SeekBar) findViewById(R.id.playseekbar2);
        IVAlbumArt = (ImageView) findViewById(R.id.IVAlbumArt);
        IVAlbumArt2 = (ImageView) findViewById(R.id.IVAlbumArt2);

        // Captions and artist lines use the light font; playlist names and song titles use the
        // bold one.
        TVPlayListCaption.setTypeface(RobotoLightTF);
        TVPlayListCaption2.setTypeface(RobotoLightTF);
        TVPlayListName.setTypeface(RobotoBoldTF);
        TVPlayListName2.setTypeface(RobotoBoldTF);
        NowPlayingSongNameTV.setTypeface(RobotoBoldTF);
        NowPlayingSongNameTV2.setTypeface(RobotoBoldTF);
        NowPlayingSongArtistTV.setTypeface(RobotoLightTF);
        NowPlayingSongArtistTV2.setTypeface(RobotoLightTF);
    }

}
