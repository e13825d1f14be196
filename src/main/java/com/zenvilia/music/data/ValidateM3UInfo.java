package com.zenvilia.music.data;

/**
 * An event-list command line as read by the buffer download, with the day it belongs to.
 */
public class ValidateM3UInfo
{
	public String PlayList = "";
	public String DateTime = "";
	public String CommandName = "";
	public int IsToday = 0;
	public int DayCounter = 0;
}
