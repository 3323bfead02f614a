/*
 * Robolectric tests drive ActivityCharacter on the example character through its real views: pager
 * pages, list rows, field dialogs, the dice dialog and the export buttons. After each action they
 * check both the row the list shows and what a fresh ModelCharacter loads from disk, which proves
 * that edits are written at once. The helpers below build rows without a recycled view, switch
 * pages with the looper idled, and reload the saved file. Dialog lookup, button clicks and idling
 * come from AppTestBase.
 */
package es.fentenia.rpgchars_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityCharacterTest extends AppTestBase {

    /** The example character that the first start copies, of the template Adventurer. */
    private static ActivityCharacter open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCharacter.class).putExtra("file", "Aria");
        // setup() runs create, start and resume, so the pager and its lists exist when a test
        // begins.
        return Robolectric.buildActivity(ActivityCharacter.class, intent).setup().get();
    }

    private static ListView page(ActivityCharacter activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page change is immediate, and the looper is idled so the pager has built the page
        // before its list is looked up by an id equal to its index.
        pager.setCurrentItem(page, false);
        idle();
        return pager.findViewById(page);
    }

    /** The row of a list position, as the list shows it. */
    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build a new row, so the result reflects the
        // current data rather than a row already on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog fieldDialog(ActivityCharacter activity) {
        return dialog(activity, "fragment_dialog");
    }

    private static ModelCharacter saved() {
        ModelCharacter character = new ModelCharacter();
        // load answers "0" on success, and reading into a new model shows what reached the file.
        assertEquals("0", character.load("Aria"));
        return character;
    }

    private static String shown(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_value)).getText().toString();
    }

    @Test
    public void pagerShowsEachTemplatePageWithItsBorder() {
        ActivityCharacter activity = open();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Stats", pager.getAdapter().getPageTitle(1));
        assertEquals(R.drawable.lst_scroll, shadowOf(page(activity, 0).getBackground()).getCreatedFromResId());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) page(activity, 1).getBackground()).getColor());
    }

    @Test
    public void fieldDialogsSaveAtOnceAndShowTheTranslatedValue() {
        ActivityCharacter activity = open();
        ListView list = page(activity, 0);
        // Position 0 is the image header; the fields follow in template order.
        shadowOf(list).performItemClick(1);
        AlertDialog dialog = fieldDialog(activity);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Aria Blue");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // saved() checks the file and shown() checks the row, so both the write and the refresh
        // are covered.
        assertEquals("Aria Blue", saved().getValue(1));
        assertEquals("Aria Blue", shown(list, 1));

        shadowOf(list).performItemClick(2);
        // A single-choice field saves as soon as an entry is tapped, with no button, and idling
        // lets the dialog finish. Entry 2 is stored as "2" while the row shows its label.
        shadowOf(fieldDialog(activity).getListView()).performItemClick(2);
        idle();
        assertEquals("2", saved().getValue(2));
        assertEquals("Dwarf", shown(list, 2));

        shadowOf(list).performItemClick(3);
        dialog = fieldDialog(activity);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("7");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", saved().getValue(3));

        shadowOf(list).performItemClick(4);
        dialog = fieldDialog(activity);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("60.25");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("60.25", saved().getValue(4));

        shadowOf(list).performItemClick(5);
        dialog = fieldDialog(activity);
        // Picking the first two entries stores 1 and 2 joined by a tab, and the row joins their
        // labels with a comma.
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(dialog.getListView()).performItemClick(1);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1\t2", saved().getValue(5));
        assertEquals("Swim, Track", shown(list, 5));

        shadowOf(list).performItemClick(6);
        // Only the third value is typed, so the other two keep their stored 10 and 5.
        dialog = fieldDialog(activity);
        ((EditText) dialog.findViewById(23)).setText("9");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("10\t5\t9", saved().getValue(6));
    }

    @Test
    public void seekBarCheckboxCalculatedFieldAndInfoWorkInPlace() {
        ActivityCharacter activity = open();
        ListView list = page(activity, 1);
        // Row 3 on this page is a calculated field. Setting the field in row 1 to 13 moves it from
        // 40 to 41.
        assertEquals("40", shown(list, 3));

        shadowOf(list).performItemClick(1);
        AlertDialog dialog = fieldDialog(activity);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("13");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("41", shown(list, 3));

        // getChildAt returns the attached row, unlike row(), so the touch reaches a view with a
        // real width and its change gets saved.
        ViewProgBar health = list.getChildAt(4).findViewById(R.id.item_value2);
        assertEquals(15, health.getValue());
        // A press and release at the right edge raise the bar from 15 to 20, which is stored as
        // field 11.
        health.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, health.getWidth() - 1, 5, 0));
        health.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, health.getWidth() - 1, 5, 0));
        assertEquals("20", saved().getValue(11));
        // The seek bar's row, recycled for the calculated field, hides the bar.
        View recycled = row(list, 4);
        list.getAdapter().getView(3, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.item_value2).getVisibility());

        assertTrue(saved().isEnabled(12));
        // Tapping the first icon of row 5 clears the enabled flag of field 12 on disk.
        row(list, 5).findViewById(R.id.item_icon1).performClick();
        assertFalse(saved().isEnabled(12));

        list = page(activity, 0);
        // On page 0, the second icon of row 3 opens a dialog holding the field's info text.
        row(list, 3).findViewById(R.id.item_icon2).performClick();
        dialog = fieldDialog(activity);
        assertEquals("Goes up with experience", ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void openListItemsAreAddedEditedAndDeletedUnderAnImageHeader() {
        // Data must be set up before any activity exists so the template can be loaded, changed
        // and saved. The sheet then opens on the changed template.
        Data.init(RuntimeEnvironment.getApplication());
        ModelTemplate template = new ModelTemplate();
        template.load("Adventurer");
        template.getPage(2).setExtraInt(ModelPage.EXTRA_IMAGE, 0);
        template.save(null);
        ActivityCharacter activity = open();
        // The last row holds the create button, and the new item is appended to the tab-separated
        // list kept in extra 3003.
        ListView list = page(activity, 2);
        ((ViewGroup) row(list, list.getAdapter().getCount() - 1)).findViewById(R.id.btn_create_item).performClick();
        AlertDialog dialog = fieldDialog(activity);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Lamp");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rope\tTorch\tLamp", saved().getExtra(3003));

        // Position 0 is the image header, so position 1 is the first item.
        shadowOf(list).performItemClick(1);
        dialog = fieldDialog(activity);
        EditText item = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Rope", item.getText().toString());
        item.setText("Rope (50 ft)");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        shadowOf(list).performItemClick(2);
        // The neutral button deletes the tapped item, here the second one.
        click(fieldDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Rope (50 ft)\tLamp", saved().getExtra(3003));
        // The count is the two items plus the header and the create row.
        assertEquals(2 + 2, list.getAdapter().getCount());
    }

    @Test
    public void notesFooterIsEditedAndSaved() {
        ActivityCharacter activity = open();
        ListView list = page(activity, 0);
        // The notes footer is the last row. Its text is stored as extra 1002 and is updated in the
        // same view after saving.
        View footer = row(list, list.getAdapter().getCount() - 1);
        footer.performClick();
        AlertDialog dialog = fieldDialog(activity);
        EditText notes = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Born in the hills", notes.getText().toString());
        notes.setText("Owes the smith");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Owes the smith", saved().getExtra(1002));
        assertEquals("Owes the smith", ((TextView) footer.findViewById(R.id.tv_notes)).getText().toString());
    }

    @Test
    public void headerImageIsRemovedThenPickedFromTheGallery() throws Exception {
        ActivityCharacter activity = open();
        ImageView header = (ImageView) row(page(activity, 0), 0);
        // This file holds the header image. Option 1 of the header dialog deletes it, and the
        // placeholder takes its place.
        File image = new File(Data.mPathImages, "Aria1001");
        header.performClick();
        shadowOf(fieldDialog(activity).getListView()).performItemClick(1);
        idle();
        assertFalse(image.exists());
        assertEquals(R.drawable.img_no_image, shadowOf(header.getDrawable()).getCreatedFromResId());

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "com.example.gallery";
        galleryApp.activityInfo.name = "Gallery";
        // Registering an app for ACTION_GET_CONTENT gives the activity a picker to find, so
        // choosing option 0 starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(gallery, galleryApp);
        header.performClick();
        shadowOf(fieldDialog(activity).getListView()).performItemClick(0);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri picked = Uri.parse("content://com.example.gallery/picture");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow content resolver hands out an 800 by 400 PNG for the picked URI. Delivering
        // the result writes the image file and replaces the placeholder.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(image.exists());
        assertNotEquals(R.drawable.img_no_image, shadowOf(header.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void diceRollWithinTheirFacesAndShowTheLastThreeRolls() {
        ActivityCharacter activity = open();
        activity.findViewById(R.id.btn_dices).performClick();
        AlertDialog dialog = dialog(activity, "dialog_dices");
        // The d6 button is the third child of the row that holds the first dice button, and the
        // rolls view group sits two levels above it.
        ImageButton d6 = (ImageButton) ((ViewGroup) find(dialog.getWindow().getDecorView(), ImageButton.class).getParent()).getChildAt(2);
        ViewGroup rolls = (ViewGroup) d6.getParent().getParent();
        for (int i = 0; i < 30; i++) {
            d6.performClick();
            // Each roll line is padded to six characters before the number, so "  d6: 4" gives 4
            // after substring(5) and trim. All thirty rolls must fall between 1 and 6.
            int roll = Integer.parseInt(((TextView) rolls.getChildAt(4)).getText().toString().substring(5).trim());
            assertTrue(roll >= 1 && roll <= 6);
        }
        ((ImageButton) ((ViewGroup) rolls.getChildAt(1)).getChildAt(3)).performClick();
        // The newest roll is child 4. After a d100 roll, the two earlier d6 results move up to
        // children 3 and 2.
        assertTrue(((TextView) rolls.getChildAt(4)).getText().toString().startsWith("d100: "));
        assertTrue(((TextView) rolls.getChildAt(3)).getText().toString().startsWith("  d6: "));
        assertTrue(((TextView) rolls.getChildAt(2)).getText().toString().startsWith("  d6: "));
    }

    @Test
    public void exportWritesTheSheetAsHtmlAndShowsIt() throws Exception {
        ActivityCharacter activity = open();
        activity.findViewById(R.id.btn_html).performClick();
        // The click writes the export at once. Each value is followed by a non-breaking space, and
        // notes span both columns.
        String html = new String(Files.readAllBytes(new File(Data.mPathExport, "Aria.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Aria</title>"));
        assertTrue(html.contains("<td class=\"key\">Race</td><td class=\"val\">Elf&nbsp;</td>"));
        assertTrue(html.contains("<td class=\"val\">Torch&nbsp;</td>"));
        assertTrue(html.contains("<td class=\"note\" colspan=\"2\">Born in the hills</td>"));
        assertTrue(html.endsWith("</body>\n</html>\n"));

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("Aria.html", shown.getStringExtra("file_name"));
        ActivityExportHtml export = Robolectric.buildActivity(ActivityExportHtml.class, shown).setup().get();
        WebView web = find(export.getWindow().getDecorView(), WebView.class);
        assertEquals(Uri.fromFile(new File(Data.mPathExport, "Aria.html")).toString(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mailHandsTheCharacterFileThroughTheFileProvider() {
        ActivityCharacter activity = open();
        activity.findViewById(R.id.btn_export_mail).performClick();
        // The mail intent is wrapped in a chooser under EXTRA_INTENT, and its stream goes through
        // the app's file provider rather than a file URI.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://es.fentenia.rpgchars_lib.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Aria.json"));
    }

    @Test
    public void bannerPlaceholderIsReplacedByTheAdView() {
        ActivityCharacter activity = open();
        View banner = activity.findViewById(R.id.v_ad);
        // The placeholder is replaced by an AdView with the same id, and after layout both it and
        // the pager have a nonzero height.
        assertTrue(banner instanceof AdView);
        assertTrue(banner.getHeight() > 0);
        assertTrue(activity.findViewById(R.id.pager).getHeight() > 0);
    }
}
