package com.zenvilia.music.data;

/**
 * A playlist and the seconds of it that the buffer download must cover.
 */
public class M3UInfoShort
{
	public String PlayList = "";
	public long DownloadRequiredSeconds = 0;
}
