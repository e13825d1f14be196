/*
 * Builds the ongoing player notification from a custom RemoteViews layout and puts the playback
 * service in the foreground with it. The channel is registered before the builder uses its id.
 * Each button gets a PendingIntent that opens NotificationReturnSlot with a "DO" extra naming the
 * action. ChangeNotificationLayout edits the same remoteView and reposts it under the same
 * notification ID, replacing the shown notification rather than adding another.
 */
package com.zenvilia.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.zenvilia.music.data.UmixData;

public class NotificationPanel 
{

	private NotificationCompat.Builder nBuilder;
    private Context parent;
    private BackgroundService mServ;
    private RemoteViews remoteView;
    private NotificationManager nManager;
    public static final String CHANNEL_PLAYER_NOTIFICATIONS = "player_notifications";
	
    private Handler seekHandler = new Handler();
   
	public NotificationPanel(Context parent ,BackgroundService ServiceObject )
	{
		createNotificationChannel(parent);
		this.parent = parent;
	 	this.mServ = ServiceObject;
	    nBuilder = new NotificationCompat.Builder(parent,CHANNEL_PLAYER_NOTIFICATIONS)
	    	        .setContentTitle("UMixMedia Player")
	    	        .setSmallIcon(R.drawable.ic_launcher)
	    	        .setOngoing(true);
	    remoteView = new RemoteViews(parent.getPackageName(), R.layout.notificationlayout);
	    setListeners(remoteView);
	    nBuilder.setContent(remoteView);
	    nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
	   
	    // Uses the same ID that ChangeNotificationLayout and notificationCancel use, so later
	    // updates replace this foreground notification.
	    mServ.startForeground(UmixData.NotificationID, nBuilder.build());
	}
	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Player control";
			String description = "Playback controls";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_PLAYER_NOTIFICATIONS, name, importance);
			channel.setDescription(description);
			// Without a sound, each repost from ChangeNotificationLayout updates silently.
			channel.setSound(null, null);
	    	// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public void setListeners(RemoteViews view)
	{
		//listen for ResumeBtn
		Intent ResumeIntent = new Intent(parent,NotificationReturnSlot.class);
		ResumeIntent.putExtra("DO", "song_resume");
		// Request codes 0 to 3 differ per button because Intent equality ignores extras; with one
		// shared code all four buttons would resolve to one PendingIntent carrying the first
		// extra.
		PendingIntent Resume_pending = PendingIntent.getActivity(parent, 0, ResumeIntent, 0);
		view.setOnClickPendingIntent(R.id.ResumeBtn, Resume_pending);

		//listen for PauseBtn
		Intent PauseIntent = new Intent(parent,NotificationReturnSlot.class);
		PauseIntent.putExtra("DO", "song_pause");
		PendingIntent Pause_pending = PendingIntent.getActivity(parent, 1, PauseIntent, 0);
		view.setOnClickPendingIntent(R.id.PauseBtn, Pause_pending);

		//listen for SkipSongBtn
		Intent SkipIntent = new Intent(parent,NotificationReturnSlot.class);
		SkipIntent.putExtra("DO", "song_skip");
		PendingIntent Skip_pending = PendingIntent.getActivity(parent, 2,SkipIntent, 0);
		view.setOnClickPendingIntent(R.id.SkipSongBtn, Skip_pending);

		//listen for VolumeLL
		Intent MuteIntent = new Intent(parent,NotificationReturnSlot.class);
		MuteIntent.putExtra("DO", "song_volume");
		PendingIntent MUte_pending = PendingIntent.getActivity(parent, 3,MuteIntent, 0);
		view.setOnClickPendingIntent(R.id.VolumLL, MUte_pending);
	}
	public void notificationCancel()
	{
	    nManager.cancel(UmixData.NotificationID);
	}
	public void ChangeNotificationLayout(Context appcontext,String PlayListName,String SongName,String ArtistName,String RunningTime,String TotalTime,int ResumeViewId,int PauseViewId,boolean IsMute,int SkipSongBtnId,int VolumnImageId)
	{
		// PlayListName must be non-null; ByTV is shown only for a non-empty name, and INVISIBLE
		// keeps its space in the layout.
		if(!PlayListName.equals(""))
			remoteView.setViewVisibility(R.id.ByTV, View.VISIBLE);
		else
			remoteView.setViewVisibility(R.id.ByTV, View.INVISIBLE);
		
		remoteView.setTextViewText(R.id.TVPlayListName, PlayListName);
		remoteView.setTextViewText(R.id.NowPlayingSongNameTV, SongName);
		remoteView.setTextViewText(R.id.NowPlayingSongArtistTV, ArtistName);
		remoteView.setTextViewText(R.id.SeekStartTimeTV, RunningTime);
		remoteView.setTextViewText(R.id.SeekEndTimeTV, TotalTime);
		
		// Only View.VISIBLE shows the button; any other value, such as View.INVISIBLE, is turned
		// into View.GONE so the button takes no space.
		if(ResumeViewId==View.VISIBLE)
		remoteView.setViewVisibility(R.id.ResumeBtn, View.VISIBLE);
		else 
		remoteView.setViewVisibility(R.id.ResumeBtn, View.GONE);
		
		if(PauseViewId==View.VISIBLE)
		remoteView.setViewVisibility(R.id.PauseBtn, View.VISIBLE);
		else
		remoteView.setViewVisibility(R.id.PauseBtn, View.GONE);
		
		// Muting hides the volume level image but keeps its space, so the layout does not shift.
		if(IsMute)
			remoteView.setViewVisibility(R.id.IV_VolumLevel, View.INVISIBLE);
		else
			remoteView.setViewVisibility(R.id.IV_VolumLevel, View.VISIBLE);
		
		
		// The builder's content is remoteView, so building again picks up every change made above.
		nManager.notify(UmixData.NotificationID, nBuilder.build());	
	}
}
