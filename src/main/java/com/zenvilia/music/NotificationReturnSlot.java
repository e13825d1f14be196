/*
 * Opened by the notification buttons; it reads the "DO" extra, calls the matching static
 * MainActivity playback method, and finishes at once. An unrecognised action just finishes.
 */
package com.zenvilia.music;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationReturnSlot extends Activity 
{
    private boolean IsMute=false;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	      super.onCreate(savedInstanceState);
	      
	      String action=(String)this.getIntent().getExtras().get("DO");
	      Log.d("UMix","NotificationReturnSlot - action: " + action ) ;

	      if(action.equals("song_resume"))
	      {
	    	  MainActivity.ResumeMusic();
	      }
	      else if(action.equals("song_pause"))
	      {
	    	  MainActivity.PauseMusic();
	      }
	      else if(action.equals("song_skip"))
	      {
	    	  Log.d("UMix","NotificationReturnSlot - song_skip");
	    	  MainActivity.SkipMusicA(true);
	      }
	      else if(action.equals("song_volume"))
	      {
	    	 
	    	  MainActivity.MuteUnMute();
	    	 
	      }
	      finish();
    }
}
