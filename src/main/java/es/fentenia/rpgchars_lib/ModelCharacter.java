package es.fentenia.rpgchars_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ModelCharacter {
    public static final String EXTENSION = ".json";

    private SparseArray<String> mExtras;
    private SparseArray<String> mValues;
    private SparseBooleanArray mCheckboxes;
    private String mName;
    private String mTemplateName;

    public ModelCharacter() {
        mName = null;
        mTemplateName = null;
        mExtras = new SparseArray<String>();
        mValues = new SparseArray<String>();
        mCheckboxes = new SparseBooleanArray();
    }

    /**
     * Changes the template of a character file on disc
     */
    public static void changeTemplate(String characterName, String newTemplate) {
        // Loads the file and writes it back under the same name with the new template. A file
        // that does not load whole is left as it is.
        ModelCharacter character = new ModelCharacter();
        if (character.load(characterName).charAt(0) == '0')
            character.save(characterName, newTemplate);
    }

    /**
     * Copy a character to another file
     */
    public String copy(String newName, String copyName) {
        String result = load(copyName);
        mName = newName;
        // Returns "1" when the source loaded and "5Copy error" otherwise. Nothing is written until
        // save is called, which then uses newName.
        return (result.charAt(0) == '0' ? "1" : "5Copy error");
    }

    /**
     * Delete the file and custom image
     *
     * @return <b>true</b> if deleted successfully
     */
    public static boolean delete(String charName) {
        try {
            File file = new File(Data.mPathCharacters, charName + EXTENSION);

            // Remove the images belonging to this character
            if (Data.mPathImages.exists() && Data.mPathImages.isDirectory()) {
                // Scan .../Images folder
                for (File f : Data.mPathImages.listFiles()) {    // Delete matching files
                    // Matches the name followed by the digits of an extra id, the names loadImage
                    // and saveImage use (image ids are pid*1000+1, so "Bob1001" is removed).
                    // Pattern.quote keeps regex characters in the name literal.
                    if (f.getName().matches("^" + Pattern.quote(charName) + "[0-9]+$")) f.delete();
                }
            }
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if character file exists
     */
    public static boolean exists(String charName) {
        return new File(Data.mPathCharacters, charName + EXTENSION).exists();
    }

    /**
     * Return a sorted string with all characters stored in .../user/Characters directory, appending
     * a first one if provided.
     */
    public static String[] getCharacters(String firstOne) {
        List<String> result = new ArrayList<String>();
        try {
            // Get all files from characters folder
            File[] files = Data.mPathCharacters.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase(Locale.US).endsWith(EXTENSION);
                }
            });

            // Create a sorted list of characters and add custom name
            String character;
            for (File f : files) {
                character = f.getName();
                character = character.substring(0, character.lastIndexOf('.'));
                result.add(character);
            }
            // Sorted before firstOne is added, so firstOne stays at index 0.
            Collections.sort(result);
            if (firstOne != null) {
                result.add(0, firstOne);
            }
        } catch (Exception e) {
        }
        // On any error the names gathered so far are returned.
        return result.toArray(new String[0]);
    }

    /**
     * Returns extra character associated to this key
     */
    public String getExtra(int key) {
        return mExtras.get(key);
    }

    /**
     * Return the character name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the value of field TEMPLATE from a file
     */
    public static String getTemplateFromFile(String characterName) {
        ModelCharacter inst = new ModelCharacter();
        inst.load(characterName);
        return inst.getTemplateName();
    }

    /**
     * Return the char template name
     */
    public String getTemplateName() {
        return mTemplateName;
    }

    /**
     * Get the value associated to this key
     */
    public String getValue(int key) {
        return mValues.get(key);
    }

    /**
     * Returns true if check box is checked
     */
    public boolean isEnabled(int key) {
        return mCheckboxes.get(key);
    }

    /**
     * Load internal values of character
     */
    public String load(String charName) {
        // Result codes are "0" loaded, "1" file not found, "2" blank name, "3" malformed JSON or a
        // missing "fields" or "extras" array, "4" top level not an object, and "5" any other
        // error. Read values merge into those already held, so load into a fresh instance.
        if (charName == null || charName.trim().equals("")) return "2";

        try {
            File file = new File(Data.mPathCharacters, charName + EXTENSION);
            char[] buff = new char[(int) file.length()];

            // Read file and close it
            FileReader fr = new FileReader(file);
            fr.read(buff);
            String strJson = new String(buff);
            fr.close();

            // Create JSON object, make sure it has value
            JSONTokener tokener = new JSONTokener(strJson);
            JSONObject obj = (JSONObject) tokener.nextValue();
            if (obj != null) {
                mTemplateName = obj.optString("template", null);
                JSONArray jsonValues = obj.getJSONArray("fields");
                if (jsonValues != null) {
                    for (int i = 0; i < jsonValues.length(); i++) {
                        JSONObject jsonValue = jsonValues.optJSONObject(i);
                        if (jsonValue != null && jsonValue.optInt("id", 0) > 0) {
                            // SparseArray.append falls back to put when the key is not above the
                            // largest one, so a repeated id keeps its last value.
                            mValues.append(jsonValue.getInt("id"), jsonValue.optString("value", null));
                            if (jsonValue.has("enabled"))
                                mCheckboxes.append(jsonValue.getInt("id"), jsonValue.optBoolean("enabled", true));
                        }
                    }
                }
                jsonValues = obj.getJSONArray("extras");
                if (jsonValues != null) {
                    for (int i = 0; i < jsonValues.length(); i++) {
                        JSONObject jsonValue = jsonValues.getJSONObject(i);
                        if (jsonValue != null && jsonValue.optInt("id", 0) > 0) {
                            mExtras.append(jsonValue.getInt("id"), jsonValue.optString("value", null));
                        }
                    }
                }
            }
            // mName is only set once the whole file has parsed.
            mName = charName;
            return "0";
        } catch (FileNotFoundException e) {
            return "1";
        } catch (JSONException e) {
            e.printStackTrace();
            return "3";
        } catch (ClassCastException e) {
            e.printStackTrace();
            return "4";
        } catch (Exception e) {
            e.printStackTrace();
            return "5";
        }
    }

    /**
     * Load an image associated to given key
     *
     * @return image or null if anything goes wrong
     */
    public Bitmap loadImage(int extraId) {
        Bitmap image = null;
        try {
            // Image files are named character name plus extra id, with no extension.
            File imgFile = new File(Data.mPathImages, mName + extraId);
            if (imgFile.exists()) {
                image = BitmapFactory.decodeFile(imgFile.toString());
            }
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Rename a char file
     *
     * @return <b>true</b> if renamed successfully
     */
    public static boolean rename(String oldName, String newName) {
        try {
            return new File(Data.mPathCharacters, oldName + EXTENSION).
                    renameTo(new File(Data.mPathCharacters, newName + EXTENSION));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Save to storage. Encode fields into JSON format
     */
    public void save(String charName, String templateName) {
        if (charName != null) mName = charName;
        if (templateName != null) mTemplateName = templateName;
        try {
            File file = new File(Data.mPathCharacters, mName + EXTENSION);
            FileWriter fWriter = new FileWriter(file);

            JSONObject jsonFile = new JSONObject();
            // org.json drops a key whose value is null, so a null template or value is omitted and
            // reads back as null through optString.
            jsonFile.put("template", mTemplateName);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonValue;

            // Fill extras
            for (int f = 0; f < mExtras.size(); f++) {
                jsonValue = new JSONObject();
                jsonValue.put("id", mExtras.keyAt(f));
                jsonValue.put("value", mExtras.valueAt(f));
                jsonArray.put(jsonValue);
            }
            jsonFile.put("extras", jsonArray);
            jsonArray = new JSONArray();

            // Fill values
            for (int f = 0; f < mValues.size(); f++) {
                jsonValue = new JSONObject();
                int id = mValues.keyAt(f);
                jsonValue.put("id", id);
                jsonValue.put("value", mValues.valueAt(f));
                // Only checked boxes are written. An unchecked one is left out and reads back as
                // false, as isEnabled returns false for absent keys.
                if (mCheckboxes.get(id)) jsonValue.put("enabled", true);
                jsonArray.put(jsonValue);
            }
            jsonFile.put("fields", jsonArray);

            // Write to file
            fWriter.write(jsonFile.toString());
            fWriter.flush();
            fWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save an image associated to given key
     *
     * @throws Exception
     */
    public void saveImage(int extraId, Bitmap image) throws Exception {
        File imgFile = new File(Data.mPathImages, mName + extraId);
        if (image != null) {
            // Keep proportions
            int sizeY = Data.mImageSize >> 1;
            int sizeX = image.getWidth() * sizeY / image.getHeight();
            if (sizeX > Data.mImageSize) {
                sizeX = Data.mImageSize;
                sizeY = image.getHeight() * sizeX / image.getWidth();
            }
            Bitmap scaled = Bitmap.createScaledBitmap(image, sizeX, sizeY, true);
            FileOutputStream jfos = new FileOutputStream(imgFile);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, jfos);
            jfos.close();
        } else {
            // A null image removes the stored file.
            imgFile.delete();
        }
    }

    /**
     * Set value for an extra field
     */
    public void setExtra(int key, String value) {
        // As with every append here, setting an existing key replaces its value.
        mExtras.append(key, value);
    }

    /**
     * Set value for a check box field
     */
    public void setEnabled(int key, boolean value) {
        mCheckboxes.append(key, value);
    }

    /**
     * Set an item on an items list. Enter null as value to delete item
     */
    public void setItem(int key, int itemIndex, String itemName) {
        if (itemName != null) {
            String strItems = mExtras.get(key);
            if (strItems != null) {
                // Items are tab-separated, so names must not contain a tab. From "a\tb", index 1
                // with "x" gives "a\tx", and index 5 with "c" appends, giving "a\tb\tc".
                String[] items = strItems.split("\t");
                if (itemIndex >= 0 && itemIndex < items.length) {
                    strItems = "";
                    for (int i = 0; i < items.length; i++) {
                        strItems += (i > 0 ? "\t" : "") + (i == itemIndex ? itemName : items[i]);
                    }
                    mExtras.append(key, strItems);
                } else {
                    mExtras.append(key, strItems + "\t" + itemName);
                }
            } else {
                mExtras.append(key, itemName);
            }
        } else {
            String strItems = mExtras.get(key);
            if (strItems != null) {
                // An out-of-range index leaves the list as it was. Removing the only item removes
                // the extra, as "" would read back as one empty item.
                String[] items = strItems.split("\t");
                strItems = "";
                for (int i = 0; i < items.length; i++) {
                    if (i != itemIndex)
                        strItems += (strItems.equals("") ? "" : "\t") + items[i];
                }
                if (strItems.equals("")) mExtras.remove(key);
                else mExtras.append(key, strItems);
            }
        }
    }

    /**
     * Set value to a field
     */
    public void setValue(int key, String value) {
        mValues.append(key, value);
    }
}
