/*
 * Runs ShortFormBlockerService against fake windows under Robolectric. Each delivery installs a
 * root in the active window, sends a window-state event from a package and returns the global
 * actions the service has performed. The tests expect a back action and a recorded block for
 * short-form content while protection or a focus session is on. They expect no action with
 * protection off, with the app's toggle off, or on an unrelated page.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortFormBlockerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShortFormBlockerService service;

    @Before
    public void connect() {
        service = Robolectric.buildService(ShortFormBlockerService.class).create().get();
        // Connects the service before each test, as the system does after binding it.
        service.onServiceConnected();
    }

    /** Delivers one window change from the package over a window of one node under a root. */
    private List<Integer> deliver(String packageName, AccessibilityNodeInfo node) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(node);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        // The shadow keeps every action since the service was built, so later calls in a test
        // include the earlier ones; the third test relies on its first delivery adding none.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private static AccessibilityNodeInfo shortsPlayer() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // A node with no text, carrying only the resource id that the service treats as the
        // short-form player.
        node.setViewIdResourceName("com.google.android.youtube:id/reel_recycler");
        return node;
    }

    private static AccessibilityNodeInfo addressBar(String url) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(url);
        return node;
    }

    @Test
    public void shortsDuringFocusIsBackedOutAndRecorded() {
        // No manual protection is set; the focus session alone makes the content blocked.
        ModeStore.startAscendFocus(app, System.currentTimeMillis() + 600_000L, "s1");

        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                deliver(ShortFormDetector.PACKAGE_YOUTUBE, shortsPlayer()));
        assertEquals(1, ModeStore.getBlockCount(app));
        assertTrue(ModeStore.getLastBlockSummary(app).startsWith("YouTube Shorts blocked at "));
    }

    @Test
    public void shortsAreLeftAloneWithTheToggleOffOrNoProtection() {
        // In the fresh state, with protection off, the player is left alone.
        assertEquals(Collections.emptyList(), deliver(ShortFormDetector.PACKAGE_YOUTUBE, shortsPlayer()));

        ModeStore.setManualProtectionEnabled(app, true);
        // With protection on but the toggle off, nothing happens and no block is counted.
        ModeStore.prefs(app).edit().putBoolean("pref_block_youtube", false).apply();
        assertEquals(Collections.emptyList(), deliver(ShortFormDetector.PACKAGE_YOUTUBE, shortsPlayer()));
        assertEquals(0, ModeStore.getBlockCount(app));
    }

    @Test
    public void shortFormWebsiteIsBackedOutAndOtherPagesAreNot() {
        ModeStore.setManualProtectionEnabled(app, true);

        assertEquals(Collections.emptyList(), deliver("com.android.chrome", addressBar("https://example.com/news")));

        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                deliver("com.android.chrome", addressBar("https://m.youtube.com/shorts/abc")));
        assertTrue(ModeStore.getLastBlockSummary(app).startsWith("Website youtube.com/shorts blocked at "));
    }
}
