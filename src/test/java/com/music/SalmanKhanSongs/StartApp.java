/*
 * Starts the launcher activity under Robolectric with native graphics, draws its whole window into
 * a bitmap and saves it as a PNG. When the "screen" system property is set, it clicks that
 * screen's row in the launcher list instead. It then builds the activity from the recorded intent,
 * waits for its track list to fill, and shoots that screen. The audio service is bound through the
 * host before any activity is built.
 */
package com.music.SalmanKhanSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts Activity000 as Android would and writes target/screenshot.png.
 * With -Dscreen=Audio538459 it taps that screen's row in the launcher and shoots the screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // The same host is later used to wait for the track list.
        host.bind(new Intent("com.music.SalmanKhanSongs.audio.action.START", null, RuntimeEnvironment.getApplication(),
                AudioService.class));
        Activity shown = Robolectric.buildActivity(Activity000.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // An unset property gives the empty default, so only the launcher is shot.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The cast assumes the content view's first child is the ListView.
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            String[] names = shown.getResources().getStringArray(R.array.activity_000_classes);
            // The row position is the index of the fully qualified class name, such as the package
            // plus ".Audio538459", in the class-name array.
            shadowOf(list).performItemClick(Arrays.asList(names).indexOf(shown.getPackageName() + "." + screen));
            // Under Robolectric the click only records the intent, so the next activity is built
            // by hand from it.
            Intent intent = shadowOf(shown).getNextStartedActivity();
            Activity screenShown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            RecyclerView tracks = screenShown.findViewById(R.id.recycler);
            // The screenshot is taken only once the adapter exists and holds at least one track.
            host.waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
            shown = screenShown;
        }
        View root = shown.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
