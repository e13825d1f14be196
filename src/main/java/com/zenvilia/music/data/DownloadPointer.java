/*
 * Pairs a playlist name with its last downloaded song.
 */
package com.zenvilia.music.data;

public class DownloadPointer 
{
	public String PlayList;
	public String LastDownloadedSong;
}
