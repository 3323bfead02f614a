/*
 * Hosts a configurable AlertDialog that shows a message or asks for text, numbers, a slider value,
 * several text cells, a list choice, a set of options or a menu choice. The caller sets the type
 * and options with setOption, then the initial value with setValue, then shows the fragment.
 * onCreateDialog builds the widgets for the chosen type and keeps them in fields. On each click,
 * updateValue reads those widgets back into mValue and mValue2, which are then passed to the host
 * activity's listener. mValue is shared: it holds the initial value on the way in and the result
 * on the way out.
 */
package es.fentenia.rpgchars_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Diálogo para mostrar mensajes o recibir datos.
 */

public class DialogChrField extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener, SeekBar.OnSeekBarChangeListener {

    /** Eventos de salida. */
    public static final int EVENT_BTN_POS = 1;   // Click en Aceptar
    public static final int EVENT_BTN_NEG = 2;   // Click en Cancelar
    public static final int EVENT_BTN_NEU = 3;   // Click en Borrar
    public static final int EVENT_LST = 11;      // Click en valor de lista
    public static final int EVENT_MENU = 12;     // Click en ítem de menú

    /** Interfaz para los eventos de salida. */
    public interface DialogChrEventListener {
        /**
         * For button and list events, field is mValue and additional is mValue2. For EVENT_MENU,
         * field is the tapped index and additional is that item's label.
         */
        void onDialogEvent(DialogChrField dialog, int button, Object field, Object additional);
    }

    /** Tipos para mostrar. */
    public static final int TYPE_MSG = 101;
    /**
     * These codes share one switch in setOption with the OPTION_ codes, so their values (101 and
     * up) must stay apart from 1–13.
     */
    public static final int TYPE_TEXT = 102;
    public static final int TYPE_SEEK = 103;
    public static final int TYPE_INT = 104;
    public static final int TYPE_DEC = 105;
    public static final int TYPE_MUL = 106;     // Texto multiple (columnas)
    public static final int TYPE_LIST = 107;
    public static final int TYPE_OPTS = 108;
    public static final int TYPE_MENU = 109;
    /**
     * setOption accepts TYPE_CALC, but no other method has a case for it, so it builds only the
     * title and buttons and reports a null value.
     */
    public static final int TYPE_CALC = 110;

    /** Opciones para fijar. */
    public static final int OPTION_TITLE = 1;
    public static final int OPTION_MIN = 2;
    public static final int OPTION_MAX = 3;
    /**
     * Both options write mRows: it is the line count for TYPE_TEXT and the cell count for
     * TYPE_MUL.
     */
    public static final int OPTION_TEXT_ROWS = 4;
    public static final int OPTION_CELLS = 5;
    public static final int OPTION_ICON = 6;

    public static final int OPTION_BTN_POS = 11;
    public static final int OPTION_BTN_NEG = 12;
    public static final int OPTION_BTN_NEU = 13;

    /**
     * Kept so updateValue can read the checked row from the dialog's list view for TYPE_LIST.
     */
    private AlertDialog mDialog = null;
    private EditText mEditText = null;
    private EditText[] mEditMul = null;
    /**
     * Serves as the message body for TYPE_MSG and as the number label above the bar for TYPE_SEEK.
     */
    private TextView mTextView = null;
    private SeekBar mSeekBar = null;

    private String mTitle = null;
    private String mHint = null;
    private String mBtnPos = null;
    private String mBtnNeg = null;
    private String mBtnNeu = null;

    private String[] mItems = null;
    /**
     * Checked flags parallel to mItems. setValue creates it for TYPE_OPTS, and the multi-choice
     * click handler updates it in place.
     */
    private boolean[] mOpts = null;

    /**
     * Set by setValue before showing, then overwritten by updateValue on every click.
     */
    private Object mValue = null;   // Valor de salida
    private Object mValue2 = null;  // Valor de salida adicional
    private Object mExtra = null;   // Información adicional aportada por el usuario (se devuelve)

    private Drawable mIcon = null;

    private DialogChrEventListener mDialogChrEventListener;

    /**
     * Stays 0 until setOption gets a type code; with 0, onCreateDialog adds no content view.
     */
    private int mType = 0;
    private int mMin = 0;
    /**
     * The range defaults to 0..100 and is read only by TYPE_SEEK.
     */
    private int mMax = 100;
    private int mRows = 0; // ó cols

    /**
     * Constructor. No posee argumentos.
     */
    public DialogChrField() { }

    /**
     * Devuelve el valor del atributo "extra", si se utilizó.
     * @return Cualquier objeto o null.
     */
    public Object getExtra() { return mExtra; }

    /**
     * Devuelve el tipo de diálogo utilizado.
     * @return Int. TYPE_MSG: Mensaje. TYPE_TEXT: Campo de texto. TYPE_SEEK: Slider con valores enteros.
     *          TYPE_MUL: Campo de texto con columnas.
     */
    public int getType() { return mType; }

    /**
     * Devuelve el valor introducido por el usuario.
     * @return Si TYPE_TEXT: Cadena con su valor.
     *      Si TYPE_INT: Integer con su valor.
     *      Si TYPE_DEC: Float con su valor.
     *      Si TYPE_MUL: Cadena con los campos separados por tabuladores.
     *      Si TYPE_SEEK: Integer con el valor de la barra.
     *      En otro TYPE: null.
     */
    public Object getValue() { return mValue; }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Events always go to the attaching activity, and any host that doesn't implement the
            // interface fails immediately.
            mDialogChrEventListener = (DialogChrEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogChrEventListener");
        }
    }

    /** Click en alguno de los botones. */
    @Override
    public void onClick(DialogInterface dlg, int button) {
        // Widgets are read before dispatch, so every event, including Cancel, carries the current
        // contents.
        updateValue();
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE: // Aceptar
                mDialogChrEventListener.onDialogEvent(this,EVENT_BTN_POS,mValue,mValue2);
                break;
            case DialogInterface.BUTTON_NEGATIVE: // Cancelar
                mDialogChrEventListener.onDialogEvent(this,EVENT_BTN_NEG,mValue,mValue2);
                break;
            case DialogInterface.BUTTON_NEUTRAL: // Borrar
                mDialogChrEventListener.onDialogEvent(this,EVENT_BTN_NEU,mValue,mValue2);
                break;
            // Taps on list or menu rows arrive here with which set to the row index, not a button
            // constant.
            default:
                if (mType == TYPE_LIST) {  // EVENTO_LST
                    mDialogChrEventListener.onDialogEvent(this, EVENT_LST, mValue, mValue2);
                    // Tapping a single-choice row doesn't close an AlertDialog by itself, so the
                    // list closes it after reporting; button taps close on their own.
                    this.dismiss();
                } else if (mType == TYPE_MENU) { // EVENT_MENU
                    // Menu rows (setItems) close the dialog automatically, so only the index is
                    // checked here.
                    if (mItems!=null  &&  button>=0  && button< mItems.length) {
                        mDialogChrEventListener.onDialogEvent(this, EVENT_MENU, button, mItems[button]);
                    }
                }
                break;
        }
    }

    /** Click en alguno de los ítems. */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores clicks when setValue never built mOpts for the current items.
        if (mOpts!=null  &&  which<mOpts.length) {
            mOpts[which] = isChecked;
        }
    }

    /** Método inicial. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the mValue, mItems and other fields across configuration
        // changes without saving them to the Bundle.
        setRetainInstance(true);
    }

    /** Método para mostrar el diálogo. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Opciones comunes para todos los tipos

        if (mIcon!=null)  { builder.setIcon(mIcon); }
        if (mTitle!=null) { builder.setTitle(mTitle);}

        // A button appears only if its label was set, so with no labels the dialog has no buttons.
        if (mBtnPos!=null) { builder.setPositiveButton(mBtnPos, this); }
        if (mBtnNeg!=null) { builder.setNegativeButton(mBtnNeg, this); }
        if (mBtnNeu!=null) { builder.setNeutralButton(mBtnNeu, this); }

        // Opciones específicas para cada tipo

        View view = null;
        switch (mType) {
            case TYPE_MSG:
                // Without a value, a message dialog shows only its title and buttons.
                if (mValue!= null) {
                    mTextView = new TextView(getActivity());
                    mTextView.setTextColor(Color.BLACK);
                    mTextView.setBackgroundColor(Color.WHITE);
                    mTextView.setText((String) mValue);
                    mTextView.setPadding(10, 10, 10, 10);
                    mTextView.setVerticalScrollBarEnabled(true);
                    mTextView.setMovementMethod(new ScrollingMovementMethod());
                    mTextView.setScrollBarStyle(TextView.SCROLLBARS_INSIDE_OVERLAY);
                    view = mTextView;
                }
                break;
            case TYPE_TEXT:
                mEditText = new EditText(getActivity());
                // Values above 1 give a fixed-height multi-line box; 0 or 1 give a single line.
                if (mRows>1) {
                    mEditText.setGravity(Gravity.TOP | Gravity.START);
                    mEditText.setHorizontallyScrolling(false);
                    mEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    mEditText.setLines(mRows);
                    mEditText.setMaxLines(mRows);
                    mEditText.setSingleLine(false);
                    mEditText.setVerticalScrollBarEnabled(true);
                } else {
                    mEditText.setSingleLine(true);
                    mEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                }
                if (mValue!=null) { mEditText.setText((String) mValue); }
                if (mHint!=null) { mEditText.setHint(mHint); }
                view = mEditText;
                break;
            case TYPE_SEEK:
                mTextView = new TextView(getActivity());
                mTextView.setGravity(Gravity.CENTER);
                mTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                mTextView.setTextColor(Color.WHITE);
                mSeekBar = new SeekBar(getActivity());
                // The bar runs from 0 to mMax-mMin and is shifted by mMin. For example, min 3 and
                // max 18 give a bar maximum of 15. If mMax is not above mMin, the bar keeps its
                // own default maximum.
                if (mMax>mMin) { mSeekBar.setMax(mMax-mMin); }
                if (mValue!=null) {
                    try {
                        // Unboxing needs an Integer. Any other value throws, is ignored, and
                        // leaves the bar at 0 with an empty label.
                        int ini = (int) mValue;
                        // An out-of-range start falls back to the minimum. With min 3, max 18 and
                        // value 10, progress is 7 and the label reads 10.
                        if (ini<mMin  ||  ini>mMax) { ini = mMin; }
                        mSeekBar.setProgress(ini - mMin);
                        mTextView.setText("" + ini);
                    } catch (Exception e) {

                    }
                }
                // The listener is attached after the initial setProgress, so the label is set by
                // hand above. With no value, the label stays empty until the bar moves.
                mSeekBar.setOnSeekBarChangeListener(this);
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(mTextView);
                layout.addView(mSeekBar);
                view = layout;
                break;
            case TYPE_INT:
                mEditText = new EditText(getActivity());
                // Signed integers only; the text is parsed back in updateValue.
                mEditText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                if (mValue!=null) { mEditText.setText("" + mValue); }
                if (mHint!=null) { mEditText.setHint(mHint); }
                view = mEditText;
                break;
            case TYPE_DEC:
                mEditText = new EditText(getActivity());
                // Same as TYPE_INT but allows a decimal point; read back as a Float.
                mEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                if (mValue!=null) { mEditText.setText("" + mValue); }
                if (mHint!=null) { mEditText.setHint(mHint); }
                view = mEditText;
                break;
            case TYPE_MUL:
                LinearLayout llmul = new LinearLayout(getActivity());
                llmul.setOrientation(LinearLayout.HORIZONTAL);
                if (mRows>0) {
                    String[] vmul = null;
                    // Tab-separated cells are assigned in order. Extra pieces are ignored, and
                    // cells without a piece start empty.
                    if (mValue!=null) { vmul = ((String)mValue).split("\t"); }
                    mEditMul = new EditText[mRows];
                    for (int i=0; i<mRows; i++) {
                        mEditMul[i] = new EditText(getActivity());
                        // Each cell's id is its index plus 21, so neighbours can be chained for
                        // focus: cell 2 (id 23) points back to id 22 and cell 1 forward to id 23.
                        mEditMul[i].setId(i+21);
                        // Zero width with weight 1 splits the row equally among the cells.
                        mEditMul[i].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        mEditMul[i].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                        mEditMul[i].setSingleLine();
                        if (i>0) {
                            mEditMul[i-1].setNextFocusRightId(i+21);
                            mEditMul[i-1].setNextFocusDownId(i+21);
                            mEditMul[i].setNextFocusUpId(i+20);
                            mEditMul[i].setNextFocusLeftId(i+20);
                        }
                        if (vmul!=null  &&  i<vmul.length) { mEditMul[i].setText(vmul[i]); }
                        llmul.addView(mEditMul[i]);
                    }
                }
                view = llmul;
                break;
            case TYPE_LIST:
                if (mItems!=null) {
                    // mValue must be an Integer index to preselect a row; -1 means nothing is
                    // selected.
                    builder.setSingleChoiceItems(mItems, (mValue!=null) ? (int) mValue : -1, this);
                }
                break;
            case TYPE_OPTS:
                if (mItems!=null) {
                    // mOpts may be null if setValue wasn't called; no row then starts checked and
                    // clicks aren't recorded.
                    builder.setMultiChoiceItems(mItems,mOpts,this);
                }
                break;
            case TYPE_MENU:
                if (mItems!=null) {
                    builder.setItems(mItems, this);
                }
                break;
        }

        mDialog = builder.create();
        if (view != null) {
            // The custom view is attached after create, on the dialog itself.
            mDialog.setView(view);
        }
        return mDialog;
    }

    /** Finalizando el diálogo, llamado mediante dismiss(); */
    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained fragment from being dismissed when the
        // dialog's view is torn down, for example on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the progress shifted by the minimum: progress 7 with min 3 displays 10.
        mTextView.setText("" + (mSeekBar.getProgress() + mMin));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Asigna un objeto extra al diálogo (opcional) para que pueda identificarse si se mostraron varios.
     * @param extra Cualquier objeto.
     */
    public void setExtra(Object extra) { mExtra = extra; }

    /** Asigna opciones del diálogo.
     *
     * @param option Código de opción.
     * @param value Valor:
     *  <ul>
     *      <li><i>OPTION_TITLE, OPTION_BTN_POS, OPTION_BTN_NEG, OPTION_BTN_NEU:</i> Nombre a mostrar.
     *      <li><i>OPTION_MIN, OPTION_MAX:</i> Valor mínimo o máximo.
     *      <li><i>OPTION_TEXT_ROWS:</i> Número de filas de transferencia de texto.
     *      <li><i>OPTION_CELLS:</i> Número de celdas de texto.
     *  </ul>
     */
    public void setOption(int option, Object value) {
        switch (option) {
            case OPTION_TITLE:
                mTitle = (String) value;
                break;
            case OPTION_MIN:
                // The value is cast directly, so a wrong type throws ClassCastException to the
                // caller.
                mMin = (int) value;
                break;
            case OPTION_MAX:
                mMax = (int) value;
                break;
            case OPTION_TEXT_ROWS:
            case OPTION_CELLS:
                mRows = (int) value;
                break;
            case OPTION_BTN_POS:
                mBtnPos = (String) value;
                break;
            case OPTION_BTN_NEG:
                mBtnNeg = (String) value;
                break;
            case OPTION_BTN_NEU:
                mBtnNeu = (String) value;
                break;
            case OPTION_ICON:
                mIcon = (Drawable) value;
                break;
            // Type codes set mType. Text, integer and decimal take the value as a hint, while
            // list, options and menu take a String array of items.
            case TYPE_MSG:
            case TYPE_CALC:
            case TYPE_SEEK:
            case TYPE_MUL:
                mType = option;
                break;
            case TYPE_TEXT:
            case TYPE_INT:
            case TYPE_DEC:
                mType = option;
                mHint = (String) value;
                break;
            case TYPE_LIST:
            case TYPE_OPTS:
            case TYPE_MENU:
                mType = option;
                mItems = (String[]) value;
                break;
        }
    }

    /** Asigna el valor inicial del diálogo.
     *
     * @param value Cualquier objeto compatible con el tipo.
     */
    public void setValue(Object value) {
        // The result depends on mType, so setOption with a type must be called first. Every type
        // except TYPE_OPTS stores the value unchanged, and its class must match what
        // onCreateDialog casts it to.
        switch (mType) {
            case TYPE_MSG:
            case TYPE_TEXT:
            case TYPE_MUL:
                try { mValue = value; } catch (Exception e) { mValue = ""; }
                break;
            case TYPE_INT:
            case TYPE_SEEK:
                try { mValue = value; } catch (Exception e) { mValue = 0; }
                break;
            case TYPE_DEC:
                try { mValue = value; } catch (Exception e) { mValue = 0; }
                break;
            case TYPE_LIST:
                try { mValue = value; } catch (Exception e) { mValue = -1; }
                break;
            case TYPE_OPTS:
                // The value is a tab-separated list of indexes: "0\t2" with four items gives
                // true,false,true,false. A bad index or a non-number stops parsing, but flags
                // already set stay set. mItems must already be assigned.
                mValue = null;
                if (mItems!=null) {
                    mOpts = new boolean[mItems.length];
                    for (int i=0; i<mItems.length; i++) { mOpts[i] = false; }
                    if (value!=null) {
                        try {
                            String[] vopts = ((String) value).split("\t");
                            for (String vopt : vopts) { mOpts[Integer.parseInt(vopt)] = true; }
                        } catch (Exception e) {

                        }
                    }
                }
                break;
        }
    }

    // Pone los valores de salida
    private void updateValue() {
        // Both outputs are cleared first, so an empty field or a failed parse reports null.
        mValue = null;
        mValue2 = null;
        switch (mType) {
            case TYPE_TEXT:
                if (mEditText!= null) { mValue = mEditText.getText().toString(); }
                break;
            case TYPE_INT:
                if (mEditText!= null) {
                    try {
                        String txt = mEditText.getText().toString().trim();
                        // Blank text gives null, " 12 " gives 12, and a non-number is caught and
                        // also gives null.
                        if (!txt.equals("")) { mValue = Integer.parseInt(txt); }
                    } catch (Exception e) { }
                }
                break;
            case TYPE_DEC:
                if (mEditText!= null) {
                    try { mValue = Float.parseFloat(mEditText.getText().toString()); } catch (Exception e) { }
                }
                break;
            case TYPE_SEEK:
                // Converts the bar's position back to the caller's range by adding mMin.
                if (mSeekBar!=null) { mValue = mSeekBar.getProgress() + mMin; }
                break;
            case TYPE_MUL:
                if (mEditMul!=null) {
                    String txt = "";
                    for (int i = 0; i < mEditMul.length; i++) {
                        // Cells are trimmed and joined by tabs: "a ", "" and "b" become "a\t\tb",
                        // the same format setValue splits.
                        if (i > 0) { txt += "\t"; }
                        txt += mEditMul[i].getText().toString().trim();
                    }
                    mValue = txt;
                }
                break;
            case TYPE_LIST:
                // If no row is checked, mValue stays null and mValue2 is -1.
                mValue2 = -1; // Tendrá el nº de pregunta
                ListView listView = mDialog.getListView();
                if (listView!=null  &&  mItems!=null) {
                    int value = listView.getCheckedItemPosition();
                    if (value>=0  &&  value<mItems.length) {
                        mValue = mItems[value];
                        mValue2 = value;
                    }
                }
                break;
            case TYPE_OPTS:
                // The checked labels and their indexes are joined by tabs in two parallel strings.
                // With items A, B, C and 0 and 2 checked, mValue is "A\tC" and mValue2 is "0\t2",
                // the format setValue accepts. If none are checked, both are empty strings.
                mValue = mValue2 = null;
                if (mOpts!=null  &&  mItems!=null  &&  mOpts.length == mItems.length) {
                    boolean primero = true;
                    String value = "", value2 = "";
                    for (int i=0; i<mOpts.length; i++) {
                        if (mOpts[i]) {
                            if (!primero) {
                                value += "\t" +mItems[i];
                                value2 += "\t" + i;
                            } else {
                                value += mItems[i];
                                value2 += i;
                                primero = false;
                            }
                        }
                    }
                    mValue = value;
                    mValue2 = value2;
                }
                break;
        }
    }
}
