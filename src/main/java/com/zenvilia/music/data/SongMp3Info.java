package com.zenvilia.music.data;

/**
 * A song file name in PlayerManager.SongMp3InfoList.
 */
public class SongMp3Info
{
	public String SongName = "";
}
