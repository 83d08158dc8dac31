/*
 * Decides whether a supported app's current screen shows short-form video by flattening its
 * accessibility tree into lowercase text corpora and searching them for keywords. detect fills a
 * Snapshot through collect, then dispatches by package to one rule per app; Moj and TikTok are
 * reported for every screen of those apps. Matching is plain substring search, so a needle also
 * matches longer words that contain it. The caller owns the root it passes in, and collect
 * recycles only the children it fetches.
 */
package com.pribezo.noscroll;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

final class ShortFormDetector {
    static final String PACKAGE_YOUTUBE = "com.google.android.youtube";
    static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    static final String PACKAGE_INSTAGRAM_LITE = "com.instagram.lite";
    static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    static final String PACKAGE_FACEBOOK_LITE = "com.facebook.lite";
    static final String PACKAGE_MOJ = "in.mohalla.video";
    static final String PACKAGE_TIKTOK = "com.zhiliaoapp.musically";
    static final String PACKAGE_TIKTOK_ALL = "com.ss.android.ugc.trill";

    /**
     * Bounds the traversal on large screens: at most 450 nodes, at depths 0 to 22. Nodes beyond
     * either bound add nothing to the snapshot.
     */
    private static final int MAX_NODES = 450;
    private static final int MAX_DEPTH = 22;

    private ShortFormDetector() {
    }

    /**
     * Must list the same packages that the service registers for and that detect dispatches on;
     * any other name, including null, gives false.
     */
    static boolean isTargetPackage(String packageName) {
        return PACKAGE_YOUTUBE.equals(packageName)
                || PACKAGE_INSTAGRAM.equals(packageName)
                || PACKAGE_INSTAGRAM_LITE.equals(packageName)
                || PACKAGE_FACEBOOK.equals(packageName)
                || PACKAGE_FACEBOOK_LITE.equals(packageName)
                || PACKAGE_MOJ.equals(packageName)
                || PACKAGE_TIKTOK.equals(packageName)
                || PACKAGE_TIKTOK_ALL.equals(packageName);
    }

    /**
     * A null root or package gives a non-detection without walking the tree. The snapshot is built
     * for every package, including those whose rule never reads it.
     */
    static Detection detect(String packageName, AccessibilityNodeInfo root) {
        if (root == null || packageName == null) {
            return Detection.none();
        }

        Snapshot snapshot = new Snapshot();
        collect(root, snapshot, 0);

        if (PACKAGE_YOUTUBE.equals(packageName)) {
            return detectYouTube(snapshot);
        }
        if (PACKAGE_INSTAGRAM.equals(packageName) || PACKAGE_INSTAGRAM_LITE.equals(packageName)) {
            return detectInstagram(snapshot);
        }
        if (PACKAGE_FACEBOOK.equals(packageName) || PACKAGE_FACEBOOK_LITE.equals(packageName)) {
            return detectFacebook(snapshot);
        }
        if (PACKAGE_MOJ.equals(packageName)) {
            return detectMoj(snapshot);
        }
        if (PACKAGE_TIKTOK.equals(packageName) || PACKAGE_TIKTOK_ALL.equals(packageName)) {
            return detectTikTok(snapshot);
        }
        return Detection.none();
    }

    /**
     * Every screen of the app counts, whatever the snapshot holds.
     */
    private static Detection detectTikTok(Snapshot snapshot) {
        return new Detection(true, "TikTok", "TikTok app is opened.");
    }

    private static Detection detectMoj(Snapshot snapshot) {
        return new Detection(true, "Moj Short Videos", "Moj app is opened.");
    }

    /**
     * Any one of these is enough: a Shorts player or reel resource ID, a selected node reading
     * 'shorts', 'shorts' text with 'remix', or 'shorts' text with a short or reel resource and at
     * least two player actions. Actions are counted per distinct needle found, so a lone 'dislike'
     * label counts twice, once as 'dislike' and once as 'like'.
     */
    private static Detection detectYouTube(Snapshot snapshot) {
        boolean shortsSelected = contains(snapshot.selectedCorpus, "shorts");
        boolean hasShortsText = contains(snapshot.corpus, "shorts");
        boolean hasShortsResource = containsAny(snapshot.resourceCorpus,
                "shorts_player", "shorts_fragment", "reel_player", "reel_recycler");
        boolean hasShortResource = containsAny(snapshot.resourceCorpus, "short", "reel");
        boolean hasRemix = contains(snapshot.corpus, "remix");
        int playerActionCount = countSignals(snapshot.corpus,
                "like", "dislike", "comments", "comment", "share", "subscribe", "more options");

        if (hasShortsResource || shortsSelected || (hasShortsText && hasRemix)
                || (hasShortsText && hasShortResource && playerActionCount >= 2)) {
            return new Detection(true, "YouTube Shorts", "Detected YouTube Shorts controls.");
        }
        return Detection.none();
    }

    /**
     * A reels resource ID or a selected 'reels' tab decides on its own. Reel text also needs
     * either an audio label or three distinct action words, such as like, comment and share.
     */
    private static Detection detectInstagram(Snapshot snapshot) {
        boolean reelsSelected = contains(snapshot.selectedCorpus, "reels");
        boolean hasReelText = containsAny(snapshot.corpus, "reels", "reel");
        boolean hasReelsResource = containsAny(snapshot.resourceCorpus, "clips", "reels", "reel_viewer", "clips_viewer");
        boolean hasAudio = containsAny(snapshot.corpus, "original audio", "audio", "use audio");
        int reelActionCount = countSignals(snapshot.corpus, "like", "comment", "send", "share", "follow", "more");

        if (hasReelsResource || reelsSelected || (hasReelText && hasAudio)
                || (hasReelText && reelActionCount >= 3)) {
            return new Detection(true, "Instagram Reels", "Detected Instagram Reels controls.");
        }
        return Detection.none();
    }

    /**
     * Unlike Instagram, a reels resource ID is not enough here unless reel text is also present;
     * the same holds for two action words. A selected 'reels' node decides on its own.
     */
    private static Detection detectFacebook(Snapshot snapshot) {
        boolean reelsSelected = contains(snapshot.selectedCorpus, "reels");
        boolean hasReelText = containsAny(snapshot.corpus, "reels", "reel");
        boolean hasReelsResource = containsAny(snapshot.resourceCorpus, "reels", "reel", "video_home", "watch_feed");
        int reelActionCount = countSignals(snapshot.corpus, "like", "comment", "share", "send", "follow");

        if (reelsSelected || (hasReelText && reelActionCount >= 2) || (hasReelText && hasReelsResource)) {
            return new Detection(true, "Facebook Reels", "Detected Facebook Reels controls.");
        }
        return Detection.none();
    }

    /**
     * Pre-order walk that fills the snapshot. Text and description go into the general corpus, and
     * also into selectedCorpus when the node is selected, which is how a highlighted tab is told
     * apart from one that is merely on screen.
     */
    private static void collect(AccessibilityNodeInfo node, Snapshot snapshot, int depth) {
        if (node == null || depth > MAX_DEPTH || snapshot.nodeCount >= MAX_NODES) {
            return;
        }
        snapshot.nodeCount++;

        append(snapshot.corpus, node.getText());
        append(snapshot.corpus, node.getContentDescription());
        append(snapshot.classCorpus, node.getClassName());
        append(snapshot.resourceCorpus, node.getViewIdResourceName());

        if (node.isSelected()) {
            append(snapshot.selectedCorpus, node.getText());
            append(snapshot.selectedCorpus, node.getContentDescription());
        }

        int count = node.getChildCount();
        // Checking the cap here ends the loop, and with it further getChild calls, once 450 nodes
        // have been counted.
        for (int i = 0; i < count && snapshot.nodeCount < MAX_NODES; i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            try {
                collect(child, snapshot, depth + 1);
            } finally {
                child.recycle();
            }
        }
    }

    /**
     * Each value is trimmed, lowercased and prefixed with a space, so 'Original Audio' followed by
     * 'Reels' builds ' original audio reels'. Null and blank values add nothing.
     */
    private static void append(StringBuilder builder, CharSequence value) {
        if (value == null) {
            return;
        }
        String cleaned = value.toString().trim().toLowerCase(Locale.US);
        if (cleaned.isEmpty()) {
            return;
        }
        builder.append(' ').append(cleaned);
    }

    private static boolean contains(StringBuilder value, String needle) {
        return value.indexOf(needle) >= 0;
    }

    private static boolean containsAny(StringBuilder value, String... needles) {
        for (String needle : needles) {
            if (contains(value, needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many distinct needles occur, not how often each appears, so the result never
     * exceeds the number of needles.
     */
    private static int countSignals(StringBuilder value, String... needles) {
        int count = 0;
        for (String needle : needles) {
            if (contains(value, needle)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Result of detect; sourceName is the label the service records for a block.
     */
    static final class Detection {
        final boolean detected;
        final String sourceName;
        final String reason;

        Detection(boolean detected, String sourceName, String reason) {
            this.detected = detected;
            this.sourceName = sourceName;
            this.reason = reason;
        }

        /**
         * Non-detection with empty names.
         */
        static Detection none() {
            return new Detection(false, "", "");
        }
    }

    /**
     * Accumulator for a single detect call. Each builder is a space-separated corpus, and
     * nodeCount enforces MAX_NODES across the whole recursion.
     */
    private static final class Snapshot {
        final StringBuilder corpus = new StringBuilder();
        final StringBuilder selectedCorpus = new StringBuilder();
        final StringBuilder resourceCorpus = new StringBuilder();
        final StringBuilder classCorpus = new StringBuilder();
        int nodeCount = 0;
    }
}
