/*
 * Keeps the blocker's whole state in one private SharedPreferences file and decides, for each
 * request, whether short-form content is blocked or allowed. decideForBlockedContent checks in a
 * fixed order: an active Ascend focus session, the manual protection switch, a timed break, then
 * the base mode. In the base mode, One Reel and Curious each run an allowance window and then a
 * cooldown whose length comes from the stored cooldown minutes. Allowed decisions add to a sampled
 * scroll-time total and blocks add to per-day counters. checkAndResetStats rolls these over at
 * each new day and week before the stats are read or written. Expired breaks and focus sessions
 * are cleaned up lazily whenever their checks run.
 */
package com.pribezo.noscroll;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Only static members; the private constructor stops instances. Every write goes through apply(),
 * which updates the in-memory preferences at once and writes to disk later, so a read right after
 * a write in the same process already sees the new value.
 */
final class ModeStore {
    /**
     * These strings are the only values stored under the base mode key; any other stored text
     * reads back as Curious.
     */
    static final String MODE_FULL_BLOCK = "full_block";
    static final String MODE_ONE_REEL = "one_reel";
    static final String MODE_CURIOUS = "curious";

    /**
     * Curious gets 5 × 60000 = 300000 ms and One Reel gets 75000 ms of wall-clock time, counted
     * from the first allowed request.
     */
    static final long MINUTE_MILLIS = 60L * 1000L;
    static final long CURIOUS_ALLOWANCE_MILLIS = 5L * MINUTE_MILLIS;
    static final long ONE_REEL_ALLOWANCE_MILLIS = 75L * 1000L;

    private static final String PREFS_NAME = "no_scroll_settings";
    private static final String KEY_BASE_MODE = "base_mode";
    private static final String KEY_COOLDOWN_MINUTES = "cooldown_minutes";
    private static final String KEY_BREAK_MINUTES = "break_minutes";
    private static final String KEY_BREAK_UNTIL = "break_until";
    private static final String KEY_PRE_BREAK_MODE = "pre_break_mode";
    private static final String KEY_MANUAL_PROTECTION_ENABLED = "manual_protection_enabled";
    private static final String KEY_ASCEND_FOCUS_UNTIL = "ascend_focus_until";
    private static final String KEY_ASCEND_FOCUS_SESSION = "ascend_focus_session";
    private static final String KEY_ASCEND_FOCUS_UPDATED_AT = "ascend_focus_updated_at";
    private static final String KEY_ASCEND_PREVIOUS_MODE = "ascend_previous_mode";
    private static final String KEY_ASCEND_PREVIOUS_MANUAL_ENABLED = "ascend_previous_manual_enabled";
    private static final String KEY_ASCEND_PREVIOUS_BREAK_UNTIL = "ascend_previous_break_until";
    private static final String KEY_ASCEND_PREVIOUS_PRE_BREAK_MODE = "ascend_previous_pre_break_mode";

    /**
     * *_STARTED_AT marks the start of an open allowance window and *_COOLDOWN_UNTIL / *_USED_UNTIL
     * marks the end of the cooldown that follows it. LAST_ALLOWED_SAMPLE_AT is the time of the
     * previous allowed decision, used to build up scroll time.
     */
    private static final String KEY_CURIOUS_STARTED_AT = "curious_started_at";
    private static final String KEY_CURIOUS_COOLDOWN_UNTIL = "curious_cooldown_until";
    private static final String KEY_ONE_REEL_STARTED_AT = "one_reel_started_at";
    private static final String KEY_ONE_REEL_USED_UNTIL = "one_reel_used_until";
    private static final String KEY_LAST_ALLOWED_SAMPLE_AT = "last_allowed_sample_at";

    private static final String KEY_SESSION_COUNT = "session_count";
    private static final String KEY_BLOCK_COUNT = "block_count";
    private static final String KEY_SCROLL_TOTAL_MILLIS = "scroll_total_millis";
    private static final String KEY_LAST_BLOCK_AT = "last_block_at";
    private static final String KEY_LAST_BLOCK_SOURCE = "last_block_source";
    private static final String KEY_LAST_BLOCK_REASON = "last_block_reason";

    private ModeStore() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to Full Block when nothing is stored. Any unrecognised value falls through to
     * Curious, so callers only ever see the three constants.
     */
    static String getBaseMode(Context context) {
        String mode = prefs(context).getString(KEY_BASE_MODE, MODE_FULL_BLOCK);
        if (MODE_FULL_BLOCK.equals(mode)) {
            return MODE_FULL_BLOCK;
        }
        if (MODE_ONE_REEL.equals(mode)) {
            return MODE_ONE_REEL;
        }
        return MODE_CURIOUS;
    }

    /**
     * Normalises the value the same way cleanMode does, so null or unknown input is stored as
     * Curious.
     */
    static void setBaseMode(Context context, String mode) {
        String cleanMode;
        if (MODE_FULL_BLOCK.equals(mode)) {
            cleanMode = MODE_FULL_BLOCK;
        } else if (MODE_ONE_REEL.equals(mode)) {
            cleanMode = MODE_ONE_REEL;
        } else {
            cleanMode = MODE_CURIOUS;
        }
        prefs(context).edit().putString(KEY_BASE_MODE, cleanMode).apply();
    }

    /**
     * Defaults to 60 and is kept in 5..240 on both read and write, so a stored 300 reads back as
     * 240.
     */
    static int getCooldownMinutes(Context context) {
        int value = prefs(context).getInt(KEY_COOLDOWN_MINUTES, 60);
        return clamp(value, 5, 240);
    }

    static void setCooldownMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_COOLDOWN_MINUTES, clamp(minutes, 5, 240)).apply();
    }

    /**
     * Break length defaults to 5 and is kept in 5..10 minutes.
     */
    static int getBreakMinutes(Context context) {
        int value = prefs(context).getInt(KEY_BREAK_MINUTES, 5);
        return clamp(value, 5, 10);
    }

    static void setBreakMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_BREAK_MINUTES, clamp(minutes, 5, 10)).apply();
    }

    /**
     * Leaves the base mode unchanged and saves it so endBreak can put it back. A request for 3
     * minutes is clamped to 5, giving an end of now + 300000 ms.
     */
    static void startBreak(Context context, int requestedMinutes) {
        long now = System.currentTimeMillis();
        int minutes = clamp(requestedMinutes, 5, 10);
        prefs(context).edit()
                .putString(KEY_PRE_BREAK_MODE, getBaseMode(context))
                .putLong(KEY_BREAK_UNTIL, now + (minutes * MINUTE_MILLIS))
                .apply();
    }

    /**
     * Restores the saved pre-break mode, falling back to the current mode when none was saved, and
     * removes both break keys in one edit.
     */
    static void endBreak(Context context) {
        SharedPreferences prefs = prefs(context);
        String mode = prefs.getString(KEY_PRE_BREAK_MODE, getBaseMode(context));
        prefs.edit()
                .putString(KEY_BASE_MODE, cleanMode(mode))
                .remove(KEY_BREAK_UNTIL)
                .remove(KEY_PRE_BREAK_MODE)
                .apply();
    }

    /**
     * Has a side effect: the first check at or after the stored end time (until == now counts as
     * ended) calls endBreak. A stored 0 means no break.
     */
    static boolean isBreakActive(Context context, long now) {
        long until = prefs(context).getLong(KEY_BREAK_UNTIL, 0L);
        if (until > now) {
            return true;
        }
        if (until > 0L) {
            endBreak(context);
        }
        return false;
    }

    static long getBreakUntil(Context context) {
        return prefs(context).getLong(KEY_BREAK_UNTIL, 0L);
    }

    /**
     * Off by default; while it is off and no focus session runs, decideForBlockedContent allows
     * everything.
     */
    static boolean isManualProtectionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MANUAL_PROTECTION_ENABLED, false);
    }

    static void setManualProtectionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MANUAL_PROTECTION_ENABLED, enabled).apply();
    }

    /**
     * Rejects an end time at or before now. Otherwise the end is capped at 4 hours ahead, so a
     * request for now + 5 h stores now + 14400000 ms. The call forces Full Block, cancels any
     * break, and stores a null token as empty.
     */
    static boolean startAscendFocus(Context context, long endsAt, String token) {
        long now = System.currentTimeMillis();
        if (endsAt <= now) {
            return false;
        }

        long cappedEndsAt = Math.min(endsAt, now + (4L * 60L * MINUTE_MILLIS));
        SharedPreferences prefs = prefs(context);
        // This has to be read before the editor runs. A second start during an active session only
        // extends the end time and keeps the snapshot from the first start, so a later stop
        // restores the state from before the focus began. A session that has run out is cleaned up
        // here first, so the new snapshot holds the state from before that one.
        boolean alreadyActive = isAscendFocusActive(context, now);
        // All changes from this call, including the snapshot below, go out together in the single
        // apply at the end.
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_ASCEND_FOCUS_UNTIL, cappedEndsAt)
                .putString(KEY_ASCEND_FOCUS_SESSION, token == null ? "" : token)
                .putLong(KEY_ASCEND_FOCUS_UPDATED_AT, now)
                .putString(KEY_BASE_MODE, MODE_FULL_BLOCK)
                .remove(KEY_BREAK_UNTIL)
                .remove(KEY_PRE_BREAK_MODE);

        if (!alreadyActive) {
            // Read from prefs, not the editor, so it still sees the break that this editor is
            // about to remove.
            long existingBreakUntil = prefs.getLong(KEY_BREAK_UNTIL, 0L);
            editor.putBoolean(KEY_ASCEND_PREVIOUS_MANUAL_ENABLED, isManualProtectionEnabled(context));
            editor.putString(KEY_ASCEND_PREVIOUS_MODE, getBaseMode(context));
            // Only a break still running is saved for later restore. Otherwise stale snapshot keys
            // from an earlier session are removed.
            if (existingBreakUntil > now) {
                editor.putLong(KEY_ASCEND_PREVIOUS_BREAK_UNTIL, existingBreakUntil);
                editor.putString(KEY_ASCEND_PREVIOUS_PRE_BREAK_MODE, prefs.getString(KEY_PRE_BREAK_MODE, getBaseMode(context)));
            } else {
                editor.remove(KEY_ASCEND_PREVIOUS_BREAK_UNTIL);
                editor.remove(KEY_ASCEND_PREVIOUS_PRE_BREAK_MODE);
            }
        }

        editor.apply();
        return true;
    }

    /**
     * With an empty token, only a session that also has an empty token can be stopped. A non-empty
     * token must match the active one exactly. When it succeeds and a session was stored, the
     * saved pre-focus state is restored.
     */
    static boolean stopAscendFocus(Context context, String token) {
        // A missing stored token reads as empty, which matches only an empty or null token passed
        // in.
        SharedPreferences prefs = prefs(context);
        String activeToken = prefs.getString(KEY_ASCEND_FOCUS_SESSION, "");
        String cleanToken = token == null ? "" : token;
        if (cleanToken.isEmpty() && !activeToken.isEmpty()) {
            return false;
        }
        if (!cleanToken.isEmpty() && !cleanToken.equals(activeToken)) {
            return false;
        }
        // The previous state is restored only when an end time is stored. With no session, the
        // call still removes leftover snapshot keys and returns true.
        clearAscendFocus(prefs, prefs.getLong(KEY_ASCEND_FOCUS_UNTIL, 0L) > 0L);
        return true;
    }

    /**
     * The first check after the end time calls clearAscendFocus with restore on, so the pre-focus
     * mode, manual switch and any unexpired break come back without an explicit stop.
     */
    static boolean isAscendFocusActive(Context context, long now) {
        long focusUntil = prefs(context).getLong(KEY_ASCEND_FOCUS_UNTIL, 0L);
        if (focusUntil > now) {
            return true;
        }
        if (focusUntil > 0L) {
            clearAscendFocus(prefs(context), true);
        }
        return false;
    }

    /**
     * A focus session protects regardless of the manual switch or a break. Short-circuiting skips
     * the break check, and its cleanup, while focus is active.
     */
    static boolean isProtectionActive(Context context, long now) {
        return isAscendFocusActive(context, now)
                || (isManualProtectionEnabled(context) && !isBreakActive(context, now));
    }

    /**
     * Same as isProtectionActive but ignores focus sessions; an expired break is still ended as a
     * side effect.
     */
    static boolean isManualProtectionActive(Context context, long now) {
        return isManualProtectionEnabled(context) && !isBreakActive(context, now);
    }

    static long getAscendFocusUntil(Context context) {
        return prefs(context).getLong(KEY_ASCEND_FOCUS_UNTIL, 0L);
    }

    /**
     * Always removes the session keys and the snapshot keys. With restorePrevious, the snapshot is
     * written back first, using manual off and Full Block as defaults when the keys are absent.
     */
    private static void clearAscendFocus(SharedPreferences prefs, boolean restorePrevious) {
        SharedPreferences.Editor editor = prefs.edit()
                .remove(KEY_ASCEND_FOCUS_UNTIL)
                .remove(KEY_ASCEND_FOCUS_SESSION)
                .remove(KEY_ASCEND_FOCUS_UPDATED_AT);

        if (restorePrevious) {
            // The saved break end is compared with the current time, so a break that would have
            // ended during the focus session is not restored.
            long now = System.currentTimeMillis();
            boolean manualEnabled = prefs.getBoolean(KEY_ASCEND_PREVIOUS_MANUAL_ENABLED, false);
            String previousMode = prefs.getString(KEY_ASCEND_PREVIOUS_MODE, MODE_FULL_BLOCK);
            long previousBreakUntil = prefs.getLong(KEY_ASCEND_PREVIOUS_BREAK_UNTIL, 0L);
            // Defaults to the previous mode when no pre-break mode was saved.
            String preBreakMode = prefs.getString(KEY_ASCEND_PREVIOUS_PRE_BREAK_MODE, previousMode);

            editor.putBoolean(KEY_MANUAL_PROTECTION_ENABLED, manualEnabled);
            editor.putString(KEY_BASE_MODE, cleanMode(previousMode));
            if (previousBreakUntil > now) {
                editor.putLong(KEY_BREAK_UNTIL, previousBreakUntil);
                editor.putString(KEY_PRE_BREAK_MODE, cleanMode(preBreakMode));
            } else {
                editor.remove(KEY_BREAK_UNTIL);
                editor.remove(KEY_PRE_BREAK_MODE);
            }
        }

        editor.remove(KEY_ASCEND_PREVIOUS_MODE)
                .remove(KEY_ASCEND_PREVIOUS_MANUAL_ENABLED)
                .remove(KEY_ASCEND_PREVIOUS_BREAK_UNTIL)
                .remove(KEY_ASCEND_PREVIOUS_PRE_BREAK_MODE)
                .apply();
    }

    static long getCuriousCooldownUntil(Context context) {
        return prefs(context).getLong(KEY_CURIOUS_COOLDOWN_UNTIL, 0L);
    }

    static long getCuriousStartedAt(Context context) {
        return prefs(context).getLong(KEY_CURIOUS_STARTED_AT, 0L);
    }

    /**
     * Allowed decisions call recordAllowedSample and blocked ones call clearAllowedSample, so the
     * gap across a block is never counted as scrolling. The manual-off branch clears instead of
     * recording, so time with protection off is not counted.
     */
    static Decision decideForBlockedContent(Context context, long now) {
        checkAndResetStats(context);
        SharedPreferences prefs = prefs(context);

        // Focus is checked first, so it blocks even when manual protection is off or a break is
        // running.
        if (isAscendFocusActive(context, now)) {
            clearAllowedSample(context);
            return Decision.block("Ascend Study Block is active until " + formatTime(getAscendFocusUntil(context)) + ".");
        }

        if (!isManualProtectionEnabled(context)) {
            clearAllowedSample(context);
            return Decision.allow("Detox is ready.");
        }

        // A break allows content but still counts scroll time.
        if (isBreakActive(context, now)) {
            recordAllowedSample(context, now);
            return Decision.allow("Break mode is active.");
        }

        String mode = getBaseMode(context);
        if (MODE_FULL_BLOCK.equals(mode)) {
            clearAllowedSample(context);
            return Decision.block("Full Block is on.");
        }

        if (MODE_ONE_REEL.equals(mode)) {
            return decideOneReel(context, prefs, now);
        }

        // An expired cooldown removes both Curious keys, so the next request opens a fresh window.
        long curiousCooldownUntil = prefs.getLong(KEY_CURIOUS_COOLDOWN_UNTIL, 0L);
        if (curiousCooldownUntil > now) {
            clearAllowedSample(context);
            return Decision.block("Curious cooldown is active until " + formatTime(curiousCooldownUntil) + ".");
        }
        if (curiousCooldownUntil > 0L) {
            prefs.edit().remove(KEY_CURIOUS_COOLDOWN_UNTIL).remove(KEY_CURIOUS_STARTED_AT).apply();
        }

        // The first allowed request opens the window and adds one to the session count.
        long startedAt = prefs.getLong(KEY_CURIOUS_STARTED_AT, 0L);
        if (startedAt <= 0L) {
            prefs.edit()
                    .putLong(KEY_CURIOUS_STARTED_AT, now)
                    .putInt(KEY_SESSION_COUNT, prefs.getInt(KEY_SESSION_COUNT, 0) + 1)
                    .apply();
            recordAllowedSample(context, now);
            return Decision.allow("Curious mode started a 5 minute window.");
        }

        // If the window started 120000 ms ago, 120000 < 300000, so content is allowed and the
        // message shows "3m 00s" left.
        long elapsed = now - startedAt;
        if (elapsed < CURIOUS_ALLOWANCE_MILLIS) {
            recordAllowedSample(context, now);
            return Decision.allow("Curious mode has " + formatShortDuration(CURIOUS_ALLOWANCE_MILLIS - elapsed) + " left.");
        }

        // The window is spent: the start is removed and the cooldown begins now. With the default
        // 60 minutes, the cooldown ends at now + 3600000 ms.
        long cooldownUntil = now + (getCooldownMinutes(context) * MINUTE_MILLIS);
        prefs.edit()
                .remove(KEY_CURIOUS_STARTED_AT)
                .putLong(KEY_CURIOUS_COOLDOWN_UNTIL, cooldownUntil)
                .apply();
        clearAllowedSample(context);
        return Decision.block("Your 5 minute Curious window is over. Cooldown ends at " + formatTime(cooldownUntil) + ".");
    }

    /**
     * Short-form requests go through exactly the same rules as other blocked content.
     */
    static Decision decideForShortForm(Context context, long now) {
        return decideForBlockedContent(context, now);
    }

    /**
     * Mirrors the Curious flow with a 75000 ms allowance and separate keys. Thirty seconds in,
     * 45000 ms are left and the message shows "45s".
     */
    private static Decision decideOneReel(Context context, SharedPreferences prefs, long now) {
        long usedUntil = prefs.getLong(KEY_ONE_REEL_USED_UNTIL, 0L);
        if (usedUntil > now) {
            clearAllowedSample(context);
            return Decision.block("One Reel was used. Cooldown ends at " + formatTime(usedUntil) + ".");
        }
        if (usedUntil > 0L) {
            prefs.edit().remove(KEY_ONE_REEL_USED_UNTIL).remove(KEY_ONE_REEL_STARTED_AT).apply();
        }

        long startedAt = prefs.getLong(KEY_ONE_REEL_STARTED_AT, 0L);
        if (startedAt <= 0L) {
            prefs.edit()
                    .putLong(KEY_ONE_REEL_STARTED_AT, now)
                    .putInt(KEY_SESSION_COUNT, prefs.getInt(KEY_SESSION_COUNT, 0) + 1)
                    .apply();
            recordAllowedSample(context, now);
            return Decision.allow("One Reel mode started.");
        }

        long elapsed = now - startedAt;
        if (elapsed < ONE_REEL_ALLOWANCE_MILLIS) {
            recordAllowedSample(context, now);
            return Decision.allow("One Reel mode has " + formatShortDuration(ONE_REEL_ALLOWANCE_MILLIS - elapsed) + " left.");
        }

        long cooldownUntil = now + (getCooldownMinutes(context) * MINUTE_MILLIS);
        prefs.edit()
                .remove(KEY_ONE_REEL_STARTED_AT)
                .putLong(KEY_ONE_REEL_USED_UNTIL, cooldownUntil)
                .apply();
        clearAllowedSample(context);
        return Decision.block("One Reel is done. Cooldown ends at " + formatTime(cooldownUntil) + ".");
    }

    /**
     * A block within 600000 ms of the previous block counts as repeated; otherwise it counts as
     * distinct. The gap is measured from the last block, so blocks at 0, 4 and 15 minutes count as
     * distinct, repeated, distinct.
     */
    static void recordBlock(Context context, String source, String reason, long now) {
        checkAndResetStats(context);
        SharedPreferences prefs = prefs(context);
        
        long lastBlockAt = prefs.getLong(KEY_LAST_BLOCK_AT, 0L);
        int distinct = prefs.getInt("distinct_block_sessions", 0);
        int repeated = prefs.getInt("repeated_blocks", 0);
        
        // A stored 0 means no block has been recorded since install, so this block starts a
        // distinct session.
        if (lastBlockAt == 0L || (now - lastBlockAt) >= 600000L) {
            distinct++; // First block of a distinct session
        } else {
            repeated++; // Repeated block within 10 minutes
        }
        
        // Picks the first matching substring in this fixed order and falls back to the websites
        // counter. source must be non-null because contains is called on it.
        String countKey = "block_count_websites";
        if (source.contains("YouTube")) countKey = "block_count_youtube";
        else if (source.contains("Instagram")) countKey = "block_count_instagram";
        else if (source.contains("Moj")) countKey = "block_count_moj";
        else if (source.contains("Facebook")) countKey = "block_count_facebook";
        else if (source.contains("TikTok")) countKey = "block_count_tiktok";

        // Removing the sample anchor means scroll time after a block starts a fresh run.
        prefs.edit()
                .putInt(KEY_BLOCK_COUNT, prefs.getInt(KEY_BLOCK_COUNT, 0) + 1)
                .putInt(countKey, prefs.getInt(countKey, 0) + 1)
                .putLong(KEY_LAST_BLOCK_AT, now)
                .putString(KEY_LAST_BLOCK_SOURCE, source)
                .putString(KEY_LAST_BLOCK_REASON, reason)
                .remove(KEY_LAST_ALLOWED_SAMPLE_AT)
                .putInt("distinct_block_sessions", distinct)
                .putInt("repeated_blocks", repeated)
                .apply();
    }

    static int getSessionCount(Context context) {
        checkAndResetStats(context);
        return prefs(context).getInt(KEY_SESSION_COUNT, 0);
    }

    static int getBlockCount(Context context) {
        checkAndResetStats(context);
        return prefs(context).getInt(KEY_BLOCK_COUNT, 0);
    }

    static long getScrollTotalMillis(Context context) {
        checkAndResetStats(context);
        return prefs(context).getLong(KEY_SCROLL_TOTAL_MILLIS, 0L);
    }

    /**
     * Each distinct block is worth 15 minutes and each repeated block 2, minus whole minutes
     * scrolled, with a floor of 0. For example, 3 distinct, 4 repeated and 7.5 minutes scrolled
     * give 45 + 8 − 7 = 46.
     */
    static long getTimeSavedMinutes(Context context) {
        checkAndResetStats(context);
        SharedPreferences prefs = prefs(context);
        int distinct = prefs.getInt("distinct_block_sessions", 0);
        int repeated = prefs.getInt("repeated_blocks", 0);
        long scrolledMins = prefs.getLong(KEY_SCROLL_TOTAL_MILLIS, 0L) / MINUTE_MILLIS;
        return Math.max(0L, (distinct * 15L) + (repeated * 2L) - scrolledMins);
    }

    /**
     * Set only by checkAndResetStats when the week changes.
     */
    static long getLastWeekSavedMinutes(Context context) {
        checkAndResetStats(context);
        return prefs(context).getLong("last_week_saved_minutes", 0L);
    }

    /**
     * dow uses Calendar.DAY_OF_WEEK values (SUNDAY through SATURDAY). Today returns the live
     * figure. Other days return what day rollover stored, or 0 for days not yet reached this week.
     */
    static long getSavedTimeForDayOfWeek(Context context, int dow) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.DAY_OF_WEEK) == dow) {
            return getTimeSavedMinutes(context);
        }
        return prefs(context).getLong("saved_time_dow_" + dow, 0L);
    }

    /**
     * Compares today's calendar fields with the stored ones; a stored weekday of -1 means the
     * stats have never been stamped. A change of year also counts as a new day and a new week.
     * Week numbers come from Calendar.getInstance(), so they follow the default locale.
     */
    private static void checkAndResetStats(Context context) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int year = cal.get(Calendar.YEAR);
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        
        SharedPreferences prefs = prefs(context);
        int lastDay = prefs.getInt("last_saved_day_of_year", -1);
        int lastYear = prefs.getInt("last_saved_year", -1);
        int lastWeek = prefs.getInt("last_saved_week_of_year", -1);
        int lastDow = prefs.getInt("last_saved_day_of_week", -1);

        SharedPreferences.Editor edit = prefs.edit();
        boolean changed = false;

        boolean newWeek = (lastWeek != weekOfYear) || (lastYear != year);
        boolean newDay = (lastDay != dayOfYear) || (lastYear != year);

        long pendingSavedToday = 0L;
        // Computes the finishing day's saved minutes from counters that have not yet been reset,
        // using the same formula as getTimeSavedMinutes. This is skipped on the first run.
        if (newDay && lastDow != -1) {
            int d = prefs.getInt("distinct_block_sessions", 0);
            int r = prefs.getInt("repeated_blocks", 0);
            long m = prefs.getLong(KEY_SCROLL_TOTAL_MILLIS, 0L) / MINUTE_MILLIS;
            pendingSavedToday = Math.max(0L, (d * 15L) + (r * 2L) - m);
        }

        // The weekly total is the stored day slots plus the finishing day. The day slots are then
        // cleared and the session count is reset, so sessions count per week while blocks count
        // per day.
        if (newWeek) {
            long weekSaved = 0L;
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                weekSaved += prefs.getLong("saved_time_dow_" + i, 0L);
            }
            if (lastDow != -1) {
                weekSaved += pendingSavedToday;
            }
            edit.putLong("last_week_saved_minutes", Math.max(0L, weekSaved));
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                edit.remove("saved_time_dow_" + i);
            }
            edit.putInt(KEY_SESSION_COUNT, 0);
            edit.putInt("last_saved_week_of_year", weekOfYear);
            edit.putInt("last_saved_year", year);
            changed = true;
        }
        
        // The finishing day's value goes into its weekday slot only if the week did not also roll
        // over, because in that case it is already in last week's total.
        if (newDay) {
            if (lastDow != -1) {
                if (!newWeek) {
                    edit.putLong("saved_time_dow_" + lastDow, pendingSavedToday);
                }
            }
            edit.putInt(KEY_BLOCK_COUNT, 0);
            edit.putInt("block_count_youtube", 0);
            edit.putInt("block_count_instagram", 0);
            edit.putInt("block_count_moj", 0);
            edit.putInt("block_count_facebook", 0);
            edit.putInt("block_count_tiktok", 0);
            edit.putInt("block_count_websites", 0);
            edit.putLong(KEY_SCROLL_TOTAL_MILLIS, 0L);
            edit.putInt("distinct_block_sessions", 0);
            edit.putInt("repeated_blocks", 0);
            edit.putInt("last_saved_day_of_year", dayOfYear);
            edit.putInt("last_saved_day_of_week", dow);
            edit.putInt("last_saved_year", year);
            changed = true;
        } else if (lastDow == -1) {
            edit.putInt("last_saved_day_of_week", dow);
            changed = true;
        }

        // Writes only when something rolled over, so most calls cost no write.
        if (changed) {
            edit.apply();
        }
    }

    /**
     * A non-empty reason is added after the period, as "<source> blocked at <time>. <reason>".
     */
    static String getLastBlockSummary(Context context) {
        SharedPreferences prefs = prefs(context);
        long at = prefs.getLong(KEY_LAST_BLOCK_AT, 0L);
        if (at <= 0L) {
            return "No blocks recorded yet.";
        }

        String source = prefs.getString(KEY_LAST_BLOCK_SOURCE, "short-form video");
        String reason = prefs.getString(KEY_LAST_BLOCK_REASON, "");
        return source + " blocked at " + formatTime(at) + (reason.isEmpty() ? "." : ". " + reason);
    }

    static String describeBaseMode(Context context) {
        return describeMode(getBaseMode(context));
    }

    /**
     * User-facing labels; like cleanMode, any unknown value is treated as Curious.
     */
    static String describeMode(String mode) {
        if (MODE_FULL_BLOCK.equals(mode)) {
            return "Block All";
        }
        if (MODE_ONE_REEL.equals(mode)) {
            return "One Reel";
        }
        return "Curious";
    }

    /**
     * Examples: 45000 ms gives "45s", 61500 ms gives "1m 01s", and a negative value gives "0s".
     * Locale.US keeps the digits ASCII.
     */
    static String formatShortDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) {
            return seconds + "s";
        }
        return String.format(Locale.US, "%dm %02ds", minutes, seconds);
    }

    /**
     * Short time-of-day in the device's default locale and time zone.
     */
    static String formatTime(long millis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Assumes min ≤ max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Shared normalisation for modes read back from snapshots and the pre-break key.
     */
    private static String cleanMode(String mode) {
        if (MODE_FULL_BLOCK.equals(mode)) {
            return MODE_FULL_BLOCK;
        }
        if (MODE_ONE_REEL.equals(mode)) {
            return MODE_ONE_REEL;
        }
        return MODE_CURIOUS;
    }

    /**
     * Adds the gap since the previous allowed sample only when it is 1..5000 ms, so frequent
     * checks build up time but idle gaps do not. Samples at 0, 3000 and 20000 add 3000 ms and skip
     * 17000 ms. A clock going backwards adds nothing but still moves the anchor.
     */
    private static void recordAllowedSample(Context context, long now) {
        SharedPreferences prefs = prefs(context);
        long last = prefs.getLong(KEY_LAST_ALLOWED_SAMPLE_AT, 0L);
        long total = prefs.getLong(KEY_SCROLL_TOTAL_MILLIS, 0L);
        if (last > 0L && now > last) {
            long delta = now - last;
            if (delta <= 5000L) {
                total += delta;
            }
        }
        prefs.edit()
                .putLong(KEY_SCROLL_TOTAL_MILLIS, total)
                .putLong(KEY_LAST_ALLOWED_SAMPLE_AT, now)
                .apply();
    }

    /**
     * The next allowed sample then only sets the anchor and adds no time.
     */
    private static void clearAllowedSample(Context context) {
        prefs(context).edit().remove(KEY_LAST_ALLOWED_SAMPLE_AT).apply();
    }

    /**
     * Immutable result of a decision: shouldBlock true means block, and reason is the text shown
     * to the user. Instances come only from the block and allow factories.
     */
    static final class Decision {
        final boolean shouldBlock;
        final String reason;

        private Decision(boolean shouldBlock, String reason) {
            this.shouldBlock = shouldBlock;
            this.reason = reason;
        }

        static Decision block(String reason) {
            return new Decision(true, reason);
        }

        static Decision allow(String reason) {
            return new Decision(false, reason);
        }
    }
}
