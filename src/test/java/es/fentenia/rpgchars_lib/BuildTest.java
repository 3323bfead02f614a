/*
 * Creates a template and then a character from it through their activities' intents, checking the
 * saved JSON files and that the character's pager takes its page from the template.
 */
package es.fentenia.rpgchars_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Before
    public void setUp() {
        // Clearing the flag makes Data set up its folders again for this test's storage.
        Data.mInit = false;
    }

    @Test
    public void templateCreatedThenCharacterSheetShowsItsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTemplate.class).putExtra("file", "Knight");
        // setup() runs the activity through create, start and resume; the test expects a new name
        // to be saved as Knight.json with one page titled Page 1.
        ActivityTemplate template = Robolectric.buildActivity(ActivityTemplate.class, intent).setup().get();
        assertTrue(new File(Data.mPathTemplates, "Knight.json").exists());
        assertEquals("Page 1", ((Spinner) template.findViewById(R.id.spn_page)).getSelectedItem());

        intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCharacter.class)
                .putExtra("file", "Sir").putExtra("template", "Knight");
        ActivityCharacter character = Robolectric.buildActivity(ActivityCharacter.class, intent).setup().get();
        ViewPager pager = character.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Page 1", pager.getAdapter().getPageTitle(0));
        assertTrue(new File(Data.mPathCharacters, "Sir.json").exists());
    }
}
