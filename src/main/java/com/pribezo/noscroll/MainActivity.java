/*
 * Builds the app's settings screen in code as one vertical column inside a ScrollView, with no
 * layout file. Each control's listener writes its new value to ModeStore, or straight to
 * ModeStore's preferences for the per-app toggles, and then calls refresh. refresh reads every
 * value back and redraws the controls, the status text and the weekly stats. onResume also calls
 * refresh, so the controls first get their stored values when the activity resumes, after onCreate
 * has wired them.
 */
package com.pribezo.noscroll;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The launcher screen: one scrolling column of controls over ModeStore, with the mode, protection
 * state and stats as text. Every control writes through ModeStore and then refreshes the screen.
 */
public final class MainActivity extends Activity {
    /**
     * The order here fixes the radio ids: MODES[i] gets id i + 1, and the mode listener maps an id
     * back by subtracting one.
     */
    private static final String[] MODES = {ModeStore.MODE_FULL_BLOCK, ModeStore.MODE_ONE_REEL, ModeStore.MODE_CURIOUS};
    // The per-app toggles that ShortFormBlockerService and WebsiteRules read, each defaulting to on.
    private static final String[][] APP_TOGGLES = {
            {"YouTube", "pref_block_youtube"},
            {"Instagram", "pref_block_instagram"},
            {"Facebook", "pref_block_facebook"},
            {"Moj", "pref_block_moj"},
            {"TikTok", "pref_block_tiktok"}
    };

    /**
     * These fields are package-private, which lets MainActivityTest click the controls and read
     * the texts directly.
     */
    TextView statusText;
    Switch protectionSwitch;
    RadioGroup modeGroup;
    NumberPicker cooldownPicker;
    NumberPicker breakPicker;
    Button breakButton;
    /**
     * Holds one switch per APP_TOGGLES row, at the same index.
     */
    final Switch[] appSwitches = new Switch[APP_TOGGLES.length];
    TextView statsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);

        statusText = new TextView(this);
        column.addView(statusText);

        protectionSwitch = new Switch(this);
        protectionSwitch.setText("Protection");
        protectionSwitch.setOnCheckedChangeListener((button, checked) -> {
            ModeStore.setManualProtectionEnabled(this, checked);
            refresh();
        });
        column.addView(protectionSwitch);

        modeGroup = new RadioGroup(this);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1 because RadioGroup reads -1 as no choice.
            button.setId(i + 1);
            button.setText(ModeStore.describeMode(MODES[i]));
            modeGroup.addView(button);
        }
        modeGroup.setOnCheckedChangeListener((group, id) -> {
            // For example, the second button has id 2, so choosing it writes MODES[1].
            ModeStore.setBaseMode(this, MODES[id - 1]);
            refresh();
        });
        column.addView(modeGroup);

        // Both ranges are inclusive: the cooldown picker offers 5 to 240 minutes and the break
        // picker 5 to 10.
        cooldownPicker = addPicker(column, "Cooldown minutes", 5, 240);
        cooldownPicker.setOnValueChangedListener((picker, old, value) -> {
            ModeStore.setCooldownMinutes(this, value);
            refresh();
        });
        breakPicker = addPicker(column, "Break minutes", 5, 10);
        breakPicker.setOnValueChangedListener((picker, old, value) -> {
            ModeStore.setBreakMinutes(this, value);
            refresh();
        });

        breakButton = new Button(this);
        breakButton.setOnClickListener(view -> {
            // The click reads the break state at that moment, so one button both ends a running
            // break and starts a new one of the stored break length.
            if (ModeStore.isBreakActive(this, System.currentTimeMillis())) {
                ModeStore.endBreak(this);
            } else {
                ModeStore.startBreak(this, ModeStore.getBreakMinutes(this));
            }
            refresh();
        });
        column.addView(breakButton);

        for (int i = 0; i < APP_TOGGLES.length; i++) {
            // The key is copied into a local so each lambda captures its own key; the loop index
            // is not effectively final and cannot be used inside the listener.
            String key = APP_TOGGLES[i][1];
            appSwitches[i] = new Switch(this);
            appSwitches[i].setText("Block " + APP_TOGGLES[i][0]);
            appSwitches[i].setOnCheckedChangeListener((button, checked) -> {
                // This writes under the same key that refresh and WebsiteRules read, where a
                // missing key counts as on.
                ModeStore.prefs(this).edit().putBoolean(key, checked).apply();
                refresh();
            });
            column.addView(appSwitches[i]);
        }

        statsText = new TextView(this);
        column.addView(statsText);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first show after onCreate, so values
        // changed while the screen was hidden appear here.
        refresh();
    }

    /**
     * Adds the label first so it sits above the picker, and returns the picker without a listener
     * so the caller attaches its own.
     */
    private NumberPicker addPicker(LinearLayout column, String label, int min, int max) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        column.addView(labelView);
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        column.addView(picker);
        return picker;
    }

    /**
     * The break and focus checks run first, since they end an expired break or session and restore
     * the mode that the controls then show. A control set to a changed value writes that same value
     * back through its listener.
     */
    private void refresh() {
        long now = System.currentTimeMillis();
        boolean focusActive = ModeStore.isAscendFocusActive(this, now);
        boolean breakActive = ModeStore.isBreakActive(this, now);

        protectionSwitch.setChecked(ModeStore.isManualProtectionEnabled(this));
        String mode = ModeStore.getBaseMode(this);
        // Only the button whose mode equals the stored one is checked; a stored value matching
        // none of MODES leaves the group as it was.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                modeGroup.check(i + 1);
            }
        }
        cooldownPicker.setValue(ModeStore.getCooldownMinutes(this));
        breakPicker.setValue(ModeStore.getBreakMinutes(this));
        // The label uses the stored break length, so the refresh called by the picker's listener
        // shows the new minutes.
        breakButton.setText(breakActive ? "End break" : "Start a " + ModeStore.getBreakMinutes(this) + " minute break");
        for (int i = 0; i < APP_TOGGLES.length; i++) {
            appSwitches[i].setChecked(ModeStore.prefs(this).getBoolean(APP_TOGGLES[i][1], true));
        }

        StringBuilder status = new StringBuilder("Mode: ").append(ModeStore.describeBaseMode(this))
                .append(ModeStore.isProtectionActive(this, now) ? "\nProtection is active." : "\nProtection is off.");
        if (focusActive) {
            status.append("\nFocus session ends at ").append(ModeStore.formatTime(ModeStore.getAscendFocusUntil(this)));
        }
        if (breakActive) {
            status.append("\nBreak ends at ").append(ModeStore.formatTime(ModeStore.getBreakUntil(this)));
        }
        long cooldownUntil = ModeStore.getCuriousCooldownUntil(this);
        // A cooldown end in the past, or zero, is left out of the status.
        if (cooldownUntil > now) {
            status.append("\nCurious cooldown ends at ").append(ModeStore.formatTime(cooldownUntil));
        }
        statusText.setText(status.append("\n").append(ModeStore.getLastBlockSummary(this)));

        StringBuilder stats = new StringBuilder()
                .append("Blocks today: ").append(ModeStore.getBlockCount(this))
                .append("\nSessions this week: ").append(ModeStore.getSessionCount(this))
                .append("\nScroll time today: ").append(ModeStore.formatShortDuration(ModeStore.getScrollTotalMillis(this)))
                .append("\nMinutes saved today: ").append(ModeStore.getTimeSavedMinutes(this))
                .append("\nSaved this week:");
        // getShortWeekdays is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY =
        // 7, with index 0 empty, so the loop reads days[1] to days[7].
        String[] days = new DateFormatSymbols().getShortWeekdays();
        for (int dow = Calendar.SUNDAY; dow <= Calendar.SATURDAY; dow++) {
            stats.append(" ").append(days[dow]).append(" ").append(ModeStore.getSavedTimeForDayOfWeek(this, dow));
        }
        statsText.setText(stats.append("\nSaved last week: ").append(ModeStore.getLastWeekSavedMinutes(this)).append(" minutes"));
    }
}
