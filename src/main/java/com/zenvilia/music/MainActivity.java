/*
 * Main screen of a two-zone audio player that binds to BackgroundService and shows the state of
 * each zone's PlayerManager. Once the service connects, a Runnable on a static Handler refreshes
 * the screen every 500 ms. Each refresh fills zones A and B with the seek bar, elapsed and total
 * time, song details, album art and the next three songs, and moves a zone to its next song once
 * playback passes a trimmed end position. A left drawer swaps the centre panel between home,
 * manual connection, information, volume and support views, and offers a confirmed shutdown.
 * Pause, resume, skip and mute act on the service's players directly, skips run off the main
 * thread, and saved volumes are written back into the encrypted parameter file.
 */
package com.zenvilia.music;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zenvilia.music.data.PlayListPointer;
import com.zenvilia.music.data.UmixData;
import com.zenvilia.music.data.UmixMediaCryptography;
import com.zenvilia.music.data.WriteLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Every click on this screen comes to onClick, which branches on the view id, so new clickable
 * views registered with this activity need a matching branch there.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener {
	/**
	 * Set by doBindService and checked by doUnbindService, so unbindService runs only after a bind
	 * request was made.
	 */
	private boolean mIsBound = false;
	private Context mContext = this;
	/**
	 * Static so the static SkipMusicA, SkipMusicB, MuteUnMute, SetZoneAVolume, ResumeMusic and
	 * PauseMusic can reach the service; it is null until onServiceConnected and again after
	 * onServiceDisconnected.
	 */
	public static BackgroundService mServ;

	/**
	 * Drives the refresh loop: UIUpdationProcess posts run here with a 500 ms delay, and run calls
	 * UIUpdationProcess again.
	 */
	private static Handler seekHandler = new Handler();

	private SeekBar playseekbar, playseekbar2;

	/**
	 * Static so the static skip methods can swap each live skip image for its disabled twin while
	 * a skip is in progress.
	 */
	private static ImageView PauseBtn, ResumeBtn,SkipBtnDisabled,SkipBtn2Disabled,
			SkipBtn, SkipBtn2;

	ImageView PauseBtn2, ResumeBtn2;

	private TextView SeekStartTimeTV, SeekEndTimeTV, TVPlayListCaption,
			TVPlayListName, NowPlayingSongNameTV, NowPlayingSongArtistTV,
			UsedSPBG,DownloadingInfoTV,
			TVPlayListCaption2, TVPlayListName2, NowPlayingSongNameTV2,
			NowPlayingSongArtistTV2,NPA,NPB,SNNotMatched_TV;

	private LinearLayout UpNextSongsll_left,ZoneB_LL,
			UpNextSongsll_bottom ;

	private TextView SeekStartTimeTV2,ByTV,ByTV2, SeekEndTimeTV2,PopupLL_TV,DownloadingInfoTV2;

	private TextView upNextll_leftB_A,upNextll_bottomB_B;

	private LinearLayout HomeLL,InformationLL,ManualMakeConnLL,VolumeLayout,SupportLayout;

	private View information;

	private LinearLayout UpNextSongsllB, upNextll_left,upNextll_leftB;

	private LinearLayout UpNextSongsll_bottomB,upNextll_bottom,upNextll_bottomB;

	private View upNextline1;

	private Button BtnSave;

	private LinearLayout ll_inforomation,ll_makeconnection,ll_OffPlayer,
				ll_home,ll_volume,ll_support;

	private View manualconnection;

	private DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	private NotificationPanel nPanel;
    /**
     * Mute flag handed to the notification panel; it is recomputed just before every panel update
     * rather than kept between them.
     */
    private boolean IsMute = false;

	private View leftview;

	static AudioManager audioManager;

	private LinearLayout ZoneA_LL,ZoneBLL;

	private LinearLayout VolumLL,VolumLL2;

	private View volume_layout;

	private View support_layout;

	/**
	 * Static so the static MuteUnMute and SetZoneAVolume can use its visibility as zone A's mute
	 * state: visible means sound on, invisible means muted.
	 */
	private static ImageView IV_VolumLevel;
	private ImageView IV_VolumLevel2;

	private ImageView IVAlbumArt,IVAlbumArt2;

	private SeekBar MusicSeekBarA,MessageSeekBarA,MusicSeekBarB,MessageSeekBarB;

    private TextView MusicSeekBarATV,MessageSeekBarATV,MusicSeekBarBTV, MessageSeekBarBTV;

	private TextView SubscriberNameTV,LocationNameTV;

	private LinearLayout PopupLL;
	private Button PopupLLOK,PopupLLCancel;

	/**
	 * Position in the list of .jpg files that LoadImages steps through.
	 */
	private int Imgindex =0;

	private LinearLayout mLeftDrawerLinearLayout;

	/**
	 * Holds a color resource id, not a color value; every use resolves it with
	 * getResources().getColor.
	 */
	public int AppColor = UmixData.GetColorBasedOnEnvironment();
	/**
	 * Set when the invalid serial popup's OK or the manual connection button is used; together
	 * with the download manager's red text flag it decides whether the not-matched text and Cancel
	 * button appear.
	 */
	private boolean PopupOkButtonPressed =false;
	/**
	 * Latch for the invalid serial popup: false until UIUpdationProcess first sees an invalid
	 * serial and shows the popup, then true so later ticks only hide it, until the manual
	 * connection button clears it again.
	 */
	private boolean ExecuteOnce = false;
	/**
	 * One tick of the refresh loop. UIUpdationProcess reposts this Runnable before
	 * ChangeButtonState runs, so the period stays at 500 ms; any exception is written to the app
	 * log with its stack trace.
	 */
	Runnable run = new Runnable() {
		public void run() {
			try {
				UIUpdationProcess();
				ChangeButtonState();
			} catch (Exception ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				UmixData.AppLogEntry(mContext, "MainActivity", "Runnable: "+ex.getMessage() +" - "+sw.toString());
			}
		}
	};

	/**
	 * Order matters here: the crash handler goes in first, parameters load before the theme is
	 * chosen, the theme is set before setContentView, and the service is bound only after every
	 * view is found, because onServiceConnected starts the refresh loop that uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("UMix", "onCreate");
		UmixData.CloseApp = false;
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(mContext));

		UmixData.GetSerialNumber(mContext);
		// Local parameter files are loaded only while UmixData.UpdateTime is still empty.
		if(UmixData.UpdateTime.equals(""))
			UmixData.LoadLocalParameterFiles(mContext);
		UmixData.ResetSyncExecutionVariables(mContext);
		UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");

		// Environment themes are applied to both the activity and the application context, before
		// setContentView so the inflated views take them.
		if(UmixData.GetTitleBasedOnEnvironment()=="TEST"){
			setTheme(R.style.AppThemeTEST);
			getApplicationContext().setTheme(R.style.AppThemeTEST);
		}
		if(UmixData.GetTitleBasedOnEnvironment()=="UAT"){
			setTheme(R.style.AppThemeUAT);
			getApplicationContext().setTheme(R.style.AppThemeUAT);
		}
		setContentView(R.layout.activity_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.mainview_actionbar, null);
		LinearLayout ActionBarLL = (LinearLayout) mCustomView.findViewById(R.id.ActionBarLL);
		// Tapping the custom action bar opens the drawer when it is closed and closes it when it
		// is open.
		ActionBarLL.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(mDrawerLayout.isDrawerOpen(mLeftDrawerLinearLayout)){
					mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
				}else{
					mDrawerLayout.openDrawer(mLeftDrawerLinearLayout);
				}
			}
		});
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		RobotoLightTF = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		RobotoBoldTF = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");
        
		HomeLL = (LinearLayout) findViewById(R.id.HomeLL);
		ZoneA_LL = (LinearLayout) findViewById(R.id.ZoneA_LL);
		ZoneB_LL = (LinearLayout) findViewById(R.id.ZoneB_LL);
		InformationLL = (LinearLayout) findViewById(R.id.InformationLL);
		ManualMakeConnLL = (LinearLayout) findViewById(R.id.ManualMakeConnLL);
		VolumeLayout = (LinearLayout) findViewById(R.id.VolumeLayout);
		SupportLayout = (LinearLayout) findViewById(R.id.SupportLayout);
		ZoneBLL = (LinearLayout) findViewById(R.id.ZoneBLL);

		// The drawer takes a third of the screen width
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: a 1080 pixel wide screen gives 1080 * 33 / 100 = 356 pixels; multiplying first
        // keeps integer division from rounding the fraction to zero.
        int width = displayMetrics.widthPixels * 33/100;
		
		// With a named environment the title reads "<environment> - <activity title>"; otherwise
		// the plain activity title is used for both drawer states.
		if (UmixData.GetTitleBasedOnEnvironment() != "")
			mTitle = mDrawerTitle = UmixData.GetTitleBasedOnEnvironment()+" - "+getTitle();
		else
			mTitle = mDrawerTitle = getTitle();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mLeftDrawerLinearLayout.getLayoutParams();
		params.width = width;
		
		Log.d("UMix", "width: "+width);
		mLeftDrawerLinearLayout.setLayoutParams(params);
		mLeftDrawerLinearLayout.setBackgroundColor(getResources().getColor(AppColor));
		
		ZoneA_LL .setBackgroundColor(getResources().getColor(AppColor));
		ZoneB_LL .setBackgroundColor(getResources().getColor(AppColor));
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu(); // creates call to
																   // onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu(); // creates call to
																   // onPrepareOptionsMenu()
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

			    mDrawerLayout.bringToFront();
			    mDrawerLayout.bringChildToFront(drawerView);
			    mDrawerLayout.requestLayout();
			    mDrawerLayout.invalidate();
			}
		};
		
		// The drawer menu is inflated on its own and added to the left drawer container; each of
		// its six items routes to onClick.
		leftview = mInflater.inflate(R.layout.left_menu, null);
		
		ll_makeconnection = (LinearLayout) leftview
				.findViewById(R.id.ll_makeconnection);
		ll_inforomation = (LinearLayout) leftview
				.findViewById(R.id.ll_inforomation);
		ll_home = (LinearLayout) leftview
				.findViewById(R.id.ll_home);
		ll_OffPlayer = (LinearLayout) leftview
				.findViewById(R.id.ll_OffPlayer);
		ll_volume = (LinearLayout) leftview
				.findViewById(R.id.ll_volume);
		ll_support = (LinearLayout) leftview
				.findViewById(R.id.ll_support);
		

		ll_makeconnection.setBackgroundColor(getResources().getColor(AppColor));
		ll_inforomation.setBackgroundColor(getResources().getColor(AppColor));
		ll_home.setBackgroundColor(getResources().getColor(AppColor));
		ll_OffPlayer.setBackgroundColor(getResources().getColor(AppColor));
		ll_volume.setBackgroundColor(getResources().getColor(AppColor));
		ll_support.setBackgroundColor(getResources().getColor(AppColor));
		
		ll_home.setOnClickListener(this);
		ll_inforomation.setOnClickListener(this);
		ll_makeconnection.setOnClickListener(this);
		ll_volume .setOnClickListener(this);
		ll_support.setOnClickListener(this);
		ll_OffPlayer.setOnClickListener(this);

		
		mLeftDrawerLinearLayout.addView(leftview);


		IV_VolumLevel = (ImageView) findViewById(R.id.IV_VolumLevel);
		IV_VolumLevel2 = (ImageView) findViewById(R.id.IV_VolumLevel2);

		VolumLL = (LinearLayout) findViewById(R.id.VolumLL);
		VolumLL2 = (LinearLayout) findViewById(R.id.VolumLL2);
		PopupLL = (LinearLayout) findViewById(R.id.PopupLL);
		
		UpNextSongsllB = (LinearLayout) findViewById(R.id.UpNextSongsllB);
		

		upNextll_leftB = (LinearLayout) findViewById(R.id.upNextll_leftB);
		upNextll_bottomB = (LinearLayout) findViewById(R.id.upNextll_bottomB);
		UpNextSongsll_bottomB = (LinearLayout) findViewById(R.id.UpNextSongsll_bottomB);


		upNextline1 = (View) findViewById(R.id.upNextline1);

		upNextll_left = (LinearLayout) findViewById(R.id.upNextll_left);
		upNextll_bottom = (LinearLayout) findViewById(R.id.upNextll_bottom);

		UpNextSongsll_left = (LinearLayout) findViewById(R.id.UpNextSongsll_left);
		UpNextSongsll_bottom = (LinearLayout) findViewById(R.id.UpNextSongsll_bottom);

		
		SubscriberNameTV = (TextView) findViewById(R.id.SubscriberNameTV);
		LocationNameTV  = (TextView) findViewById(R.id.LocationNameTV);
		
    	TVPlayListCaption = (TextView) findViewById(R.id.TVPlayListCaption);
    	TVPlayListCaption2 = (TextView) findViewById(R.id.TVPlayListCaption2);
    	

    	TVPlayListName = (TextView) findViewById(R.id.TVPlayListName);
    	TVPlayListName2 = (TextView) findViewById(R.id.TVPlayListName2);
    
    	NowPlayingSongNameTV = (TextView) findViewById(R.id.NowPlayingSongNameTV);
    	NowPlayingSongNameTV2 = (TextView) findViewById(R.id.NowPlayingSongNameTV2);
    	
		NowPlayingSongArtistTV = (TextView) findViewById(R.id.NowPlayingSongArtistTV);
		NowPlayingSongArtistTV2 = (TextView) findViewById(R.id.NowPlayingSongArtistTV2);
		
		IVAlbumArt = (ImageView) findViewById(R.id.IVAlbumArt);
		IVAlbumArt2 = (ImageView) findViewById(R.id.IVAlbumArt2);
		
		PopupLLOK = (Button) findViewById(R.id.PopupLLOK);
		PopupLLCancel = (Button) findViewById(R.id.PopupLLCancel);
		ByTV = (TextView) findViewById(R.id.ByTV);
		ByTV2 = (TextView) findViewById(R.id.ByTV2);

		
		NPA = (TextView) findViewById(R.id.NPA);
		NPB = (TextView) findViewById(R.id.NPB);
    	UsedSPBG = (TextView) findViewById(R.id.UsedSPBG);
		upNextll_leftB_A = (TextView) findViewById(R.id.upNextll_leftB_A);
		upNextll_bottomB_B = (TextView) findViewById(R.id.upNextll_bottomB_B);

    	
		SeekStartTimeTV = (TextView) findViewById(R.id.SeekStartTimeTV);
		SeekStartTimeTV2 = (TextView) findViewById(R.id.SeekStartTimeTV2);
		

		SeekEndTimeTV = (TextView) findViewById(R.id.SeekEndTimeTV);
		SeekEndTimeTV2 = (TextView) findViewById(R.id.SeekEndTimeTV2);
		DownloadingInfoTV = (TextView) findViewById(R.id.DownloadingInfoTV);
		DownloadingInfoTV2 = (TextView) findViewById(R.id.DownloadingInfoTV2);
		
		PopupLL_TV = (TextView) findViewById(R.id.PopupLL_TV);
		SNNotMatched_TV = (TextView) findViewById(R.id.SNNotMatched_TV);
    	   
    	TVPlayListCaption.setTypeface(RobotoLightTF);
    	TVPlayListCaption2.setTypeface(RobotoLightTF);
    	
    	TVPlayListName.setTypeface(RobotoBoldTF);
    	NowPlayingSongNameTV.setTypeface(RobotoBoldTF);
    	TVPlayListName2.setTypeface(RobotoBoldTF);
		NowPlayingSongNameTV2.setTypeface(RobotoBoldTF);

		NowPlayingSongArtistTV.setTypeface(RobotoLightTF);
		NowPlayingSongArtistTV2.setTypeface(RobotoLightTF);
    	PauseBtn = (ImageView) findViewById(R.id.PauseBtn);
        PauseBtn2 = (ImageView) findViewById(R.id.PauseBtn2);
    	ResumeBtn = (ImageView) findViewById(R.id.ResumeBtn);
        ResumeBtn2 = (ImageView) findViewById(R.id.ResumeBtn2);

        
    	SkipBtn = (ImageView) findViewById(R.id.SkipBtn);
    	SkipBtnDisabled = (ImageView) findViewById(R.id.SkipBtnDisabled);
    	SkipBtn2 = (ImageView) findViewById(R.id.SkipBtn2);
    	SkipBtn2Disabled = (ImageView) findViewById(R.id.SkipBtn2Disabled);
		
    	// get seekbar from view
    	playseekbar = (SeekBar) findViewById(R.id.playseekbar);
    	playseekbar2 = (SeekBar) findViewById(R.id.playseekbar2);

		// The playback bars get no change listener; their position is set only by the refresh
		// loop.
		playseekbar.setOnSeekBarChangeListener(null);
		playseekbar2.setOnSeekBarChangeListener(null);
		
		// The progress bars are display only, so touches are swallowed
		playseekbar.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
		
		playseekbar2.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
		
		PauseBtn.setOnClickListener(this);
		PauseBtn2.setOnClickListener(this);
    	ResumeBtn.setOnClickListener(this);
        ResumeBtn2.setOnClickListener(this);

        SkipBtn.setOnClickListener(this);
        SkipBtn2.setOnClickListener(this);

        VolumLL.setOnClickListener(this);
        VolumLL2.setOnClickListener(this);

        PopupLLOK.setOnClickListener(this);
		PopupLLCancel.setOnClickListener(this);
		
		// Skip buttons start disabled; ChangeButtonState enables zone A's once its player is not
		// stopped and zone B's once zone B is configured.
		SkipBtn.setEnabled(false);
		SkipBtn2.setEnabled(false);

		// This volume_layout is inflated only to color its Save button; the ll_volume branch
		// inflates a fresh one each time the panel opens.
		volume_layout = mInflater.inflate(R.layout.volume_layout, null);
        BtnSave = (Button) volume_layout.findViewById(R.id.BtnSave);
        
        NPA.setTextColor(getResources().getColor(AppColor));

        NPB.setTextColor(getResources().getColor(AppColor));
		
		upNextll_leftB_A.setTextColor(getResources().getColor(AppColor));
		upNextll_bottomB_B.setTextColor(getResources().getColor(AppColor));

		BtnSave.setBackgroundColor(getResources().getColor(AppColor));
		
    	initControls();
    	
		// Binding delivers the service to Scon, while startService keeps it running on its own
		// after onDestroy unbinds.
		doBindService();
		Intent myService = new Intent();
		myService.setClass(mContext, BackgroundService.class);
		startService(myService);

    	WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "PARA", "CROS Routine", "SUCCESS:CRCPlayer Started");

		// In the popup template the serial number placeholder becomes this device's serial and the
		// link placeholder becomes a colored anchor; the result is then parsed as HTML.
		Spannable wordToSpan = (Spannable) Html.fromHtml(getString(R.string.InvalidSrNumTxt).replace("[[PLAYER_SERIAL_NUMBER]]",  UmixData.GetSerialNumber(mContext)).replace("[[HERE_LINK]]","<font color=#0B0080><a href='https://player.example/buy-one-month/'>here</a></font>"));
		// LinkMovementMethod lets the anchor inside the popup text respond to taps.
		PopupLL_TV.setMovementMethod(LinkMovementMethod.getInstance());

		Spannable spanText = removeUnderlines(wordToSpan);


		PopupLL_TV.setText(spanText);
		// Tapping the popup text also copies the serial number to the clipboard.
		PopupLL_TV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copySerialNumber();
			}
		});

	}

	/**
	 * Walks every URLSpan over the whole text, detaches it and reattaches the same span at the
	 * same start and end with flags 0. The Spannable passed in is changed in place and is also the
	 * return value.
	 */
	public static Spannable removeUnderlines(Spannable p_Text) {
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			p_Text.removeSpan(span);
			p_Text.setSpan(span, start, end, 0);
		}
		return p_Text;
	}
	
	/**
	 * Runs on every refresh tick and when the service connects, and does nothing until mServ is
	 * set. Zone B counts as configured when IsPlayerConfigured is neither -1 nor 0; then its panel
	 * shows and the up next lists go to the side in landscape or the bottom in portrait, otherwise
	 * zone B hides and zone A's list stays at the bottom. Both zone volumes are applied again at
	 * the end, so a change to the UmixData volumes reaches the players within one tick.
	 */
	private void ChangeButtonState() {
		
		if(mServ!=null){
			if(mServ.PlayerManagerZoneA.PlayerIsStopped())
				SkipBtn.setEnabled(false);
			else
				SkipBtn.setEnabled(true);
			if(mServ.PlayerManagerZoneB.IsPlayerConfigured!= -1 && mServ.PlayerManagerZoneB.IsPlayerConfigured != 0){
				if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
					upNextline1.setVisibility(View.VISIBLE);
					upNextll_left.setVisibility(View.VISIBLE);
					upNextll_bottom.setVisibility(View.GONE);
					
					upNextll_leftB.setVisibility(View.VISIBLE);
					UpNextSongsllB.setVisibility(View.VISIBLE);
					upNextll_bottomB.setVisibility(View.GONE);
				}else{
					upNextline1.setVisibility(View.GONE);
					upNextll_left.setVisibility(View.GONE);
					upNextll_bottom.setVisibility(View.VISIBLE);
					
					upNextll_leftB.setVisibility(View.GONE);
					UpNextSongsllB.setVisibility(View.GONE);
					upNextll_bottomB.setVisibility(View.VISIBLE);
				}
				SkipBtn2.setEnabled(true);
				ZoneBLL.setVisibility(View.VISIBLE);
			}else{
				upNextll_bottom.setVisibility(View.VISIBLE);
				upNextline1.setVisibility(View.GONE);
				upNextll_left.setVisibility(View.GONE);
				
				SkipBtn2.setEnabled(false);
				ZoneBLL.setVisibility(View.GONE);
			}
			
			SetZoneAVolume();
			SetZoneBVolume();
		}
	}
	
	/**
	 * Lists the .jpg files, not folders, in the internal mp3 folder and steps Imgindex through
	 * them: with three files, an index of 3 wraps to 0, the name at that index is read, and the
	 * index moves on by one.
	 */
	private void LoadImages(){
		File f = new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder));
		File[] files = f.listFiles(new FilenameFilter() {

		    public boolean accept(File dir, String name) {
		    	File file = new File(dir, name);
		    	if (file.isDirectory()) {
		    		return false;
		    	}
		    	return (name.toLowerCase().endsWith(".jpg"));
		    }
		});
		if(files.length==Imgindex)
			Imgindex = 0;
		String fName = files[Imgindex].getName();
		String ImgPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder)+fName;
		Imgindex = Imgindex + 1;
	}
	
	/**
	 * Loaded from assets in onCreate: light for captions and artists, bold for playlist and song
	 * names.
	 */
	private Typeface RobotoLightTF,RobotoBoldTF;
	/** Refreshes zone A's seek bar, times, song details and up next list */
	public void seekUpdationA() {
		// The "by" label stays hidden unless the current song has an artist.
		ByTV.setVisibility(View.INVISIBLE);

		// With no active player, or during a skip, the zone is blanked and both up next lists
		// emptied; a shown notification panel gets empty text, with mute taken from whether the
		// music stream volume is zero.
		if(!mServ.PlayerManagerZoneA.PlayerActivated || mServ.PlayerManagerZoneA.mPlayer == null || mServ.PlayerManagerZoneA.SongSkippedProcess){
			playseekbar.setMax(0);
			playseekbar.setProgress(0);
			SeekStartTimeTV.setText("");
			SeekEndTimeTV.setText("");
			TVPlayListName.setText("");
			NowPlayingSongNameTV.setText("");
			NowPlayingSongArtistTV.setText("");
			IVAlbumArt.setImageDrawable(null);
			
			HideShowPauseResumeButtonA();
			
			UpNextSongsll_bottom.removeAllViews();
			UpNextSongsll_left.removeAllViews();
			if(nPanel!=null){
	        	IsMute = false;
	        	
	        	if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
	        		IsMute = true;
	        	nPanel.ChangeNotificationLayout(mContext, "", "", "", "", "", 0, 0,IsMute,0,0);
        	}
			return;
		}
		
		// Next songs are taken from songsList starting one past currentPosition.
		int CurrentOnPlayListIndex = mServ.PlayerManagerZoneA.currentPosition;
		PlayListPointer CurrentOnPlayListPointer = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer;
		int iTotal = 0;
		int iCurrent=0;
		String startLeftZs;
		String endLeftZs;
		// A non-null ObjWaitingCurrentSongInfo means the current song is still being waited for:
		// the downloading label shows and the bar and both times read zero.
		if(mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo==null){
			DownloadingInfoTV.setVisibility(View.GONE);
			int endRightHs = mServ.PlayerManagerZoneA.mPlayer.getDuration();
			iCurrent = mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition();
			// A trimmed song ends at its end position
			if(CurrentOnPlayListPointer.SongS3UInfo!=null && CurrentOnPlayListPointer.SongS3UInfo.EndPos > 0)
				endRightHs = CurrentOnPlayListPointer.SongS3UInfo.EndPos;
			// The bar's maximum is the trimmed end while its progress is the raw player position,
			// so progress can reach the maximum before the file itself ends.
			iTotal = endRightHs;
			playseekbar.setMax(endRightHs);
			playseekbar.setProgress(mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition());
		}else{
			DownloadingInfoTV.setVisibility(View.VISIBLE);
			
			
			iCurrent=0;
			iTotal=0;
			playseekbar.setMax(iTotal);
			playseekbar.setProgress(0);
		}
		
		    // Millisecond values are split into minutes and seconds after whole hours are dropped.
		    // Example: 215000 ms gives 215000 % 3600000 = 215000, then / 60000 = 3 minutes,
		    // remainder 35000, / 1000 = 35 seconds, shown as "03:35". A value of 3725000 ms shows
		    // as "02:05".
		    int endLeftHs = iTotal % (1000 * 60 * 60);
			int durationLeftMims = endLeftHs / (1000*60);
			int endRightSs = endLeftHs % (1000 * 60);
			int durationRightSeconds = endRightSs / 1000;

			
			int startLeftHs = iCurrent % (1000 * 60 * 60);
			int startLeftMims = startLeftHs / (1000*60);
			int startRightSs = startLeftHs % (1000 * 60);
			int startRightSeconds = startRightSs / 1000;

			startLeftZs = String.valueOf(startLeftMims);
			String startRightZs = String.valueOf(startRightSeconds);
			// Single digits get a leading zero, so 3 becomes "03"; two-digit values are left as
			// they are.
			startLeftZs= startLeftZs.length() ==1 ? "0"+startLeftZs : startLeftZs;
			startRightZs= startRightZs.length() ==1 ? "0"+startRightZs : startRightZs;
			
			endLeftZs = String.valueOf(durationLeftMims);
			String endRightZs = String.valueOf(durationRightSeconds);
			endLeftZs = endLeftZs.length() ==1 ? "0"+endLeftZs : endLeftZs;
			endRightZs = endRightZs.length() ==1 ? "0"+endRightZs : endRightZs;

			String StartString = String.valueOf(startLeftZs + ":" + startRightZs);
			String EndString = String.valueOf(endLeftZs + ":" + endRightZs);
			
	        // Once the position reaches or passes the total the start time is left as it was,
	        // except while both are zero, so the start text never runs past the end text.
	        if(iTotal > iCurrent || iTotal ==0 && iCurrent ==0 )
	        	SeekStartTimeTV.setText( StartString );
	        SeekEndTimeTV.setText(EndString);
	        
	        HideShowPauseResumeButtonA();

		// Same zone B and orientation test as ChangeButtonState: the side list in landscape when
		// zone B is configured, the bottom list otherwise.
		if(mServ.PlayerManagerZoneB.IsPlayerConfigured != -1 && mServ.PlayerManagerZoneB.IsPlayerConfigured != 0 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
			int TotalNextSongs = 3;
			FillNextSongs(mServ.PlayerManagerZoneA.songsList,CurrentOnPlayListIndex+1, TotalNextSongs,UpNextSongsll_left);
		}else{
			int TotalNextSongs = 3;
			FillNextSongs(mServ.PlayerManagerZoneA.songsList,CurrentOnPlayListIndex+1, TotalNextSongs,UpNextSongsll_bottom);
		}
		
		
		// Messages, whose names start with "Msg_", are never cut at the trim point. For other
		// songs that are no longer awaited, reaching the total hands over to MoveNextOnTrimA; for
		// example, an EndPos of 90000 with a position of 90200 triggers it.
		if(!CurrentOnPlayListPointer.SongName.startsWith("Msg_") && mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo==null && iCurrent >= iTotal){
			MoveNextOnTrimA(CurrentOnPlayListPointer);
		}
	       	
			// These read the pointer again through mPlayer instead of reusing
			// CurrentOnPlayListPointer from above.
			String PlayListName = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayListName;
			String CurrentSongName = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongTitle;
			String SongArtist = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.Author;
			
			// The playlist caption is blank while a message plays.
			if(CurrentSongName.startsWith("Msg_"))
				TVPlayListCaption.setText("");
			else
				TVPlayListCaption.setText(getResources().getString(R.string.PlaylistAStr));
			TVPlayListName.setText(PlayListName);
	        NowPlayingSongNameTV.setText(CurrentSongName);
	        NowPlayingSongArtistTV.setText(SongArtist);
	        if(!SongArtist.equals(""))
	        	ByTV.setVisibility(View.VISIBLE);
	        
	        String albumArtPth = "";
	        // The album art path is the internal mp3 folder followed by the song's AlbumArt name;
	        // it stays empty when there is no S3U info or no name.
	        if(CurrentOnPlayListPointer.SongS3UInfo!=null && !CurrentOnPlayListPointer.SongS3UInfo.AlbumArt.equals(""))
	        	albumArtPth = UmixData.GetInternalFilesPath(this, UmixData.Mp3Folder)+CurrentOnPlayListPointer.SongS3UInfo.AlbumArt;
	        // Art shows only when ShowAlbumArt is "1", a path was built and the file is on disk;
	        // otherwise the image and its tag are cleared, so the next song with art loads again.
	        if(UmixData.ShowAlbumArt.equals("1") && !albumArtPth.equals("") && new File(albumArtPth).exists()){
	
				// Reload only when the shown art belongs to another song
				boolean shouldLoad = IVAlbumArt.getTag() == null
						|| IVAlbumArt.getTag().equals("")
						||!IVAlbumArt.getTag().toString().equals(CurrentSongName);
	        	if(shouldLoad){
	        	// Picasso's cached copy for the file is invalidated first, so a replaced file with
	        	// the same name is read again.
	        	Picasso.with(mContext).invalidate(new File(albumArtPth));
	        	Picasso.with(mContext).load(new File(albumArtPth)).into(IVAlbumArt);
	        	// The tag records the song title whose art is on screen, which shouldLoad compares
	        	// on the next tick.
	        	IVAlbumArt.setTag(CurrentSongName);
	        	}
	        }else{
	        	IVAlbumArt.setImageDrawable(null);
	            IVAlbumArt.setTag("");
	        }
	        
	        // While a notification panel exists it mirrors this zone; mute comes from the volume
	        // indicator, and the visibility of the resume and pause images is passed so the panel
	        // can match them.
	        if(nPanel!=null){
	        	IsMute = false;
	        	if(IV_VolumLevel.getVisibility() != View.VISIBLE)
	        		IsMute = true;
	        	nPanel.ChangeNotificationLayout(mContext, PlayListName, CurrentSongName, SongArtist, StartString, EndString, ResumeBtn.getVisibility(), PauseBtn.getVisibility(),IsMute,0,0);
	        }
	        
			// Once updating resumes after a skip, the disabled image is hidden and the live skip
			// button restored.
			SkipBtnDisabled.setVisibility(View.GONE);
			SkipBtn.setVisibility(View.VISIBLE);
			SkipBtn.setEnabled(true);
			SkipBtn.setClickable(true);
	}

	/**
	 * Logs a play and skips zone A when playback reaches the trim point. A skip starts when
	 * nothing has been logged yet, when the song-and-playlist key differs from the last logged
	 * one, or when the same key was logged more than TrimSkipDuration seconds ago. Example: with
	 * TrimSkipDuration 5, key "Song1_P1" logged 2 s ago gives no skip, but 8 s after logging it
	 * does. The key and time are stored before SongPlayedLogEntry and SkipMusicA run.
	 */
	private void MoveNextOnTrimA(PlayListPointer CurrentOnPlayListPointer) {
		Log.d("PlayerManager"+UmixData.ChannelAName, "MoveNextOnTrimA-MoveToNextSong: "+mServ.PlayerManagerZoneA.MoveToNextSong);
		// MoveToNextSong latches, so the 500 ms poll starts at most one skip per song end. The
		// background skip clears it again, or the else below when no skip starts.
		if(!mServ.PlayerManagerZoneA.MoveToNextSong){
			mServ.PlayerManagerZoneA.MoveToNextSong = true;
			String CombLastPlayedEntry = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongName+"_"+mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayList;
			// Seconds since this zone last logged a play, by integer division, so 4999 ms counts
			// as 4.
			long TrimPlayedSeconds = (System.currentTimeMillis() - mServ.PlayerManagerZoneA.LastSongLogEntryTime) /1000;
			if(mServ.PlayerManagerZoneA.LastPlayedSongLogEntry.equals("") 
					|| !mServ.PlayerManagerZoneA.LastPlayedSongLogEntry.equals(CombLastPlayedEntry)
					|| (mServ.PlayerManagerZoneA.LastPlayedSongLogEntry.equals(CombLastPlayedEntry) && TrimPlayedSeconds > mServ.PlayerManagerZoneA.TrimSkipDuration)){
				
				mServ.PlayerManagerZoneA.LastPlayedSongLogEntry = CombLastPlayedEntry;
				Log.d("UMix","seekUpdationA: "+mServ.PlayerManagerZoneA.LastPlayedSongLogEntry+"---"+CurrentOnPlayListPointer.SongName+"("+CurrentOnPlayListPointer.PlayList+"-"+TrimPlayedSeconds+")");
				mServ.PlayerManagerZoneA.LastSongLogEntryTime = System.currentTimeMillis();
				UmixData.AppLogEntry(mContext, "seekUpdationA",CurrentOnPlayListPointer.SongName+"("+CurrentOnPlayListPointer.PlayList+"-"+TrimPlayedSeconds+")");
				mServ.PlayerManagerZoneA.SongPlayedLogEntry(CurrentOnPlayListPointer.SongName,CurrentOnPlayListPointer.PlayList, mServ.PlayerManagerZoneA.mPlayer.PlayFromFailOver);
				
				SkipMusicA(true);
			} else {
				// No skip was started, so nothing else would clear the latch.
				mServ.PlayerManagerZoneA.MoveToNextSong = false;
			}
		}
	}

	/**
	 * Zone B twin of MoveNextOnTrimA, with the same latch on MoveToNextSong, the same three skip
	 * conditions and the same key of SongName, "_" and PlayList.
	 */
	private void MoveNextOnTrimB(PlayListPointer CurrentOnPlayListPointer) {
		Log.d("PlayerManager"+UmixData.ChannelBName, "MoveNextOnTrimB-MoveToNextSong: "+mServ.PlayerManagerZoneB.MoveToNextSong);
		if(!mServ.PlayerManagerZoneB.MoveToNextSong){
			mServ.PlayerManagerZoneB.MoveToNextSong = true;
		
			String CombLastPlayedEntry = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongName+"_"+mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayList;
			
			long TrimPlayedSeconds = (System.currentTimeMillis() - mServ.PlayerManagerZoneB.LastSongLogEntryTime) /1000;
						
			if(mServ.PlayerManagerZoneB.LastPlayedSongLogEntry.equals("") 
					|| !mServ.PlayerManagerZoneB.LastPlayedSongLogEntry.equals(CombLastPlayedEntry)
					|| (mServ.PlayerManagerZoneB.LastPlayedSongLogEntry.equals(CombLastPlayedEntry) && TrimPlayedSeconds > mServ.PlayerManagerZoneB.TrimSkipDuration)){

				Log.d("UMix","seekUpdationB: "+mServ.PlayerManagerZoneB.LastPlayedSongLogEntry+"---"+CurrentOnPlayListPointer.SongName+"("+CurrentOnPlayListPointer.PlayList+"-"+TrimPlayedSeconds+")");
				mServ.PlayerManagerZoneB.LastPlayedSongLogEntry = CombLastPlayedEntry;
				mServ.PlayerManagerZoneB.LastSongLogEntryTime = System.currentTimeMillis();
				UmixData.AppLogEntry(mContext, "seekUpdationB",CurrentOnPlayListPointer.SongName+"("+CurrentOnPlayListPointer.PlayList+"-"+TrimPlayedSeconds+")");
				mServ.PlayerManagerZoneB.SongPlayedLogEntry(CurrentOnPlayListPointer.SongName,CurrentOnPlayListPointer.PlayList, mServ.PlayerManagerZoneB.mPlayer.PlayFromFailOver);
			
				SkipMusicB(true);
			} else {
				// Clears the latch when no skip started, so a later tick can test again.
				mServ.PlayerManagerZoneB.MoveToNextSong = false;
			}
		}
	}

	/** Refreshes zone B's seek bar, times, song details and up next list */
	public void seekUpdationB() {

		ByTV2.setVisibility(View.INVISIBLE);
		// Unlike zone A, a blanked zone B leaves the notification panel alone and empties only
		// UpNextSongsllB.
		if(!mServ.PlayerManagerZoneB.PlayerActivated || mServ.PlayerManagerZoneB.mPlayer == null || mServ.PlayerManagerZoneB.SongSkippedProcess){
			
			playseekbar2.setMax(0);
			playseekbar2.setProgress(0);
			SeekStartTimeTV2.setText("");
			SeekEndTimeTV2.setText("");
			TVPlayListName2.setText("");
			NowPlayingSongNameTV2.setText("");
			NowPlayingSongArtistTV2.setText("");
			IVAlbumArt2.setImageDrawable(null);
			
			HideShowPauseResumeButtonB();
			
			UpNextSongsllB.removeAllViews();
			return;
		}
		
			int CurrentOnPlayListIndex = mServ.PlayerManagerZoneB.currentPosition;
			PlayListPointer CurrentOnPlayListPointer = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer;
			int iTotal = 0;
			int iCurrent = 0;
			int endLeftHs = 0;
			int durationLeftMims = 0;
			int endRightSs = 0;
			int durationRightSeconds = 0;


			String startLeftZs;
			String endLeftZs;
			if(mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo==null){
				DownloadingInfoTV2.setVisibility(View.GONE);
				int endRightHs = mServ.PlayerManagerZoneB.mPlayer.getDuration();
				iCurrent = mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition();
				// A trimmed song ends at its end position
				if(CurrentOnPlayListPointer.SongS3UInfo!=null && CurrentOnPlayListPointer.SongS3UInfo.EndPos > 0)
					endRightHs = CurrentOnPlayListPointer.SongS3UInfo.EndPos;
				iTotal = endRightHs;
				playseekbar2.setMax(endRightHs);
				playseekbar2.setProgress(mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition());
			}else{
				DownloadingInfoTV2.setVisibility(View.VISIBLE);
				playseekbar2.setMax(0);
				playseekbar2.setProgress(0);

				iCurrent = 0;
				iTotal = 0;
			}
			


			int startLeftMims;
			int startRightSeconds;
			int startLeftHs = iCurrent % (1000 * 60 * 60);
			startLeftMims = startLeftHs / (1000*60);
			int startRightSs = startLeftHs % (1000 * 60);
			startRightSeconds = startRightSs / 1000;

			startLeftZs = String.valueOf(startLeftMims);
			String startRightZs = String.valueOf(startRightSeconds);
			startLeftZs= startLeftZs.length() ==1 ? "0"+startLeftZs : startLeftZs;
			startRightZs= startRightZs.length() ==1 ? "0"+startRightZs : startRightZs;
			endLeftHs = iTotal % (1000 * 60 * 60);
			durationLeftMims = endLeftHs / (1000*60);
			endRightSs = endLeftHs % (1000 * 60);
			durationRightSeconds = endRightSs / 1000;


			endLeftZs = String.valueOf(durationLeftMims);
			String endRightZs = String.valueOf(durationRightSeconds);
			endLeftZs = endLeftZs.length() ==1 ? "0"+endLeftZs : endLeftZs;
			endRightZs = endRightZs.length() ==1 ? "0"+endRightZs : endRightZs;

			String StartString = String.valueOf(startLeftZs + ":" + startRightZs);
			String EndString = String.valueOf(endLeftZs + ":" + endRightZs);

	        if(iTotal > iCurrent || iTotal ==0 && iCurrent ==0 )
	        	SeekStartTimeTV2.setText( StartString );
	        SeekEndTimeTV2.setText(EndString);
	        
	        HideShowPauseResumeButtonB();

			// In portrait zone B's next songs go to the bottom list and in landscape to the side
			// list; unlike zone A this does not depend on IsPlayerConfigured.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				int TotalNextSongs = 3;
	
				FillNextSongs(mServ.PlayerManagerZoneB.songsList,CurrentOnPlayListIndex+1, TotalNextSongs,UpNextSongsll_bottomB );
			}else{
				int TotalNextSongs = 3;
				FillNextSongs(mServ.PlayerManagerZoneB.songsList,CurrentOnPlayListIndex+1, TotalNextSongs,UpNextSongsllB );
			}
			
			// Same trim rule as zone A: a non-message song that is no longer awaited and has
			// reached its total moves on through MoveNextOnTrimB.
			if(!CurrentOnPlayListPointer.SongName.startsWith("Msg_") && mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo==null && iCurrent >= iTotal){
				MoveNextOnTrimB(CurrentOnPlayListPointer);
			}
		       	
				String PlayListName = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayListName;
				String CurrentSongName = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongTitle;
				String SongArtist = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.Author;
				
				if(CurrentSongName.startsWith("Msg_"))
					TVPlayListCaption2.setText("");
				else
					TVPlayListCaption2.setText(getResources().getString(R.string.PlaylistBStr));
				TVPlayListName2.setText(PlayListName);
		        NowPlayingSongNameTV2.setText(CurrentSongName);
		        NowPlayingSongArtistTV2.setText(SongArtist);
		        if(!SongArtist.equals(""))
		        	ByTV2.setVisibility(View.VISIBLE);
		       
		        String albumArtPth = "";
		        if(CurrentOnPlayListPointer.SongS3UInfo!=null && !CurrentOnPlayListPointer.SongS3UInfo.AlbumArt.equals(""))
		        	albumArtPth = UmixData.GetInternalFilesPath(this, UmixData.Mp3Folder)+CurrentOnPlayListPointer.SongS3UInfo.AlbumArt;
		        if(UmixData.ShowAlbumArt.equals("1") && !albumArtPth.equals("") && new File(albumArtPth).exists()){
					// Reload only when the shown art belongs to another song
					boolean shouldLoad = IVAlbumArt2.getTag() == null
							|| IVAlbumArt2.getTag().equals("")
							||!IVAlbumArt2.getTag().toString().equals(CurrentSongName);

					if(shouldLoad){
	        		Picasso.with(mContext).invalidate(new File(albumArtPth));	
					Picasso.with(mContext).load(new File(albumArtPth)).into(IVAlbumArt2);
		        	IVAlbumArt2.setTag(CurrentSongName);
	        	}
		        }else{
		        	IVAlbumArt2.setImageDrawable(null);
					IVAlbumArt2.setTag("");
		        }
		        
				SkipBtn2Disabled.setVisibility(View.GONE);
				SkipBtn2.setVisibility(View.VISIBLE);
				SkipBtn2.setEnabled(true);
				SkipBtn2.setClickable(true);
	}
	
	/**
	 * Runs on the main thread each tick. It copies the subscriber and location names when known,
	 * refreshes the manual connection message while that panel is open, updates each zone that is
	 * not mid-skip, manages the invalid serial popup, and posts the next tick 500 ms later.
	 * Failures inside the zone updates are logged and do not stop the repost.
	 */
	public void UIUpdationProcess() {
		if(!UmixData.SubscriberName.equals(""))
    		SubscriberNameTV.setText(UmixData.SubscriberName);
    	
      if(!UmixData.LocationName.equals(""))
    	  LocationNameTV .setText(UmixData.LocationName);
      
      // manualconnection is assigned in the ll_makeconnection branch, the only place that makes
      // ManualMakeConnLL visible.
      if(ManualMakeConnLL.getVisibility() ==  View.VISIBLE){
    	  TextView ManualConnectionTV = (TextView) manualconnection.findViewById(R.id.ManualConnectionTV);
    	  ManualConnectionTV.setText(UmixData.UpdateMessage);
      }
      
		try{
    	if(!mServ.PlayerManagerZoneA.SongSkippedProcess)
			seekUpdationA();

    	if(!mServ.PlayerManagerZoneB.SongSkippedProcess)
			seekUpdationB();

		}catch(Exception ex){
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			UmixData.AppLogEntry(mContext, "UIUpdationProcess", "ex: "+ex.getMessage() +" - "+sw.toString());
		}
    	
       // Before ExecuteOnce is set, an invalid serial shows the popup once; after that, a visible
       // popup is hidden as soon as the serial is no longer invalid, which also clears
       // PopupOkButtonPressed.
       if(!ExecuteOnce){
    	   
		if(mServ!=null && mServ.DownloadManagerMain !=null && mServ.DownloadManagerMain.InvalidSerialNumber){
			ExecuteOnce = true;
			PopupLL.setVisibility(View.VISIBLE);
		}
       }else{
    	   if(PopupLL.getVisibility() == View.VISIBLE){
    		if(mServ!=null && mServ.DownloadManagerMain !=null && !mServ.DownloadManagerMain.InvalidSerialNumber){
    			PopupOkButtonPressed = false;
    			PopupLL.setVisibility(View.GONE);
    		}
    	   }
       }
       
		// After OK or the manual connection button, a new invalid-serial result shows the
		// not-matched text and the Cancel button.
		if(mServ!=null && mServ.DownloadManagerMain !=null && mServ.DownloadManagerMain.InvalidSerialNumberDisplayRedText && PopupOkButtonPressed){
			SNNotMatched_TV.setVisibility(View.VISIBLE);
			PopupLLCancel.setVisibility(View.VISIBLE);
		}
		
		// Reposting here rather than in run means every call to this method extends the loop, the
		// first one from onServiceConnected included.
		seekHandler.postDelayed(run, 500);
	}
	
	// Shows up to TotalNextSongs songs of the list, starting at UpNextStartIndex
	private void FillNextSongs(List<PlayListPointer> songsList, int UpNextStartIndex,	int TotalNextSongs, LinearLayout Container) {
		// A null list leaves the container showing whatever it had.
		if(songsList==null) 
			return;
		Container.removeAllViews();
		// Rows are built for indices from UpNextStartIndex while below both the list size and
		// UpNextStartIndex + TotalNextSongs. Example: currentPosition 4 in a six-song list gives a
		// start of 5 and one row; a start of 7 gives none.
		for (int m = UpNextStartIndex; m < songsList.size(); m++) {
			if(m< UpNextStartIndex+TotalNextSongs){ 
				LayoutInflater mInflater = LayoutInflater.from(mContext);
	
				View nexSongView = mInflater.inflate(R.layout.up_next_item, null);
	
				TextView tmp_SongNameTV = (TextView) nexSongView.findViewById(R.id.SongNameTV);
				TextView tmp_SongArtistTV = (TextView) nexSongView.findViewById(R.id.SongArtistTV);
				
				// A null entry still adds a row, showing the layout's own text.
				if(songsList.get(m)!= null){
					tmp_SongNameTV.setText(songsList.get(m).SongTitle);
					// The artist line reads "Author (ExtraInfo)".
					tmp_SongArtistTV.setText(songsList.get(m).Author+ " ("+songsList.get(m).ExtraInfo+")");
				}
				
				Container.addView(nexSongView);
			
			}else{
				return;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item toggles the drawer the same way the custom action bar does.
        if(id==android.R.id.home){
        
        	if(mDrawerLayout.isDrawerOpen(mLeftDrawerLinearLayout)){
				mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
			}else{
				mDrawerLayout.openDrawer(mLeftDrawerLinearLayout);
			}
		}
        return super.onOptionsItemSelected(item);
      }
	
	  @Override
	  protected void onResume() {
	  	super.onResume();
		// Returning to the foreground drops the notification panel and cancels its notification.
		CloseNotification();
		// Checked on every resume, so the request repeats while the permission stays denied; the
		// request code is 1.
		askPermissionIfNotGranted();
	  }

	  // Requests storage write permission when it has not been granted
	  private void askPermissionIfNotGranted() {
	      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
	          ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
	      }
	  }
	  
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Robin", "onPause");

		  // Going to the background creates the notification panel that seekUpdationA keeps
		  // updated.
		  StartNotification();
	}
	
	@Override
	protected void onDestroy() {
        UmixData.AppLogEntry(mContext, "MainActivity - onDestroy", "");
		Log.d("Robin", "onDestroy");
        super.onDestroy();
        
        // The cache directory, then the cache and ML folders, are emptied when the activity is
        // destroyed.
        File cache = mContext.getCacheDir();
        if(cache!=null && cache.isDirectory())
        	UmixData.deleteDir(cache, "");

        UmixData.ClearCacheAndMLFolders(mContext);
        // The handler is static, so the refresh loop would keep this activity alive.
        seekHandler.removeCallbacks(run);
        // Unbinding leaves the service running, because onCreate also started it.
        doUnbindService();
	}

	/**
	 * On connect the service is stored and a refresh runs at once, which starts the 500 ms loop;
	 * on disconnect only mServ is cleared.
	 */
	private ServiceConnection Scon = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("Robin", "ServiceConnection");
			mServ = ((BackgroundService.ServiceBinder) binder).getService();
			UIUpdationProcess();
			ChangeButtonState();
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("Robin", "onServiceDisconnected");
			mServ = null;
		}
	};
	
	private void doBindService() {
		bindService(new Intent(this, BackgroundService.class), Scon,
				Context.BIND_AUTO_CREATE);
		// mIsBound is set whatever bindService returns.
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(Scon);
			mIsBound = false;
		}
	}

	/**
	 * Starts a skip for zone A. Both flags are set on the calling thread first, so the refresh
	 * loop stops updating zone A and the trim latch stays set while the background task works. The
	 * task pauses the player, calls skipMusic, then clears both flags. The skip image is swapped
	 * for its disabled twin until seekUpdationA restores it.
	 */
	public static void SkipMusicA(boolean SendNotification) {
		mServ.PlayerManagerZoneA.SongSkippedProcess = true;
		mServ.PlayerManagerZoneA.MoveToNextSong = true;
		
		SkipBtn.setVisibility(View.GONE);
		SkipBtnDisabled.setVisibility(View.VISIBLE);
		SkipBtn.setEnabled(true);
		SkipBtn.setClickable(true);
		
		AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            	Log.d("Robin", "SkipMusic A Called...!!!");
            	mServ.PlayerManagerZoneA.SongSkippedProcess = true;
            	if(mServ.PlayerManagerZoneA.mPlayer!=null)
            		mServ.PlayerManagerZoneA.mPlayer.pause();
            	
        	mServ.PlayerManagerZoneA.skipMusic("skipMusic a");
        	mServ.PlayerManagerZoneA.SongSkippedProcess = false;
 		   	mServ.PlayerManagerZoneA.MoveToNextSong = false;
            }
        });
	}

	/**
	 * Zone B twin of SkipMusicA, using zone B's flags and skip images.
	 */
	public static void SkipMusicB(boolean SendNotification) {
		mServ.PlayerManagerZoneB.SongSkippedProcess = true;
		mServ.PlayerManagerZoneB.MoveToNextSong = true;
		
		SkipBtn2.setVisibility(View.GONE);
		SkipBtn2Disabled.setVisibility(View.VISIBLE);
		SkipBtn2.setEnabled(true);
		SkipBtn2.setClickable(true);
		AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            	Log.d("Robin", "SkipMusic B Called...!!!");
            	mServ.PlayerManagerZoneB.SongSkippedProcess = true;
            	if(mServ.PlayerManagerZoneB.mPlayer!=null)
            		mServ.PlayerManagerZoneB.mPlayer.pause();
            	mServ.PlayerManagerZoneB.skipMusic("skipMusic b");
            	mServ.PlayerManagerZoneB.SongSkippedProcess = false;
     		   	mServ.PlayerManagerZoneB.MoveToNextSong = false;
            }
        });
	}

	/**
	 * Toggles zone A mute using the indicator's visibility as the state. Muting sets both channels
	 * to 0. Unmuting makes the indicator visible before calling SetZoneAVolume, because that
	 * method applies a level only while the indicator is visible. Nothing happens before the views
	 * exist.
	 */
	public static void MuteUnMute(){
		if(IV_VolumLevel!=null){
			if(IV_VolumLevel.getVisibility() == View.VISIBLE){
				Log.d("Robin", "UmixData.MusicVolumeZoneA: 00");
				IV_VolumLevel.setVisibility(View.INVISIBLE);
				if(mServ.PlayerManagerZoneA.mPlayer!=null){
					mServ.PlayerManagerZoneA.mPlayer.setVolume(0, 0);
				}
			}
			else{
				Log.d("Robin", "UmixData.MusicVolumeZoneA:"+ UmixData.MusicVolumeZoneA);
				IV_VolumLevel.setVisibility(View.VISIBLE);
				SetZoneAVolume();
			}
		}
	}
	
	// Zone A plays on the left channel when zone B is configured
	private static void SetZoneAVolume() {
		// Applies only when the service, the player and a visible indicator are all present. The
		// level starts at the music volume, a "Msg_" song takes the message volume, and a
		// non-empty PlayCmdVolume overrides both; the result is divided by 100, so a PlayCmdVolume
		// of "40" gives 0.4.
		if(mServ!=null && mServ.PlayerManagerZoneA.mPlayer!=null && IV_VolumLevel.getVisibility() == View.VISIBLE){
			int volume = UmixData.MusicVolumeZoneA;
			if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer != null) {
				if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"))
					volume = UmixData.MessageVolumeZoneA;
				if (!mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals(""))
					volume = Integer.parseInt(mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);
			}
				// IsPlayerConfigured 0 plays zone A on both channels; any other value, -1
				// included, leaves the right channel silent.
				if(mServ.PlayerManagerZoneB.IsPlayerConfigured==0)
					mServ.PlayerManagerZoneA.mPlayer.setVolume(volume/100.0f, volume/100.0f);
				else
		    		mServ.PlayerManagerZoneA.mPlayer.setVolume(volume/100.0f, 0);
		}
	}

	// Zone B plays on the right channel
	private void SetZoneBVolume() {
		// Same level choice as SetZoneAVolume, applied to zone B's right channel with the left
		// channel always 0.
		if(mServ!=null && mServ.PlayerManagerZoneB.mPlayer!=null && IV_VolumLevel2.getVisibility() == View.VISIBLE){
			int volume = UmixData.MusicVolumeZoneB;
			 if(mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer!=null){
					if(mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_"))
						volume = UmixData.MessageVolumeZoneB;
					if(!mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals(""))
						volume = Integer.parseInt(mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);
			 }
	    		mServ.PlayerManagerZoneB.mPlayer.setVolume(0, volume/100.0f);
		}
	}
	
	/**
	 * ResumeMusic and PauseMusic act on zone A only.
	 */
	public static void ResumeMusic() {
		mServ.PlayerManagerZoneA.resumeMusic();
	}

	public static void PauseMusic() {
		mServ.PlayerManagerZoneA.pauseMusic();
	}


	/**
	 * Pause shows while zone A is playing outside a skip; otherwise resume shows. Errors are
	 * logged with a stack trace and leave the buttons as they were.
	 */
	private void HideShowPauseResumeButtonA() {
		try {
			if (!mServ.PlayerManagerZoneA.SongSkippedProcess && mServ.PlayerManagerZoneA.mPlayer != null && mServ.PlayerManagerZoneA.mPlayer.isPlaying()) {
				PauseBtn.setVisibility(View.VISIBLE);
				ResumeBtn.setVisibility(View.GONE);
			} else {
				ResumeBtn.setVisibility(View.VISIBLE);
				PauseBtn.setVisibility(View.GONE);
			}
		}catch(Exception ex){
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			UmixData.AppLogEntry(mContext, "MainActivity", "HideShowPauseResumeButtonA: "+ex.getMessage() +" - "+sw.toString());
		}

	}

	/**
	 * Zone B twin of HideShowPauseResumeButtonA.
	 */
	private void HideShowPauseResumeButtonB() {
		try{
		if(!mServ.PlayerManagerZoneB.SongSkippedProcess && mServ.PlayerManagerZoneB.mPlayer!=null && mServ.PlayerManagerZoneB.mPlayer.isPlaying()){
			PauseBtn2.setVisibility(View.VISIBLE);
			ResumeBtn2.setVisibility(View.GONE);
		}else{
			ResumeBtn2.setVisibility(View.VISIBLE);
			PauseBtn2.setVisibility(View.GONE);
		}
		}catch(Exception ex){
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			UmixData.AppLogEntry(mContext, "MainActivity", "HideShowPauseResumeButtonB: "+ex.getMessage() +" - "+sw.toString());
		}
	}

	@Override
    public void onClick(View v) {
    	// Pause and resume act on the zone's player and swap the two images at once rather than
    	// waiting for the next tick.
    	if (v.getId() == (R.id.PauseBtn) ){
    		mServ.PlayerManagerZoneA.pauseMusic();
    		ResumeBtn.setVisibility(View.VISIBLE);
    		PauseBtn.setVisibility(View.GONE);
        }else if (v.getId() == (R.id.PauseBtn2) ){
    		mServ.PlayerManagerZoneB.pauseMusic();
    		ResumeBtn2.setVisibility(View.VISIBLE);
    		PauseBtn2.setVisibility(View.GONE);
        }else if (v.getId() == (R.id.ResumeBtn)) {
        	mServ.PlayerManagerZoneA.resumeMusic();
        	PauseBtn.setVisibility(View.VISIBLE);
    		ResumeBtn.setVisibility(View.GONE);
        }else if (v.getId() == (R.id.ResumeBtn2)) {
        	mServ.PlayerManagerZoneB.resumeMusic();
        	PauseBtn2.setVisibility(View.VISIBLE);
    		ResumeBtn2.setVisibility(View.GONE);
    		
        }else if (v.getId() == (R.id.SkipBtn)) {
        	// Taps during a skip already in progress are ignored.
        	if(!mServ.PlayerManagerZoneA.SongSkippedProcess)
        		SkipMusicA(true);
        }else if (v.getId() == (R.id.SkipBtn2)) {
        	if(!mServ.PlayerManagerZoneB.SongSkippedProcess)
        		SkipMusicB(true);
        }else if (v.getId() == (R.id.VolumLL)) {
    		MuteUnMute();
        }else if (v.getId() == (R.id.VolumLL2)) {
        	// Zone B mute follows the same order as MuteUnMute: the indicator is made visible
        	// before SetZoneBVolume, which checks it.
        	if(IV_VolumLevel2.getVisibility() == View.VISIBLE){
        		IV_VolumLevel2.setVisibility(View.INVISIBLE);
        		// Mutes both channels of zone B, once its player exists.
        		if(mServ.PlayerManagerZoneB.mPlayer!=null)
        			mServ.PlayerManagerZoneB.mPlayer.setVolume(0, 0);
        	}else{
        		IV_VolumLevel2.setVisibility(View.VISIBLE);
        		SetZoneBVolume();
        	}
    		
    	} else if (v.getId() == (R.id.PopupLLOK)) {
    		// OK hides the old not-matched text and clears the red text flag before asking the
    		// service for a new connection, so only a fresh failure shows the text again.
    		SNNotMatched_TV.setVisibility(View.GONE);
    		mServ.DownloadManagerMain.InvalidSerialNumberDisplayRedText = false;
    		PopupOkButtonPressed = true;
    		mServ.ManualMakeConnection();
    	}else if (v.getId() == (R.id.PopupLLCancel)) {
    		PopupOkButtonPressed = false;
    		PopupLL.setVisibility(View.GONE);
    	}else if (v.getId() == (R.id.ll_home)) {
    		 // Each panel branch hides the other panels, shows its own and closes the drawer.
    		 InformationLL.setVisibility(View.GONE);
    		 ManualMakeConnLL.setVisibility(View.GONE);
    		 VolumeLayout.setVisibility(View.GONE);
    		 SupportLayout.setVisibility(View.GONE);
    		 HomeLL.setVisibility(View.VISIBLE);
    		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
    	}else if (v.getId() == (R.id.ll_makeconnection)) {
    		HomeLL.setVisibility(View.GONE);
	   		InformationLL.setVisibility(View.GONE);
	   		 VolumeLayout.setVisibility(View.GONE);
	   		 SupportLayout.setVisibility(View.GONE);

	   		 // The manual connection panel is rebuilt on every open and manualconnection replaced,
	   		 // so UIUpdationProcess writes to the view that is shown.
	   		 ManualMakeConnLL.removeAllViews();
    		LayoutInflater mInflater = LayoutInflater.from(mContext);
    		manualconnection = mInflater.inflate(R.layout.manualconnection, null);
    		Button MakeManualConn_Btm = (Button) manualconnection.findViewById(R.id.MakeManualConnBtm);
    		LinearLayout ChkContainerLL = (LinearLayout) manualconnection.findViewById(R.id.ChkContainerLL);
    		final CheckBox ChkStartAppOutPut = (CheckBox) manualconnection.findViewById(R.id.ChkStartAppOutPut);
    		 ChkStartAppOutPut.setChecked(UmixData.StartAppoutPutForCurrentSession);
    		 // Tapping the checkbox row flips the session flag and mirrors it on the box.
    		 ChkContainerLL.setOnClickListener(new OnClickListener() {
 				
 				public void onClick(View view) {
 					UmixData.StartAppoutPutForCurrentSession = !UmixData.StartAppoutPutForCurrentSession;
 					ChkStartAppOutPut.setChecked(UmixData.StartAppoutPutForCurrentSession);
 				}
 			});
    		MakeManualConn_Btm.setOnClickListener(new OnClickListener() {
				
    			public void onClick(final View v) {
    	    		mServ.DownloadManagerMain.InvalidSerialNumberDisplayRedText = false;

    	    		// With the popup hidden, a manual connection resets the popup state;
    	    		// ExecuteOnce false lets the next invalid serial show the popup again.
    	    		if(PopupLL.getVisibility()==View.GONE){
    	    			SNNotMatched_TV.setVisibility(View.GONE);
    	    			PopupLLCancel.setVisibility(View.GONE);
    	    			PopupOkButtonPressed = true;
    	    			ExecuteOnce = false;
    	    		}
    	    		mServ.ManualMakeConnection();
    	    		
                    // Blocks repeated taps for five seconds
                    v.setClickable(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                        }
                    },5000);
    	    		
				}
			});
    		
			ManualMakeConnLL.addView(manualconnection);
    		TextView ManualConnectionTV = (TextView) manualconnection.findViewById(R.id.ManualConnectionTV);
    		ManualConnectionTV.setText(UmixData.UpdateMessage);
    		ManualMakeConnLL.setVisibility(View.VISIBLE);
    		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
    	}else if (v.getId() == (R.id.ll_inforomation)) {
    		HomeLL.setVisibility(View.GONE);
    		ManualMakeConnLL.setVisibility(View.GONE);
    		VolumeLayout.setVisibility(View.GONE);
    		SupportLayout.setVisibility(View.GONE);

    		LayoutInflater mInflater = LayoutInflater.from(mContext);
    		information = mInflater.inflate(R.layout.information, null);
    		final TextView SN_TV = (TextView) information.findViewById(R.id.PlayerSerialNumTV);
    		final TextView UsedSpaceTV = (TextView) information.findViewById(R.id.UsedSpaceTV);
    		final TextView TotalSpaceTV = (TextView) information.findViewById(R.id.TotalSpaceTV);
    		// The serial number label also copies the serial when tapped, set up further below.
    		SN_TV.setText(UmixData.GetSerialNumber(mContext));
    		TextView VersionTV = (TextView) information.findViewById(R.id.VersionTV);
    		VersionTV.setText(UmixData.GetAppVersionName(mContext));
    		
    		// The used size comes from UmixData and the total is derived from it; both feed a bar
    		// that ignores touches, with the MB values cast to int for its maximum and progress.
    		long UsedSizeInMb = UmixData.GetUsedSizeInMB(mContext);
    		long TotalSizeInMb = UmixData.GetTotalSizeInMB(UsedSizeInMb);
    		SeekBar DiskProgressBar = (SeekBar) information.findViewById(R.id.DiskProgressBar);
    		
    		DiskProgressBar.setMax((int) TotalSizeInMb);
    		DiskProgressBar.setProgress((int)UsedSizeInMb);
			DiskProgressBar.setOnSeekBarChangeListener(null);
			DiskProgressBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
    		// Rounded to whole GB, so 1536 MB shows as "2 GB". TotalSizeInMb / 1024 passes a whole
    		// number to floatForm.
    		if(UsedSizeInMb > 1024)
    			UsedSpaceTV.setText(Math.round(UsedSizeInMb / 1024.0 )+" GB");
    		else
    			UsedSpaceTV.setText(Math.round(UsedSizeInMb)+" MB");
    		
    		if(TotalSizeInMb > 1024)
    			TotalSpaceTV.setText(UmixData.floatForm(TotalSizeInMb / 1024) +" GB");
    		else
    			TotalSpaceTV.setText(Math.round(TotalSizeInMb)+" MB");
    		
    		InformationLL.removeAllViews();
	   		InformationLL.addView(information);
    		InformationLL.setVisibility(View.VISIBLE);
    		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);

    		SN_TV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					copySerialNumber();
				}
			});
    	}else if (v.getId() == (R.id.ll_volume)) {
    		HomeLL.setVisibility(View.GONE);
    		ManualMakeConnLL.setVisibility(View.GONE);
    		SupportLayout.setVisibility(View.GONE);
    		InformationLL.setVisibility(View.GONE);

    		LayoutInflater mInflater = LayoutInflater.from(mContext);
    		// The volume panel is rebuilt on each open, with its bars and labels starting from the
    		// four stored volumes.
    		volume_layout = mInflater.inflate(R.layout.volume_layout, null);
    		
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
    		SetVolumeByProgress(MusicSeekBarA,	UmixData.MusicVolumeZoneA);

    		MusicSeekBarBTV.setText(String.valueOf(UmixData.MusicVolumeZoneB));
    		MusicSeekBarB.setProgress(UmixData.MusicVolumeZoneB);
    		SetVolumeByProgress(MusicSeekBarB,	UmixData.MusicVolumeZoneB);

    		MessageSeekBarATV.setText(String.valueOf(UmixData.MessageVolumeZoneA));
    		MessageSeekBarA.setProgress(UmixData.MessageVolumeZoneA);
    		SetVolumeByProgress(MessageSeekBarA,	UmixData.MessageVolumeZoneA);

    		MessageSeekBarBTV.setText(String.valueOf(UmixData.MessageVolumeZoneB));
    		MessageSeekBarB.setProgress(UmixData.MessageVolumeZoneB);
    		SetVolumeByProgress(MessageSeekBarB,	UmixData.MessageVolumeZoneB);
    	
    		// The change listener is attached only after the bars are filled, so the starting
    		// values do not pass through it.
    		MusicSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);
    		MessageSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);

    		MusicSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);
    		MessageSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);

    		// Save comes back to onClick's BtnSave branch.
    		BtnSave.setOnClickListener(this);
    		
    		VolumeLayout.removeAllViews();
    		VolumeLayout.addView(volume_layout);
    		VolumeLayout.setVisibility(View.VISIBLE);
    		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
    	}else if (v.getId() == (R.id.BtnSave)) {
    		// Save reads the numbers from the labels, not the bars; each value that differs is
    		// stored in UmixData and logged as a SYNCPARA entry.
    		int Current_MS_ZoneA = Integer.parseInt(MusicSeekBarATV.getText().toString());
    		int Current_ME_ZoneA = Integer.parseInt(MessageSeekBarATV.getText().toString());
    		
    		int Current_MS_ZoneB = Integer.parseInt(MusicSeekBarBTV.getText().toString());
    		int Current_ME_ZoneB = Integer.parseInt(MessageSeekBarBTV.getText().toString());
    		
			boolean ShouldUpdateVolume = false;
    		if(UmixData.MusicVolumeZoneA != Current_MS_ZoneA){

				UmixData.MusicVolumeZoneA = Current_MS_ZoneA;
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MusicVolumeZoneA="+UmixData.MusicVolumeZoneA);
				ShouldUpdateVolume = true;
			}
    		
    		
    		if(UmixData.MessageVolumeZoneA != Current_ME_ZoneA){
				UmixData.MessageVolumeZoneA = Current_ME_ZoneA;
    		
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MessageVolumeZoneA="+UmixData.MessageVolumeZoneA);
				ShouldUpdateVolume = true;
			}
			
    		if(UmixData.MusicVolumeZoneB != Current_MS_ZoneB){
				UmixData.MusicVolumeZoneB = Current_MS_ZoneB;

				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine", "MusicVolumeZoneB="+UmixData.MusicVolumeZoneB);
				ShouldUpdateVolume = true;
			}
    		
    		if(UmixData.MessageVolumeZoneB != Current_ME_ZoneB){
				UmixData.MessageVolumeZoneB = Current_ME_ZoneB;
    		
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite, mContext, "SYNCPARA", "Update Param Routine",	"MessageVolumeZoneB="+UmixData.MessageVolumeZoneB);
				ShouldUpdateVolume = true;
			}
			
			// The parameter file is rewritten once, and only when at least one value changed; a
			// toast reports the result. The players take the new levels at the next
			// ChangeButtonState.
			if (ShouldUpdateVolume) {
				boolean IsSaved = UpdateVolumeInParameterFile();
				if (IsSaved )
					Toast.makeText(getApplicationContext(), "Volumes have been updated successfully!", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(), "Error: Updating Volume. Try Again.", Toast.LENGTH_LONG).show();
			}
    	}else if (v.getId() == (R.id.ll_support)) {
    		HomeLL.setVisibility(View.GONE);
    		ManualMakeConnLL.setVisibility(View.GONE);
    		VolumeLayout.setVisibility(View.GONE);
    		InformationLL.setVisibility(View.GONE);

    		LayoutInflater mInflater = LayoutInflater.from(mContext);
    		// The support panel shows the phone number from UmixData and two tappable links built
    		// from HTML anchors whose text comes from string resources.
    		support_layout = mInflater.inflate(R.layout.support_layout, null);
    		TextView PhoneNumTV = (TextView) support_layout.findViewById(R.id.PhoneNumTV);
    		PhoneNumTV .setText(UmixData.SupportPhoneNumber);
    		
    		TextView SubmitHelpTicketTV = (TextView) support_layout.findViewById(R.id.SubmitHelpTicketTV);
    		SubmitHelpTicketTV.setClickable(true);
    		SubmitHelpTicketTV.setMovementMethod(LinkMovementMethod.getInstance());
    		String	TempStr = "<a href='https://support.player.example/'>"+mContext.getString(R.string.SubmitHelpTicketURLStr)+"</a>";
    		SubmitHelpTicketTV.setText(Html.fromHtml(TempStr));
    		TextView ManageYourAccountTV = (TextView) support_layout.findViewById(R.id.ManageYourAccountTV);
    		ManageYourAccountTV.setClickable(true);
    		ManageYourAccountTV.setMovementMethod(LinkMovementMethod.getInstance());
    		TempStr = "<a href='https://player.example/'>"+mContext.getString(R.string.UmixMediaComStr)+"</a>";
    		ManageYourAccountTV.setText(Html.fromHtml(TempStr));
    		
    		SupportLayout.removeAllViews();
    		SupportLayout.addView(support_layout);
    		SupportLayout.setVisibility(View.VISIBLE);
    		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
    	}else if (v.getId() == (R.id.ll_OffPlayer)) {
    		 // Shutting down needs confirmation; No just closes the dialog.
    		 new AlertDialog.Builder(this)
    		 	.setMessage(R.string.OffPlayerWarningStr)
    		 	.setPositiveButton(
    		             R.string.yesStr, 
    		         new DialogInterface.OnClickListener() {

    		             @Override
    		             public void onClick(DialogInterface dialog, int which) {
    		                 
    		            	// CloseApp stops onPause from creating a notification panel while the
    		            	// activity finishes.
    		            	UmixData.CloseApp = true;
							Log.d("Robin", "ll_OffPlayer");
    		            	 // The stop action is broadcast, the refresh loop ended and the
    		            	 // service stopped before the activity finishes; the helper package is
    		            	 // force-stopped before this package, which goes last.
    		            	 Intent intent = new Intent("Action_UMixMedia_StopHelper");
    		                 sendBroadcast(intent);
    		                 
    		            	seekHandler.removeCallbacks(run);
    		            	if(mServ!=null){
    		            		mServ.StopServices();
    		            		mServ.stopSelf();
    		            	}
    		            	
    		            	mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
    		                MainActivity.this.finish();
    		                ForceStopApplication(UmixData.HelperAppPkgName);
    		                ForceStopApplication(getApplicationContext().getPackageName());
    		             }


    		         })
    		         .setNegativeButton(
    		             R.string.noStr, 
    		         new DialogInterface.OnClickListener() {

    		             @Override
    		             public void onClick(DialogInterface dialog, int which) {
    		             }
    		         })
    		         .show();
		}
	}

	private void copySerialNumber() {
		// Puts the serial into the clipboard as plain text labelled "Serial Number" and confirms
		// with a short toast.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Serial Number", UmixData.GetSerialNumber(mContext));
		clipboard.setPrimaryClip(clip);

		Toast.makeText(MainActivity.this, "Copied Serial Number", Toast.LENGTH_SHORT).show();
	}

	// Stops the package through a root shell
	private void ForceStopApplication(final String PackageName) {
		String cmd;

		try {
			   Runtime runtime;

			   runtime=Runtime.getRuntime();
			   // Commands go to the su process's input, each ending in a newline and followed by a
			   // flush; the method returns without waiting for the shell, and an IOException is
			   // only printed.
			   Process proc = runtime.exec("su");
			   DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			   cmd = "am force-stop " + PackageName+ "\n";
			   os.writeBytes("adb shell\n");
			   os.flush();
			   		os.writeBytes(cmd);
					os.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}

	/**
	 * Every progress change, whether from the user or from code, updates the matching label
	 * through SetVolumeByProgress; the players are untouched until Save.
	 */
	OnSeekBarChangeListener SeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progressValue,
				boolean fromUser) {
			int progress = progressValue;
			SetVolumeByProgress(seekBar, progress);

		}
	};
	
	/**
	 * Matches the bar by id and writes its progress into that bar's label; any other bar changes
	 * nothing.
	 */
	private void SetVolumeByProgress(SeekBar seekBar, int progress){
		if (seekBar.getId() == R.id.MusicSeekBarA) {
			MusicSeekBarATV.setText(String.valueOf(progress));
		}
		if (seekBar.getId() == R.id.MessageSeekBarA) {
			MessageSeekBarATV.setText(String.valueOf(progress));
		}
		if (seekBar.getId() == R.id.MusicSeekBarB) {
			MusicSeekBarBTV.setText(String.valueOf(progress));
		}
		if (seekBar.getId() == R.id.MessageSeekBarB) {
			MessageSeekBarBTV.setText(String.valueOf(progress));
		}
	}

	/**
	 * A panel is made only while the service is connected and no shutdown is under way.
	 */
	private void StartNotification() {
		if(mServ != null && !UmixData.CloseApp){
   			nPanel = new NotificationPanel(mContext, mServ);
		}
	}

	/**
	 * Clearing nPanel stops seekUpdationA from updating it, and the notification with
	 * UmixData.NotificationID is cancelled.
	 */
	private void CloseNotification() {
		if(nPanel!=null){
   			nPanel= null;
			NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(UmixData.NotificationID);
        }
	}
	

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing, so the binding and refresh
		// loop carry on.
		moveTaskToBack(true);
	}

	/**
	 * Adds a sys.keep_app_1 line naming this package to /system/build.prop when it is missing. The
	 * file is read into a buffer sized by available(), the entry is appended after a newline, and
	 * the whole text written back; an IOException shows its message in a long toast.
	 */
	private void WritePackageToLocalProp() {
		Log.d("Robin", "WritePackageToLocalProp");
		String KeepAppEntry = "sys.keep_app_1=" + getApplicationContext().getPackageName();
		try {
			File BuildPropFile = new File("/system/build.prop");
			Log.d("Robin", "file Exist: " + BuildPropFile.exists());
			FileInputStream fis = new FileInputStream(BuildPropFile);
			byte[] FileBytes = new byte[fis.available()];
			while (fis.read(FileBytes) != -1) {
			}
			String FileContent = new String(FileBytes);
			if (!FileContent.contains(KeepAppEntry)) {
				String NewContent = FileContent + "\n" + KeepAppEntry;
				Log.d("Robin", "File Write/Override");
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(BuildPropFile, false));
				dos.write(NewContent.getBytes());
				dos.close();
				Toast.makeText(mContext, "Keep Memory Flag Set for our applicaiton under 'system/build.prop'.", Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			Toast.makeText(mContext, "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Starts an su process, reads build.prop line by line joined with "\n", and looks for the
	 * entry with its leading newline. When it is absent, the file is created if needed, opened
	 * without append, and KeepAppEntry is written; any exception is only printed.
	 */
	private void WritePackageToLocalProp1() {
		Log.d("Robin", "WritePackageToLocalProp");
		try {
			Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String KeepAppEntry = "\nsys.keep_app_1=" + getApplicationContext().getPackageName();
		try {
			String FileContent = "";
			Log.d("Robin", "FPath: " + "/system/build.prop");
			File BuildPropFile = new File("/system/build.prop");
			Log.d("Robin", "f1.exists(): " + BuildPropFile.exists());
			if (BuildPropFile.exists()) {
				StringBuilder builder = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new FileReader("/system/build.prop"));
					int LineCount = 0;
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						if (LineCount > 0) {
							builder.append("\n");
						}
						builder.append(line);
						LineCount++;
					}
					reader.close();
				} catch (IOException e) {
				}
				FileContent = builder.toString();
			}
			if (!FileContent.contains(KeepAppEntry)) {
				if (!BuildPropFile.exists()) {
					BuildPropFile.createNewFile();
				}
				Log.d("Robin", "File Write/Override");
				FileOutputStream fos = new FileOutputStream("/system/build.prop", false);
				fos.write(KeepAppEntry.getBytes());
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rewrites the volume lines of the encrypted parameter file
	private boolean UpdateVolumeInParameterFile(){
		StringBuffer objBuffer = new StringBuffer();
		int q=0;
		String SrcPath = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
		String ReplaceWith = "";
		String DateTimeStamp = createTimeStamp();
		// Lines come from UmixMediaCryptography.ReadAllLines; a null or empty result skips the
		// rewrite and returns false.
		String[] FileLines = UmixMediaCryptography.ReadAllLines(SrcPath);
		if(FileLines!=null && FileLines.length>0){
				for ( q = 0; q < FileLines.length; q++) {
						// Each of the four volume keys, found anywhere in a line as "|Key=",
						// replaces the whole line with "<timestamp>|Key=<value>", such as
						// "<timestamp>|MusicVolumeZoneA=70"; other lines pass through unchanged.
						if(FileLines[q].indexOf("|MessageVolumeZoneA=")>-1){
							ReplaceWith = DateTimeStamp+"|MessageVolumeZoneA="+UmixData.MessageVolumeZoneA;
							FileLines[q] = ReplaceWith;
						}
							if(FileLines[q].indexOf("|MessageVolumeZoneB=")>-1){
								ReplaceWith = DateTimeStamp+"|MessageVolumeZoneB="+UmixData.MessageVolumeZoneB;
								FileLines[q] = ReplaceWith;
							}
							if(FileLines[q].indexOf("|MusicVolumeZoneA=")>-1){
								ReplaceWith = DateTimeStamp+"|MusicVolumeZoneA="+UmixData.MusicVolumeZoneA;
								FileLines[q] = ReplaceWith;
							}
							if(FileLines[q].indexOf("|MusicVolumeZoneB=")>-1){
								ReplaceWith = DateTimeStamp+"|MusicVolumeZoneB="+UmixData.MusicVolumeZoneB;
								FileLines[q] = ReplaceWith;
							}
				}
			
			objBuffer.setLength(0);

			// Lines are joined again with a newline after each one, the last included.
			for(q=0;q<FileLines.length;q++)
				objBuffer.append(FileLines[q]+"\n");

			// Each save encrypts with a new random key from GetRandomUniqueKey(16, 16), and the
			// output replaces the file; a write failure returns false.
			String KeyBytes = UmixData.GetRandomUniqueKey(16, 16);
			byte[] EncryptedData = UmixMediaCryptography.EncryptFileData(KeyBytes, objBuffer.toString());
			try (FileOutputStream fos = new FileOutputStream(SrcPath)) {
				fos.write(EncryptedData);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		// A missing, unreadable or empty file leaves nothing to rewrite.
		return false;
	}

	
	private String createTimeStamp() {
		// Local time as month-day-year:hour:minute:second, with the dash and colon separators
		// quoted as literals.
		SimpleDateFormat sdf = new SimpleDateFormat("MM'-'dd'-'yyyy':'HH':'mm':'ss");
		return sdf.format(new Date());
	}

	private void initControls() {
	}
}
