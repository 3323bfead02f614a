/*
 * Loads a character record and its template from names passed as intent extras or saved state,
 * shows the template's pages in a swipeable pager, and saves every edit to the character straight
 * away. Page fragments report clicks through onPageEvent, and the activity then opens a
 * DialogChrField set up for the field's type and tagged with an extra string. When the dialog
 * returns, onDialogEvent reads that tag to update the character, save it and refresh the visible
 * fragment. mCurrentPage, kept in step by the pager listener, picks the template page that dialogs
 * and image picks apply to. Buttons export the sheet as HTML, send the character file by mail, or
 * open the dice dialog.
 */
package es.fentenia.rpgchars_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows and edits a character sheet
 */
public class ActivityCharacter extends FragmentActivity implements DialogChrField.DialogChrEventListener, DialogManager.DialogManagerEventListener, FragmentPage.PageEventListener {
    /**
     * Request code for the image picker; onActivityResult acts only on this code.
     */
    private final static int ACTIVITY_SELECT_IMAGE = 1;
    private final static int ACTIVITY_EXPORT_HTML = 2;
    /**
     * Name of the character file, kept across recreation by onSaveInstanceState so that onCreate
     * can reload the same file.
     */
    private String mParamFile;
    private ModelTemplate mTemplate;
    /**
     * Character data that every dialog result, check toggle, progress bar and image change is
     * written into and then saved.
     */
    private ModelCharacter mCharacter;
    private ViewPager mPager;
    private PagesAdapter mPagesAdapter;
    /**
     * Index of the page the pager shows, set only by onPageSelected and 0 until the first swipe;
     * it selects the template page for edits.
     */
    private int mCurrentPage;
    private Ad mAd;
    private static final int ASK_WRITE_EXTERNAL_STORAGE_PERMISSION = 11;
    /**
     * The image menu dialog hands back the chosen label, and onDialogEvent compares it by equality
     * with these two strings, so they must differ.
     */
    private String mMenuImageImport;
    private String mMenuImageRemove;
    /**
     * Template name: taken from intent extras for a new character, or from the character itself
     * once an existing file loads or a copy is made.
     */
    private String mParamTemplate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_character);

        //Ad
        mAd = new Ad(this, R.id.rl_character);

        //Global
        if (!Data.mInit) {
            // Data.mPathCharacters and Data.mPathExport, used by the mail and export code, rely on
            // this one-time init.
            Data.init(this);
        }

        String text;
        String copy;

        //Menu strings
        mMenuImageImport = getString(R.string.itm_img_gallery);
        mMenuImageRemove = getString(R.string.itm_img_remove);

        //Params
        mParamFile = null;
        mParamTemplate = null;
        // On first launch the extras may ask for a copy. On recreation copy is forced to null, so
        // the saved file name is loaded again rather than copied a second time.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mParamFile = extras.getString("file");
                mParamTemplate = extras.getString("template");
                copy = extras.getString("copy");
            } else {
                copy = null;
            }
        } else {
            mParamFile = savedInstanceState.getString("file");
            mParamTemplate = savedInstanceState.getString("template");
            copy = null;
        }

        // Get character template
        if (mParamFile != null) {
            mCharacter = new ModelCharacter();
            setTitle("Character: " + mParamFile);
            // load and copy both return a status string whose first character is a code and whose
            // remainder is an optional message. For example "0" means loaded quietly, and "0Some
            // note" means loaded with a toast of "Some note".
            text = copy == null ? mCharacter.load(mParamFile) : mCharacter.copy(mParamFile, copy);
            // text.charAt(0) assumes a non-empty status string; code '0' means loaded, '1' means
            // created, and anything else means the file is invalid.
            switch (text.charAt(0)) {
                case '0':
                    mParamTemplate = mCharacter.getTemplateName();
                    if (text.length() > 1) {
                        Toast.makeText(this, text.substring(1), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Code '1' means a new character. A copy takes its template name from the source,
                // and a fresh one keeps the template from the extras.
                case '1':
                    if (copy != null) {
                        mParamTemplate = mCharacter.getTemplateName();
                    }
                    // The new character is written to disk at once with its file and template
                    // names. Later saves in this class pass null for both.
                    mCharacter.save(mParamFile, mParamTemplate);
                    Toast.makeText(this, R.string.msg_character_created, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this,
                            getString(R.string.msg_character_invalid_file)
                                    + (text.length() > 1 ? ": " + text.substring(1) : ""), Toast.LENGTH_LONG).show();
                    // Returning here leaves only the layout and the ad: no pager adapter, no
                    // button listeners and no template.
                    return;
            }

            // Get template
            mTemplate = new ModelTemplate();
            // The template is resolved by the name found above, and its load uses the same
            // status-code convention, where only '0' is accepted.
            text = mTemplate.load(mParamTemplate);
            if (text.charAt(0) != '0') {
                Toast.makeText(this,
                        getString(R.string.msg_template_invalid_file)
                                + (text.length() > 1 ? ": " + text.substring(1) : ""), Toast.LENGTH_LONG).show();
                return;
            }

            // Pages
            mPagesAdapter = new PagesAdapter(getSupportFragmentManager());
            mPager = findViewById(R.id.pager);
            mPager.setBackgroundColor(0x008800);
            // Keeping two pages on each side alive means nearby page views stay attached, and
            // getCurrentFragment looks the current one up among them.
            mPager.setOffscreenPageLimit(2);
            mPager.setAdapter(mPagesAdapter);
            // This is the only place mCurrentPage changes, so every later page lookup follows the
            // page the user last settled on.
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    mCurrentPage = i;
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            // Button export HTML
            ImageButton button = findViewById(R.id.btn_html);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exportHTML();
                }
            });

            // Button export mail
            button = findViewById(R.id.btn_export_mail);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The attachment is the character file named from the character's name
                        // plus ModelCharacter.EXTENSION inside the characters folder.
                        File file = new File(Data.mPathCharacters, mCharacter.getName() + ModelCharacter.EXTENSION);
                        // FileProvider turns the file path into a content URI, and the authority
                        // string must match a provider the app declares.
                        Uri fileUri = FileProvider.getUriForFile(
                                ActivityCharacter.this.getApplicationContext(),
                                "es.fentenia.rpgchars_lib.fileprovider",
                                file
                        );
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // The message/rfc822 type steers the chooser toward email apps.
                        emailIntent.setType("message/rfc822");
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // This flag lets the receiving mail app read the content URI without any
                        // storage permission of its own.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " file");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_email_import) + "\n\n" + Data.mPathCharacters.toString());
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.msg_send_email)));
                    } catch (Exception e) {
                        Toast.makeText(ActivityCharacter.this, getString(R.string.err_send_email) + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Button Dices
            button = findViewById(R.id.btn_dices);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dice dialog reports back through onDialogManagerEvent, which does
                    // nothing with the result.
                    DialogManager newFragment = new DialogManager();
                    newFragment.show(getSupportFragmentManager(), DialogManager.DLG_DICES);
                }
            });
        }
    }


    /**
     * ====================================================================================
     * Dialog Events
     * ====================================================================================
     */

    @Override
    public void onDialogEvent(DialogChrField dialog, int which, Object result, Object listvalue) {
        // Cancel (EVENT_BTN_NEG) discards the dialog result, and nothing is saved.
        if (which == DialogChrField.EVENT_BTN_NEG) {
            return;
        }
        // Each dialog type's result is turned into the string form stored in the character. A null
        // number becomes "" rather than null, so the empty value is still stored.
        String value = null;
        switch (dialog.getType()) {
            case DialogChrField.TYPE_TEXT: // Text
                value = (String) result;
                break;
            case DialogChrField.TYPE_SEEK:
            case DialogChrField.TYPE_INT: // Integer
                // An integer result of 7 gives "7", and a null result gives "".
                value = "" + (result != null ? ((Integer) result) : "");
                break;
            case DialogChrField.TYPE_DEC: // Float
                value = "" + (result != null ? ((Float) result) : "");
                break;
            case DialogChrField.TYPE_MUL: // Multiline
                value = (String) result;
                break;
            case DialogChrField.TYPE_LIST: // List of integers
                // List dialogs return their choice in listvalue rather than result; a listvalue of
                // 3 gives "3".
                value = "" + (listvalue != null ? ((Integer) listvalue) : "");
                break;
            case DialogChrField.TYPE_OPTS:
            case DialogChrField.TYPE_CALC: // List of strings
                value = listvalue != null ? ((String) listvalue) : "";
                break;
            // The image menu stores nothing itself. Import starts a picker whose result arrives in
            // onActivityResult, and remove clears the image slot of the current page.
            case DialogChrField.TYPE_MENU: // Image menu
                if (listvalue != null) {
                    String current = (String) listvalue;
                    if (current.equals(mMenuImageImport)) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // resolveActivity returns null when no app handles ACTION_GET_CONTENT,
                        // which avoids an ActivityNotFoundException from startActivityForResult.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
                        }
                    } else if (current.equals(mMenuImageRemove)) {
                        // Failures while removing the image are ignored, so the fragment may keep
                        // showing the old image.
                        try {
                            ModelPage page = mTemplate.getPage(mCurrentPage);
                            mCharacter.saveImage(page.getExtraInt(ModelPage.EXTRA_IMAGE), null);
                            mPagesAdapter.getCurrentFragment().setImage(null);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
        }

        // value stays null for TYPE_MENU, and for text or multiline dialogs returning null. In
        // those cases nothing is stored.
        if (value != null) {
            // The dialog's extra tag chooses the target. Its first character is the kind, and the
            // rest is a number: "f12" is field 12, "i3" is item 3 and "n" is the page notes.
            ModelPage page = mTemplate.getPage(mCurrentPage);
            String extra = (String) dialog.getExtra();
            switch (extra.charAt(0)) {
                case 'i': // Item
                    // Integer.parseInt("-1") gives -1 for a tag made by the New item dialog, and
                    // that position is passed on as is.
                    int pos = Integer.parseInt(extra.substring(1));
                    // Delete (EVENT_BTN_NEU) stores null for the item position, and the page shows it
                    // the same way.
                    mCharacter.setItem(page.getExtraInt(ModelPage.EXTRA_ITEMS), pos, which == DialogChrField.EVENT_BTN_NEU ? null : value);
                    // Each change is saved right after it is set, so the file on disk already
                    // holds every edit when the activity is destroyed.
                    mCharacter.save(null, null);
                    mPagesAdapter.getCurrentFragment().setItem(pos, which == DialogChrField.EVENT_BTN_NEU ? null : value);
                    break;
                case 'n': // Notes
                    mCharacter.setExtra(page.getExtraInt(ModelPage.EXTRA_NOTES), value);
                    mCharacter.save(null, null);
                    mPagesAdapter.getCurrentFragment().setNotes(value);
                    break;
                case 'f': // Field
                    int field = Integer.parseInt(extra.substring(1));
                    mCharacter.setValue(field, value);
                    mCharacter.save(null, null);
                    // The character stores the raw value, while the fragment receives
                    // page.translateValue of it, the same text the HTML export uses.
                    mPagesAdapter.getCurrentFragment().updateField(field, page.translateValue(field, value));
                    break;
            }
        }
    }

    /**
     * ====================================================================================
     * DialogManager Events
     * ====================================================================================
     */

    @Override
    public void onDialogManagerEvent(DialogManager dialogManager, int i, Object o, Object o1) {

    }

    /**
     * ====================================================================================
     * Page Events
     * ====================================================================================
     */

    @Override
    public void onPageEvent(FragmentPage fragment, int type, Object o1, Object o2) {
        switch (type) {
            case FragmentPage.EVENT_FIELD_CLICK: // Open field dialog
                openDialogField((Integer) o1);
                break;
            // Info dialogs show the label text from o1 as the title and o2 as the body, with only
            // a Close button.
            case FragmentPage.EVENT_FIELD_INFO: { // Show label info
                DialogChrField dialog = new DialogChrField();
                dialog.setOption(DialogChrField.TYPE_MSG, null);
                dialog.setOption(DialogChrField.OPTION_TITLE, o1);
                dialog.setOption(DialogChrField.OPTION_BTN_NEU, "Close");
                dialog.setOption(DialogChrField.OPTION_ICON, getResources().getDrawable(R.drawable.ic_info));
                dialog.setValue(o2);
                dialog.show(getSupportFragmentManager(), "fragment_dialog");
                break;
            }
            case FragmentPage.EVENT_FIELD_CHECK: { // Switch
                int fid = (Integer) o1;
                // A field with no value gets an empty one before its enabled flag is set.
                if (mCharacter.getValue(fid) == null) {
                    mCharacter.setValue(fid, "");
                }
                // Only the string "1" enables the field, and any other value disables it.
                mCharacter.setEnabled(fid, o2.equals("1"));
                mCharacter.save(null, null);
                break;
            }
            // Progress bar changes skip any dialog and store o2 directly under field o1.
            case FragmentPage.EVENT_FIELD_PROGBAR: // Save page data
                mCharacter.setValue((Integer) o1, (String) o2);
                mCharacter.save(null, null);
                break;
            // EVENT_ITEM_CLICK edits the item at the given position. EVENT_ITEM_NEW passes -1, which
            // opens an empty "New item" dialog.
            case FragmentPage.EVENT_ITEM_CLICK: // Open multi edit
                openDialogItems((Integer) o1);
                break;
            case FragmentPage.EVENT_ITEM_NEW: // Open multi edit
                openDialogItems(-1);
                break;
            // o1 is compared in openDialogExtra with ModelPage.EXTRA_IMAGE and
            // ModelPage.EXTRA_NOTES, and any other key opens nothing.
            case FragmentPage.EVENT_EXTRA_CLICK: // Open notes & image
                openDialogExtra((String) o1);
                break;
        }
    }

    /**
     * ====================================================================================
     * Images
     * ====================================================================================
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the image picker result is handled here, and a cancelled pick (resultCode not
        // RESULT_OK) changes nothing.
        if (requestCode == ACTIVITY_SELECT_IMAGE) {
            // Get PHOTO
            if (resultCode == Activity.RESULT_OK) {
                try {
                    final Uri imageUri = data.getData();
                    ModelPage page = mTemplate.getPage(mCurrentPage);
                    // The bitmap is stored under the current page's image slot and then read back
                    // from the character, so the fragment shows what was actually stored.
                    mCharacter.saveImage(page.getExtraInt(ModelPage.EXTRA_IMAGE), MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
                    Bitmap icon = mCharacter.loadImage(page.getExtraInt(ModelPage.EXTRA_IMAGE));
                    mPagesAdapter.getCurrentFragment().setImage(icon);
                } catch (Exception e) {
                    // Errors such as an unreadable URI are only printed, and the page keeps its
                    // previous image.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        mAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mAd.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAd.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the two names are kept, because every edit is already on disk and onCreate reloads
        // from the file.
        outState.putString("file", mParamFile);
        outState.putString("template", mParamTemplate);

        super.onSaveInstanceState(outState);
    }

    /**
     * ====================================================================================
     * HTML Export
     * ====================================================================================
     */

    private void exportHTML() {
        // generateHTML writes the file into Data.mPathExport first, and ActivityExportHtml then
        // gets only the file name, so both must build it the same way from the character name.
        if (generateHTML()) {
            try {
                String fname = mCharacter.getName() + ".html";
                Intent intent = new Intent(this, ActivityExportHtml.class);
                intent.putExtra("file_name", fname);
                startActivityForResult(intent, ACTIVITY_EXPORT_HTML);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.err_export) + ": " + e.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            // The " [1]" toast follows the "Export error" toast that generateHTML already showed.
            Toast.makeText(this, getString(R.string.err_export) + " [1]", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean generateHTML() {
        boolean result = false;
        String line, fname;
        ModelPage page;
        InputStream fin;
        StringBuilder sb = null;
        File file;
        FileOutputStream fout;
        try {
            fname = mCharacter.getName() + ".html";
            file = new File(Data.mPathExport, fname);
            // The export.html asset holds the page head, and the tables and closing tags are added
            // after it.
            fin = getAssets().open("export.html");
            sb = new StringBuilder();
            fout = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // The asset is read in 1024-byte chunks and appended to the builder until read returns
            // no more bytes.
            while ((length = fin.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, length));
            }
            // Only the first "_TTL" marker is replaced, with the HTML-escaped character name.
            int p = sb.indexOf("_TTL");
            if (p > 0) {
                sb.replace(p, p + 4, htmlText(mCharacter.getName()));
            }

            // CONTENT
            int i, j;
            String[] values;
            int count;
            int tot = mTemplate.getPageCount();
            // Each template page becomes one table, id "tab1", "tab2" and so on. Even indexes get
            // class "left" and odd ones "right".
            for (i = 0; i < tot; i++) {
                page = mTemplate.getPage(i);
                // A "term" div goes before every second page after the first; with five pages it
                // goes before indexes 2 and 4, closing each left/right pair.
                if (i > 0 && i % 2 == 0) {
                    sb.append("<div class=\"term\"></div>\n");
                }
                sb.append("<table id=\"tab").append(i + 1).append("\" class=\"page ").append(i % 2 == 0 ? "left" : "right").append("\">\n");
                sb.append("<tr><th colspan=\"2\">").append(htmlText(page.getTitle())).append("</th></tr>");
                // Row numbers restart on every page
                count = 0;
                // Pages with an items slot list the character's tab-separated items as numbered
                // rows. For "Sword\tRope", row 1 is "Sword" with class odd and row 2 is "Rope"
                // with class even.
                if (page.getExtraInt(ModelPage.EXTRA_ITEMS) > 0) { // MULTI
                    line = mCharacter.getExtra(page.getExtraInt(ModelPage.EXTRA_ITEMS));
                    if (line != null) {
                        values = line.split("\t");
                        for (String val : values) {
                            count++;
                            sb.append("  <tr id=\"p").append(i + 1).append("_r").append(count).append("\" class=\"").append(count % 2 == 0 ? "even" : "odd").append("\"><td class=\"key\">").append(count).append("</td>");
                            sb.append("<td class=\"val\">").append(htmlText(val)).append("&nbsp;</td></tr>\n");
                        }
                    }
                } else { // FIELDS
                    // Field pages output one row per template key in getKeys order, with each
                    // value translated for display first.
                    Integer[] keys = page.getKeys();
                    for (int k : keys) {
                        fname = page.translateValue(k, mCharacter.getValue(k));
                        switch (page.getFieldType(k)) {
                            case ModelTemplate.TYPE_MUL: // Multi
                                count++;
                                if (fname != null) {
                                    // Multi values are stored tab-separated and are shown on one
                                    // cell, joined by two non-breaking spaces.
                                    values = fname.split("\t");
                                } else {
                                    values = new String[0];
                                }
                                sb.append("  <tr id=\"p").append(i + 1).append("_r").append(count).append("\" class=\"").append(count % 2 == 0 ? "even" : "odd").append("\"><td class=\"key\">").append(htmlText(page.getFieldName(k))).append("</td>");
                                sb.append("<td class=\"val mul\">");
                                for (j = 0; j < values.length; j++) {
                                    sb.append(htmlText(values[j])).append("&nbsp;&nbsp;");
                                }
                                sb.append("&nbsp;</td></tr>\n");
                                break;
                            case ModelTemplate.TYPE_SEP: // Separator
                                // Separators don't advance count, so they don't shift the odd/even
                                // striping or row ids of the following rows.
                                sb.append("  <tr class=\"sep\"><td colspan=\"2\">").append(htmlText(page.getFieldName(k))).append("</td></tr>\n");
                                break;
                            case ModelTemplate.TYPE_STAT: // Stat
                                count++;
                                sb.append("  <tr id=\"p").append(i + 1).append("_r").append(count).append("\" class=\"stat ").append(count % 2 == 0 ? "even" : "odd").append("\"><td>&nbsp;</td><td>").append(htmlText(page.getFieldName(k))).append("</td></tr>\n");
                                break;
                            default:
                                count++;
                                sb.append("  <tr id=\"p").append(i + 1).append("_r").append(count).append("\" class=\"").append(count % 2 == 0 ? "even" : "odd").append("\"><td class=\"key\">").append(htmlText(page.getFieldName(k))).append("</td>");
                                sb.append("<td class=\"val\">").append(fname != null ? htmlText(fname) : "").append("&nbsp;</td></tr>\n");
                                break;
                        }
                    }
                }
                // A notes block is added only when the character has non-empty notes for this
                // page.
                if (page.getExtraInt(ModelPage.EXTRA_NOTES) > 0) { // NOTES
                    fname = mCharacter.getExtra(page.getExtraInt(ModelPage.EXTRA_NOTES));
                    if (fname != null && !fname.equals("")) {
                        sb.append("  <tr class=\"notes\"><td class=\"label\" colspan=\"2\">").append("Notes").append("</td></tr>");
                        sb.append("  <tr class=\"notes\"><td class=\"note\" colspan=\"2\">").append(htmlText(fname)).append("</td></tr>\n");
                    }
                }
                sb.append("</table>\n");
            }

            // FOOTER
            sb.append("<!-- END -->\n");
            sb.append("</body>\n");
            sb.append("</html>\n");
            // The page is written as UTF-8 bytes, and result turns true only after both streams
            // close.
            fout.write(sb.toString().getBytes("UTF-8"));
            fout.close();
            fin.close();
            result = true;
        } catch (Exception e) {
            Toast.makeText(this, "Export error", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    private static String htmlText(String s) {
        // TextUtils.htmlEncode escapes markup characters, for example "A&B" becomes "A&amp;B", and
        // null passes through as null.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @SuppressLint("DefaultLocale")
    private void openDialogField(final int fieldId) {
        ModelPage page = mTemplate.getPage(mCurrentPage);
        // The field's options string is used only by multi fields, where it is parsed as the cell
        // count.
        String val = page.getFieldOptions(fieldId);
        String currentValue = mCharacter.getValue(fieldId);
        DialogChrField dialog;
        char tipo = page.getFieldType(fieldId);
        // Separators, stats, seek and calculated fields open no dialog when clicked.
        if (tipo == ModelTemplate.TYPE_SEP || tipo == ModelTemplate.TYPE_STAT || tipo == ModelTemplate.TYPE_SEEK || tipo == ModelTemplate.TYPE_CALC) {
            return;
        }
        dialog = new DialogChrField();
        // The "f" tag lets onDialogEvent route the result back to this field, for example "f12".
        dialog.setExtra("f" + fieldId);

        // Icon
        Drawable icon = null;
        try {
            // An icon is loaded only when the field's icon name starts with '_', from the assets
            // "icons" folder; any load failure leaves the dialog without an icon.
            if (page.getFieldIcon(fieldId) != null && page.getFieldIcon(fieldId).charAt(0) == '_') {
                InputStream in = getAssets().open("icons/" + page.getFieldIcon(fieldId));
                icon = Drawable.createFromStream(in, null);
                in.close();
            }
        } catch (Exception e1) {
        }
        if (icon != null) {
            dialog.setOption(DialogChrField.OPTION_ICON, icon);
        }

        //Type
        switch (tipo) {
            case ModelTemplate.TYPE_TEXT: // Text
                dialog.setOption(DialogChrField.TYPE_TEXT, null);
                dialog.setValue(currentValue);
                break;
            case ModelTemplate.TYPE_INT: // Integer
                dialog.setOption(DialogChrField.TYPE_INT, null);
                // A missing or non-numeric stored value makes parseInt throw, and the dialog then
                // opens with no preset value.
                try {
                    dialog.setValue(Integer.parseInt(currentValue));
                } catch (Exception e) {
                }
                break;
            case ModelTemplate.TYPE_DEC: // Float
                dialog.setOption(DialogChrField.TYPE_DEC, null);
                try {
                    dialog.setValue(Float.parseFloat(currentValue));
                } catch (Exception e) {
                }
                break;
            case ModelTemplate.TYPE_OPTS: // Options
                dialog.setOption(DialogChrField.TYPE_OPTS, page.getFieldListValues(fieldId));
                dialog.setValue(currentValue);
                break;
            case ModelTemplate.TYPE_LIST: // List integers
                dialog.setOption(DialogChrField.TYPE_LIST, page.getFieldListValues(fieldId));
                try {
                    dialog.setValue(Integer.parseInt(currentValue));
                } catch (Exception e) {
                }
                break;
            case ModelTemplate.TYPE_MUL: // Multi
                dialog.setOption(DialogChrField.TYPE_MUL, null);
                if (val != null) {
                    try {
                        // A non-numeric options string leaves the cell count unset.
                        dialog.setOption(DialogChrField.OPTION_CELLS, Integer.parseInt(val));
                    } catch (Exception e) {
                    }
                }
                try {
                    dialog.setValue(currentValue);
                } catch (Exception e) {
                }
                break;
        }

        // Standar options
        dialog.setOption(DialogChrField.OPTION_TITLE, page.getFieldName(fieldId));
        dialog.setOption(DialogChrField.OPTION_BTN_POS, "OK");
        dialog.setOption(DialogChrField.OPTION_BTN_NEG, "cancel");

        // Show
        dialog.show(getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Open multi
     */
    @SuppressLint("DefaultLocale")
    private void openDialogItems(int position) {
        ModelPage page = mTemplate.getPage(mCurrentPage);

        DialogChrField dialog = new DialogChrField();
        // Item dialogs are plain text dialogs, and the tag carries the position onDialogEvent will
        // write to.
        dialog.setOption(DialogChrField.TYPE_TEXT, "New item");
        dialog.setOption(DialogChrField.OPTION_TITLE, "Item");
        dialog.setOption(DialogChrField.OPTION_BTN_POS, "OK");
        dialog.setOption(DialogChrField.OPTION_BTN_NEG, "cancel");
        dialog.setExtra("i" + position);
        String current = mCharacter.getExtra(page.getExtraInt(ModelPage.EXTRA_ITEMS));
        // The items are stored as one tab-separated string in the page's items slot, and position
        // indexes its parts.
        if (current != null) {
            String[] values = current.split("\t");
            // Only an existing position is prefilled and gets a Delete button. Position -1 from
            // EVENT_ITEM_NEW, or any index past the end, opens an empty dialog.
            if (position >= 0 && position < values.length) {
                dialog.setValue(values[position]);
                dialog.setOption(DialogChrField.OPTION_BTN_NEU, "Delete");
            }
        }

        // Show
        dialog.show(getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Open extra
     */
    private void openDialogExtra(String extra) {
        DialogChrField dialog;
        // The image dialog sets no extra and returns through the TYPE_MENU path. Notes use
        // extra "n".
        if (extra.equals(ModelPage.EXTRA_IMAGE)) {
            dialog = new DialogChrField();
            // The two menu labels offered here are the same strings onDialogEvent compares the
            // selection against.
            dialog.setOption(DialogChrField.TYPE_MENU, new String[]{mMenuImageImport, mMenuImageRemove});
            dialog.setOption(DialogChrField.OPTION_TITLE, "Image");
            dialog.setOption(DialogChrField.OPTION_BTN_NEG, "cancel");
            // Show
            dialog.show(getSupportFragmentManager(), "fragment_dialog");
        } else if (extra.equals(ModelPage.EXTRA_NOTES)) {
            ModelPage page = mTemplate.getPage(mCurrentPage);
            dialog = new DialogChrField();
            dialog.setOption(DialogChrField.TYPE_TEXT, null);
            dialog.setOption(DialogChrField.OPTION_TITLE, "Notes");
            dialog.setOption(DialogChrField.OPTION_BTN_POS, "OK");
            dialog.setOption(DialogChrField.OPTION_BTN_NEG, "cancel");
            // Notes use a five-row text dialog, prefilled with the page's current notes.
            dialog.setOption(DialogChrField.OPTION_TEXT_ROWS, 5);
            dialog.setExtra("n");
            dialog.setValue(mCharacter.getExtra(page.getExtraInt(extra)));
            // Show
            dialog.show(getSupportFragmentManager(), "fragment_dialog");
        }
    }

    /**
     * ====================================================================================
     * Page adapter
     * ====================================================================================
     */

    private class PagesAdapter extends FragmentPagerAdapter {
        private final String[] mTitles;

        public PagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Titles are read once, so the page count is fixed by the template at adapter
            // creation.
            mTitles = mTemplate.getPageTitles();
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public FragmentPage getItem(int position) {
            // Each page fragment is built for its position from the shared template and character
            // objects that the activity edits.
            return FragmentPage.newInstance(position, mTemplate, mCharacter);
        }

        @Override
        public String getPageTitle(int position) {
            return mTitles[position];
        }

        public FragmentPage getCurrentFragment() {
            // The current page's view is found by an id equal to the pager's current index, and
            // the fragment is read from that view's tag. This depends on each page view carrying
            // both.
            return (FragmentPage) (mPager.findViewById(mPager.getCurrentItem())).getTag();
        }
    }
}
