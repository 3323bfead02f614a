/*
 * Builds and returns one AlertDialog, choosing its kind from the fragment's tag. The first
 * tab-separated field of the tag names the dialog kind, matching a DLG_* constant, and the
 * remaining fields carry its arguments. onAttach requires the host activity to implement
 * DialogManagerEventListener, and button and view handlers report the user's choices to it as
 * EVENT_* codes with up to two data objects. The file-edit handler also leaves the old name in
 * mExtra for getExtra(), and mDlg keeps the built dialog so the icon picker can retitle it. A tag
 * whose kind or field count matches no branch yields a bare dialog with no title, view or buttons.
 */
package es.fentenia.rpgchars_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Random;

public class DialogManager extends DialogFragment {
    /**
     * Callback the host activity must implement. The source argument is this fragment, so the
     * listener can call getExtra(). The event argument is one of the EVENT_* codes, and what data1
     * and data2 hold depends on that event.
     */
    public static interface DialogManagerEventListener {
        public void onDialogManagerEvent(DialogManager source, int event, Object data1, Object data2);
    }

    /**
     * Values for the first tab-separated field of the fragment tag. onCreateDialog compares them
     * with equals to pick the branch that builds the dialog.
     */
    public static final String DLG_FILE_EDIT      = "dialog_file_edit";
    public static final String DLG_FILE_DELETE    = "dialog_file_delete";
    public static final String DLG_FIELD_DELETE   = "dialog_field_delete";
    public static final String DLG_PAGE_EDIT      = "dialog_page_edit";
    public static final String DLG_PAGE_DELETE    = "dialog_page_delete";
    public static final String DLG_FIELD_ICON     = "dialog_field_icon";
    public static final String DLG_DICES          = "dialog_dices";
    public static final String DLG_ABOUT          = "dialog_about";
    public static final String DLG_PRIVACY        = "dialog_privacy";
    public static final String DLG_FEEDBACK       = "dialog_feedback";

    /**
     * Codes passed as the event argument of onDialogManagerEvent. Within this class they are only
     * compared by the listener, so only their distinctness matters here.
     */
    public static final int EVENT_FILE_CREATE        = 0x0B;
    public static final int EVENT_FILE_EDIT          = 0x0C;
    public static final int EVENT_FILE_DELETE_REQUEST= 0x0D;
    public static final int EVENT_FILE_DELETE        = 0x0E;
    public static final int EVENT_FIELD_DELETE       = 0x0F;
    public static final int EVENT_FEEDBACK_LATER     = 0x10;
    public static final int EVENT_FEEDBACK_HIDE      = 0x11;
    public static final int EVENT_FEEDBACK_RATE      = 0x12;
    public static final int EVENT_FEEDBACK_EMAIL     = 0x13;
    public static final int EVENT_FEEDBACK_BUY       = 0x14;
    public static final int EVENT_ICON_SET           = 0x15;
    public static final int EVENT_ICON_REMOVE        = 0x16;
    public static final int EVENT_PAGE_EDIT          = 0x17;
    public static final int EVENT_PAGE_DELETE_REQUEST= 0x18;
    public static final int EVENT_PAGE_DELETE        = 0x19;

    /**
     * Assigned at the end of onCreateDialog. The icon picker's selection listener calls setTitle
     * on it to show the chosen image's name.
     */
    private AlertDialog                mDlg;
    /**
     * Set only by the OK handler of the file-details dialog, to the file name from before the
     * edit. It stays null for every other dialog kind.
     */
    private Object                     mExtra                          = null;
    private DialogManagerEventListener mDialogManagerEventListener     = null;

    public Object getExtra() {
        return mExtra;
    }

    /**
     * Casts the activity to the listener so every handler below can call it without a check. An
     * activity that does not implement the interface fails here with a message naming it, rather
     * than failing later at the first button press.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            mDialogManagerEventListener = (DialogManagerEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DialogManagerEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the tag, fills one AlertDialog.Builder in the branch whose DLG_* name and field count
     * match, then creates the dialog. Each branch wires its own buttons to raise events on the
     * listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogManager dlgMan;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // For example, the tag "dialog_page_edit\tStats\t0\t-" splits into four fields: kind, page
        // name, page type and border.
        String[] tagFields = getTag().split("\t");

        // Inside the anonymous listeners below, this refers to the listener object, so the
        // fragment is captured here and passed as the event source.
        dlgMan = this;
        // The second tag field is inserted between the app name and the about text.
        if (tagFields[0].equals(DLG_ABOUT) && tagFields.length == 2) {
            String s = tagFields[1];
            // Converts 20 dp to pixels for the current screen density; at density 2.0 this gives
            // 40 px.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            TextView tv = new TextView(getActivity());
            tv.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(
                getString(R.string.app_name)
                + " " + s
                + getString(R.string.msg_about1)
                + getString(R.string.msg_about2)
            );
            // Turns any web addresses in the composed text into clickable links.
            Linkify.addLinks(tv, Linkify.WEB_URLS);

            dialog.setTitle(getString(R.string.dlg_about));
            dialog.setView(tv);
            dialog.setIcon(R.drawable.ic_info);
            dialog.setPositiveButton(R.string.btn_ok, null);
        } else if (tagFields[0].equals(DLG_FEEDBACK)) {
            // The rate, hints and buy buttons belong to the inflated view, not to the dialog's own
            // button bar, so they only raise their events and do not dismiss the dialog.
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);

            view.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FEEDBACK_RATE, null, null); }
            });
            view.findViewById(R.id.btn_hints).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FEEDBACK_EMAIL, null, null); }
            });
            Button btn = view.findViewById(R.id.btn_buy);
            // The string resource holding "-" means there is no ad-free package to offer, so the
            // buy button is removed from the layout instead of being wired.
            if (!getString(R.string.app_pkg_adfree).equals("-")) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FEEDBACK_BUY, null, null); }
                });
            } else {
                btn.setVisibility(View.GONE);
            }

            dialog.setIcon(R.drawable.ic_info);
            dialog.setTitle(R.string.msg_feedback_title);
            dialog.setView(view);
            // The later and hide choices are the dialog's own buttons, so the dialog closes after
            // each one raises its event.
            dialog.setNegativeButton(R.string.msg_feedback_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FEEDBACK_LATER, null, null); }
            });
            dialog.setNeutralButton(R.string.msg_feedback_hide, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FEEDBACK_HIDE, null, null); }
            });
        } else if (tagFields[0].equals(DLG_FILE_EDIT) && tagFields.length > 1) {
            // The tag carries the kind, a type in field 1 and an optional existing file name in
            // field 2. With no file name the dialog creates a new file. With a file name it edits
            // that file's details.
            final String filename;
            final Spinner spn_template;
            final Spinner spn_copy_from;
            final EditText et_name;
            View view;
            ArrayAdapter<String> adp;
            // 1 is a character, anything else a template
            int type = Integer.parseInt(tagFields[1]);

            // A tag with only two fields means the dialog is creating a new file.
            filename = tagFields.length > 2 ? tagFields[2] : null;

            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_details, null);

            et_name       = view.findViewById(R.id.et_name);
            spn_template  = view.findViewById(R.id.spn_select_template);
            spn_copy_from = view.findViewById(R.id.spn_copy_from);

            // Only characters get a template spinner. For templates it is hidden, and the handlers
            // skip it because they check its visibility.
            if (type == 1) {
                // Position 0 of this spinner counts as no template in this branch: the matching
                // loop starts at 1 and both OK handlers ignore position 0.
                adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ModelTemplate.getTemplates(getString(R.string.msg_choose_template)));
                adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spn_template.setAdapter(adp);
                if (filename == null) {
                    spn_template.setSelection(0);
                } else {
                    // Selects the entry equal to the file's template, and the last one wins if
                    // several match. If none matches, the spinner keeps its default position 0.
                    String t = ModelCharacter.getTemplateFromFile(filename);
                    for (int i = 1; i < adp.getCount(); i++) {
                        if (adp.getItem(i).equals(t)) spn_template.setSelection(i);
                    }
                }
            } else {
                spn_template.setVisibility(View.GONE);
            }

            // For a new file, the copy-from spinner lists existing characters or templates. Its
            // position 0 means an empty file.
            if (filename == null) {
                dialog.setTitle(type == 1 ? R.string.dlg_new_character : R.string.dlg_new_template);
                adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                        type == 1 ? ModelCharacter.getCharacters("Empty character") : ModelTemplate.getTemplates("Empty template"));
                adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spn_copy_from.setAdapter(adp);
                spn_copy_from.setPromptId(R.string.msg_copy_from);

                dialog.setNegativeButton(R.string.btn_cancel, null);
                dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds data2 from up to two parts. With template tmplA and copy source
                        // charB it is "tmplA\tcharB". With only a template it is "tmplA". With
                        // only a copy source it is "\tcharB", where the leading tab keeps the
                        // source in the second field. With neither it is "".
                        String extra = "";
                        if (spn_template.getVisibility() == View.VISIBLE && spn_template.getSelectedItemPosition() > 0)
                            extra = spn_template.getSelectedItem().toString();
                        if (spn_copy_from.getSelectedItemPosition() > 0)
                            extra = extra + "\t" + spn_copy_from.getSelectedItem();
                        // The name is trimmed but not checked here, so an empty name reaches the
                        // listener as an empty string.
                        mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FILE_CREATE, et_name.getText().toString().trim(), extra);
                    }
                });
            } else {
                dialog.setTitle(type == 1 ? R.string.msg_details_character : R.string.msg_details_template);
                // When editing, nothing can be copied, and the name field starts with the current
                // file name.
                spn_copy_from.setVisibility(View.GONE);
                et_name.setText(filename);

                dialog.setNegativeButton(R.string.btn_cancel, null);
                // Raises EVENT_FILE_DELETE_REQUEST with the file name and does not delete
                // anything. It is distinct from EVENT_FILE_DELETE, which the confirmation branch
                // below raises.
                dialog.setNeutralButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FILE_DELETE_REQUEST, filename, null);
                    }
                });
                dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the old file name before raising the event, so the listener can
                        // read it through getExtra() while data1 holds the new name. As in the
                        // create handler, position 0 counts as no choice and sends null.
                        mExtra = filename;
                        mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FILE_EDIT, et_name.getText().toString().trim(),
                                spn_template.getVisibility() == View.VISIBLE && spn_template.getSelectedItemPosition() > 0 ? spn_template.getSelectedItem().toString() : null);
                    }
                });
            }
            dialog.setView(view);
        } else if (tagFields[0].equals(DLG_FILE_DELETE) && tagFields.length == 2) {
            // Confirmation dialog: the tag must carry exactly one file name. The dialog asks the
            // delete question about that name, and OK returns the name as data1.
            final String filename;
            int padding;
            TextView tv;

            filename = tagFields[1];
            padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            tv = new TextView(getActivity());
            tv.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(getString(R.string.msg_delete) + " " + filename + "?");

            dialog.setTitle(R.string.dlg_delete);
            dialog.setView(tv);
            dialog.setNegativeButton(R.string.btn_cancel, null);
            dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FILE_DELETE, filename, null);
                }
            });
        } else if (tagFields[0].equals(DLG_FIELD_DELETE)) {
            // The second tag field is optional and only fills the question text. The OK event
            // carries no data, so this dialog does not identify which field is being deleted.
            int padding;
            TextView tv;

            padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            tv = new TextView(getActivity());
            tv.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(getString(R.string.msg_delete_field) + ' ' + (tagFields.length > 1 ? tagFields[1] : "") + '?');

            dialog.setTitle(R.string.dlg_delete);
            dialog.setView(tv);
            dialog.setNegativeButton(R.string.btn_cancel, null);
            dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_FIELD_DELETE, null, null);
                }
            });
        } else if (tagFields[0].equals(DLG_FIELD_ICON) && tagFields.length == 2) {
            // The second tag field is the current icon, handed to the picker as its initial
            // selection.
            final ViewSelectImage view_select_icon;
            final Spinner spn;
            ScrollView sv;
            ArrayAdapter<String> adp;
            LinearLayout layout;

            view_select_icon = new ViewSelectImage(getActivity());
            view_select_icon.setSelectImageEventListener(new ViewSelectImage.SelectImageEventListener() {
                @Override
                public void onSelectImageEvent(ViewSelectImage source, int event, Object data1, Object data2) {
                    // An image was selected: show its name without extension as title
                    if (event == ViewSelectImage.EVENT_SELECT) {
                        if (data2 != null) {
                            String s = (String)data2;
                            // Strips the extension, so "sword.png" becomes "sword". Requiring x >
                            // 0 leaves a name that starts with its only dot, such as ".png",
                            // unchanged.
                            int x = s.lastIndexOf('.');
                            if (x > 0) {
                                s = s.substring(0, x);
                            }
                            mDlg.setTitle(s);
                        }
                    }
                }
            });
            view_select_icon.setSelection(tagFields[1]);

            sv = new ScrollView(getActivity());
            sv.addView(view_select_icon);

            // Entry 0, "[all]", stands for no filter. The following entries are the picker's group
            // names in the order getGroups returns them.
            adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adp.add("[all]");
            for (String s : view_select_icon.getGroups()) adp.add(s);
            {
                // The spinner gets 8 dp of margin on every side and the full dialog width.
                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(margin, margin, margin, margin);
                spn = new Spinner(getActivity());
                spn.setLayoutParams(lp);
                spn.setAdapter(adp);
                spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Adapter a = parent.getAdapter();
                        // Position 0 passes null, which the picker receives as no filter. The
                        // scroll view then returns to the top so the filtered images are shown
                        // from their start. A Spinner also reports its initial selection, so this
                        // first runs with position 0.
                        view_select_icon.filter(position > 0 ? (String)a.getItem(position) : null);
                        sv.scrollTo(0, 0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Stacks the group spinner above the scrolling image grid.
            layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(spn);
            layout.addView(sv);

            dialog.setTitle(getString(R.string.msg_set_icon));
            dialog.setView(layout);
            dialog.setNegativeButton(getString(R.string.btn_cancel), null);
            // The no-icon button raises EVENT_ICON_REMOVE without data, while OK sends the
            // picker's current selection as data1.
            dialog.setNeutralButton(R.string.btn_no_icon, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_ICON_REMOVE, null, null);
                }
            });
            dialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_ICON_SET, view_select_icon.getSelectedItem(), null);
                }
            });
        } else if (tagFields[0].equals(DLG_PAGE_EDIT) && tagFields.length == 4) {
            // The tag must have exactly four fields: the page name, or "\n" for a new page, then
            // the page type as an integer, then a border name.
            final boolean isNew;
            final int pageType;
            final EditText etPage;
            final Spinner spnPageType;
            final Spinner spnPageBorder;
            ArrayAdapter<String> adp;
            View view;
            String s;

            // A name field of exactly "\n" marks a new page, which also hides the delete button
            // below.
            isNew = tagFields[1].equals("\n");
            pageType = Integer.parseInt(tagFields[2]);
            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_page_edit, null);
            etPage = view.findViewById(R.id.et_name);
            s = isNew ? "New page" : tagFields[1];
            etPage.setText(s);

            adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adp.add("List of fields");
            adp.add("Open list");
            spnPageType = view.findViewById(R.id.spn_type);
            // Keeps the page's original type on the spinner, so the selection listener can compare
            // it with the new choice.
            spnPageType.setTag(pageType);
            spnPageType.setAdapter(adp);
            // Any positive type shows as "Open list". Zero or a negative type shows as "List of
            // fields".
            spnPageType.setSelection(pageType > 0 ? 1 : 0);
            spnPageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The warning appears only when the original type was 0. The initial selection
                    // callback does not warn for such a page, because its spinner starts at
                    // position 0.
                    int t = (Integer)parent.getTag();
                    if (position == 1 && t == 0) {
                        // Warn when a page of fields is switched to an open list
                        Toast.makeText(getActivity(), R.string.msg_change_type, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adp.add("No border");
            int pos = 0;
            // Starts at 1 because BORDERS[0] is shown as "No border", so adapter position i
            // matches BORDERS index i. Borders are compared by resource entry name. A tagFields[3] that
            // matches no entry, such as "-", leaves the selection at 0.
            for (int i = 1; i < ModelPage.BORDERS.length; i++) {
                // Each border is listed and matched by its resource entry name, not by its
                // resource id.
                String t = getResources().getResourceEntryName(ModelPage.BORDERS[i]);
                adp.add(t);
                if (t.equals(tagFields[3])) pos = i;
            }
            spnPageBorder = view.findViewById(R.id.spn_border);
            spnPageBorder.setAdapter(adp);
            spnPageBorder.setSelection(pos);

            dialog.setTitle(R.string.btn_edit_page);
            dialog.setView(view);
            dialog.setNegativeButton(getString(R.string.btn_cancel), null);
            // Only existing pages can be deleted. The button raises a request with no data.
            if (!isNew) {
                dialog.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_PAGE_DELETE_REQUEST, null, null);
                    }
                });
            }
            dialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // data1 is the untrimmed page name. data2 is "isNew\ttype\tborder": an
                    // existing page set to "Open list" with border frame gives "0\t1\tframe", and
                    // a new page with no border gives "1\t0\t-".
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_PAGE_EDIT, etPage.getText().toString(),
                            (!isNew ? "0\t" : "1\t") + spnPageType.getSelectedItemPosition() + '\t'
                            + (spnPageBorder.getSelectedItemPosition() > 0 ? spnPageBorder.getSelectedItem() : "-"));
                }
            });
        } else if (tagFields[0].equals(DLG_PAGE_DELETE)) {
            // Confirmation for deleting a page. The OK event carries no data.
            int padding;
            TextView tv;

            padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            tv = new TextView(getActivity());
            tv.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(getString(R.string.msg_page_delete));

            dialog.setTitle(R.string.dlg_delete);
            dialog.setView(tv);
            dialog.setNegativeButton(R.string.btn_cancel, null);
            dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogManagerEventListener.onDialogManagerEvent(dlgMan, EVENT_PAGE_DELETE, null, null);
                }
            });
        } else if (tagFields[0].equals(DLG_DICES)) {
            // Parallel arrays: entry i gives the face count of a die and its button image. The
            // first four go in the top row and the other four in the bottom row.
            final int[] dices = new int[] { 2, 4, 6, 8, 10, 12, 20, 100 };
            final int[] images = new int[] { R.drawable.d2, R.drawable.d4, R.drawable.d6, R.drawable.d8, R.drawable.d10, R.drawable.d12, R.drawable.d20, R.drawable.d100 };

            // One generator serves every die button of this dialog.
            final Random rnd = new Random();
            // Three text views hold the last three rolls, oldest first. The newest roll is in
            // tv[2], which is shown in bold.
            final TextView tv[] = new TextView[3];
            tv[0] = new TextView(getActivity());
            tv[1] = new TextView(getActivity());
            tv[2] = new TextView(getActivity());
            tv[0].setGravity(Gravity.CENTER);
            tv[1].setGravity(Gravity.CENTER);
            tv[2].setGravity(Gravity.CENTER);
            tv[0].setTypeface(Typeface.MONOSPACE);
            tv[1].setTypeface(Typeface.MONOSPACE);
            tv[2].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            // Weight 1 on each button makes the four buttons of a row share its width equally. One
            // LayoutParams object is reused for all eight buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            LinearLayout topRow = new LinearLayout(getActivity());
            LinearLayout bottomRow = new LinearLayout(getActivity());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < dices.length; i++) {
                ImageButton ib = new ImageButton(getActivity());
                ib.setImageResource(images[i]);
                ib.setTag(dices[i]);
                ib.setLayoutParams(lp);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int faces = (Integer)v.getTag();
                        // nextInt(faces) gives 0 to faces-1, so adding 1 yields 1 to faces. A d20
                        // therefore rolls 1 through 20.
                        int resRoll = rnd.nextInt(faces) + 1;
                        // Shifts the history up one line before the new roll is written, which
                        // drops the oldest roll.
                        tv[0].setText(tv[1].getText());
                        tv[1].setText(tv[2].getText());
                        // Pads the die and the roll to three characters each so the lines align in
                        // the monospace font. A d6 rolling 4 gives "  d6:   4", and a d100 rolling
                        // 100 gives "d100: 100".
                        tv[2].setText(
                             (faces <  10 ? " " : "") + (faces <  100 ? " " : "") + 'd' + Integer.toString(faces) + ": "
                            + (resRoll < 10 ? " " : "") + (resRoll < 100 ? " " : "") + resRoll
                        );
                    }
                });
                // Buttons 0 to 3 (d2 to d8) fill the top row, and d10 to d100 fill the bottom row.
                if (i < 4) topRow.addView(ib); else bottomRow.addView(ib);
            }

            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(topRow);
            layout.addView(bottomRow);
            layout.addView(tv[0]);
            layout.addView(tv[1]);
            layout.addView(tv[2]);

            dialog.setTitle(R.string.dlg_dices);
            dialog.setView(layout);
            dialog.setPositiveButton(R.string.btn_ok, null);
        } else if (tagFields[0].equals(DLG_PRIVACY)) {
            int padding;
            TextView tv;

            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            tv = new TextView(getActivity());
            tv.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            tv.setPadding(padding, padding, padding, padding);

            // From Android N on, the two-argument fromHtml with compact mode is used. Older
            // versions only have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv.setText(Html.fromHtml(getString(R.string.msg_privacy), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tv.setText(Html.fromHtml(getString(R.string.msg_privacy)));
            }

            dialog.setTitle(getString(R.string.dlg_privacy));
            dialog.setView(tv);
            dialog.setIcon(R.drawable.ic_info);
            dialog.setPositiveButton(R.string.btn_ok, null);
        }

        // Kept so the icon picker's listener can change the title after creation.
        mDlg = dialog.create();
        return mDlg;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
