/*
 * Drives AscendControlReceiver the way another app would, through ordered broadcasts whose final
 * result receiver copies the code and extras into fields for the assertions. One test runs a full
 * session: a start, a query, a stop with the wrong session id and then a stop with the right one.
 * The other checks that a start whose end is already past is refused.
 */
package com.pribezo.noscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AscendControlReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int resultCode;
    private Bundle resultExtras;

    /** Sends the action as another app would, as an ordered broadcast, and keeps the final result. */
    private void send(String action, Long untilMillis, String sessionId) {
        Intent intent = new Intent(action);
        if (untilMillis != null) {
            intent.putExtra(AscendControlReceiver.EXTRA_UNTIL_MILLIS, untilMillis.longValue());
        }
        intent.putExtra(AscendControlReceiver.EXTRA_SESSION_ID, sessionId);
        // Cleared first because getResultExtras(false) can return null, and a stale bundle from
        // the previous send must not pass an assertion.
        resultExtras = null;
        // The initial code is RESULT_FIRST_USER, neither OK nor CANCELED, so an assertion on
        // either passes only if the receiver set the code itself.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                resultCode = getResultCode();
                resultExtras = getResultExtras(false);
            }
        }, null, Activity.RESULT_FIRST_USER, null, null);
        // Runs the queued broadcast on the main looper, so the fields are filled before send
        // returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startQueryStopAFocusSession() {
        // Curious is set first so the final stop can show the pre-session mode coming back.
        ModeStore.setBaseMode(app, ModeStore.MODE_CURIOUS);

        send(AscendControlReceiver.ACTION_START_ASCEND_FOCUS, System.currentTimeMillis() + 600_000L, "s1");
        assertEquals(Activity.RESULT_OK, resultCode);
        assertTrue(resultExtras.getBoolean(AscendControlReceiver.RESULT_ASCEND_FOCUS_ACTIVE));
        assertEquals(ModeStore.MODE_FULL_BLOCK, resultExtras.getString(AscendControlReceiver.RESULT_DETOX_BASE_MODE));

        send(AscendControlReceiver.ACTION_QUERY_ASCEND_STATE, null, null);
        assertEquals(Activity.RESULT_OK, resultCode);
        assertTrue(resultExtras.getBoolean(AscendControlReceiver.RESULT_ASCEND_FOCUS_ACTIVE));
        assertTrue(resultExtras.getBoolean(AscendControlReceiver.RESULT_DETOX_PROTECTION_ACTIVE));

        // A stop naming another session is refused with RESULT_CANCELED and leaves the session
        // running.
        send(AscendControlReceiver.ACTION_STOP_ASCEND_FOCUS, null, "other");
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        assertTrue(ModeStore.isAscendFocusActive(app, System.currentTimeMillis()));

        send(AscendControlReceiver.ACTION_STOP_ASCEND_FOCUS, null, "s1");
        assertEquals(Activity.RESULT_OK, resultCode);
        assertFalse(resultExtras.getBoolean(AscendControlReceiver.RESULT_ASCEND_FOCUS_ACTIVE));
        assertEquals(ModeStore.MODE_CURIOUS, resultExtras.getString(AscendControlReceiver.RESULT_DETOX_BASE_MODE));
    }

    @Test
    public void startWithAPastEndIsRefused() {
        send(AscendControlReceiver.ACTION_START_ASCEND_FOCUS, System.currentTimeMillis() - 1_000L, "s1");
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        assertFalse(ModeStore.isAscendFocusActive(app, System.currentTimeMillis()));
    }
}
