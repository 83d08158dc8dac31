/*
 * Searches an accessibility node tree for on-screen text that resembles a web address, mainly for
 * the browser packages listed in PACKAGES. detect gathers text and content descriptions
 * depth-first through collect, which stops at a depth and node-count limit. It then returns the
 * first candidate that passes the domain check after normalization. Detection carries the outcome,
 * and none() holds an empty url.
 */
package com.pribezo.noscroll;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BrowserUrlDetector {
    /**
     * The walk visits at most 500 nodes, with depths 0 to 20 inclusive.
     */
    private static final int MAX_NODES = 500;
    private static final int MAX_DEPTH = 20;

    static final String PACKAGE_CHROME = "com.android.chrome";
    static final String PACKAGE_BRAVE = "com.brave.browser";
    static final String PACKAGE_EDGE = "com.microsoft.emmx";
    static final String PACKAGE_FIREFOX = "org.mozilla.firefox";
    static final String PACKAGE_FIREFOX_FOCUS = "org.mozilla.focus";
    static final String PACKAGE_SAMSUNG = "com.sec.android.app.sbrowser";
    static final String PACKAGE_OPERA = "com.opera.browser";
    static final String PACKAGE_DUCK = "com.duckduckgo.mobile.android";
    static final String PACKAGE_VIVALDI = "com.vivaldi.browser";
    static final String PACKAGE_KIWI = "com.kiwibrowser.browser";

    static final String[] PACKAGES = new String[]{
            PACKAGE_CHROME,
            PACKAGE_BRAVE,
            PACKAGE_EDGE,
            PACKAGE_FIREFOX,
            PACKAGE_FIREFOX_FOCUS,
            PACKAGE_SAMSUNG,
            PACKAGE_OPERA,
            PACKAGE_DUCK,
            PACKAGE_VIVALDI,
            PACKAGE_KIWI
    };

    private BrowserUrlDetector() {
    }

    /**
     * The match is exact and case-sensitive, and a null packageName returns false.
     */
    static boolean isBrowserPackage(String packageName) {
        for (String value : PACKAGES) {
            if (value.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    static Detection detect(AccessibilityNodeInfo root) {
        if (root == null) {
            return Detection.none();
        }

        List<String> candidates = new ArrayList<>();
        // The one-element array is a mutable counter that every recursive call increments and
        // reads.
        collect(root, candidates, 0, new int[]{0});
        // Candidates are in pre-order (a node's text, then its description, then its children), so
        // matches nearer the top of the tree win.
        for (String candidate : candidates) {
            String normalized = cleanCandidate(candidate);
            if (looksLikeUrl(normalized)) {
                return new Detection(true, normalized);
            }
        }
        return Detection.none();
    }

    // nodeCount is shared across the recursion to cap the total number of visited nodes.
    private static void collect(
            AccessibilityNodeInfo node,
            List<String> candidates,
            int depth,
            int[] nodeCount
    ) {
        // The check uses depth > MAX_DEPTH, so nodes at depth 20 are still read.
        if (node == null || depth > MAX_DEPTH || nodeCount[0] >= MAX_NODES) {
            return;
        }
        nodeCount[0]++;

        addCandidate(candidates, node.getText());
        addCandidate(candidates, node.getContentDescription());

        int childCount = node.getChildCount();
        // Rechecking the count stops the sibling loop once a deeper call has reached the cap.
        for (int i = 0; i < childCount && nodeCount[0] < MAX_NODES; i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            // Each child from getChild is recycled after its subtree is walked, even when the walk
            // throws. The root passed to detect is not recycled here.
            try {
                collect(child, candidates, depth + 1, nodeCount);
            } finally {
                child.recycle();
            }
        }
    }

    private static void addCandidate(List<String> candidates, CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String text = value.toString().trim();
        // Only trimmed text of 4 to 220 characters is kept; for example "a.co" (4 characters)
        // passes.
        if (text.length() < 4 || text.length() > 220) {
            return;
        }
        candidates.add(text);
    }

    private static String cleanCandidate(String value) {
        return value.trim()
                .toLowerCase(Locale.US)
                .replace("https://", "")
                .replace("http://", "")
                .replace("www.", "");
    }

    /**
     * These are substring tests, so ".co" also matches anything containing ".com", and
     * "youtube.com/watch" passes through ".com". Any space rejects the candidate first.
     */
    private static boolean looksLikeUrl(String value) {
        if (value.contains(" ")) {
            return false;
        }
        return value.contains(".com")
                || value.contains(".net")
                || value.contains(".org")
                || value.contains(".in")
                || value.contains(".co")
                || value.contains(".watch");
    }

    static final class Detection {
        final boolean detected;
        final String url;

        Detection(boolean detected, String url) {
            this.detected = detected;
            this.url = url;
        }

        static Detection none() {
            return new Detection(false, "");
        }
    }
}
