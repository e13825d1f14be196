package com.zenvilia.music.data;

/**
 * A song's entry in its playlist's .s3u file. StartPos and EndPos are in milliseconds; an EndPos
 * of 0 means the song is not trimmed at its end.
 */
public class S3UInfo
{
	public String AlbumArt = "";
	public String Ending = "";
	public boolean IsTrim = false;
	public int StartPos = 0;
	public int EndPos = 0;
}
