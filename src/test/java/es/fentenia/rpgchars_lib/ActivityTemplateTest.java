/*
 * Robolectric tests drive ActivityTemplate and its field editor ActivityTemplateEdit, either on
 * the example template or on a new name that starts with one page. The editor is never launched
 * for real. Each test builds it from the intent the template screen started, acts on it, then
 * hands its result code and intent back with receiveResult, as the system would. Results are
 * checked by loading a fresh ModelTemplate, so every assertion is about what reached the file.
 */
package es.fentenia.rpgchars_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ActivityTemplateTest extends AppTestBase {

    /** The example template that the first start copies: Basics (fields, image, notes), Stats, Inventory (open list). */
    private static ActivityTemplate open(String name) {
        // The file extra names the template, the same way ActivityMain passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTemplate.class).putExtra("file", name);
        return Robolectric.buildActivity(ActivityTemplate.class, intent).setup().get();
    }

    private static ModelTemplate saved(String name) {
        ModelTemplate template = new ModelTemplate();
        // load answers "0" on success.
        assertEquals("0", template.load(name));
        return template;
    }

    private static void selectPage(ActivityTemplate activity, int page) {
        ((Spinner) activity.findViewById(R.id.spn_page)).setSelection(page);
        // Idling lets the spinner's selection listener rebuild the field list before the test
        // reads it.
        idle();
    }

    /** Starts the field editor as the template screen does and returns it. */
    private static ActivityTemplateEdit editor(ActivityTemplate activity) {
        // The intent must target the editor, and the editor is built from it so it sees the same
        // extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplateEdit.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityTemplateEdit.class, started).setup().get();
    }

    /** Hands the editor's result back to the template screen. */
    private static void finish(ActivityTemplate activity, ActivityTemplateEdit editor) {
        // The editor must have finished. Its result goes to the template screen's result handler
        // under the editor's own intent.
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void tapField(ActivityTemplate activity, int position) {
        ListView list = activity.findViewById(R.id.template_fields);
        // Position 0 is the Image checkbox.
        shadowOf(list).performItemClick(position + 1);
    }

    @Test
    public void spinnerSwitchesPages() {
        ActivityTemplate activity = open("Adventurer");
        ListView list = activity.findViewById(R.id.template_fields);
        // The count is six fields plus the Image checkbox row and the Notes checkbox row. The
        // open-list page has no fields, only those two rows.
        assertEquals(6 + 2, list.getAdapter().getCount());
        selectPage(activity, 2);
        assertEquals(0 + 2, list.getAdapter().getCount());
    }

    @Test
    public void pagesAreCreatedEditedAndDeleted() {
        // Only Adventurer is copied at first start, so Knight opens as a new template whose first
        // page is Page 1.
        ActivityTemplate activity = open("Knight");
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_create_page));
        // A new page's tag differs from the edit tags below, which carry the title, the items
        // extra and the border.
        AlertDialog dialog = dialog(activity, "dialog_page_edit\t\n\t0\t0");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Spells");
        ((Spinner) dialog.findViewById(R.id.spn_border)).setSelection(2);
        // Border position 2 is stored as lst_fire and drawn behind the field list, and the new
        // page becomes the selected one.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The new page is index 1, after the page that was already there.
        ModelPage page = saved("Knight").getPage(1);
        assertEquals("Spells", page.getTitle());
        assertEquals("lst_fire", page.getBorder());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spn_page)).getSelectedItemPosition());
        ListView list = activity.findViewById(R.id.template_fields);
        assertEquals(R.drawable.lst_fire, shadowOf(list.getBackground()).getCreatedFromResId());

        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_edit_page));
        dialog = dialog(activity, "dialog_page_edit\tSpells\t0\tlst_fire");
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spn_border)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Loot");
        ((Spinner) dialog.findViewById(R.id.spn_type)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spn_border)).setSelection(0);
        // Type 1 turns the page into an open list: EXTRA_ITEMS becomes mPid times 1000 plus 3, so
        // page id 2 gives 2003, as the next tag shows. Border 0 stores null.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        page = saved("Knight").getPage(1);
        assertEquals("Loot", page.getTitle());
        assertEquals(page.mPid * 1000 + 3, page.getExtraInt(ModelPage.EXTRA_ITEMS));
        assertNull(page.getBorder());

        // Each pass asks to delete through the neutral button and then confirms. Removing both
        // pages still leaves one empty page with no keys and no list.
        for (String tag : new String[] {"dialog_page_edit\tLoot\t2003\tnull", "dialog_page_edit\tPage 1\t0\tnull"}) {
            activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_edit_page));
            click(dialog(activity, tag), DialogInterface.BUTTON_NEUTRAL);
            click(dialog(activity, "dialog_page_delete"), DialogInterface.BUTTON_POSITIVE);
        }
        ModelTemplate template = saved("Knight");
        assertEquals(1, template.getPageCount());
        assertEquals(0, template.getPage(0).getKeys().length);
        assertEquals(0, template.getPage(0).getExtraInt(ModelPage.EXTRA_ITEMS));
    }

    @Test
    public void imageAndNotesCheckboxesStoreTheirIds() {
        ActivityTemplate activity = open("Adventurer");
        selectPage(activity, 1);
        ListView list = activity.findViewById(R.id.template_fields);
        // The first and last rows are checkboxes, and each toggle writes at once. They store 2001
        // and 2002 on page 1, and 0 when cleared.
        CheckBox image = (CheckBox) list.getAdapter().getView(0, null, list);
        CheckBox notes = (CheckBox) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertFalse(image.isChecked());
        image.setChecked(true);
        notes.setChecked(true);
        assertEquals(2001, saved("Adventurer").getPage(1).getExtraInt(ModelPage.EXTRA_IMAGE));
        assertEquals(2002, saved("Adventurer").getPage(1).getExtraInt(ModelPage.EXTRA_NOTES));
        image.setChecked(false);
        assertEquals(0, saved("Adventurer").getPage(1).getExtraInt(ModelPage.EXTRA_IMAGE));
    }

    @Test
    public void newFieldIsAddedAndAnExistingOneUpdated() {
        ActivityTemplate activity = open("Adventurer");
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_create_field));
        ActivityTemplateEdit editor = editor(activity);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Gold");
        ((Spinner) editor.findViewById(R.id.spn_type)).setSelection(2);
        // Type 2 is stored as 'k'. Idling lets the editor show the min and max boxes before they
        // are filled, and their values are saved as 0 and 99 joined by a tab.
        idle();
        ((EditText) editor.findViewById(R.id.et_min)).setText("0");
        ((EditText) editor.findViewById(R.id.et_max)).setText("99");
        ((EditText) editor.findViewById(R.id.et_info)).setText("Coins");
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        // RESULT_OK means save; the delete path below uses RESULT_FIRST_USER instead.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        finish(activity, editor);
        ModelPage page = saved("Adventurer").getPage(0);
        // The new field's key is appended after the page's six existing keys.
        int gold = page.getKeys()[6];
        assertEquals("Gold", page.getFieldName(gold));
        assertEquals('k', page.getFieldType(gold));
        assertEquals("0\t99", page.getFieldOptions(gold));
        assertEquals("Coins", page.getFieldInfo(gold));

        tapField(activity, 1);
        editor = editor(activity);
        EditText values = editor.findViewById(R.id.et_values);
        // List values are edited one per line and stored tab-separated.
        assertEquals("Human\nElf\nDwarf", values.getText().toString());
        values.setText("Human\nElf\nDwarf\nOrc");
        ((EditText) editor.findViewById(R.id.et_name)).setText("Origin");
        ((CheckBox) editor.findViewById(R.id.cb_checkbox)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.spn_position)).setSelection(1);
        // Position 1 moves the field to the front, so key 2 becomes the first key.
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        finish(activity, editor);
        page = saved("Adventurer").getPage(0);
        assertEquals(2, (int) page.getKeys()[0]);
        assertEquals("Origin", page.getFieldName(2));
        assertEquals("Human\tElf\tDwarf\tOrc", page.getFieldValue(2));
        assertEquals('l', page.getFieldType(2));
        assertTrue(page.isFieldCheckbox(2));

        tapField(activity, 5);
        editor = editor(activity);
        Spinner cells = editor.findViewById(R.id.spn_cells);
        // The multi-cell field offers counts starting at 1, so position 4 saves 5 in place of 3.
        assertEquals("3", cells.getSelectedItem());
        cells.setSelection(4);
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        finish(activity, editor);
        assertEquals("5", saved("Adventurer").getPage(0).getFieldOptions(6));
    }

    @Test
    public void insertFieldAppendsItsReferenceToTheFormula() {
        ActivityTemplate activity = open("Adventurer");
        selectPage(activity, 1);
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_create_field));
        ActivityTemplateEdit editor = editor(activity);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Defence");
        ((Spinner) editor.findViewById(R.id.spn_type)).setSelection(9);
        // Type 9 is a calculated field, stored as 'c'.
        Spinner fields = editor.findViewById(R.id.spn_fields);
        EditText values = editor.findViewById(R.id.et_values);
        // Each pick from the field spinner appends that field's reference to the formula and
        // resets the spinner to 0. So f9, then the typed *2+, then f8 give f9*2+f8.
        fields.setSelection(3);
        idle();
        values.append("*2+");
        fields.setSelection(2);
        idle();
        assertEquals(0, fields.getSelectedItemPosition());
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        finish(activity, editor);
        ModelPage page = saved("Adventurer").getPage(1);
        int defence = page.getKeys()[6];
        assertEquals('c', page.getFieldType(defence));
        assertEquals("f9*2+f8", page.getFieldValue(defence));
    }

    @Test
    public void fieldIsDeletedAfterConfirmation() {
        ActivityTemplate activity = open("Adventurer");
        tapField(activity, 0);
        ActivityTemplateEdit editor = editor(activity);
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_delete));
        // The confirmation tag names the field. Confirming ends the editor with RESULT_FIRST_USER,
        // after which the template has lost the field.
        click(dialog(editor, "dialog_field_delete\tName"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());
        finish(activity, editor);
        assertNull(saved("Adventurer").getPage(0).getFieldName(1));
        // Five fields remain beside the two checkbox rows.
        assertEquals(5 + 2, ((ListView) activity.findViewById(R.id.template_fields)).getAdapter().getCount());
    }

    @Test
    public void openListPageRefusesNewFields() {
        ActivityTemplate activity = open("Adventurer");
        selectPage(activity, 2);
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_create_field));
        // On the open-list page no editor starts, and a toast is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_cant_create_field), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendByMailAttachesTheTemplateThroughTheFileProvider() {
        ActivityTemplate activity = open("Adventurer");
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_send_mail));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's file provider, with read permission
        // granted to the receiving app.
        assertEquals("content", stream.getScheme());
        assertEquals("es.fentenia.rpgchars_lib.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Adventurer.json"));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void iconPickerFiltersByGroupAndSetsOrClearsTheIcon() {
        ActivityTemplate activity = open("Adventurer");
        tapField(activity, 2);
        ActivityTemplateEdit editor = editor(activity);
        editor.findViewById(R.id.btn_icon).performClick();
        // With no icon set the tag ends in a dash, and the group spinner lists weapon at position
        // 2.
        AlertDialog dialog = dialog(editor, "dialog_field_icon\t-");
        ViewSelectImage icons = find(dialog.getWindow().getDecorView(), ViewSelectImage.class);
        Spinner groups = find(dialog.getWindow().getDecorView(), Spinner.class);
        assertEquals("weapon", groups.getItemAtPosition(2));
        groups.setSelection(2);
        idle();
        // The picker maps a touch to what it drew last.
        icons.draw(new Canvas(Bitmap.createBitmap(icons.getWidth(), icons.getHeight(), Bitmap.Config.ARGB_8888)));
        icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A tap near the top-left corner picks the first weapon icon. It is saved with the field
        // and shown in place of the default icon.
        icons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("weapon_axe.png", icons.getSelectedItem());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        finish(activity, editor);
        // tapField 2 reaches list position 3 because of the checkbox row, which is the field with
        // key 3.
        assertEquals("weapon_axe.png", saved("Adventurer").getPage(0).getFieldIcon(3));
        ListView list = activity.findViewById(R.id.template_fields);
        ImageView shown = list.getAdapter().getView(3, null, list).findViewById(R.id.item_icon1);
        assertNotEquals(R.drawable.ic_item, shadowOf(shown.getDrawable()).getCreatedFromResId());

        tapField(activity, 2);
        editor = editor(activity);
        editor.findViewById(R.id.btn_icon).performClick();
        // The tag now carries the current icon. The neutral button clears it, and the save stores
        // null.
        click(dialog(editor, "dialog_field_icon\tweapon_axe.png"), DialogInterface.BUTTON_NEUTRAL);
        editor.onOptionsItemSelected(menuItem(editor, R.menu.template_edit, R.id.itm_save));
        finish(activity, editor);
        assertNull(saved("Adventurer").getPage(0).getFieldIcon(3));
    }

    @Test
    public void upArrowLeadsToTheParentScreen() {
        ActivityTemplate activity = open("Adventurer");
        activity.onOptionsItemSelected(menuItem(activity, R.menu.template, R.id.itm_create_field));
        ActivityTemplateEdit editor = editor(activity);
        // The home item is handled. The editor's parent is the template screen, and the template
        // screen's parent is the main list.
        assertTrue(editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(ActivityTemplate.class.getName(), editor.getParentActivityIntent().getComponent().getClassName());
        assertEquals(ActivityMain.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }
}
