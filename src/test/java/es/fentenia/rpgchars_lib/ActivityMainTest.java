/*
 * Robolectric tests run ActivityMain against the files the first start copies: one character, its
 * template and its header image. Each test builds the activity and works it through list taps,
 * menu items and dialog buttons. It then checks the started intents and the files that
 * ModelCharacter and ModelTemplate find on disk. Preferences outlast each built activity within a
 * test, which the feedback test relies on to reach its fifth start.
 */
package es.fentenia.rpgchars_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivityMainTest extends AppTestBase {

    private static List<String> names(ActivityMain activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        // line1 is the file name that a tap passes on as the file extra.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((AdapterItems.Item) list.getAdapter().getItem(i)).line1);
        return names;
    }

    private static AlertDialog longTap(ActivityMain activity, int listId, int position, String tag) {
        ListView list = activity.findViewById(listId);
        // The long-click listener is called directly; ActivityMain ignores the view, so null is
        // enough. The returned dialog must carry the tag that ActivityMain builds.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        return dialog(activity, tag);
    }

    @Test
    public void firstStartCopiesTheExamplesAndListsWhatIsOnDisk() {
        // The controller is kept so that a later pause and resume can run the reload in onResume.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        // The first start has copied exactly one character and one template.
        assertEquals(Arrays.asList("Aria"), names(activity, R.id.lv_characters));
        assertEquals(Arrays.asList("Adventurer"), names(activity, R.id.lv_templates));
        assertTrue(new File(Data.mPathImages, "Aria1001").exists());

        // A file written behind the activity's back appears in the list only after the resume.
        new ModelCharacter().save("Bob", "Adventurer");
        controller.pause().resume();
        assertEquals(Arrays.asList("Aria", "Bob"), names(activity, R.id.lv_characters));
    }

    @Test
    public void tapOpensTheCharacterOrTheTemplate() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // performItemClick reaches ActivityMain's listener, which picks the screen from the row's
        // type.
        shadowOf((ListView) activity.findViewById(R.id.lv_characters)).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCharacter.class.getName(), started.getComponent().getClassName());
        assertEquals("Aria", started.getStringExtra("file"));

        shadowOf((ListView) activity.findViewById(R.id.lv_templates)).performItemClick(0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplate.class.getName(), started.getComponent().getClassName());
        assertEquals("Adventurer", started.getStringExtra("file"));
    }

    @Test
    public void newCharacterCopiedFromAnotherIsCreatedWithItsTemplate() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.onOptionsItemSelected(menuItem(activity, R.menu.main, R.id.itm_new_character));
        // A tag with no file name means a new file.
        AlertDialog dialog = dialog(activity, "dialog_file_edit\t1");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Bea");
        ((Spinner) dialog.findViewById(R.id.spn_select_template)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spn_copy_from)).setSelection(1);
        // Selection 1 in both spinners picks the Adventurer template and Aria as the source, which
        // come back as the template and copy extras.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCharacter.class.getName(), started.getComponent().getClassName());
        assertEquals("Bea", started.getStringExtra("file"));
        assertEquals("Adventurer", started.getStringExtra("template"));
        assertEquals("Aria", started.getStringExtra("copy"));
        // Building the character screen from that intent is what writes the new file, with field 1
        // copied from the source.
        Robolectric.buildActivity(ActivityCharacter.class, started).setup();
        ModelCharacter bea = new ModelCharacter();
        assertEquals("0", bea.load("Bea"));
        assertEquals("Adventurer", bea.getTemplateName());
        assertEquals("Aria", bea.getValue(1));
    }

    @Test
    public void newTemplateStartsTheEditorWithoutTemplateExtra() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.onOptionsItemSelected(menuItem(activity, R.menu.main, R.id.itm_new_template));
        AlertDialog dialog = dialog(activity, "dialog_file_edit\t2");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Rogue");
        // For a template the dialog reports an empty extra, so neither a template nor a copy extra
        // goes into the intent.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplate.class.getName(), started.getComponent().getClassName());
        assertEquals("Rogue", started.getStringExtra("file"));
        assertFalse(started.hasExtra("template"));
        assertFalse(started.hasExtra("copy"));
        Robolectric.buildActivity(ActivityTemplate.class, started).setup();
        assertTrue(ModelTemplate.exists("Rogue"));
    }

    @Test
    public void editRenamesAndChangesTheTemplate() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With a second template the spinner reads prompt, Adventurer, Other, so selection 2 picks
        // Other.
        new ModelTemplate().save("Other");
        AlertDialog dialog = longTap(activity, R.id.lv_characters, 0, "dialog_file_edit\t1\tAria");
        Spinner templates = dialog.findViewById(R.id.spn_select_template);
        assertEquals("Adventurer", templates.getSelectedItem());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Bea");
        templates.setSelection(2);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The rename ran first, so the template change was applied to the renamed file.
        assertEquals(Arrays.asList("Bea"), names(activity, R.id.lv_characters));
        assertEquals("Other", ModelCharacter.getTemplateFromFile("Bea"));
        // Position 0 is the prompt, which keeps the template.
        dialog = longTap(activity, R.id.lv_characters, 0, "dialog_file_edit\t1\tBea");
        ((Spinner) dialog.findViewById(R.id.spn_select_template)).setSelection(0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Other", ModelCharacter.getTemplateFromFile("Bea"));

        // Renaming the template changes the list to show the new name beside Other.
        dialog = longTap(activity, R.id.lv_templates, 0, "dialog_file_edit\t2\tAdventurer");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Hero");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Hero", "Other"), names(activity, R.id.lv_templates));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsImages() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The neutral button only asks. The file survives until the second dialog, whose tag
        // carries the name, is confirmed.
        click(longTap(activity, R.id.lv_characters, 0, "dialog_file_edit\t1\tAria"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ModelCharacter.exists("Aria"));
        click(dialog(activity, "dialog_file_delete\tAria"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ModelCharacter.exists("Aria"));
        // Deleting a character also removes its header image.
        assertFalse(new File(Data.mPathImages, "Aria1001").exists());
        assertTrue(names(activity, R.id.lv_characters).isEmpty());

        click(longTap(activity, R.id.lv_templates, 0, "dialog_file_edit\t2\tAdventurer"), DialogInterface.BUTTON_NEUTRAL);
        click(dialog(activity, "dialog_file_delete\tAdventurer"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ModelTemplate.exists("Adventurer"));
        assertTrue(names(activity, R.id.lv_templates).isEmpty());
    }

    @Test
    public void aboutAndPrivacyDialogsOpen() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.onOptionsItemSelected(menuItem(activity, R.menu.main, R.id.itm_about));
        // The tag carries the version name read from the package, which is 1.0 in this run.
        assertTrue(dialog(activity, "dialog_about\t1.0").isShowing());
        activity.onOptionsItemSelected(menuItem(activity, R.menu.main, R.id.itm_privacy));
        assertTrue(dialog(activity, "dialog_privacy").isShowing());
    }

    @Test
    public void feedbackComesOnEveryFifthStartUntilHidden() {
        // Starts one to four stay quiet because none of those counts is a multiple of five.
        for (int start = 1; start <= 4; start++) {
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            assertNull(dialog(activity, "dialog_feedback"));
        }
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AlertDialog feedback = dialog(activity, "dialog_feedback");
        // The three buttons raise the rate, buy and mail events. The first two open store links:
        // one for this package and one for the ad-free package.
        feedback.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=es.fentenia.rpgchars_lib", shadowOf(activity).getNextStartedActivity().getDataString());
        feedback.findViewById(R.id.btn_buy).performClick();
        assertEquals("market://details?id=" + activity.getString(R.string.app_pkg_adfree), shadowOf(activity).getNextStartedActivity().getDataString());
        feedback.findViewById(R.id.btn_hints).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("RPG Characters", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The negative button closes the dialog without hiding it, so the tenth start shows it
        // again.
        click(feedback, DialogInterface.BUTTON_NEGATIVE);

        for (int start = 6; start <= 10; start++) activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The neutral button sets the hidden flag, after which even the fifteenth start stays
        // quiet.
        click(dialog(activity, "dialog_feedback"), DialogInterface.BUTTON_NEUTRAL);
        for (int start = 11; start <= 15; start++) {
            activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            assertNull(dialog(activity, "dialog_feedback"));
        }
    }
}
