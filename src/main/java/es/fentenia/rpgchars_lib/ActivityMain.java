/*
 * Lists the character files and the template files in two lists, and reloads both on every resume
 * so that changes made by other screens show up. A tap opens ActivityCharacter or ActivityTemplate
 * on the row's file. A long tap or a menu item opens a DialogManager fragment whose tab-separated
 * tag holds its kind, the file type and the file name. The dialogs report back through
 * onDialogManagerEvent, which creates, renames, retemplates or deletes files through the model
 * classes and then reloads. A start counter kept in the activity's preferences brings up the
 * feedback dialog.
 */
package es.fentenia.rpgchars_lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: lists the characters (list id 1) and the templates (list id 2), opens them and hosts
 * the file, about, privacy and feedback dialogs. The list ids are the types DLG_FILE_EDIT takes.
 */
public class ActivityMain extends AppCompatActivity implements DialogManager.DialogManagerEventListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final int TYPE_CHARACTER = 1;
    private static final int TYPE_TEMPLATE = 2;
    /**
     * These keys live in this activity's own preferences: the number of fresh starts, and whether
     * feedback was turned off.
     */
    private static final String PREF_STARTS = "starts";
    private static final String PREF_FEEDBACK_HIDDEN = "feedback_hidden";
    private AdapterItems mCharacters;
    private AdapterItems mTemplates;
    /**
     * Kind of the file whose deletion was requested from the edit dialog.
     */
    private int mDeleteType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Data is set up once per process, and mInit keeps later creations from repeating it. The
        // lists start empty here and are filled by onResume.
        if (!Data.mInit) Data.init(this);
        mCharacters = new AdapterItems(this, TYPE_CHARACTER);
        mTemplates = new AdapterItems(this, TYPE_TEMPLATE);
        setUpList(R.id.lv_characters, mCharacters);
        setUpList(R.id.lv_templates, mTemplates);
        // This is skipped when the activity is recreated from saved state, so a rotation does not
        // count as a start.
        if (savedInstanceState == null) {
            // The feedback dialog comes up on every fifth start until it is hidden.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int starts = prefs.getInt(PREF_STARTS, 0) + 1;
            prefs.edit().putInt(PREF_STARTS, starts).apply();
            // The count is saved before the check. The fifth start stores 5 and shows the dialog;
            // the sixth stores 6 and does not.
            if (starts % 5 == 0 && !prefs.getBoolean(PREF_FEEDBACK_HIDDEN, false))
                showDialog(DialogManager.DLG_FEEDBACK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.itm_new_character) {
            // A tag with only the type and no file name opens the dialog for a new file.
            showDialog(DialogManager.DLG_FILE_EDIT + "\t" + TYPE_CHARACTER);
        } else if (itemId == R.id.itm_new_template) {
            showDialog(DialogManager.DLG_FILE_EDIT + "\t" + TYPE_TEMPLATE);
        } else if (itemId == R.id.itm_about) {
            // The version stays empty if the package lookup throws, and the about tag then ends
            // with a bare tab.
            String version = "";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            showDialog(DialogManager.DLG_ABOUT + "\t" + version);
        } else if (itemId == R.id.itm_privacy) {
            showDialog(DialogManager.DLG_PRIVACY);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AdapterItems.Item item = (AdapterItems.Item) parent.getItemAtPosition(position);
        // lId selects the screen to open, and line1, the file name, goes into the file extra.
        Intent i = new Intent(this, item.lId == TYPE_CHARACTER ? ActivityCharacter.class : ActivityTemplate.class);
        i.putExtra("file", item.line1);
        startActivity(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AdapterItems.Item item = (AdapterItems.Item) parent.getItemAtPosition(position);
        // Unlike the menu tags, this tag also carries the file name, so the dialog edits an
        // existing file. Returning true keeps a normal click from following the long tap.
        showDialog(DialogManager.DLG_FILE_EDIT + "\t" + item.lId + "\t" + item.line1);
        return true;
    }

    @Override
    public void onDialogManagerEvent(DialogManager source, int event, Object data1, Object data2) {
        String[] tag = source.getTag().split("\t");
        // The type of a file dialog is the second field of its tag.
        boolean character = tag.length > 1 && tag[1].equals("" + TYPE_CHARACTER);
        switch (event) {
            case DialogManager.EVENT_FILE_CREATE: {
                // data2 is "template[\tsource]" for a character, "" or "\tsource" for a template.
                String[] extra = ((String) data2).split("\t", -1);
                Intent i = new Intent(this, character ? ActivityCharacter.class : ActivityTemplate.class);
                i.putExtra("file", (String) data1);
                if (character) i.putExtra("template", extra[0]);
                if (extra.length > 1) i.putExtra("copy", extra[1]);
                startActivity(i);
                break;
            }
            case DialogManager.EVENT_FILE_EDIT: {
                String name = (String) source.getExtra();
                String newName = (String) data1;
                // The name switches to the new one only when the rename succeeds, so the template
                // change below works on the file that is actually on disk.
                if (!newName.equals(name)
                        && (character ? ModelCharacter.rename(name, newName) : ModelTemplate.rename(name, newName)))
                    name = newName;
                // A null data2, or the template the file already has, leaves the template
                // unchanged.
                if (character && data2 != null && !data2.equals(ModelCharacter.getTemplateFromFile(name)))
                    ModelCharacter.changeTemplate(name, (String) data2);
                reload();
                break;
            }
            case DialogManager.EVENT_FILE_DELETE_REQUEST:
                // The type is kept here because the delete dialog's tag holds only the name, so
                // its second field cannot tell a character from a template.
                mDeleteType = character ? TYPE_CHARACTER : TYPE_TEMPLATE;
                showDialog(DialogManager.DLG_FILE_DELETE + "\t" + data1);
                break;
            case DialogManager.EVENT_FILE_DELETE:
                if (mDeleteType == TYPE_CHARACTER)
                    ModelCharacter.delete((String) data1);
                else
                    ModelTemplate.delete((String) data1);
                reload();
                break;
            case DialogManager.EVENT_FEEDBACK_HIDE:
                getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_FEEDBACK_HIDDEN, true).apply();
                break;
            case DialogManager.EVENT_FEEDBACK_RATE:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                break;
            case DialogManager.EVENT_FEEDBACK_BUY:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_pkg_adfree))));
                break;
            case DialogManager.EVENT_FEEDBACK_EMAIL: {
                // SENDTO with a bare mailto URI targets mail apps with no recipient, and the app
                // name becomes the subject.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(i);
                break;
            }
        }
    }

    private void reload() {
        mCharacters.init(ModelCharacter.getCharacters(null));
        mTemplates.init(ModelTemplate.getTemplates(null));
    }

    private void setUpList(int listId, AdapterItems adapter) {
        ListView list = findViewById(listId);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    private void showDialog(String tag) {
        // Each dialog is a new DialogManager, and its tag is the only data it is given, which is
        // why every argument is packed into the tag.
        new DialogManager().show(getSupportFragmentManager(), tag);
    }
}
