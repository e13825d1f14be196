package com.zenvilia.music.data;

/**
 * Marks a zone whose current song is still being fetched; PlayerManager only ever clears it.
 */
public class WaitingCurrentSongInfo
{
}
