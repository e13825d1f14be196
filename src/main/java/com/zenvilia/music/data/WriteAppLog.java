package com.zenvilia.music.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app-output log, logs/appoutput.txt. Like WriteLog, every method synchronizes on the single
 * instance; each entry is one encrypted line led by a newline. It never writes app-log entries of
 * its own, since AppLogEntry calls it.
 */
public class WriteAppLog {

    private static final WriteAppLog inst = new WriteAppLog();

    public static String LogActionWrite = "write";
    public static String LogActionRead = "read";
    public static String LogActionDelete = "delete";

    /**
     * Write appends (source, message); read returns the whole log; delete removes from the head as
     * many lines as the earlier read returned, passed as the content.
     */
    public synchronized String ReadWriteDeleteLog(String Action, Context context, String SourceOrContent, String Message)
    {
        if (Action.equals(LogActionWrite)) {
            String entry = WriteLog.getInstance().createTimeStamp() + "|" + SourceOrContent + "|" + Message;
            WriteText(context, "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, entry), true);
        } else if (Action.equals(LogActionRead)) {
            return ReadLog(context);
        } else if (Action.equals(LogActionDelete)) {
            String[] lines = ReadLog(context).split("\n", -1);
            int uploaded = SourceOrContent.split("\n", -1).length;
            StringBuilder kept = new StringBuilder();
            for (int i = uploaded; i < lines.length; i++)
                kept.append("\n").append(lines[i]);
            WriteText(context, kept.toString(), false);
        }
        return "";
    }

    private File LogFile(Context context) {
        return new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder), UmixData.APPLOG_FILENAME);
    }

    private void WriteText(Context context, String text, boolean append) {
        try (FileWriter fw = new FileWriter(LogFile(context), append)) {
            fw.write(text);
        } catch (IOException e) {
        }
    }

    private String ReadLog(Context context) {
        StringBuilder output = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(LogFile(context)))) {
            String line;
            for (int i = 0; (line = br.readLine()) != null; i++)
                output.append(i > 0 ? "\n" : "").append(line);
        } catch (IOException e) {
        }
        return output.toString();
    }

    private WriteAppLog() { }
    public static WriteAppLog getInstance() {
        return inst;
    }
}
