/*
 * main runs the class through JUnitCore, so the @RunWith runner gives it the same Robolectric
 * sandbox a test build would. The test then reads the main activity's lists after setup. A failed
 * screenshot is only printed and never fails the run.
 */
package es.fentenia.rpgchars_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: builds the launcher, lets it run its start,
 * prints what the screen lists and writes a screenshot to target/start.png.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exit status 0 means every test passed and 1 means otherwise, so a calling build step can
        // tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        System.out.println(activity.getTitle() + " - files in " + Data.mPathCharacters);
        print(activity.getString(R.string.lbl_characters), (ListView) activity.findViewById(R.id.lv_characters));
        print(activity.getString(R.string.lbl_templates), (ListView) activity.findViewById(R.id.lv_templates));
        try {
            View root = activity.getWindow().getDecorView();
            // createBitmap throws for a zero width or height, as with an unmeasured view; catching
            // Throwable also covers native drawing errors, so the run still passes without the
            // file.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/start.png");
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/start.png");
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static void print(String title, ListView list) {
        ListAdapter adapter = list.getAdapter();
        System.out.println(title + ":");
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item must be an AdapterItems.Item, else the cast throws; only its first
            // line is printed.
            System.out.println("  " + ((AdapterItems.Item) adapter.getItem(i)).line1);
        }
    }
}
