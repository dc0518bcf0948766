/*
 * Starts Activity000 under Robolectric and checks its list against the class names in
 * R.array.activity_000_classes. Each row must show that activity's manifest label, in array order.
 * Tapping the last row must start the activity named last in the array.
 */
package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheArrayByManifestLabelsAndATapStartsThatScreen() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The list is read as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertTrue(names.length > 0);
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < names.length; i++) {
            // The expected text is each activity's label as resolved by the package manager from
            // the manifest.
            CharSequence label = launcher.getPackageManager()
                    .getActivityInfo(new ComponentName(launcher, names[i]), 0).loadLabel(launcher.getPackageManager());
            assertEquals(label.toString(), list.getItemAtPosition(i));
        }
        int last = names.length - 1;
        // The last row is clicked so the check covers the end of the array, not just the first
        // entry.
        shadowOf(list).performItemClick(last);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(names[last], started.getComponent().getClassName());
    }
}
