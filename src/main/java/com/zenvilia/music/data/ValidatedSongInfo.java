package com.zenvilia.music.data;

/**
 * A song that the buffer download has checked for a playlist.
 */
public class ValidatedSongInfo
{
	public String SongName = "";
	public int SongType = 0;
	public String PlayList = "";
}
