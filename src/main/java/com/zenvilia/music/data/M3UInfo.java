package com.zenvilia.music.data;

/**
 * A PlayFromList slot of today's event list, with the time left to play it.
 */
public class M3UInfo
{
	public String PlayList = "";
	public String LastPointerSong = "";
	public String DateTime = "";
	public String CommandName = "";
	public long PlayListPlayRemainTimeInMiliSeconds = 0;
}
