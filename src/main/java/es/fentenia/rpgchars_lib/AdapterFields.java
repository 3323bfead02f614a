/*
 * Builds one list row per ModelField, using the array passed in, which is held rather than copied.
 * Checkbox taps, seek bar releases and updateField all write into that array and then call
 * notifyDataSetChanged so the rows are rebuilt. Formula rows read the other fields' current values
 * from the same array each time they are drawn. Rows are recycled through a ViewHolder, so the
 * branches of getView reset the backgrounds, visibilities and icon listeners a row may carry over
 * from an earlier use.
 */
package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Renders fields by mType: 's' separator, 'e' text-only row, 'k' seek bar, 'm' tab-separated
 * values, 'c' formula, and anything else as plain text. Edits change the ModelField objects in
 * place and are reported as FragmentPage's EVENT_FIELD_INFO (key, info), EVENT_FIELD_CHECK (id,
 * "1"/"0") or EVENT_FIELD_PROGBAR (id, value).
 */
public class AdapterFields extends BaseAdapter
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
    private Context      mContext = null;
    private ModelField[] mFields  = null;

    /**
     * Matches field references such as "f12" in a formula and captures the numeric id.
     */
    private static final Pattern PATTERN_FIELD = Pattern.compile("f(\\d+)");

    private FieldsEventListener mFieldsEventListener = null;

    public AdapterFields(
            Context context,
            ModelField[] fields,
            FieldsEventListener fieldsEventListener) {
        mContext = context;
        mFields  = fields;
        mFieldsEventListener = fieldsEventListener;
    }

    @Override
    public int getCount() { return mFields.length; }

    @Override
    public Object getItem(int position) { return mFields[position]; }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder mHolder;
        final View v; 
        // Listeners are attached once per inflated row. The row each handler acts on travels
        // through view tags set further down, so a recycled view reports the position it holds
        // now.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) 
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.list_item_fields, null);
            mHolder = new ViewHolder();
            mHolder.key    = v.findViewById(R.id.item_key);
            mHolder.key.setTextColor(
                    mContext.getResources().getColor(R.color.fg_field_key));
            mHolder.value  = v.findViewById(R.id.item_value);
            mHolder.value2 = v.findViewById(R.id.item_value2);
            mHolder.value2.setOnSeekBarChangeListener(this);
            mHolder.icon1  = v.findViewById(R.id.item_icon1);
            mHolder.icon2  = v.findViewById(R.id.item_icon2);
            mHolder.icon2.setOnClickListener(this);
            v.setTag(mHolder);
        }
        else {
            v = convertView;
            mHolder = (ViewHolder)v.getTag();
        }
        switch (mFields[position].mType) {
            case ModelTemplate.TYPE_SEP: // separator
                v.setBackgroundResource(R.color.bg_field_separator);
                mHolder.key.setVisibility(View.GONE);
                mHolder.value.setVisibility(View.VISIBLE);
                mHolder.value.setText(mFields[position].mKey);
                mHolder.value.setTextAppearance(
                        mContext, android.R.style.TextAppearance_Medium);
                mHolder.value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                mHolder.value2.setVisibility(View.GONE);
                // image
                mHolder.icon1.setImageDrawable(null);
                mHolder.icon1.setOnClickListener(null);
                // info
                mHolder.icon2.setVisibility(View.GONE);
                break;
            case ModelTemplate.TYPE_STAT: // empty value
                v.setBackgroundResource(0);
                mHolder.key.setVisibility(View.GONE);
                mHolder.value.setVisibility(View.VISIBLE);
                mHolder.value.setText(mFields[position].mKey);
                mHolder.value.setTextAppearance(
                        mContext, android.R.style.TextAppearance_Small);
                mHolder.value.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                mHolder.value2.setVisibility(View.GONE);
                // image
                if (mFields[position].mCheckbox != null) {
                    mHolder.icon1.setImageDrawable(
                            (mFields[position].mCheckbox) ?
                            mContext.getResources().getDrawable(
                                    android.R.drawable.checkbox_on_background) :
                            mContext.getResources().getDrawable(
                                    android.R.drawable.checkbox_off_background));
                    mHolder.icon1.setTag("c\t" + position);
                    mHolder.icon1.setOnClickListener(this);
                }
                else {
                    mHolder.icon1.setImageDrawable(null);
                    mHolder.icon1.setOnClickListener(null);
                }
                // info
                mHolder.icon2.setVisibility(View.GONE);
                break;
            default:
                v.setBackgroundResource(0);
                // row
                mHolder.value.setTextAppearance(
                        mContext, android.R.style.TextAppearance_Medium);
                // key
                mHolder.key.setVisibility(View.VISIBLE);
                mHolder.key.setText(
                        mFields[position].mKey +
                        " ");
                // value
                if (mFields[position].mType == ModelTemplate.TYPE_SEEK) {
                    mHolder.value.setVisibility(View.GONE);
                    mHolder.value2.setVisibility(View.VISIBLE);
                    // The tag gives onStopTrackingTouch the row position. The range comes from
                    // mParam1 and mParam2.
                    mHolder.value2.setTag(position);
                    mHolder.value2.setMinMax(
                            mFields[position].mParam1, mFields[position].mParam2);
                    // A value that does not parse as an int shows the minimum, as a new bar does.
                    try {
                        mHolder.value2.setValue(
                                Integer.parseInt(mFields[position].mValue)); }
                    catch (Exception e) { mHolder.value2.setProgress(0); }
                }
                else if (mFields[position].mType == ModelTemplate.TYPE_MUL) {
                    mHolder.value.setVisibility(View.VISIBLE);
                    if (mFields[position].mValue != null) {
                        // Each tab-separated value is right-aligned in a column as wide as the
                        // longest value plus 2, and all but the first two columns of each cell are
                        // underlined; the monospace face keeps the columns lined up. Example:
                        // "7\t12" gives width 4 and the text "   7  12", with underlines on 2–4
                        // and 6–8.
                        String[] lines = mFields[position].mValue.split("\t");
                        int w = 0; // get longest line of the values
                        for (int i = 0, c = lines.length; i < c; i++)
                            if (w < lines[i].length()) w = lines[i].length();
                        w += 2;
                        String temp = "";
                        for (int i = 0, c = lines.length; i < c; i++)
                            temp += String.format("%"+w+"s", lines[i]);
                        SpannableString spannable = new SpannableString(temp);
                        for (int i = 0, c = lines.length; i < c; i++)
                            spannable.setSpan(new UnderlineSpan(), i*w + 2, (i+1)*w, 0);
                        mHolder.value.setText(spannable);
                    }
                    else mHolder.value.setText("");
                    mHolder.value.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                    mHolder.value2.setVisibility(View.GONE);
                }
                else if (mFields[position].mType == ModelTemplate.TYPE_CALC) {
                    mHolder.value.setVisibility(View.VISIBLE);
                    mHolder.value.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    mHolder.value2.setVisibility(View.GONE);
                    String fieldValue = (mFields[position].mValue != null) ?
                            mFields[position].mValue : "";
                    String result;
                    try {
                        // Each "f<id>" is declared as an exp4j variable and bound to the matching
                        // field's mValue, parsed as a double. An id with no field, or a field with
                        // a null value, counts as 0. A repeated reference just overwrites the same
                        // map key. Example: "f3*2+1" with field 3 holding "4.5" shows 10.
                        HashMap<String, Double> fieldIds = new HashMap<String, Double>();
                        Matcher matcher = PATTERN_FIELD.matcher(fieldValue);
                        ExpressionBuilder expBuilder = new ExpressionBuilder(fieldValue);
                        double val;
                        int id;
                        while (matcher.find()) {
                            id = Integer.parseInt(matcher.group(1));
                            val = 0;
                            for (int i = 0; i < mFields.length; i++)
                                if (mFields[i].mId == id) {
                                    if (mFields[i].mValue != null)
                                        val = Double.parseDouble(mFields[i].mValue);
                                    break;
                                }
                            expBuilder.variable("f" + id);
                            fieldIds.put("f" + id, val);
                        }
                        Expression expression = expBuilder.build();
                        for (Map.Entry<String, Double> m: fieldIds.entrySet())
                            expression.setVariable(m.getKey(), m.getValue());
                        // Math.round rounds half up to a whole number, so only integers are shown.
                        result = "" + Math.round(expression.evaluate());
                    }
                    catch (IllegalArgumentException e) {
                        result = e.getMessage();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        result = "Calc error";
                    }
                    mHolder.value.setText(result);
                }
                else {
                    mHolder.value.setVisibility(View.VISIBLE);
                    // A null or empty value shows a single space instead of empty text.
                    mHolder.value.setText(
                            (mFields[position].mValue == null ||
                             mFields[position].mValue.equals("")) ? " " : mFields[position].mValue);
                    mHolder.value.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    mHolder.value2.setVisibility(View.GONE);
                }
                // image
                if (mFields[position].mCheckbox != null) {
                    mHolder.icon1.setImageDrawable(
                            (mFields[position].mCheckbox) ?
                            mContext.getResources().getDrawable(
                                    android.R.drawable.checkbox_on_background) :
                            mContext.getResources().getDrawable(
                                    android.R.drawable.checkbox_off_background));
                    mHolder.icon1.setTag("c\t" + position);
                    mHolder.icon1.setOnClickListener(this);
                }
                else if (mFields[position].mIcon != null) {
                    mHolder.icon1.setOnClickListener(null);
                    try {
                        InputStream in = mContext.getAssets().open(
                                "icons/" + mFields[position].mIcon);
                        Drawable d = Drawable.createFromStream(in, null);
                        in.close();
                        mHolder.icon1.setImageDrawable(d);
                    }
                    catch (Exception e) {
                        mHolder.icon1.setImageResource(R.drawable.ic_item);
                    }
                }
                else {
                    mHolder.icon1.setOnClickListener(null);
                    mHolder.icon1.setImageResource(R.drawable.ic_item);
                }
                // info
                if (mFields[position].mInfo != null &&
                       !mFields[position].mInfo.equals("")) {
                    mHolder.icon2.setVisibility(View.VISIBLE);
                    mHolder.icon2.setTag("i\t" + position);
                }
                else {
                    mHolder.icon2.setVisibility(View.GONE);
                }
        }
        
        return v;
    }



    /*** Field click */
    public void onClick(View v) {
        if (v.getTag() == null) return;
        // Tags are "i\t<position>" from the info icon or "c\t<position>" from a checkbox icon;
        // anything other than "i" is taken as a checkbox tap.
        String[] params = ((String)v.getTag()).split("\t");
        int fieldPos = Integer.parseInt(params[1]);
        if (params[0].equals("i")) {
            // Send info event
            mFieldsEventListener.onFieldsEvent(
                    FragmentPage.EVENT_FIELD_INFO, 
                    mFields[fieldPos].mKey, 
                    mFields[fieldPos].mInfo);
        }
        else {
            // Switch checkbox state and send event
            mFields[fieldPos].mCheckbox = !mFields[fieldPos].mCheckbox;
            notifyDataSetChanged();
            mFieldsEventListener.onFieldsEvent(
                    FragmentPage.EVENT_FIELD_CHECK, 
                    mFields[fieldPos].mId, 
                    (mFields[fieldPos].mCheckbox) ? "1" : "0");
        }
    }
    
    
    /*** ProgressBar change */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    public void onStartTrackingTouch(SeekBar seekBar) {}
    /**
     * Only the value at release is stored and reported (EVENT_FIELD_PROGBAR); intermediate
     * progress is ignored.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only seek rows set this tag.
        if (seekBar.getTag() == null) return;
        int fieldPos = ((Integer)seekBar.getTag()).intValue();
        // The value is stored as decimal text, the same form getView parses with Integer.parseInt.
        mFields[fieldPos].mValue = "" + ((ViewProgBar)seekBar).getValue();
        notifyDataSetChanged();
        mFieldsEventListener.onFieldsEvent(
                FragmentPage.EVENT_FIELD_PROGBAR, 
                mFields[fieldPos].mId, 
                mFields[fieldPos].mValue);
    }



    /*********************************************************
     * Update field
     *********************************************************/
    public void updateField(int fieldId, String newValue) {
        // Changes only the first field with this id. An unknown id changes nothing and triggers no
        // redraw.
        for (int i = 0; i < getCount(); i++)
            if (mFields[i].mId == fieldId) {
                mFields[i].mValue = newValue;
                notifyDataSetChanged();
                break;
            }
    }

    /*********************************************************
     * Holders
     *********************************************************/
    private class ViewHolder {
        protected TextView  key;
        protected TextView  value;
        protected ViewProgBar value2;
        protected ImageView icon1;
        protected ImageView icon2;
    }

    /*********************************************************
     * Listeners
     *********************************************************/
    public interface FieldsEventListener {
        public abstract void onFieldsEvent(int id, Object o1, Object o2); }
}
