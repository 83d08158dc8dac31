/*
 * Handles three broadcast actions that start, stop or query a focus session kept in ModeStore, and
 * answers the sender through the broadcast result code and result extras. The result begins as
 * RESULT_CANCELED and becomes RESULT_OK only when a branch succeeds. Each successful branch
 * attaches a Bundle snapshot of four ModeStore values read by setRuntimeResult.
 */
package com.pribezo.noscroll;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class AscendControlReceiver extends BroadcastReceiver {
    static final String ACTION_START_ASCEND_FOCUS = "com.pribezo.noscroll.action.START_ASCEND_FOCUS";
    static final String ACTION_STOP_ASCEND_FOCUS = "com.pribezo.noscroll.action.STOP_ASCEND_FOCUS";
    static final String ACTION_QUERY_ASCEND_STATE = "com.pribezo.noscroll.action.QUERY_ASCEND_STATE";

    static final String RESULT_ASCEND_FOCUS_ACTIVE = "ascendFocusActive";
    static final String RESULT_DETOX_PROTECTION_ACTIVE = "detoxProtectionActive";
    static final String RESULT_DETOX_BREAK_ACTIVE = "detoxBreakActive";
    static final String RESULT_DETOX_BASE_MODE = "detoxBaseMode";

    static final String EXTRA_UNTIL_MILLIS = "untilMillis";
    static final String EXTRA_SESSION_ID = "sessionId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context, intent or action returns at once without setting any result code.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        String action = intent.getAction();
        // Set to canceled first, so an unknown action, a past deadline or a refusal from ModeStore
        // all report failure without further code.
        setResultCode(Activity.RESULT_CANCELED);

        if (ACTION_START_ASCEND_FOCUS.equals(action)) {
            long untilMillis = intent.getLongExtra(EXTRA_UNTIL_MILLIS, 0L);
            // A missing untilMillis extra defaults to 0, which is never in the future, so the
            // check fails and ModeStore.startAscendFocus is not called.
            if (untilMillis > System.currentTimeMillis()
                    && ModeStore.startAscendFocus(appContext, untilMillis, sessionId)) {
                setRuntimeResult(appContext);
                setResultCode(Activity.RESULT_OK);
            }
            return;
        }

        if (ACTION_STOP_ASCEND_FOCUS.equals(action)) {
            // sessionId is null when the extra is absent and is passed to ModeStore unchanged.
            if (ModeStore.stopAscendFocus(appContext, sessionId)) {
                setRuntimeResult(appContext);
                setResultCode(Activity.RESULT_OK);
            }
            return;
        }

        if (ACTION_QUERY_ASCEND_STATE.equals(action)) {
            setRuntimeResult(appContext);
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * One timestamp is shared by the three time-based checks, so the flags in the Bundle are
     * evaluated at the same instant.
     */
    private void setRuntimeResult(Context context) {
        long now = System.currentTimeMillis();
        Bundle bundle = new Bundle();

        bundle.putBoolean(RESULT_DETOX_PROTECTION_ACTIVE, ModeStore.isProtectionActive(context, now));
        bundle.putBoolean(RESULT_ASCEND_FOCUS_ACTIVE, ModeStore.isAscendFocusActive(context, now));
        bundle.putBoolean(RESULT_DETOX_BREAK_ACTIVE, ModeStore.isBreakActive(context, now));
        bundle.putString(RESULT_DETOX_BASE_MODE, ModeStore.getBaseMode(context));

        setResultExtras(bundle);
    }
}
