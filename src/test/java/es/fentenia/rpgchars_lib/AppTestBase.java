/*
 * Prepares each test with Data uninitialized and FileProvider's static cache emptied, then drives
 * screens through static helpers. The dialog and click helpers drain the main looper, so a shown
 * fragment or a posted button handler has run before the test checks anything.
 */
package es.fentenia.rpgchars_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Shared steps of the Robolectric tests: a fresh data folder for each test, and the clicks a user
 * makes on menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetData() throws Exception {
        // Data keeps its folders in static fields, and FileProvider its roots, while each test has
        // its own storage.
        Data.mInit = false;
        // The private static field is read by reflection with a null instance; if the field is
        // absent, NoSuchFieldException fails every test's setup.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuItem menuItem(Activity activity, int menu, int itemId) {
        RoboMenu roboMenu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(menu, roboMenu);
        return roboMenu.findItem(itemId);
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idling first completes a pending show transaction; the result is null when no fragment
        // has the tag.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first in child order: returns the root itself if it matches, else the
        // first match found, else null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
