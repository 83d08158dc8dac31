package com.pribezo.noscroll;

import android.content.Context;

/**
 * Matches a browser URL, as BrowserUrlDetector cleans it, against the short-form pages of the
 * platforms the app blocks. A platform whose per-app toggle is off is skipped.
 */
final class WebsiteRules {
    /**
     * Each row is a pattern and the toggle that guards it. Rules are tried in order, and the first
     * pattern contained in the URL wins.
     */
    private static final String[][] RULES = new String[][]{
            {"youtube.com/shorts", "pref_block_youtube"},
            {"instagram.com/reel", "pref_block_instagram"},
            {"facebook.com/reel", "pref_block_facebook"},
            {"fb.watch", "pref_block_facebook"},
            {"tiktok.com", "pref_block_tiktok"},
            {"mojapp.in", "pref_block_moj"}
    };

    private WebsiteRules() {
    }

    static Match findMatch(Context context, String url) {
        for (String[] rule : RULES) {
            // This is a substring test, not a host test: "m.youtube.com/shorts/abc" matches
            // "youtube.com/shorts". A toggled-off platform falls through to later rules, so
            // another platform's pattern can still match.
            if (url.contains(rule[0]) && ModeStore.prefs(context).getBoolean(rule[1], true)) {
                return new Match(true, rule[0]);
            }
        }
        return Match.none();
    }

    static final class Match {
        final boolean matched;
        final String pattern;

        Match(boolean matched, String pattern) {
            this.matched = matched;
            this.pattern = pattern;
        }

        static Match none() {
            // No match carries an empty pattern rather than null.
            return new Match(false, "");
        }
    }
}
