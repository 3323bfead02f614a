package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Manejo de datos. */
public class Data {

	public static boolean mInit = false;
	public static File mPathCharacters;
	public static File mPathExport;
	public static File mPathImages;
	public static File mPathTemplates;
	public static int mImageSize;

    public final static String ASSETS_CHARACTERS = "characters";
    public final static String ASSETS_IMAGES = "images";
    public final static String ASSETS_TEMPLATES = "templates";
    public final static String ASSETS_ICONS = "icons";

	/** Inicializa la librería.
	 * Este método debe llamarse antes de utilizar cualquier otro.
	 *
	 * @param context Contexto de la aplicación.
	 * @return Código de resultado:
	 * <ul>
	 *     <li>0: Correcto.
	 *     <li>-1: Error al crear la carpeta principal.
	 *     <li>-2: Error al crear carpeta de plantillas e imágenes.
	 * </ul>
	 */
	public static int init(Context context) {

	    // Carpeta principal de datos
        File root = Environment.getExternalStorageDirectory();
        // Try the shared external storage root first, then the app's own external folder, then
        // internal storage. Each candidate is dropped if it is null or not writable.
        if (root == null  ||  !root.canWrite()) {
            root = context.getExternalFilesDir(null);
            if (root == null  ||  !root.canWrite()) {
                root = context.getFilesDir(); // En teoría, nunca da null...
            }
        }
	    mPathCharacters = new File(root,"rpg_characters");

        int result = 0;
        boolean create = false;
	    // Assets are copied only when the folder was created on this run. Files already present
	    // are never overwritten on later starts.
	    if (!mPathCharacters.exists()) {
	        if (mPathCharacters.mkdirs()) {
	            create = true;
	        } else {
	            result = -1;
            }
        }
        if (create) { restoreAssets(context,ASSETS_CHARACTERS,mPathCharacters); }

        // Carpeta de imágenes
        mPathImages = new File(mPathCharacters,"images");
        create = false;
        if (!mPathImages.exists()) {
            if (mPathImages.mkdirs()) {
                create = true;
            } else if (result == 0) {
                result = -2;
            }
        }
        if (create) { restoreAssets(context,ASSETS_IMAGES,mPathImages); }

        // Carpeta de plantillas
        mPathTemplates = new File(mPathCharacters,"templates");
        create = false;
        if (!mPathTemplates.exists()) {
            if (mPathTemplates.mkdirs()) {
                create = true;
            } else if (result == 0) {
                result = -2;
            }
        }
        if (create) { restoreAssets(context,ASSETS_TEMPLATES,mPathTemplates); }

        // Carpeta de exportación
        mPathExport = new File(mPathCharacters,"export");
        // A failure to create the export folder is not reflected in the result.
        if (!mPathExport.exists()) { mPathExport.mkdirs(); }

        // Tamaño de la pantalla
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Keep the shorter screen side. For example, 1080x1920 gives 1080 in either orientation.
        mImageSize = display.getWidth();
        if (display.getHeight() < mImageSize) { mImageSize = display.getHeight(); }

        // This is set even when result is negative.
        mInit = true;
		return result;
	}

    /** Copia los ficheros de una carpeta de assets a un directorio (en imágenes, solo los que no tienen extensión).
     *
     * @return Número de ficheros copiados o -2 si hubo error.
     */
    public static int restoreAssets(Context context, String sourceDir, File targetDir) {
	    int result = 0;
	    try {
	        AssetManager am = context.getAssets();
	        String[] files = am.list(sourceDir);
	        for (String fileName : files) {
	            // In the images folder, names with a dot after the first character are skipped. A
	            // name that starts with a dot is still copied.
	            if ( sourceDir.equals(ASSETS_IMAGES) &&  fileName.indexOf('.') > 0) {
                    continue;
                }
                InputStream is = am.open(sourceDir + "/" + fileName);
                FileOutputStream os = new FileOutputStream(new File(targetDir, fileName));
                byte[] buf = new byte[1024];
                int nl;
                while ((nl = is.read(buf)) != -1) { os.write(buf, 0, nl); }
                is.close();
                os.flush();
                os.close();
                result++;
            }
        } catch (Exception e) {
	        // Any failure returns -2 and discards the count. Files copied before the failure stay
	        // in targetDir.
	        result  = -2;
        }
        return result;
    }

}
