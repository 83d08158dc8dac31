/*
 * Sends the three device-admin broadcasts to NoScrollDeviceAdminReceiver as ordered broadcasts. It
 * checks the toasts shown on enable and disable, and the warning returned when disabling is
 * requested.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoScrollDeviceAdminReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CharSequence warning;

    /** Sends the action to the receiver as the system does, naming its component. */
    private void send(String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, NoScrollDeviceAdminReceiver.class));
        // The final result receiver reads the warning from the result extras;
        // getResultExtras(true) gives an empty bundle when none was set, so a missing warning
        // leaves the field null instead of throwing.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                warning = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Delivery happens on the main looper, so it is run here so that the toast or warning is
        // in place before send returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enableDisableRequestAndDisable() {
        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals("Uninstall protection enabled", ShadowToast.getTextOfLatestToast());

        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
        // Only the start of the warning is checked, so the text after it can change without
        // failing the test.
        assertTrue(warning.toString().startsWith("Turning this off removes Detox's uninstall protection."));

        send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEquals("Uninstall protection disabled", ShadowToast.getTextOfLatestToast());
    }
}
