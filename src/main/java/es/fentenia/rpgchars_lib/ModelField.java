package es.fentenia.rpgchars_lib;

public class ModelField {

    protected int mId;
    protected char mType;
    protected String mKey;
    protected String mValue;
    protected String mIcon;
    protected String mInfo;
    /**
     * Null marks a field without a checkbox.
     */
    protected Boolean mCheckbox;
    protected String mOptions;
    protected int mParam1 = 0;
    protected int mParam2 = 0;

    /**
     * Constructor parses values that might be multiple
     * <p/>
     * id		Identifier of this field, in order to do special operations like update value
     * type	A character describing field's type
     */
    public ModelField(int id, char type, String key, String value, String icon, String options, String info, Boolean checkBox) {
        mId = id;
        mType = type;
        mKey = key;
        mValue = value;
        mIcon = icon;
        mInfo = info;
        mCheckbox = checkBox;
        mOptions = options;

        // Set special param. values
        if (mOptions != null) {
            // Options are tab-separated, and the first two are read as integers. "3\t10" gives 3
            // and 10. A non-numeric entry leaves that param and any later one at 0.
            String[] params = mOptions.split("\t");
            try {
                mParam1 = Integer.parseInt(params[0]);
                if (params.length > 1) mParam2 = Integer.parseInt(params[1]);
            } catch (Exception e) {
            }
        }
    }
}
