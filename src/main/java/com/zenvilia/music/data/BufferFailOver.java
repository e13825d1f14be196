package com.zenvilia.music.data;

import android.content.Context;

import com.zenvilia.music.BackgroundService;
import com.zenvilia.music.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps decrypted copies of upcoming songs for both zones plus the next failover-playlist songs,
 * and deletes copies no longer needed. StopThread is meant to be called from another thread than
 * the one running StartBufferFailOver.
 */
public class BufferFailOver {
	private Context mContext;
	/**
	 * Set while a pass runs; a call made during a pass returns at once without doing anything.
	 */
	private volatile boolean ThreadRunning = false;
	public volatile boolean StopFailoverSongThread = false;
	private String FailoverPlaylistName = "";
	private int AllowedNextSongCache = 3;
	private ArrayList<String> NextThreeFailOver = new ArrayList<String>();
	private DatabaseHelper dbHelper;
	
	// constructor
	public BufferFailOver(Context Mcontext, DatabaseHelper dbHelp)
	{
		this.mContext = Mcontext;
		this.dbHelper = dbHelp;
	}

	// public method
	public void StartBufferFailOver()
	{
		if(!ThreadRunning){
			ThreadRunning = true;
			// Cleared at the start so an earlier StopThread does not cancel this new pass.
			StopFailoverSongThread = false;
			try {
		
				BufferChannelADecrypted();
				BufferChannelBDecrypted();
				BufferFailOverDecryptedSong();
			} catch (Exception ex) {
			}
			// Reached even when a step throws, because the catch swallows it, so StopThread's wait
			// always ends.
			ThreadRunning = false;
		}
	}

	private void BufferChannelADecrypted()
	{
	   if(StopFailoverSongThread) {return;}
	   // mContext must be the BackgroundService; any other context fails the cast, and that
	   // exception ends the pass.
	   this.BufferUpcomingSongs(((BackgroundService)mContext).PlayerManagerZoneA);
	}

	private void BufferChannelBDecrypted() 
	{
		if(StopFailoverSongThread) {return;}
		this.BufferUpcomingSongs(((BackgroundService)mContext).PlayerManagerZoneB);
	}
	
	private void BufferUpcomingSongs(PlayerManager playerManager)
	{
		// buffer up songs if not exist in cache folder, also cleanup already played from the cache for this channel
		new File(UmixData.GetDecryptedPlaySongPath(mContext,"")).isDirectory();
		if(StopFailoverSongThread) {return;}
			
		  if(playerManager.songsList.size()>0)
		  {
			  int pos = playerManager.currentPosition;
			  if (pos == -1) pos = 0;
			  // Start index: -1 becomes 0, 0 and 1 are kept, higher values skip one. Example:
			  // currentPosition 5 starts buffering at 6.
			  if(pos>1) pos++; 
			  for(int k=pos;k<playerManager.songsList.size();k++) // load all songs after the current arry index for this channel
			  {
				  if(k< playerManager.currentPosition) break;

				  if(StopFailoverSongThread) {return;}
				  if(k<playerManager.songsList.size() && playerManager.songsList.size()>0 && playerManager.songsList.get(k) != null) // skip if outside the array length
				  {
					  String songName = playerManager.songsList.get(k).SongName;
					  int songType = playerManager.songsList.get(k).SongType;
					  if(playerManager.CheckSongExist(songName,songType,false))
				    {
					  if(StopFailoverSongThread){return;}
					  // Decrypts only when no decrypted copy exists yet.
					  if((playerManager.songsList.size()>0) && !new File(UmixData.GetDecryptedPlaySongPath(mContext,songName)).exists())
					  {
						   UmixMediaCryptography.DecryptedFilePath(mContext,
								UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder), 
								songName,
								songType,
								UmixData.GetDecryptedPlaySongPath(mContext,""),
								songName); 
					  }
					  if(playerManager.songsList.size()==0) break;
				    }
				  }
				  
			  }
			  
		  }

		  // delete all decrypted if found in the changed to fetch the next songs for that channel
		  List<SongMp3Info> RemoveItemsFromMp3InfoList = new ArrayList<SongMp3Info>();
		
		  // delete songs from ADecryptedForPlaying
		  if((playerManager.songsList.size()>0) && (playerManager.SongMp3InfoList.size()>playerManager.ArrayBufferLength))
		  {
			  
			  for(int x=0;x<playerManager.SongMp3InfoList.size();x++) // from buffered songs of this channel
			  {
				 boolean PlayedFound = false;
				 for(int p=0;p<playerManager.songsList.size();p++) // from played songs in the array
				 {
					 // Only entries before the current position count as played, so the current
					 // and later songs are never deleted.
					 if(p>=playerManager.currentPosition) break; // do not allow deleting of songs for current index and above
					 if(StopFailoverSongThread){return;}
					 
					 if((playerManager.songsList.size()>0))
					 {
						 if(p<playerManager.songsList.size() && playerManager.songsList.size()>0 && playerManager.songsList.get(p) != null)
						 {
							 if(playerManager.songsList.get(p).SongName.equals(playerManager.SongMp3InfoList.get(x).SongName)) // if found in list as one of playing songs, means played previously
							 {
								 new File(UmixData.GetDecryptedPlaySongPath(mContext,playerManager.SongMp3InfoList.get(x).SongName)).delete(); //take it out from the file system
								 PlayedFound = true;
							 } 
						 }
					 }
					 else
					 {
						 break;
					 }
					 
				 }
				  
				 if(PlayedFound) RemoveItemsFromMp3InfoList.add(playerManager.SongMp3InfoList.get(x));
			  }

			  // Removals are collected first and applied after the loop so the list is not changed
			  // while it is being iterated.
			  playerManager.SongMp3InfoList.removeAll(RemoveItemsFromMp3InfoList);
			  RemoveItemsFromMp3InfoList.clear(); // clear current object reference
		  }
	
	}

	private void BufferFailOverDecryptedSong()
	{
		if(StopFailoverSongThread) {return;}
		ArrayList<String> FailOverMp3s = new ArrayList<String>();
		NextThreeFailOver.clear(); // clear the list

		// first of all delete older failovers from the cache and futher buffer up the future ones
		String[] listFile;
		// Snapshot of existing failover files, taken before the cart is rebuilt and compared
		// against it below.
		File file = new File(UmixData.GetDecryptedFailOverPath(mContext,""));
		if (file.isDirectory()) {
		    listFile = file.list();			    
		    for (int i = 0; i < listFile.length; i++) {
		        FailOverMp3s.add(listFile[i]);
		    }
		}
		
		// first read from playlist and get the first three mp3 names from next and cache them
		if(FailoverPlaylistName.equals("")) FailoverPlaylistName = UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber, "FailoverPlaylist");
		if(!FailoverPlaylistName.equals("") && new File(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder)+ FailoverPlaylistName).exists())
		{ 
			  PlayListPointer p = dbHelper.PlayListPointer_FetchSingleRecord("PlayList='" + dbHelper.EscapSingleQuote(FailoverPlaylistName)+"'" );
			  String LastSong = "";
			  if(p!=null){LastSong = p.SongName;}  // last playing song of the failover playlist
			  String[] AllSongs = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(mContext, UmixData.PlayListFolder)+"/"+FailoverPlaylistName); // read all lines from the message failover playlist
			  if((AllSongs != null) && (AllSongs.length>0))
			  {
				FillFailOverDecryptedCache(AllSongs,LastSong); //re-consturct the cart with next 3 songs
			  }
		}
		
		// cleanup leftover unused sounds and establish the cash cart
		for(int k=0;k<FailOverMp3s.size();k++)
		{
			boolean found = false;
			for(int x=0;x<NextThreeFailOver.size();x++)
			{
			   if(FailOverMp3s.get(k).equals(NextThreeFailOver.get(x)))
			   {
				   found = true; 
			   }
			}
			
			if(!found) 
			{
				new File(UmixData.GetDecryptedFailOverPath(mContext,""),FailOverMp3s.get(k)).delete(); 
			}
		}
		
		FailOverMp3s.clear();
	}

	private void FillFailOverDecryptedCache(String[] AllLines,String LastSong)
	{
		if(StopFailoverSongThread) {return;}
		String NextSong = "";
		boolean bFound = false;
		if(LastSong.equals("")) bFound = true;
		boolean searchedFromStart = bFound;
		
		for(int i=0;i<AllLines.length;i++)
		{
			   if(StopFailoverSongThread){return;}
			   // Stops once the cart holds AllowedNextSongCache songs (3).
			   if(NextThreeFailOver.size() == AllowedNextSongCache) break;
			   // Lines up to and including the first match of LastSong are skipped.
			   if(AllLines[i].equals(LastSong)) {bFound = true; continue;}
			   if(!bFound) continue;
			   
			   if(!AllLines[i].startsWith("#") && !AllLines[i].equals("") && AllLines[i].endsWith(".mp3")) // valid mp3 not comment
			   {
				   // Trailing whitespace is removed before the name is used as a file name.
				   NextSong = AllLines[i].replaceFirst("\\s+$", ""); //check if file exist
				   LastSong = NextSong;
				  
			      // Only songs whose encrypted file exists count toward the cart.
			      if(new File(UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder),NextSong).exists())
			       {
			    	  NextThreeFailOver.add(NextSong); // add this file, the failover song if exist as a valid mp3
		
			    	  if(!new File(UmixData.GetDecryptedFailOverPath(mContext,NextSong)).exists()) // decrypt only if not already exist
			    	  {
			    		  if(StopFailoverSongThread) {return;}
			    		  if(!new File(UmixData.GetDecryptedFailOverPath(mContext,NextSong)).exists())
			    		  {
			    			  UmixMediaCryptography.DecryptedFilePath(mContext,UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder),NextSong,0,UmixData.GetDecryptedFailOverPath(mContext,""),NextSong);
			    		  }
			    	  }
			       }
			   }
		}

		if(NextThreeFailOver.size() < AllowedNextSongCache && !searchedFromStart)
		{
			// Wraps to the top once. Example: lines A,B,C,D,E with LastSong D give E, then A and
			// B, for a cart of E,A,B.
			FillFailOverDecryptedCache(AllLines,""); // run one more time but search at start so that we get a complete cart of 3 songs
		}
	}
	
	// public method to allow other thread to stop this thread
	public void StopThread()
	{
		this.StopFailoverSongThread = true;
		// Blocks the caller, checking once a second, until the running pass clears ThreadRunning.
		while(ThreadRunning)
		{
			try {Thread.sleep(1000);} catch (InterruptedException e1) {
				UmixData.AppLogEntry(mContext, "BufferFailOver-StopLastProcess", "Exception:" + e1.getMessage());
			} //wait till the last process is over
		}
	}
}
