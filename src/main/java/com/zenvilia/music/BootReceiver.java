package com.zenvilia.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvilia.music.util.ParamUtil;

/**
 * Starts the player when the device has booted, unless the StartInStartup setting is "0".
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && ParamUtil.shouldStartOnStartup(context)) {
            Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
