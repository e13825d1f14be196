package com.zenvilia.music.data;

/**
 * One song of a zone's queue: its playlist file and title, the song file and its display data.
 * SongName is stored in the PlayListPointer table's Pointer column; ChannelName is "" for
 * failover pointers.
 */
public class PlayListPointer
{
	public String PlayList = "";
	public String PlayListName = "";
	public String SongName = "";
	public String SongTitle = "";
	public String Author = "";
	public String ExtraInfo = "";
	public int SongType = 0;
	public String PlayCmdVolume = "";
	public String ChannelName = "";
	public S3UInfo SongS3UInfo = null;
}
