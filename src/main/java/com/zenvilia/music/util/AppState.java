/*
 * Reads and writes one boolean flag in the private "app-state" preferences file; it reads false
 * until it is first set.
 */
package com.zenvilia.music.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppState
{
    public static final String KEY_MADE_FIRST_CONNECTION = "madeFirstConnection";
    
    public static boolean hasMadeFirstConnection( Context c ) {
        return pref(c).getBoolean( KEY_MADE_FIRST_CONNECTION,  false );
    }
    
    public static void setHasMadeFirstConnection( Context c, boolean b ) {
        // commit writes synchronously, so a read right after this call sees the new value.
        pref(c).edit().putBoolean( KEY_MADE_FIRST_CONNECTION, b ).commit();
    }
    
    private static SharedPreferences pref(Context c) {
        return c.getSharedPreferences( "app-state", Context.MODE_PRIVATE );
    }
}
