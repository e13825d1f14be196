/*
 * Checks MainActivity against a backend started before each test. On first open it must bind the
 * background service, show the home panel and the serial-number popup, and keep zone B hidden.
 * Each drawer item must show its own panel and hide the other four, and the off-player item only
 * opens a confirmation dialog with the warning string.
 */
package com.zenvilia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.zenvilia.music.data.UmixData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


/** The start and the drawer's panels. */
public class MainActivityTest extends AppTestBase {
    @Before
    public void startBackend() throws Exception {
        StartBackend();
    }

    @Test
    public void opensWithTheServiceBoundAndAsksForTheSerialOnAFreshDevice() {
        MainActivity a = host.open(MainActivity.class).get();
        // mServ is static, so assertSame confirms the activity holds the very service instance
        // host started.
        assertSame(host.service.get(), MainActivity.mServ);
        assertTrue(Shown(a, R.id.HomeLL));
        assertTrue(Shown(a, R.id.PopupLL));
        assertTrue(Text(a.findViewById(R.id.PopupLL), R.id.PopupLL_TV).contains(UmixData.SerialNumber));
        assertFalse(Shown(a, R.id.ZoneBLL));
    }

    @Test
    public void eachDrawerItemOpensItsPanel() {
        MainActivity a = host.open(MainActivity.class).get();
        int[][] panels = {{R.id.ll_inforomation, R.id.InformationLL}, {R.id.ll_makeconnection, R.id.ManualMakeConnLL},
                {R.id.ll_volume, R.id.VolumeLayout}, {R.id.ll_support, R.id.SupportLayout}, {R.id.ll_home, R.id.HomeLL}};
        int[] all = {R.id.InformationLL, R.id.ManualMakeConnLL, R.id.VolumeLayout, R.id.SupportLayout, R.id.HomeLL};
        // Every panel is checked after each click, so a panel left visible by an earlier item
        // fails the loop; home comes last, leaving the normal view shown.
        for (int[] item : panels) {
            a.findViewById(item[0]).performClick();
            for (int panel : all)
                assertEquals(panel == item[1], Shown(a, panel));
        }

        a.findViewById(R.id.ll_OffPlayer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.OffPlayerWarningStr), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
