/*
 * Pairs a file name with its modified-date text.
 */
package com.zenvilia.music.data;

public class DnldParameter 
{
	public String FileName;
	public String ModifiedDate;
}
