/*
 * Checks the two node-tree detectors and WebsiteRules on small windows built under Robolectric,
 * with no real app or browser running. Instagram needs reel text together with an audio label or
 * three action labels. Facebook's video resource counts only next to reel text. A browser address
 * is picked out from plain sentences and cleaned, and a platform whose toggle is off is skipped.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    /** A root whose children read the given texts, in order. */
    private static AccessibilityNodeInfo window(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(text);
            // Children are attached through the Robolectric shadow, which accepts node objects
            // directly.
            shadowOf(root).addChild(child);
        }
        return root;
    }

    @Test
    public void instagramNeedsReelTextWithAudioOrThreeActions() {
        ShortFormDetector.Detection withAudio = ShortFormDetector.detect(ShortFormDetector.PACKAGE_INSTAGRAM,
                window("Reels", "Original audio"));
        assertTrue(withAudio.detected);
        assertEquals("Instagram Reels", withAudio.sourceName);

        // "Reel" with a single action label is not enough; the next case adds Like, Comment and
        // Share and is detected, this time on the lite package.
        assertFalse(ShortFormDetector.detect(ShortFormDetector.PACKAGE_INSTAGRAM, window("Reel", "Like")).detected);
        assertTrue(ShortFormDetector.detect(ShortFormDetector.PACKAGE_INSTAGRAM_LITE,
                window("Reel", "Like", "Comment", "Share")).detected);
    }

    @Test
    public void facebookResourceCountsOnlyWithReelText() {
        AccessibilityNodeInfo videoHome = AccessibilityNodeInfo.obtain();
        videoHome.setViewIdResourceName("com.facebook.katana:id/video_home");
        // The resource id alone, beside "Watch", is not a detection; the second case puts the same
        // id beside "Reels", and that one is.
        AccessibilityNodeInfo root = window("Watch");
        shadowOf(root).addChild(videoHome);
        assertFalse(ShortFormDetector.detect(ShortFormDetector.PACKAGE_FACEBOOK, root).detected);

        AccessibilityNodeInfo withText = window("Reels");
        AccessibilityNodeInfo again = AccessibilityNodeInfo.obtain();
        again.setViewIdResourceName("com.facebook.katana:id/video_home");
        shadowOf(withText).addChild(again);
        assertEquals("Facebook Reels", ShortFormDetector.detect(ShortFormDetector.PACKAGE_FACEBOOK, withText).sourceName);
    }

    @Test
    public void browserUrlSkipsSentencesAndCleansTheAddress() {
        BrowserUrlDetector.Detection detection = BrowserUrlDetector.detect(
                window("Read more on youtube.com today", "https://www.instagram.com/reel/xyz"));
        assertTrue(detection.detected);
        assertEquals("instagram.com/reel/xyz", detection.url);

        assertFalse(BrowserUrlDetector.detect(window("Read more on youtube.com today")).detected);
    }

    @Test
    public void websiteRulesSkipAToggledOffPlatformAndUnknownPages() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fb.watch", WebsiteRules.findMatch(app, "fb.watch/abc").pattern);

        // After this write the same URL finds no rule, because the only fb.watch row is guarded by
        // the Facebook toggle.
        ModeStore.prefs(app).edit().putBoolean("pref_block_facebook", false).apply();
        assertFalse(WebsiteRules.findMatch(app, "fb.watch/abc").matched);

        WebsiteRules.Match none = WebsiteRules.findMatch(app, "example.com/news");
        assertFalse(none.matched);
        // A miss comes from Match.none, with an empty pattern rather than null.
        assertEquals("", none.pattern);
    }
}
