/*
 * Keeps an app log as a text file in the internal logs folder, one encrypted entry per line,
 * through one shared instance from getInstance. ReadWriteDeleteLog picks writeLog, ReadLog or
 * DeleteLog by action string. Every public instance method is synchronized on that instance, so a
 * delete's read-then-rewrite cannot interleave with an append from another thread.
 */
package com.zenvilia.music.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLog {

    private static final WriteLog inst = new WriteLog();
    /**
     * A new formatter is built on each call and renders local time as month-day-year, a colon,
     * then 24-hour hours, minutes and seconds.
     */
    public synchronized String createTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM'-'dd'-'yyyy':'HH':'mm':'ss");
        return( sdf.format(new Date()) );
    }

    public static String LogActionWrite = "write";
    public static String LogActionRead = "read";
    public static String LogActionDelete = "delete";
    /**
     * Only write uses value1 and value2; for delete, LogName is the text whose line count is
     * removed. Write and any unmatched action return an empty string.
     */
    public synchronized String ReadWriteDeleteLog(String Action, Context context,
                                                     String LogName, String value1, String value2)
    {
        String OldLogs = "";
        if(Action.equals(LogActionWrite)) {
            writeLog(context, LogName, value1, value2);
        }
        else if(Action.equals(LogActionRead)) {
            return ReadLog(context);
        }
        else if(Action.equals(LogActionDelete)) {
            return DeleteLog(context, LogName);
        }
        return OldLogs;
    }

    public synchronized String DeleteLog(Context context, String LogToDelete)
    {
        String NewLogs = "";
        // Only the number of lines matters, not their text. split drops trailing empty pieces, so
        // an input made only of newlines gives length zero and the file is left alone.
        String[] LogsToDeleteArray = LogToDelete.split("\\n");
        if(LogsToDeleteArray.length == 0) {
            return "";
        }
        FileInputStream fin1 = null;
        try {
            fin1 = new FileInputStream(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.LOG_FILENAME);
            InputStreamReader inputreader = new InputStreamReader(fin1);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            int i = 0;
            // Lines whose index is below that count are skipped; later ones are rebuilt, each with
            // a leading newline. Example: file lines "", "A", "B" with a two-line request keep
            // only "B", giving "\nB".
            do {
                line = buffreader.readLine();
                if(i >= LogsToDeleteArray.length && line != null) {
                    NewLogs += "\n" + line;
                }
                i++;
            }while(line != null);
            inputreader.close();
            buffreader.close();
        }
        catch(Exception e) {
        }
        finally {
            try {
                if(fin1 != null) {
                    fin1.close();
                }
            }
            catch(IOException ie) {
                ie.printStackTrace();
            }
        }
        Log.d("UMix","NewLogs.length(): " + NewLogs.length());

        // The rewrite runs even if reading threw, using whatever lines were collected before that.
        File file= new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.LOG_FILENAME);

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            if(NewLogs.length() > 0) {
                bw.write(NewLogs);
            }
            else {
                bw.write("");
            }
        }
        catch(IOException ioe1) {
        }
        finally {
            if(bw != null) {
                try {
                    bw.close();
                }
                catch(IOException ie) {
                }
            }
        }
        return "";
    }


    public synchronized void writeLog(Context context, String LogName, String value1, String value2){
        Log.d("DeviceLog", "writeLog: " + LogName + " " + value1 + " " + value2);
        // Empty fields are left out along with their separator, so name "Play", value1 "" and
        // value2 "x" give timestamp|Play|x before encryption. The leading newline starts each
        // entry on a new line.
        String newLog = "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles,
                createTimeStamp() + (!LogName.equals("") ? "|" + LogName : "") + (!value1.equals("") ? "|" + value1 : "") + (!value2.equals("") ? "|" + value2 : ""));
        try {
            FileWriter fw = new FileWriter(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.LOG_FILENAME,true); //the true will append the new data
            fw.write(newLog);//appends the string to the file
            fw.flush();
            fw.close();
        }
        catch(Exception e) {
        }
    }

    public synchronized String ReadLog(Context context){
        File file = new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.LOG_FILENAME);
        String output = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            int i = 0;
            // Lines are joined with newlines between them, so there is no trailing break; a
            // missing file gives an empty string.
            while((line = br.readLine()) != null) {
                if(i > 0)
                    output += "\n";
                output += line;
                i++;
            }
            br.close();
        }
        catch(IOException e) {
        }
        return output;
    }

    private WriteLog() { }
    public static WriteLog getInstance() {
        return inst;
    }
}
