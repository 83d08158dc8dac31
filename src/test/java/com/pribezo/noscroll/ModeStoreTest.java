/*
 * Exercises ModeStore's timed rules by passing explicit times to decideForBlockedContent and the
 * state checks, so windows, cooldowns, breaks and focus sessions can mostly be stepped through
 * without waiting. Each test starts from the time taken before it and checks the mode, flags and
 * counters left behind.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long now;

    @Before
    public void start() {
        now = System.currentTimeMillis();
    }

    /**
     * Every decision takes its time as an argument, so a call at a later value stands for that
     * much time passing.
     */
    private ModeStore.Decision decide(long at) {
        return ModeStore.decideForBlockedContent(app, at);
    }

    @Test
    public void curiousWindowThenCooldownThenAFreshWindow() {
        ModeStore.setManualProtectionEnabled(app, true);
        ModeStore.setBaseMode(app, ModeStore.MODE_CURIOUS);
        ModeStore.setCooldownMinutes(app, 30);
        long windowEnd = now + ModeStore.CURIOUS_ALLOWANCE_MILLIS;

        // The window is half-open: content is allowed at its start and one millisecond before its
        // end, and blocked from the end on.
        assertFalse(decide(now).shouldBlock);
        assertFalse(decide(windowEnd - 1).shouldBlock);
        assertTrue(decide(windowEnd).shouldBlock);
        // Reaching the end starts the 30 minute cooldown at that exact moment, so it ends at
        // windowEnd plus 30 times MINUTE_MILLIS.
        assertEquals(windowEnd + 30 * ModeStore.MINUTE_MILLIS, ModeStore.getCuriousCooldownUntil(app));
        assertTrue(decide(windowEnd + 1).reason.startsWith("Curious cooldown is active"));

        long cooldownEnd = ModeStore.getCuriousCooldownUntil(app);
        // At the cooldown end a fresh window opens at that moment, and the session count reaches
        // 2, one for each window.
        assertFalse(decide(cooldownEnd).shouldBlock);
        assertEquals(cooldownEnd, ModeStore.getCuriousStartedAt(app));
        assertEquals(2, ModeStore.getSessionCount(app));
    }

    @Test
    public void oneReelAllowsSeventyFiveSecondsThenCoolsDown() {
        ModeStore.setManualProtectionEnabled(app, true);
        ModeStore.setBaseMode(app, ModeStore.MODE_ONE_REEL);

        assertFalse(decide(now).shouldBlock);
        assertFalse(decide(now + ModeStore.ONE_REEL_ALLOWANCE_MILLIS - 1).shouldBlock);
        // The first blocked call and the later ones give different reasons, so the test checks
        // both just past the limit.
        assertTrue(decide(now + ModeStore.ONE_REEL_ALLOWANCE_MILLIS).reason.startsWith("One Reel is done."));
        assertTrue(decide(now + ModeStore.ONE_REEL_ALLOWANCE_MILLIS + 1).reason.startsWith("One Reel was used."));
    }

    @Test
    public void breakAllowsUntilItEndsThenRestoresTheMode() {
        ModeStore.setManualProtectionEnabled(app, true);
        ModeStore.setBaseMode(app, ModeStore.MODE_ONE_REEL);
        ModeStore.startBreak(app, 7);
        long until = ModeStore.getBreakUntil(app);
        // The upper bound allows five seconds for the clock to move between the start time and the
        // call to startBreak.
        assertTrue(until - now >= 7 * ModeStore.MINUTE_MILLIS && until - now < 7 * ModeStore.MINUTE_MILLIS + 5_000L);

        assertEquals("Break mode is active.", decide(now).reason);
        assertFalse(ModeStore.isProtectionActive(app, now));
        // A mode set during the break does not survive it: the check at the break's end brings
        // back One Reel and clears the break end to 0.
        ModeStore.setBaseMode(app, ModeStore.MODE_CURIOUS);

        assertFalse(ModeStore.isBreakActive(app, until));
        assertEquals(ModeStore.MODE_ONE_REEL, ModeStore.getBaseMode(app));
        assertEquals(0L, ModeStore.getBreakUntil(app));
    }

    @Test
    public void focusStartAndStopRestoreThePreFocusState() {
        ModeStore.setBaseMode(app, ModeStore.MODE_CURIOUS);
        ModeStore.startBreak(app, 5);
        long breakUntil = ModeStore.getBreakUntil(app);
        // A stop with no session running leaves the mode and the break as they are.
        ModeStore.stopAscendFocus(app, null);

        // Asked for six hours, the session is stored with an end no more than four hours ahead.
        assertTrue(ModeStore.startAscendFocus(app, now + 6 * 60 * ModeStore.MINUTE_MILLIS, "t"));
        assertTrue(ModeStore.getAscendFocusUntil(app) <= System.currentTimeMillis() + 4 * 60 * ModeStore.MINUTE_MILLIS);
        assertEquals(ModeStore.MODE_FULL_BLOCK, ModeStore.getBaseMode(app));
        // Starting a session ends the running break, and the stop below puts back the break's
        // original end.
        assertFalse(ModeStore.isBreakActive(app, now));
        assertTrue(decide(now).reason.startsWith("Ascend Study Block is active"));
        // A second start only moves the end; the snapshot of the first stays.
        assertTrue(ModeStore.startAscendFocus(app, now + 60_000L, "t"));

        // A stop without the matching id is refused; only "t" ends the session.
        assertFalse(ModeStore.stopAscendFocus(app, null));
        assertTrue(ModeStore.stopAscendFocus(app, "t"));
        assertEquals(ModeStore.MODE_CURIOUS, ModeStore.getBaseMode(app));
        // Protection was never switched on in this test, and the stop returns it to off.
        assertFalse(ModeStore.isManualProtectionEnabled(app));
        assertEquals(breakUntil, ModeStore.getBreakUntil(app));
    }

    @Test
    public void expiredFocusRestoresOnTheNextCheck() throws InterruptedException {
        ModeStore.setManualProtectionEnabled(app, true);
        ModeStore.setBaseMode(app, ModeStore.MODE_ONE_REEL);
        assertFalse(ModeStore.startAscendFocus(app, now - 1, "t"));
        assertTrue(ModeStore.startAscendFocus(app, now + 60_000L, "t"));

        // Asking after the end reports no session and, in the same call, restores the mode and
        // protection from before the session.
        assertFalse(ModeStore.isAscendFocusActive(app, now + 120_000L));
        assertEquals(ModeStore.MODE_ONE_REEL, ModeStore.getBaseMode(app));
        assertTrue(ModeStore.isManualProtectionEnabled(app));

        // A new session started after one ran out, before any check, keeps the user's mode.
        assertTrue(ModeStore.startAscendFocus(app, System.currentTimeMillis() + 100L, "t"));
        // The sleep lets the 100 ms session run out with no check in between, so the start of "u"
        // finds an expired session that was never cleaned up.
        Thread.sleep(200L);
        assertTrue(ModeStore.startAscendFocus(app, System.currentTimeMillis() + 60_000L, "u"));
        assertTrue(ModeStore.stopAscendFocus(app, "u"));
        // The stop brings back One Reel, not the Full Block left by the expired session.
        assertEquals(ModeStore.MODE_ONE_REEL, ModeStore.getBaseMode(app));
    }

    @Test
    public void timeSavedCountsDistinctSessionsAndRepeats() {
        ModeStore.recordBlock(app, "YouTube Shorts", "Full Block is on.", now);
        ModeStore.recordBlock(app, "Website fb.watch", "Full Block is on.", now + 60_000L);
        ModeStore.recordBlock(app, "Instagram Reels", "Full Block is on.", now + 660_000L);

        assertEquals(3, ModeStore.getBlockCount(app));
        // The expected total pairs 15 minutes with the first block, 2 with the repeat a minute
        // later, and 15 with the block 660_000 ms, eleven minutes, after the first.
        assertEquals(15 + 2 + 15, ModeStore.getTimeSavedMinutes(app));
    }
}
