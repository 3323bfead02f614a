/*
 * Calls the model classes and the fields adapter directly, writing fixture files into Data's
 * folders and checking the status codes, values and orders they return.
 */
package es.fentenia.rpgchars_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules under the jobs: file loading, value translation, items, field order and formulas. */
public class ModelRulesTest extends AppTestBase {

    @Before
    public void initData() {
        // JUnit runs the base class's @Before first, so Data is reset before this sets up the
        // folders used by write and the loads below.
        Data.init(RuntimeEnvironment.getApplication());
    }

    private static void write(File dir, String name, String text) throws IOException {
        FileWriter writer = new FileWriter(new File(dir, name));
        writer.write(text);
        writer.close();
    }

    @Test
    public void loadingReportsEachKindOfBadFile() throws IOException {
        ModelTemplate template = new ModelTemplate();
        // load returns its status as a string: 1 for a missing file, 2 for a blank name, 3 for
        // text that does not parse, 4 for JSON that is not an object, and 0 on success, where even
        // an empty object gives one page.
        assertEquals("1", template.load("Missing"));
        assertEquals("2", template.load(" "));
        write(Data.mPathTemplates, "Broken.json", "{\"pages\":[");
        assertEquals("3", template.load("Broken"));
        write(Data.mPathTemplates, "List.json", "[1]");
        assertEquals("4", template.load("List"));
        write(Data.mPathTemplates, "Empty.json", "{}");
        assertEquals("0", template.load("Empty"));
        assertEquals(1, template.getPageCount());

        write(Data.mPathCharacters, "NoFields.json", "{\"template\":\"Adventurer\",\"extras\":[]}");
        // A character file without a fields array counts as invalid with code 3, and the activity
        // then only shows a toast and sets no pager adapter.
        assertEquals("3", new ModelCharacter().load("NoFields"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCharacter.class).putExtra("file", "NoFields");
        ActivityCharacter activity = Robolectric.buildActivity(ActivityCharacter.class, intent).setup().get();
        assertEquals(activity.getString(R.string.msg_character_invalid_file), ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void valuesAreTranslatedByFieldType() {
        ModelPage page = new ModelPage(1);
        page.add(new ModelField(1, 'i', "Level", null, null, null, null, false));
        page.add(new ModelField(2, 'd', "Weight", null, null, null, null, false));
        page.add(new ModelField(3, 'l', "Race", "Human\tElf", null, null, null, false));
        page.add(new ModelField(4, 'o', "Skills", "Str\tDex\tCon", null, null, null, false));
        page.add(new ModelField(5, 's', "Stats", null, null, null, null, false));
        // Results follow the type code: with i, 007 becomes 7 and text passes unchanged; d turns 1
        // into 1.0; l indexes the tab-separated list, so 1 is Elf and 2 is null; o joins the named
        // options with commas, skipping 9, but a non-numeric index gives null.
        assertEquals("7", page.translateValue(1, "007"));
        assertEquals("abc", page.translateValue(1, "abc"));
        assertEquals("1.0", page.translateValue(2, "1"));
        assertEquals("Elf", page.translateValue(3, "1"));
        assertNull(page.translateValue(3, "2"));
        assertEquals("Str, Con", page.translateValue(4, "0\t9\t2"));
        assertNull(page.translateValue(4, "0\tx"));
        assertNull(page.translateValue(5, "x"));
    }

    @Test
    public void itemsAreReplacedAppendedAndDeleted() {
        ModelCharacter character = new ModelCharacter();
        // Index -1 or one past the end appends, an index in range replaces, and null removes:
        // Rope, then Rope and Torch, then Lamp and Torch; removing 9 changes nothing, and two
        // removals at 0 empty the list.
        character.setItem(7, -1, "Rope");
        character.setItem(7, 5, "Torch");
        character.setItem(7, 0, "Lamp");
        assertEquals("Lamp\tTorch", character.getExtra(7));
        character.setItem(7, 9, null);
        assertEquals("Lamp\tTorch", character.getExtra(7));
        character.setItem(7, 0, null);
        character.setItem(7, 0, null);
        character.setItem(7, -1, "Rope");
        assertEquals("Rope", character.getExtra(7));
    }

    @Test
    public void fieldOrderAndIdsSurviveSavingAndLoading() throws IOException {
        write(Data.mPathTemplates, "Twice.json", "{\"pages\":[{\"pid\":1,\"fields\":["
                + "{\"id\":5,\"name\":\"A\",\"type\":\"t\"},{\"id\":5,\"name\":\"B\",\"type\":\"t\"},{\"id\":6,\"name\":\"C\",\"type\":\"t\"}]}]}");
        ModelTemplate template = new ModelTemplate();
        assertEquals("0", template.load("Twice"));
        ModelPage page = template.getPage(0);
        // A repeated id takes the next free one, and so does the id it then collides with.
        assertArrayEquals(new Integer[] {5, 6, 7}, page.getKeys());
        // Moving id 5 (A) to position 3, past the end, gives B, C, A; moving id 7 (C) to 0 then
        // gives C, B, A.
        page.setFieldPosition(5, 3);
        page.setFieldPosition(7, 0);
        // save(null) writes back to the name last loaded, as the reload of Twice shows.
        template.save(null);
        template.load("Twice");
        page = template.getPage(0);
        assertEquals("C", page.getFieldName(page.getKeys()[0]));
        assertEquals("B", page.getFieldName(page.getKeys()[1]));
        assertEquals("A", page.getFieldName(page.getKeys()[2]));
    }

    @Test
    public void formulasCountMissingValuesAsZeroAndRound() {
        // Formulas name fields as f plus the id: Strength 7 halves to 3.5, while Bonus has no
        // value and f9 has no field, so both count as 0, and 3.5 rounds to 4.
        ModelField[] fields = {
                new ModelField(1, 'i', "Strength", "7", null, null, null, null),
                new ModelField(2, 'i', "Bonus", null, null, null, null, null),
                new ModelField(3, 'c', "Attack", "f1/2+f2+f9", null, null, null, null),
                new ModelField(4, 'c', "Broken", "f1+", null, null, null, null)};
        AdapterFields adapter = new AdapterFields(RuntimeEnvironment.getApplication(), fields, null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals("4", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.item_value)).getText().toString());
        String broken = ((TextView) adapter.getView(3, null, parent).findViewById(R.id.item_value)).getText().toString();
        // A dangling operator must still give some non-empty text; the test pins only that it is
        // not Calc error.
        assertTrue(broken.length() > 0 && !broken.equals("Calc error"));
    }
}
