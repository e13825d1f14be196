package com.zenvilia.music.data;

import java.util.Date;

/**
 * A PlayMP3 message of today's event list. It plays once between TimeFirst and TimeSecond; a null
 * TimeSecond means it never plays.
 */
public class MessagesList
{
	public String MessageName = "";
	public Date TimeFirst = null;
	public Date TimeSecond = null;
	public boolean IsPlayed = false;
}
