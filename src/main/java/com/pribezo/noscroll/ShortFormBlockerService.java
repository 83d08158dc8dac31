/*
 * Watches accessibility events from a fixed set of short-video apps and browsers, and sends the
 * user away when the active window shows blocked content. onAccessibilityEvent filters by package
 * and throttles, then hands the active window's root node to evaluateShortForm or evaluateWebsite.
 * Each of those asks the detectors and ModeStore, records the block and calls an escape method. An
 * escape presses an in-app Home tab or the global Back action, then posts one delayed recheck that
 * re-reads the window and escapes again without scheduling more. lastEvaluationAt and lastBlockAt
 * are shared by both paths, so a block on either path throttles the other.
 */
package com.pribezo.noscroll;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

public final class ShortFormBlockerService extends AccessibilityService {
    /**
     * Minimum gap between evaluations; only window-state changes may arrive sooner.
     */
    private static final long EVALUATION_THROTTLE_MILLIS = 650L;
    private static final long BLOCK_THROTTLE_MILLIS = 1200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastEvaluationAt = 0L;
    private long lastBlockAt = 0L;

    @Override
    protected void onServiceConnected() {
        // Starts from the current service info when there is one, so settings not changed below
        // are kept; the flags are OR'd in for the same reason.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            info = new AccessibilityServiceInfo();
        }
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_VIEW_SCROLLED
                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 150;
        // Events are delivered only for these packages, and the list must agree with
        // isTargetPackage and isBrowserPackage, because onAccessibilityEvent drops a package that
        // neither of them accepts.
        info.packageNames = new String[]{
                ShortFormDetector.PACKAGE_YOUTUBE,
                ShortFormDetector.PACKAGE_INSTAGRAM,
                ShortFormDetector.PACKAGE_INSTAGRAM_LITE,
                ShortFormDetector.PACKAGE_FACEBOOK,
                ShortFormDetector.PACKAGE_FACEBOOK_LITE,
                ShortFormDetector.PACKAGE_MOJ,
                ShortFormDetector.PACKAGE_TIKTOK,
                ShortFormDetector.PACKAGE_TIKTOK_ALL,
                BrowserUrlDetector.PACKAGE_CHROME,
                BrowserUrlDetector.PACKAGE_BRAVE,
                BrowserUrlDetector.PACKAGE_EDGE,
                BrowserUrlDetector.PACKAGE_FIREFOX,
                BrowserUrlDetector.PACKAGE_FIREFOX_FOCUS,
                BrowserUrlDetector.PACKAGE_SAMSUNG,
                BrowserUrlDetector.PACKAGE_OPERA,
                BrowserUrlDetector.PACKAGE_DUCK,
                BrowserUrlDetector.PACKAGE_VIVALDI,
                BrowserUrlDetector.PACKAGE_KIWI
        };
        // View IDs are what the detector's resource-name checks read.
        info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(info);
    }

    /**
     * Short-video packages are tested first, so a package accepted by both detectors would take
     * the short-form path.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) {
            return;
        }

        String packageName = event.getPackageName().toString();
        boolean shortFormPackage = ShortFormDetector.isTargetPackage(packageName);
        boolean browserPackage = BrowserUrlDetector.isBrowserPackage(packageName);
        if (!shortFormPackage && !browserPackage) {
            return;
        }

        // With the 650 ms gap, events at 1000, 1400 and 1700 ms lead to evaluations at 1000 and
        // 1700, and the 1400 event is dropped. A window-state change always passes and restarts
        // the gap.
        long now = System.currentTimeMillis();
        if (now - lastEvaluationAt < EVALUATION_THROTTLE_MILLIS
                && event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        lastEvaluationAt = now;

        // The whole active window is judged, not the event source; the root can be null while
        // windows are changing.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }

        // The evaluators and any escape they trigger use root synchronously, so it is recycled
        // only after they finish; the delayed retries fetch a root of their own.
        try {
            if (shortFormPackage) {
                evaluateShortForm(packageName, root, now);
            } else {
                evaluateWebsite(packageName, root, now);
            }
        } finally {
            root.recycle();
        }
    }

    /**
     * Runs only when the toggle for this app is on; a toggle that was never set counts as on. The
     * block throttle is checked after decideForBlockedContent, so ModeStore is still asked inside
     * the 1200 ms window. For example, after a block at 5000 ms, a detection at 5900 is ignored
     * and one at 6300 blocks again.
     */
    private void evaluateShortForm(String packageName, AccessibilityNodeInfo root, long now) {
        // Respect the per-app blocking toggles.
        boolean shouldCheck =
                (ShortFormDetector.PACKAGE_YOUTUBE.equals(packageName) && ModeStore.prefs(this).getBoolean("pref_block_youtube", true))
                || ((ShortFormDetector.PACKAGE_INSTAGRAM.equals(packageName) || ShortFormDetector.PACKAGE_INSTAGRAM_LITE.equals(packageName)) && ModeStore.prefs(this).getBoolean("pref_block_instagram", true))
                || ((ShortFormDetector.PACKAGE_FACEBOOK.equals(packageName) || ShortFormDetector.PACKAGE_FACEBOOK_LITE.equals(packageName)) && ModeStore.prefs(this).getBoolean("pref_block_facebook", true))
                || (ShortFormDetector.PACKAGE_MOJ.equals(packageName) && ModeStore.prefs(this).getBoolean("pref_block_moj", true))
                || ((ShortFormDetector.PACKAGE_TIKTOK.equals(packageName) || ShortFormDetector.PACKAGE_TIKTOK_ALL.equals(packageName)) && ModeStore.prefs(this).getBoolean("pref_block_tiktok", true));
        if (!shouldCheck) {
            return;
        }

        ShortFormDetector.Detection detection = ShortFormDetector.detect(packageName, root);
        if (!detection.detected) {
            return;
        }

        ModeStore.Decision decision = ModeStore.decideForBlockedContent(this, now);
        if (!decision.shouldBlock || now - lastBlockAt < BLOCK_THROTTLE_MILLIS) {
            return;
        }

        // Set before escaping, so events caused by the Home click or the Back press fall inside
        // the block throttle.
        lastBlockAt = now;
        ModeStore.recordBlock(this, detection.sourceName, decision.reason, now);
        escapeShortForm(packageName, root, true);
    }

    /**
     * Records the matched rule pattern as the source, and presses Back only when ModeStore allows
     * a block.
     */
    private void evaluateWebsite(String packageName, AccessibilityNodeInfo root, long now) {
        BrowserUrlDetector.Detection urlDetection = BrowserUrlDetector.detect(root);
        if (!urlDetection.detected) {
            return;
        }
        WebsiteRules.Match match = WebsiteRules.findMatch(this, urlDetection.url);
        if (!match.matched) {
            return;
        }

        ModeStore.Decision decision = ModeStore.decideForBlockedContent(this, now);
        if (!decision.shouldBlock || now - lastBlockAt < BLOCK_THROTTLE_MILLIS) {
            return;
        }

        lastBlockAt = now;
        ModeStore.recordBlock(this, "Website " + match.pattern, decision.reason, now);
        escapeWebsite(packageName, true);
    }

    /**
     * Clicks the app's own Home or Feed tab if it can, and falls back to Back when no tab is found
     * or the click fails. Only the first call passes true, so each block gets at most one retry,
     * 450 ms later.
     */
    private void escapeShortForm(String packageName, AccessibilityNodeInfo root, boolean tryScheduledEscape) {
        boolean clickedHome = clickInAppHome(packageName, root);
        if (!clickedHome) {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
        if (tryScheduledEscape) {
            handler.postDelayed(() -> retryShortFormEscapeIfStillBlocked(packageName), 450L);
        }
    }

    /**
     * By the time this runs, the root from the original event has been recycled, so a fresh one is
     * fetched. It escapes again only if the detector still reports short-form content.
     */
    private void retryShortFormEscapeIfStillBlocked(String packageName) {
        AccessibilityNodeInfo retryRoot = getRootInActiveWindow();
        if (retryRoot == null) {
            return;
        }
        try {
            ShortFormDetector.Detection retryDetection = ShortFormDetector.detect(packageName, retryRoot);
            if (retryDetection.detected) {
                escapeShortForm(packageName, retryRoot, false);
            }
        } finally {
            retryRoot.recycle();
        }
    }

    private void escapeWebsite(String packageName, boolean tryScheduledEscape) {
        performGlobalAction(GLOBAL_ACTION_BACK);
        if (tryScheduledEscape) {
            handler.postDelayed(() -> retryWebsiteEscapeIfStillBlocked(packageName), 500L);
        }
    }

    /**
     * Escapes again only if the address can still be read and still matches a rule; an address
     * that cannot be read counts as having left the page.
     */
    private void retryWebsiteEscapeIfStillBlocked(String packageName) {
        AccessibilityNodeInfo retryRoot = getRootInActiveWindow();
        if (retryRoot == null) {
            return;
        }
        try {
            BrowserUrlDetector.Detection retryUrl = BrowserUrlDetector.detect(retryRoot);
            if (!retryUrl.detected) {
                return;
            }
            if (WebsiteRules.findMatch(this, retryUrl.url).matched) {
                escapeWebsite(packageName, false);
            }
        } finally {
            retryRoot.recycle();
        }
    }

    /**
     * YouTube looks only for home, while Instagram and Facebook also accept feed. Any other
     * package returns false at once, so Moj and TikTok go straight to Back.
     */
    private boolean clickInAppHome(String packageName, AccessibilityNodeInfo root) {
        String[] labels;
        if (ShortFormDetector.PACKAGE_YOUTUBE.equals(packageName)) {
            labels = new String[]{"home"};
        } else if (ShortFormDetector.PACKAGE_INSTAGRAM.equals(packageName)
                || ShortFormDetector.PACKAGE_INSTAGRAM_LITE.equals(packageName)
                || ShortFormDetector.PACKAGE_FACEBOOK.equals(packageName)
                || ShortFormDetector.PACKAGE_FACEBOOK_LITE.equals(packageName)) {
            labels = new String[]{"home", "feed"};
        } else {
            return false;
        }

        // The match is a copy owned here, so it is recycled even if the click throws.
        AccessibilityNodeInfo target = findClickableByLabel(root, labels, 0);
        if (target == null) {
            return false;
        }

        try {
            return target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } finally {
            target.recycle();
        }
    }

    /**
     * Depth-first, pre-order search that returns the first clickable node whose text or
     * description contains a label word, so a clickable parent wins over its children. Depths 0 to
     * 18 are searched. The result is an obtained copy, which is why each child can be recycled in
     * finally even after it matched.
     */
    private AccessibilityNodeInfo findClickableByLabel(AccessibilityNodeInfo node, String[] labels, int depth) {
        if (node == null || depth > 18) {
            return null;
        }

        if (node.isClickable() && matchesAnyLabel(node, labels)) {
            return AccessibilityNodeInfo.obtain(node);
        }

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            try {
                AccessibilityNodeInfo match = findClickableByLabel(child, labels, depth + 1);
                if (match != null) {
                    return match;
                }
            } finally {
                child.recycle();
            }
        }
        return null;
    }

    private boolean matchesAnyLabel(AccessibilityNodeInfo node, String[] labels) {
        String text = normalize(node.getText());
        String description = normalize(node.getContentDescription());
        for (String label : labels) {
            if (containsWord(text, label) || containsWord(description, label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole-word test: 'home tab' is padded to ' home tab ', which contains ' home ', while
     * 'homepage' does not match. The padding also lets a word at either end match.
     */
    private boolean containsWord(String value, String word) {
        String padded = " " + value + " ";
        return padded.contains(" " + word + " ");
    }

    /**
     * Lowercases and turns each run of non-alphanumeric characters into one space, so 'News-Feed!'
     * becomes 'news feed'. Null or empty input gives an empty string, which matches no label.
     */
    private String normalize(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.toString().trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    @Override
    public void onInterrupt() {
    }
}
