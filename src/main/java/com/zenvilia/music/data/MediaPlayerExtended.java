package com.zenvilia.music.data;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that remembers the queue entry it plays. A non-null CurrentSongPlayListPointer
 * means a song is loaded.
 */
public class MediaPlayerExtended extends MediaPlayer
{
	public PlayListPointer CurrentSongPlayListPointer = null;
	public boolean PlayFromFailOver = false;
}
