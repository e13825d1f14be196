/*
 * Records crashes and caller-reported exceptions by appending text reports to an exception log
 * file in the app's logs folder. The constructor stores the context in a static field and captures
 * the default uncaught-exception handler of that moment. uncaughtException builds a report from
 * the throwable and each cause in its chain, appends it through putlog, then hands the throwable
 * on to the captured handler. Both putlog overloads use the static context, so a handler must have
 * been constructed first.
 */
package com.zenvilia.music;

import android.app.Activity;
import android.content.Context;

import com.zenvilia.music.data.UmixData;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

//handle any unhandled exception by writing it to exceptions.txt, then pass it on to the default handler
public class CustomExceptionHandler extends Activity implements  Thread.UncaughtExceptionHandler
{
	 private Thread.UncaughtExceptionHandler defaultUEH;
	 
	 /**
	  * Static and shared by every instance, so the most recently constructed handler's context is
	  * the one all putlog calls use.
	  */
	 private static Context mContext;
	 
	    public CustomExceptionHandler(Context context ) {
	        
	    	mContext = context;
	        // Read at construction, so it holds whichever handler was the default then; making
	        // this object the default before constructing it would make it forward to itself.
	        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	       
	    }
	 
	    @Override
	    public void uncaughtException(Thread t, Throwable e) {
	    	
	        try {
	        	final StringWriter stacktrace = new StringWriter();
	        	final PrintWriter printWriter = new PrintWriter(stacktrace);
	        	
	        	e.printStackTrace(printWriter);
	        	String report = stacktrace.toString()+"\n";
	        	
	        	report +="Cause : \n";
	        	report += "======= \n";
	        	
		      Throwable cause = e.getCause();
		      // The buffer is emptied before each cause, so each append adds only that cause.
		      while(cause != null) {
		       stacktrace.getBuffer().setLength(0);
		       cause.printStackTrace(printWriter);
		       report += stacktrace.toString();
		       cause = cause.getCause();
		      }
	           
	           
	           printWriter.close();
	           putlog(report+"****  End of current Report ***" );
	           // Runs after the report is written so the log survives whatever the default handler
	           // does; if anything above throws, the empty catch skips forwarding as well.
	           defaultUEH.uncaughtException(t, e);
	      
	        } catch (Exception ex) {
	            
	      }

	    }
	    
	    /**
	     * Prepends a header with the current date and app version; if the version lookup throws,
	     * placeholder text is used instead, so the report is still written.
	     */
	    public static void putlog(String SomeMessage) //public function to enter some text in exceptions.txt
	    {
			
			// append the message to exceptions.txt in the logs folder
			String header = "\n==============Error Report collected on : "+new Date().toString()+ "\n"; 
	    	try
	    	 {
				 header+="==============VersionName : "+UmixData.GetAppVersionName(mContext)+ "\n";
	    	 }
	    	catch(Exception ex)
	    	{
	    		header+="==============VersionName : "+"Error Getting VersionNumber" + "\n";
	    	}
	    	header+="==============";
	    	
	    	header+="Stack : \n";
	        header+="======= \n";
	    	
	        SomeMessage = header+ SomeMessage;
	    	
			try
	    	 {
				{
					String ExceptionFilePath = UmixData.GetInternalFilesPath(mContext, UmixData.LogsFolder) + UmixData.EXCEPTION_LOG_FILENAME;
					// The second argument opens the file in append mode, so earlier reports are
					// kept; try-with-resources closes it, and any write failure is silently
					// dropped.
					try (FileWriter outStream = new FileWriter(ExceptionFilePath,true)) {
					outStream.write(SomeMessage); 
					outStream.flush();
					}
				}
	    	 }
			catch(Exception e)
			{
			}
		
		}
	     
	    /**
	     * Formats the function name, the exception message (the text "null" when there is none)
	     * and its full stack trace, then writes them through the single-argument putlog.
	     */
	    public static void putlog(Exception e, String FunctionName) //public function to enter exception to exceptions.txt 
	    {
			StringWriter errorStack = new StringWriter();
			PrintWriter printWriter = new PrintWriter(errorStack);
			e.printStackTrace(printWriter);
			String error = errorStack.toString();
			
			String ErrorMsg = "\nError in '"+FunctionName+"'" +" Function \n";
    		ErrorMsg+=" Error:" +e.getMessage();
    		ErrorMsg+="\n";
    		ErrorMsg+=" StackTrack:" + error;
		    ErrorMsg+="\n\n";

		    putlog(ErrorMsg);
		    printWriter.close();
    	
		}

}
