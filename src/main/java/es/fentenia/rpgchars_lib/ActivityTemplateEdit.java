/*
 * Edits one field template. onCreate fills the form from the launching Intent's extras, and the
 * type spinner shows or hides inputs to suit the chosen type. The save menu item returns the
 * edited values as RESULT_OK extras, writing a value only for each input left visible. Delete
 * either asks DialogManager for confirmation, for an existing field with mId above zero, or
 * cancels at once for a new one; a confirmed delete comes back through onDialogManagerEvent. The
 * icon lives in mIcon and changes only through DialogManager events, so it is returned unchanged
 * unless the dialog sets or removes it.
 */
package es.fentenia.rpgchars_lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityTemplateEdit extends AppCompatActivity implements DialogManager.DialogManagerEventListener {

    /**
     * The name as received. It is sent back as "old_name" and shown in the delete dialog, so it
     * keeps the incoming value even after the name box is edited.
     */
    private String mName;
    /**
     * A value above zero marks an existing field: it turns on the position spinner and the delete
     * confirmation. Zero, which is also what a missing extra reads as, means a new field.
     */
    private int    mId;
    /**
     * Read as parallel to the "fields" names: fields-spinner position p inserts the reference "f"
     * + mIds[p-1].
     */
    private String[] mIds;
    private String mIcon;
    private EditText mETName;
    private EditText mETValues;
    private Spinner mSpnType;
    private EditText mETInfo;
    private Spinner mSpnPosition;
    private Spinner mSpnFields;
    private Spinner mSpnCells;
    private EditText mETMin;
    private EditText mETMax;
    private CheckBox mCBCheckbox;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Bundle getters return null for a missing string or array, 0 for a missing int and
        // false for a missing boolean, so each extra is optional here.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mName = b.getString("name");
            mId = b.getInt("id");
            mIds = b.getStringArray("ids");
            mIcon = b.getString("icon");
            int type = b.getInt("type");
            String info = b.getString("info");
            String values = b.getString("values");
            String[] fields = b.getStringArray("fields");
            String options = b.getString("options");
            mETName = findViewById(R.id.et_name);
            mETValues = findViewById(R.id.et_values);
            mSpnType = findViewById(R.id.spn_type);
            mSpnPosition = findViewById(R.id.spn_position);
            mSpnCells = findViewById(R.id.spn_cells);
            mSpnFields = findViewById(R.id.spn_fields);
            mETMin = findViewById(R.id.et_min);
            mETMax = findViewById(R.id.et_max);
            mETInfo = findViewById(R.id.et_info);
            mCBCheckbox = findViewById(R.id.cb_checkbox);
            final Button btn_setIcon = findViewById(R.id.btn_icon);

            mETName.setText(mName);
            mETValues.setText(values);
            mETInfo.setText(info);
            mCBCheckbox.setChecked(b.getBoolean("checkbox"));

            // The cells spinner offers "1" to "6". Position p stands for a count of p+1, so
            // selection 0 is the default of one cell.
            ArrayAdapter<String> dataAdapterCells = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            dataAdapterCells.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            for (int i = 1; i <= 6; i++) {
                dataAdapterCells.add("" + i);
            }
            mSpnCells.setAdapter(dataAdapterCells);
            mSpnCells.setSelection(0);
            if (options != null) {
                try {
                    // "options" is either one cells count or "min\tmax". Example: "3" selects
                    // position 2, and "1\t20" fills min with 1 and max with 20. A count above 6
                    // keeps the default, and any parse or split failure is swallowed by the catch.
                    if (options.indexOf('\t') < 0) { // only one number is the cells number
                        int v = Integer.parseInt(options) - 1;
                        if (v < dataAdapterCells.getCount()) mSpnCells.setSelection(v);
                    }
                    else {
                        String[] minMax = options.split("\t");
                        mETMin.setText(minMax[0]);
                        mETMax.setText(minMax[1]);
                    }
                } catch (Exception e) {}
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Spinner positions follow the order of ModelTemplate.TDESC, and the incoming "type"
            // int is used as an index into that order.
            for (String t : ModelTemplate.TDESC)
                dataAdapter.add(t);
            mSpnType.setAdapter(dataAdapter);
            mSpnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // Visibility by position: the values box for 6, 7 and 9; the cells spinner only
                   // for 5; the fields spinner only for 9; min and max only for 2; the info box
                   // and icon button hidden for 1 and 8; the checkbox hidden only for 8. Save
                   // decides which extras to write from these visibilities, so changing them
                   // changes the result Intent.
                   mETValues.setVisibility(
                           (position == 6 || position == 7 || position == 9) ?
                                   View.VISIBLE : View.GONE);
                   mSpnCells.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
                   mSpnFields.setVisibility(position == 9 ? View.VISIBLE : View.GONE);
                   mETInfo.setVisibility(
                           (position == 8 || position == 1) ? View.GONE : View.VISIBLE);
                   mETMin.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                   mETMax.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                   mCBCheckbox.setVisibility(position == 8 ? View.GONE : View.VISIBLE);
                   btn_setIcon.setVisibility((position == 8 || position == 1) ? View.GONE : View.VISIBLE);
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {}
            });
            // A negative or too-large type leaves the spinner on its first entry.
            if (type >= 0 && type < dataAdapter.getCount()) mSpnType.setSelection(type);


            ArrayAdapter<String> dataAdapterFields = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            dataAdapterFields.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Position 0 is a header entry, so picking any real field is always a change of
            // selection.
            dataAdapterFields.add("Insert field");
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    dataAdapterFields.add(fields[i]);
                }
            }
            mSpnFields.setAdapter(dataAdapterFields);
            mSpnFields.setSelection(0);
            mSpnFields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The reference is appended at the end of the values text, not at the cursor.
                    // The spinner then snaps back to the header so the same field can be picked
                    // again. "f<number>" is the form AdapterFields looks for when it evaluates
                    // formulas.
                    if (position > 0 && position <= mIds.length) {
                        mETValues.append("f" + mIds[position-1]);
                        mSpnFields.setSelection(0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });


            // For an existing field, position 0 keeps its place, 1 to n are the existing field
            // names, and the last entry is the end of the list. The chosen index goes back as
            // "position", and its meaning is left to the receiver.
            if (mId > 0) {
                ArrayAdapter<String> dataAdapterPositions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                dataAdapterPositions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dataAdapterPositions.add("Don't change position");
                if (fields != null) {
                    for (int i = 0; i < fields.length; i++) {
                        dataAdapterPositions.add(fields[i]);
                    }
                }
                dataAdapterPositions.add("[End of list]");
                mSpnPosition.setAdapter(dataAdapterPositions);
                mSpnPosition.setSelection(0);
            }
            else {
                // A new field gets no position choice, so save sends no "position" extra.
                mSpnPosition.setVisibility(View.GONE);
            }


            btn_setIcon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The dialog argument is a tab-joined command: the icon dialog code, then the
                  // current icon name, or "-" when there is none.
                  new DialogManager().show(
                          getSupportFragmentManager(),
                          DialogManager.DLG_FIELD_ICON + "\t"+(mIcon != null ? mIcon : "-"));
               }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.template_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itm_save) {
            Intent data = new Intent();
            data.putExtra("old_name", mName);
            // The name is trimmed, while "old_name" still carries the original, so the receiver
            // can tell a rename from an edit.
            data.putExtra("name", mETName.getText().toString().trim());
            data.putExtra("id", mId);
            // "type" goes back as the spinner's display text from TDESC, not as the int index that
            // came in.
            data.putExtra("type", mSpnType.getSelectedItem().toString());
            data.putExtra("icon", mIcon);
            if (mETValues.getVisibility() != View.GONE)
                data.putExtra("values", mETValues.getText().toString().replace('\n', '\t'));
            if (mETInfo.getVisibility() != View.GONE)
                data.putExtra("info", mETInfo.getText().toString());
            if (mCBCheckbox.getVisibility() != View.GONE)
                data.putExtra("checkbox", mCBCheckbox.isChecked());
            if (mSpnPosition.getVisibility() != View.GONE)
                data.putExtra("position", mSpnPosition.getSelectedItemPosition());
            // "options" uses the same format it was read in: the cells count text when the cells
            // spinner shows, otherwise "min\tmax" when the min box shows. When neither is visible,
            // no options extra is sent.
            if (mSpnCells.getVisibility() != View.GONE)
                data.putExtra("options", mSpnCells.getSelectedItem().toString());
            else if (mETMin.getVisibility() != View.GONE)
                data.putExtra("options", mETMin.getText().toString() + "\t" + mETMax.getText().toString());
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        if (id == R.id.itm_delete) {
            // Only a saved field needs confirmation; a new one is abandoned with RESULT_CANCELED.
            if (mId > 0) {
                new DialogManager().show(getSupportFragmentManager(),
                        DialogManager.DLG_FIELD_DELETE + "\t"+mName);
            }
            else {
                setResult(RESULT_CANCELED,new Intent());
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /***** DialogManagerEventListener */
    @Override
    public void onDialogManagerEvent(
            DialogManager dialogManager, int id, Object o1, Object o2) {
        // EVENT_FIELD_DELETE means delete was confirmed (the caller gets RESULT_FIRST_USER with the
        // id), EVENT_ICON_SET sets the chosen icon name from o1, and EVENT_ICON_REMOVE clears it.
        switch (id) {
            case DialogManager.EVENT_FIELD_DELETE:
                // Delete field confirmed
                Intent data = new Intent();
                data.putExtra("id", mId);
                setResult(RESULT_FIRST_USER, data);
                finish();
                break;
            case DialogManager.EVENT_ICON_SET:
                mIcon = (String)o1;
                break;
            case DialogManager.EVENT_ICON_REMOVE:
                mIcon = null;
                break;
        }
    }
}
