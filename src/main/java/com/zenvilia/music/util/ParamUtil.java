/*
 * Decides two policies from values held in UmixData: whether to start on startup, read from a
 * stored parameter, and whether song downloads may run now. The download check builds daily time
 * windows from the sync start time, the interval and the max download time. It then tests the
 * current HH:mm time against those windows.
 */
package com.zenvilia.music.util;

import android.content.Context;

import com.zenvilia.music.data.UmixData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParamUtil {
    
    public static boolean shouldStartOnStartup( Context c ) {
        String ssValue = UmixData.ReadParamAttributes(c, UmixData.GetSerialNumber(c),
                ParamKeys.START_IN_STARTUP);
        // Only an explicit "0", in any letter case, disables it; a missing or other value yields
        // true.
        return !"0".equalsIgnoreCase( ssValue );
    }
    
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat( "HH:mm", Locale.US);
    
    public static boolean isSongDownloadAllowed(Context context) {
        boolean validSongDownloadTime = true;
        // When advanced update control is not "1", downloads stay allowed.
        if (UmixData.ApplyAdvUpdateControl.equals("1")) {
            try {
                int numberOfActiveTimes;
                int MaxDownloadTimeMilliSec;
                if (!UmixData.AdvSyncInterval.equals("")) {
                    try {
                        // Number of windows per day; e.g. interval "6.00" gives 24 / 6 = 4, while
                        // a zero or non-numeric value throws and falls back to one.
                        numberOfActiveTimes = 24 / Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", ""));
                    } catch (Exception ex) {
                        numberOfActiveTimes = 1;
                    }
                } else {
                    numberOfActiveTimes = 1;
                }
                Date timestamp1 = TIME_FORMAT.parse(UmixData.AdvSyncTime);
                // Strips "minutes" and spaces, so "30 minutes" gives 30 * 60 * 1000 = 1,800,000
                // ms.
                MaxDownloadTimeMilliSec = Integer.parseInt(UmixData.AdvMaxDownloadTime.replace("minutes", "").replace(" ", "")) * 60 * 1000;
                // Only a second slot needs the interval, so one slot never parses it.
                int hourMilliSec = numberOfActiveTimes > 1 ? Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", "").replace(" ", "")) * 60 * 60 * 1000 : 0;
                // Reparsing the formatted current time puts it on the same base date as the parsed
                // sync time, so only hours and minutes are compared.
                Date curTime = TIME_FORMAT.parse( TIME_FORMAT.format(new Date()) );
                // Slots past midnight lie on the next day of that base, so a time before the
                // first slot is moved to the next day as well.
                if (curTime.before(timestamp1))
                    curTime = new Date(curTime.getTime() + 24 * 60 * 60 * 1000L);
                boolean limitMet = false;
                // each sync slot starts one interval after the previous one and lasts the max download time
                for (int i = 0; i < numberOfActiveTimes; i++) {
                    if (i == 0) {
                        timestamp1 = new Date(timestamp1.getTime());
                    } else {
                        timestamp1 = new Date(timestamp1.getTime() + hourMilliSec);
                    }
                    Date timestamp2 = new Date(timestamp1.getTime() + MaxDownloadTimeMilliSec);
                    // Both window ends count as inside; e.g. sync 02:00 with 30 minutes allows
                    // 02:00 through 02:30.
                    if (curTime.equals(timestamp1) || curTime.equals(timestamp2) || (curTime.before(timestamp2) && curTime.after(timestamp1))) {
                        limitMet = true;
                    }
                }
                if (!limitMet) {
                    validSongDownloadTime = false;
                } else {
                    validSongDownloadTime = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable sync time denies downloads.
                validSongDownloadTime = false;
            }
        }
        
        return validSongDownloadTime;
    }
}
