package com.zenvilia.music.data;

/**
 * A song and the name of its album-art file.
 */
public class SongAttributes
{
	public String SongName = "";
	public String ThumbnailName = "";
}
