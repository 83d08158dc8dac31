/*
 * Device-admin callbacks that only inform the user. They show toasts when uninstall protection is
 * turned on or off, and return a warning that the system shows before it confirms disabling admin.
 */
package com.pribezo.noscroll;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class NoScrollDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, "Uninstall protection enabled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text to the user while they confirm disabling admin.
        return "Turning this off removes Detox's uninstall protection. You can still do it, but the app will be easier to remove during a craving.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, "Uninstall protection disabled", Toast.LENGTH_SHORT).show();
    }
}
