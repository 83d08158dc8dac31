/*
 * Launches whichever activity the manifest names for the launcher and prints its view tree as
 * text, one line per control. show looks the class up from the launch intent, so it follows the
 * manifest rather than naming MainActivity, and print walks the tree depth first.
 */
package com.pribezo.noscroll;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the activity that the manifest names
 * for the launcher and prints what the screen shows. Run by the README's start command; the test
 * command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
    @Test
    public void show() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume, so the screen shows its resumed state before
        // printing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // The order of checks matters: NumberPicker is itself a ViewGroup and must be printed
        // whole before the group case, and CompoundButton covers switches and radio buttons, which
        // are also TextViews.
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            System.out.println("[picker " + picker.getMinValue() + ".." + picker.getMaxValue() + "] " + picker.getValue());
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println((button.isChecked() ? "[x] " : "[ ] ") + button.getText());
        } else if (view instanceof TextView) {
            // Buttons are clickable TextViews and get the [button] mark, while plain labels print
            // bare; views matching no case print nothing.
            System.out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
