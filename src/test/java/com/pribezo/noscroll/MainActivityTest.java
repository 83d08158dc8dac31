/*
 * Drives MainActivity through its real controls and checks that each click lands in ModeStore. It
 * then checks that a recorded block appears in both texts once the screen resumes.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void controlsWriteModeStoreAndStatsShowBlocks() {
        // setup() runs create, start and resume, so refresh has already loaded the stored values
        // into the controls.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Protection starts off here, so one click turns it on.
        activity.protectionSwitch.performClick();
        assertTrue(ModeStore.isManualProtectionEnabled(app));
        // Child 1 has id 2, which the listener maps to MODES[1], the One Reel mode.
        activity.modeGroup.getChildAt(1).performClick();
        assertEquals(ModeStore.MODE_ONE_REEL, ModeStore.getBaseMode(app));
        // The first toggle starts checked, since a missing key reads as on, so this click turns it
        // off.
        activity.appSwitches[0].performClick();
        assertFalse(ModeStore.prefs(app).getBoolean("pref_block_youtube", true));

        activity.breakButton.performClick();
        assertTrue(ModeStore.isBreakActive(app, System.currentTimeMillis()));
        assertEquals("End break", activity.breakButton.getText().toString());
        activity.breakButton.performClick();
        assertFalse(ModeStore.isBreakActive(app, System.currentTimeMillis()));

        ModeStore.recordBlock(app, "TikTok", "One Reel was used.", System.currentTimeMillis());
        // recordBlock does not touch the screen; pausing and resuming runs refresh again through
        // onResume.
        controller.pause().resume();
        assertTrue(activity.statsText.getText().toString().contains("Blocks today: 1"));
        assertTrue(activity.statusText.getText().toString().contains("TikTok blocked at "));
    }
}
