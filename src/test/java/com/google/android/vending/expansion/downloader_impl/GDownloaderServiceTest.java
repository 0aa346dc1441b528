/*
 * Robolectric tests of the downloader service's start-up: the licence check it runs and refuses,
 * how a key in the manifest replaces the built-in public keys, and the alarm broadcast that starts
 * it again. Log output is checked through HostHelpers.logged.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertArrayEquals;
import static com.nordanix.plugins.HostHelpers.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDownloaderServiceTest {

    @Test
    public void startRunsTheRefusedLicenceCheckWithTheBuiltInKeysAndStops() {
        // Runs onCreate, then onStartCommand with flags 0 and start ID 1, the path a real start
        // takes.
        GDownloaderService service = Robolectric.buildService(GDownloaderService.class).create().startCommand(0, 1).get();

        // INJECT_SERVICE is expected to refer to the very instance that was started.
        assertSame(service, GDownloaderService.INJECT_SERVICE);
        assertTrue(logged("Licence check with 2 public key(s) and a 20-byte salt"));
        assertTrue(logged("Licence check refused"));
        // A refused check must end with the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void manifestKeyReplacesTheBuiltInOnesUnlessEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The metadata Bundle is attached before the service is created, and the same Bundle is
        // then changed between calls, so getPublicKey must read the metadata each time it is
        // called.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        GDownloaderService service = Robolectric.buildService(GDownloaderService.class).create().get();

        // An empty key counts as absent and leaves the two built-in keys in place.
        metaData.putString("APP_PUBLIC_KEY", "");
        assertEquals(2, service.getPublicKey().length);
        metaData.putString("APP_PUBLIC_KEY", "KEY");
        assertArrayEquals(new String[] {"KEY"}, service.getPublicKey());
    }

    @Test
    public void alarmStartsTheServiceAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GDownloaderService service = Robolectric.buildService(GDownloaderService.class).create().get();
        // The broadcast names the receiver class explicitly, taken from the service, so it reaches
        // exactly that receiver.
        Intent alarm = new Intent().setClassName(app, service.getAlarmReceiverClassName());

        app.sendBroadcast(alarm);
        // Idling the main looper delivers the broadcast, so AlarmReceiver has called startService
        // before the assertion runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(new ComponentName(app, GDownloaderService.class), shadowOf(app).getNextStartedService().getComponent());
    }
}
