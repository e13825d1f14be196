package com.zenvilia.music.data;

/**
 * A failover song and whether it was played ("1") or not ("0").
 */
public class FailOverInfo
{
	public String SongName = "";
	public String Played = "";
}
