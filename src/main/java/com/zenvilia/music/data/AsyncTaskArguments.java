/*
 * Bundles a forced-connection flag, a run-once flag and an integer update flag passed as one
 * argument.
 */
package com.zenvilia.music.data;

public class AsyncTaskArguments 
{
    public boolean ManualConnectionArg;
    public boolean AllowExecutionOnce;
    public int UpdateControlFlag;
    
    public AsyncTaskArguments(boolean ForceConnection,boolean SetAllowExecutionOnce,int UpdateFlag)
    {
    	this.ManualConnectionArg = ForceConnection;
    	this.AllowExecutionOnce = SetAllowExecutionOnce;
    	this.UpdateControlFlag = UpdateFlag;
    }
}
