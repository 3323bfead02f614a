package es.fentenia.rpgchars_lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A page of a template: an ordered list of fields plus a map of integer extras. Field ids and the
 * page counter are static, so every page shares them until reset() is called.
 */
public class ModelPage {

    // Claves usadas en el archivo JSON
    public static final String PAGES = "pages";
    public static final String PAGE_PID = "pid";
    public static final String PAGE_TITLE = "title";
    public static final String PAGE_BORDER = "border";
    public static final String PAGE_FIELDS = "fields";
    /**
     * Each extra key has a numeric code. setExtraInt turns a value of 0 for these keys into
     * pid*1000 plus that code.
     */
    public static final String EXTRA_IMAGE = "image_id";
    protected static final int EXTRA_IMAGE_ = 1;
    public static final String EXTRA_NOTES = "notes_id";
    protected static final int EXTRA_NOTES_ = 2;
    public static final String EXTRA_ITEMS = "items_id";
    protected static final int EXTRA_ITEMS_ = 3;

    public static final String FIELD_ID   = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ICON = "icon";
    public static final String FIELD_VALUES = "values";
    public static final String FIELD_OPTIONS = "options";
    public static final String FIELD_INFO = "info";
    public static final String FIELD_CHECKBOX = "checkbox";

    // Bordes disponibles
    public static final int[] BORDERS = {0, // Sin borde
                                         R.drawable.lst_crystals,
                                         R.drawable.lst_fire,
                                         R.drawable.lst_leaves,
                                         R.drawable.lst_radiance,
                                         R.drawable.lst_scroll,
                                         R.drawable.lst_swords,
                                         R.drawable.lst_swords2,
                                         R.drawable.lst_simple1,
                                         R.drawable.lst_simple2,
                                         R.drawable.lst_simple3,
                                         R.drawable.lst_simple4,
                                         R.drawable.lst_simple5,
                                         R.drawable.lst_simple6,
                                         R.drawable.lst_simple7};

    // Datos de instancia
    protected  int                 mPid;
    protected  String              mTitle;
    private    String              mBorder = null;
    protected  ArrayList<ModelField> mFields;
    protected  ArrayList<String>   mItems;
    protected  HashMap<String,Integer> mExtras;

    // Control
    private static ArrayList<Integer> mIds = new ArrayList<Integer>();
    /**
     * mIds holds every field id added through add() on any page. The two counters only grow,
     * except through reset().
     */
    private static int mLastId = 0;
    private static int mLastPid = 0;


    /**
     * A pid of zero or less takes the next page counter. A positive pid is kept as given and does
     * not move the counter; load() calls updateLastPid for that.
     */
    public ModelPage(int pid) {
        if (pid <= 0) {
            mLastPid++;
            pid = mLastPid;
        }
        mPid = pid;
        mTitle = "Page "+mPid;
        mFields = new ArrayList<ModelField>();
        mItems = new ArrayList<String>();
        mExtras = new HashMap<String,Integer>();
    }


    // Añade un campo a la página
    public void add(ModelField field) {
        if (field != null) {
            // A field with no id (zero or less) gets the next shared counter. Given ids are kept
            // even if another page already uses them.
            if (field.mId <= 0) {
                mLastId++;
                field.mId = mLastId;
            }
            // Every added id is recorded, given or generated, so checkId() can see it.
            mIds.add(field.mId);
            mFields.add(field);
        }
    }


    // Devuelve un valor 0 si el id que se pasa ya está siendo utilizado (y el código superior debe asignar otro)
    public static int checkId(int id) {
        // Deleting a field does not remove its id from mIds, so that id still counts as used until
        // reset().
        if (mIds.contains(id))
            return 0;
        return id;
    }


    // Limpia la lista de campos
    public void clearFields() {
        mFields.clear();
    }


    // Borra el campo indicado
    public boolean deleteField(int field_id) {
        // Returning right after remove() ends the loop, so the list is never iterated again after
        // it has been modified.
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                mFields.remove(field);
                return true;
            }
        }
        return false;
    }


    // Recupera el borde de la página (null si no tiene)
    public String getBorder() {
        return mBorder;
    }


    // Recupera un entero guardado como valor extra
    public int getExtraInt(String key) {
        // A missing key also returns 0, so a stored 0 cannot be told apart from no value.
        Integer data = mExtras.get(key);
        if (data != null)
            return data.intValue();
        return 0;
    }


    // Recupera la información del campo indicado
    public ModelField getField(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field;
            }
        }
        return null;
    }


    // Recupera el icono del campo indicado
    public String getFieldIcon(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mIcon;
            }
        }
        return null;
    }


    // Recupera la información del campo indicado
    public String getFieldInfo(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mInfo;
            }
        }
        return null;
    }


    // Recupera los valores del campo indicado (devuelve null en caso de que no haya valores)
    public String[] getFieldListValues(int field_id) {
        for (ModelField field : mFields) {
            // Only list and option fields with a value are split. Entries are separated by tabs,
            // and split() drops trailing empty entries. For example, "Str\tDex\t" gives ["Str",
            // "Dex"].
            if (field.mId == field_id && (field.mType == ModelTemplate.TYPE_LIST || field.mType == ModelTemplate.TYPE_OPTS) && field.mValue != null) {
                return field.mValue.split("\t");
            }
        }
        return null;
    }


    // Recupera el nombre del campo indicado
    public String getFieldName(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mKey;
            }
        }
        return null;
    }


    // Recupera la cadena de opciones para el campo indicado
    public String getFieldOptions(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mOptions;
            }
        }
        return null;
    }


    // Recupera el tipo del campo indicado (devuelve ' ' si no lo encuentra)
    public char getFieldType(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mType;
            }
        }
        // ' ' is not one of ModelTemplate.TYPES, so it marks "not found".
        return ' ';
    }


    // Recupera el valor del campo indicado (devuelve null si no lo encuentra)
    public String getFieldValue(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mValue;
            }
        }
        return null;
    }


    // Devuelve un array con los 'id' de todos los campos definidos en la página
    public Integer[] getKeys() {
        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (ModelField field : mFields) {
            ids.add(field.mId);
        }

        return ids.toArray(new Integer[0]);
    }


    // Recupera el título de la página
    public String getTitle() {
        return mTitle;
    }


    // Indica si un campo es o no un checkbox
    public boolean isFieldCheckbox(int field_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                return field.mCheckbox;
            }
        }
        return false;
    }


    // Renombra el campo indicado
    public void renameField(int id, String newName) {
        for (ModelField field : mFields) {
            if (field.mId == id) {
                int n = mFields.indexOf(field);
                if (n >= 0) {
                    field.mKey = newName;
                    mFields.set(n, field);
                }
                break;
            }
        }
    }


    // Resetea los valores
    public static void reset() {
        // Clears the counters and used ids shared by all pages. load() calls this before it
        // rebuilds the pages.
        mLastId = 0;
        mLastPid = 0;
        mIds.clear();
    }


    // Modifica el borde de la página
    public void setBorder(String border) {
        mBorder = border;
    }


    // Guarda un entero como valor extra
    public void setExtraInt(String key, int value) {
        // A negative value removes the extra. Zero for image, notes or items becomes a derived id.
        // For example, pid 4 and EXTRA_NOTES give 4*1000+2 = 4002.
        if (value >= 0) {
            if (value == 0) {
                if (key.equals(EXTRA_IMAGE))
                    value = mPid*1000+EXTRA_IMAGE_;
                else
                    if (key.equals(EXTRA_NOTES))
                        value = mPid*1000+EXTRA_NOTES_;
                    else
                        if (key.equals(EXTRA_ITEMS))
                            value = mPid*1000+EXTRA_ITEMS_;
            }
            // Any other key with value 0 is stored as 0.
            mExtras.put(key, value);
        } else {
            mExtras.remove(key);
        }
    }


    // Modifica si el campo indicado es o no un checkbox
    public void setFieldCheckbox(int field_id, boolean value) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                field.mCheckbox = value;
                break;
            }
        }
    }


    // Modifica el icono del campo indicado
    public void setFieldIcon(int field_id, String icon_id) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                field.mIcon = icon_id;
                break;
            }
        }
    }


    // Modifica el campo información del campo indicado
    public void setFieldInfo(int field_id, String info) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                // Blank or null info is stored as null, so save() leaves the key out.
                if (info == null || info.trim().equals(""))
                    field.mInfo = null;
                else
                    field.mInfo = info;
                break;
            }
        }
    }


    // Modifica el campo opciones del campo indicado
    public void setFieldOptions(int field_id, String options) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                field.mOptions = options;
                break;
            }
        }
    }


    // Mueve un campo a otra posición
    public void setFieldPosition(int field_id, int position) {
        ModelField template = null;

        // Recupera una referencia a la información del campo
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                template = field;
                break;
            }
        }

        // Inserta el campo en la nueva posición, y borra el original
        if (template != null) {
            // The copy is inserted before the original is removed, so position is an index into
            // the list while it still holds the original. remove(Object) then drops the first
            // element equal to template.
            mFields.add(position, new ModelField(template.mId, template.mType, template.mKey, template.mValue, template.mIcon, template.mOptions, template.mInfo, template.mCheckbox));
            mFields.remove(template);
        }
    }


    // Modifica el tipo del campo indicado (devuelve true si pudo modificarlo)
    public boolean setFieldType(int field_id, char new_type) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                field.mType = new_type;
                return true;
            }
        }
        return false;
    }


    // Modifica el valor del campo indicado (devuelve true si pudo modificarlo)
    public boolean setFieldValue(int field_id, String new_value) {
        for (ModelField field : mFields) {
            if (field.mId == field_id) {
                field.mValue = new_value;
                return true;
            }
        }
        return false;
    }


    // Modifica el título de la página
    public void setTitle(String new_title) {
        // A null title is stored as "", so getTitle() returns null only when mTitle is set
        // directly.
        mTitle = new_title != null ? new_title : "";
    }


    // Debug
    @Override
    public String toString() {
        StringBuilder txt = new StringBuilder();

        for (ModelField field : mFields) {
            txt.append(field.mKey + ": " + field.mType + "\n");
        }
        return txt.toString();
    }


    // Traduce el valor original del campo al mostrado (por ejemplo, traducirá un índice de lista a la entrada de la lista-personaje)
    // Devuelve null si el campo no tiene una traducción posible
    public String translateValue(int id, String value) {
        for (ModelField field : mFields) {
            if (field.mId == id) {
                switch(field.mType) {
                    case ModelTemplate.TYPE_INT:
                    case ModelTemplate.TYPE_SEEK:
                        try {
                            // Parsing normalises the text: "007" becomes "7". Text that does not
                            // parse, including null, is returned unchanged.
                            return ""+Integer.parseInt(value);
                        } catch (Exception e) {
                            return value;
                        }
                    case ModelTemplate.TYPE_DEC:
                        try {
                            // "1" becomes "1.0". Text that does not parse is returned as given.
                            return ""+Float.parseFloat(value);
                        } catch (Exception e) {
                            return value;
                        }
                    case ModelTemplate.TYPE_LIST:
                        if (field.mValue != null) {
                            String[] values = field.mValue.split("\t");
                            try {
                                // value is an index into the tab-separated list. With "Str\tDex",
                                // "1" gives "Dex". A non-number or an out-of-range index gives
                                // null.
                                int n = Integer.parseInt(value);
                                if (n >= 0 && n < values.length)
                                    return values[n];
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    case ModelTemplate.TYPE_OPTS:
                        if (field.mValue != null && value != null)
                            try {
                                // value holds tab-separated indices. With values "Str\tDex\tCon",
                                // "0\t2" gives "Str, Con".
                                String[] values = field.mValue.split("\t");
                                String[] items = value.split("\t");
                                String output = "";
                                boolean first = true;
                                for (int i=0; i < items.length; i++) {
                                    // An out-of-range index is skipped. One non-numeric index
                                    // sends the whole field to the catch, which returns null.
                                    int n = Integer.parseInt(items[i]);
                                    if (n >= 0 && n < values.length) {
                                        if (!first)
                                            output += ", " + values[n];
                                        else {
                                            output += values[n];
                                            first = false;
                                        }
                                    }
                                }
                                return output;
                            } catch (Exception e) {
                            }
                        return null;
                    case ModelTemplate.TYPE_CALC:
                        // Calculated fields return their stored value and ignore the argument.
                        return field.mValue;
                    case ModelTemplate.TYPE_TEXT:
                    case ModelTemplate.TYPE_MUL:
                        return value;
                    case ModelTemplate.TYPE_SEP:
                    case ModelTemplate.TYPE_STAT:
                        return null;
                    default:
                        return null;
                }
            }
        }

        return null;
    }


    // Actualiza el último id que fue asignado
    public static void updateLastId(int id) {
        // The counter only ever rises, so a loaded id never lowers it.
        if (mLastId < id) {
            mLastId = id;
        }
    }


    // Actualiza el último pid que fue asignado
    public static void updateLastPid(int pid) {
        if (mLastPid < pid) {
            mLastPid = pid;
        }
    }

}
