package es.fentenia.rpgchars_lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Clase que describe una 'plantilla' de campos a utilizar por las 'fichas'
// (por ejemplo, si queremos una ficha llamada 'Guerrero' que va a tener 'Edad', 'Vida', etc...)
// Se compone de páginas (ModelPage), y cada una de ellas contiene sus campos (ModelField).
// Contiene métodos para cargar y guardar el resto de valores

public class ModelTemplate {

	// Constantes
	public static final String EXTENSION 	   = ".json";

	/**
	 * TYPES and TDESC are parallel by index: the char at position n in TYPES is described by
	 * TDESC[n]. Both hold 10 entries, and reordering one breaks getDesc and getTypeFromDesc.
	 */
	public static final String TYPES = "tekidmlosc";
	public static final char TYPE_TEXT = 't';  // Campo de texto libre
	public static final char TYPE_SEP  = 's';  // Campo de texto libre (se utilizará como separador)
	public static final char TYPE_STAT = 'e';  // Campo de texto estático
	public static final char TYPE_SEEK = 'k';  // Control desplazable (valor entero)
	public static final char TYPE_INT  = 'i';  // Campo de texto entero
	public static final char TYPE_DEC  = 'd';  // Campo de texto decimal
	public static final char TYPE_MUL  = 'm';  // Campo de texto multilínea
	public static final char TYPE_LIST = 'l';  // Campo lista de valores
	public static final char TYPE_OPTS = 'o';  // Campo con lista de opciones (checkbox)
	public static final char TYPE_CALC = 'c';  // Campo calculado
	
	public static final String[] TDESC = {"Text", "Static text", "Seek bar (int)", "Number (int)", "Number (decimal)", "Multiple cell", "List of values", "Options", "Separator", "Calculated field"};

	// Campos
	private String mName = null; 						// Nombre de esta plantilla
	private ArrayList<ModelPage> mPages = new ArrayList<ModelPage>();


	// Constructor
	public ModelTemplate() {
	}


	// Añade una página nueva en blanco
	public String addPage(boolean save) {
		// A pid of 0 makes the page take the next shared page counter.
		ModelPage page = new ModelPage(0);
		mPages.add(page);

		if (save)
			save(null);

		return page.getTitle();
	}


	// Realiza un copiado de la plantilla indicada (devuelve un valor del tipo ok+methodMessages)
	public String copy(String newTName, String oldTName) {
		// load() returns "0" on success, and this maps that to "1". mName is switched even after a
		// failed load, and nothing is written until save() is called.
		String result = load(oldTName);
		mName = newTName;
		return (result.charAt(0) == '0' ? "1" : "5Copy error");
	}


	// Borra la plantilla indicada
	public static boolean delete(String tName) {
		try	{
			// Any exception from the file call is reported as false.
			return new File(Data.mPathTemplates, tName + EXTENSION).delete();
		}
		catch(Exception ex) {
			return false;
		}
	}


	// Borra la página indicada
	public void deletePage(int n) {
		if (n >= 0 && n < mPages.size()) {
			mPages.remove(n);
			save(null);
		}
	}


	// Comprueba si existe la plantilla indicada
	public static boolean exists(String tName) {
		return new File(Data.mPathTemplates, tName+EXTENSION).exists();
	}


	// Devuelve la descripción asignada al tipo de campo indicado
	public static String getDesc(char type) {
		// Types not in TYPES give -1 and end up as "".
		int pos = TYPES.indexOf(type);
		if (pos >= 0 && pos < TDESC.length)
			return TDESC[pos];
		else
			return "";
	}


	// Devuelve el 'tipo de campo' que está asignado a una descripción
	public static int getITypeFromDesc(String desc) {
		for (int n=0; n < TDESC.length; n++) {
			// The length check keeps the returned index usable with TYPES.charAt.
			if (TDESC[n].equals(desc) && n < TYPES.length())
				return n;
		}

		return -1;
	}


	// Devuelve el 'tipo de campo' que está asignado a una descripción
	public static char getTypeFromDesc(String desc) {
		for (int n=0; n < TDESC.length; n++) {
			if (TDESC[n].equals(desc) && n < TYPES.length())
				return TYPES.charAt(n);
		}

		return ' ';
	}


	// Recupera el nombre de la plantilla actual
	public String getName() {
		return mName;
	}


	// Recupera la página indicada
	public ModelPage getPage(int n) {
		if (n >= 0 && n < mPages.size())
			return mPages.get(n);
		else
			return null;
	}


	// Recupera el número de páginas de que consta la plantilla 
	public int getPageCount() {
		return mPages.size();
	}


	// Recupera los títulos de las distintas páginas
	public String[] getPageTitles() {
		ArrayList<String> output = new ArrayList<String>();

		for (ModelPage page : mPages) {
			output.add(page.mTitle);
		}

		return output.toArray(new String[0]);
	}


	// Devuelve la lista de plantillas que hay almacenadas en el directorio
	public static String[] getTemplates(String header) {
		ArrayList<String> files = new ArrayList<String>();
		
		try {
			// The filter lowercases names with a fixed locale, so ".JSON" also matches. If the
			// directory cannot be listed, the exception is swallowed and whatever was collected is
			// returned.
			File[] templates = Data.mPathTemplates.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase(Locale.US).endsWith(EXTENSION);
				}
			});
			
			for (File template : templates) {
				String name = template.getName();
				// lastIndexOf('.') strips only the final extension, so "a.b.json" gives "a.b".
				files.add(name.substring(0, name.lastIndexOf('.')));
			}
			
			Collections.sort(files);

			// The header is inserted after sorting so it always stays first.
			if (header != null)
				files.add(0, header);
		}
		catch (Exception e) {
		}
		
		return files.toArray(new String[0]);
	}


	// Devuelve un objeto de plantilla a partir de un nombre de archivo
	public String load(String tName) {
		// Result codes: "0" ok, "1" file not found, "2" blank name, "3" bad JSON, "4" top-level
		// value not an object, "5" any other error.
		if (tName == null || tName.trim().equals(""))
			return "2";

		// Resetea el último id asignado a los campos
		ModelPage.reset();

		// Borra las páginas anteriores
		mPages.clear();

		// Procesa el archivo con la plantilla
		try	{
			String entry;

			File mf = new File(Data.mPathTemplates, tName+EXTENSION);
			char[] buffer = new char[(int) mf.length()];
			FileReader fr = new FileReader(mf);
			fr.read(buffer);
			entry = new String(buffer);
			fr.close();

			// A top-level array or scalar makes this cast throw ClassCastException, which is
			// reported as "4".
			JSONObject jsonTemplate = (JSONObject)new JSONTokener(entry).nextValue();
			if (jsonTemplate != null) {
				// Procesa las páginas de que consta la plantilla
				JSONArray array = jsonTemplate.optJSONArray(ModelPage.PAGES);
				if (array != null) {
					for (int n=0; n < array.length(); n++) {
						JSONObject jsonPage = array.optJSONObject(n);
						if (jsonPage != null) {
							// Guarda sus datos...
							int pid = jsonPage.optInt(ModelPage.PAGE_PID, 0);
							// Pages without a pid get a fresh one. updateLastPid keeps the counter
							// at or above every loaded pid.
							ModelPage page = new ModelPage(pid);
							ModelPage.updateLastPid(pid);
							page.mTitle = jsonPage.optString(ModelPage.PAGE_TITLE, "");
							page.setBorder(jsonPage.optString(ModelPage.PAGE_BORDER, null));
							if (jsonPage.has(ModelPage.EXTRA_IMAGE))
								page.setExtraInt(ModelPage.EXTRA_IMAGE, jsonPage.optInt(ModelPage.EXTRA_IMAGE, 0));
							if (jsonPage.has(ModelPage.EXTRA_NOTES))
								page.setExtraInt(ModelPage.EXTRA_NOTES, jsonPage.optInt(ModelPage.EXTRA_NOTES, 0));
							if (jsonPage.has(ModelPage.EXTRA_ITEMS))
								page.setExtraInt(ModelPage.EXTRA_ITEMS, jsonPage.optInt(ModelPage.EXTRA_ITEMS, 0));

							// ... y hace lo mismo con sus campos ...
							JSONArray jsonFields = jsonPage.optJSONArray(ModelPage.PAGE_FIELDS);
							if (jsonFields != null) {
								for (int m=0; m < jsonFields.length(); m++) {
									JSONObject jsonField = jsonFields.optJSONObject(m);
									if (jsonField != null) {
										// Crea el nuevo campo...
										String field_type = jsonField.optString(ModelPage.FIELD_TYPE, " ");

										// An id already used anywhere comes back as 0, so add()
										// assigns a new one.
										int field_id = ModelPage.checkId(jsonField.optInt(ModelPage.FIELD_ID, 0));

										ModelField field = new ModelField(field_id,
																	     (field_type != null && field_type.length() > 0) ? field_type.charAt(0) : ' ',
																	     jsonField.optString(ModelPage.FIELD_NAME, null),
                                                                         jsonField.optString(ModelPage.FIELD_VALUES, null),
                                                                         jsonField.optString(ModelPage.FIELD_ICON, null),
                                                                         jsonField.optString(ModelPage.FIELD_OPTIONS, null),
                                                                         jsonField.optString(ModelPage.FIELD_INFO, null),
                                                                         jsonField.optBoolean(ModelPage.FIELD_CHECKBOX, false));
										// ... y lo añade a la plantilla
										page.add(field);
										ModelPage.updateLastId(field_id);
									}
								}
							}

							mPages.add(page);
						}
					}
				}
			}

			// The name is set only when reading succeeds. On error, mPages may hold only part of
			// the file.
			mName = tName;
		}
	    catch (FileNotFoundException e) {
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

		// A template always has at least one page after a successful load.
		if (mPages.isEmpty())
			mPages.add(new ModelPage(0));

		// Devuelve el resultado
		return "0";
	}


	// Renombra la plantilla indicada
	public static boolean rename(String oldTName, String newTName) {
		try	{
			return new File(Data.mPathTemplates, oldTName + EXTENSION).renameTo(new File(Data.mPathTemplates, newTName + EXTENSION));
		}
		catch(Exception ex) {
			return false;
		}
	}


	// Guarda a disco la plantilla
	public void save(String tName) {
		if (tName != null)
			mName = tName;

		try	{
			// Crea el archivo de entrada
			File file = new File(Data.mPathTemplates, mName+EXTENSION);
			// Opening the writer creates or truncates the file before any JSON is built.
			FileWriter fw = new FileWriter(file);

			JSONObject jsonTemplate = new JSONObject();
			JSONArray jsonPages = new JSONArray();

			// Añade las páginas de la plantilla...
			for (ModelPage page : mPages) {
				JSONObject jsonPage = new JSONObject();
				jsonPage.put(ModelPage.PAGE_PID, page.mPid);
				if (page.mTitle != null)
				    jsonPage.put(ModelPage.PAGE_TITLE, page.mTitle);
				// Extras are written under their own keys (image_id, notes_id, items_id), which
				// load() reads back.
				for (Map.Entry<String,Integer> extra : page.mExtras.entrySet()) {
					jsonPage.put(extra.getKey(), extra.getValue());
				}
				if (page.getBorder() != null)
					jsonPage.put(ModelPage.PAGE_BORDER, page.getBorder());

				// ... y sus campos...
				JSONArray jsonFields = new JSONArray();

				for (Integer key : page.getKeys()) {
					ModelField field = page.getField(key);
					if (field != null) {
						// ... cada uno de sus campos (id, nombre, tipo y valores) ...
						JSONObject jsonField = new JSONObject();
						jsonField.put(ModelPage.FIELD_ID, field.mId);
						jsonField.put(ModelPage.FIELD_NAME, field.mKey);
						jsonField.put(ModelPage.FIELD_TYPE, field.mType + "");
						if (field.mIcon != null)
						    jsonField.put(ModelPage.FIELD_ICON, field.mIcon);
                        if (field.mValue != null)
                            jsonField.put(ModelPage.FIELD_VALUES, field.mValue);
                        if (field.mOptions != null)
                            jsonField.put(ModelPage.FIELD_OPTIONS, field.mOptions);
                        if (field.mInfo != null)
                            jsonField.put(ModelPage.FIELD_INFO, field.mInfo);
                        // Only true is written. load() defaults a missing checkbox to false.
                        if (field.mCheckbox)
                            jsonField.put(ModelPage.FIELD_CHECKBOX, true);

						jsonFields.put(jsonField);
					}
				}

				jsonPage.put(ModelPage.PAGE_FIELDS, jsonFields);

				jsonPages.put(jsonPage);
			}

			jsonTemplate.put(ModelPage.PAGES, jsonPages);

			fw.write(jsonTemplate.toString());
			fw.flush();
			fw.close();
		}
		catch(Exception ex)
	    {
			ex.printStackTrace();
	    }
	}

}
