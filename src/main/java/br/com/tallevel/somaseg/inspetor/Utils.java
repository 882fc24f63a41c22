/*
 * Static helpers that report failure through return values instead of throwing. createImageFile
 * makes an empty, uniquely named JPEG file in an Inspetor pictures folder. migrateToAppPreferences
 * copies every entry of the "DataFile" SharedPreferences into Tray AppPreferences.
 * salvarDadosServidor and limparDadosServidor write and remove the same three redirection keys.
 * getRegistrationAtual reads the stored "registration" value.
 */
package br.com.tallevel.somaseg.inspetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class Utils {

    /**
     * The returned map holds "filename", the absolute path, and "file", the File itself. On
     * failure these are "" and null, so callers must check them before use.
     */
    public static HashMap createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;
        File image;
        HashMap hImage = new HashMap();
        try {
            // On Android 10 (Q) and later, the app-specific external pictures directory is used;
            // earlier versions use the shared public Pictures directory. The mkdirs result is
            // ignored because existence is checked below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                System.out.println("Create file: SDK >= Q");
                storageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Inspetor");
                storageDir.mkdirs();
            } else {
                System.out.println("Create file: SDK < Q");
                storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                storageDir = new File(storageDir + "/Inspetor");
                storageDir.mkdirs();
            }

            if (storageDir.exists()) {
                // createTempFile inserts generated digits between the prefix and the suffix,
                // giving JPEG_<timestamp>_<digits>.jpg, so two calls in the same second still get
                // distinct files.
                image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
            } else {
                // Sends a missing directory into the same catch as a failed createTempFile.
                throw new IOException("Falha ao criar arquivo temporário");
            }
            String filename = image.getAbsolutePath();
            hImage.put("filename", filename);
            hImage.put("file", image);
        } catch (IOException e) {
            hImage.put("filename", "");
            hImage.put("file", null);
            e.printStackTrace();
            System.out.println("[Util] Falha ao criar arquivo temporario");
        }
        return hImage;
    }

    public static boolean migrateToAppPreferences(Context context) {

        // true quando ao menos uma preferencia foi migrada
        boolean result = false;

        try {

            // The source preferences are not cleared. A later call copies the same entries again
            // and returns true whenever "DataFile" is non-empty.
            SharedPreferences sp = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            AppPreferences appPreferences = new AppPreferences(context);
            Map<String, ?> map = sp.getAll();

            for (Map.Entry<String, ?> pair : map.entrySet()) {

                // Each type test picks the matching typed put overload. Any other type, such as
                // Long or a string set, is stored as its toString text: a Long 5 becomes "5".
                if (map.get(pair.getKey()) instanceof Boolean) {

                    Boolean value = Boolean.parseBoolean(pair.getValue().toString());
                    appPreferences.put(pair.getKey(), value);

                } else if (map.get(pair.getKey()) instanceof Float) {

                    Float value = Float.valueOf(pair.getValue().toString());
                    appPreferences.put(pair.getKey(), value);

                } else if (map.get(pair.getKey()) instanceof Integer) {

                    Integer value = Integer.valueOf(pair.getValue().toString());

                    // The key is matched ignoring case but written as lowercase "logado", so an
                    // entry named "Logado" moves to "logado".
                    if (pair.getKey().equalsIgnoreCase("logado")) {
                        appPreferences.put("logado", value);
                    } else {
                        appPreferences.put(pair.getKey(), value);
                    }

                } else if (map.get(pair.getKey()) instanceof String) {

                    appPreferences.put(pair.getKey(), pair.getValue().toString());

                } else {

                    appPreferences.put(pair.getKey(), pair.getValue().toString());

                }

                // Becomes true after the first copied entry. An empty "DataFile" returns false,
                // and an exception midway keeps the entries already copied, with the result it had
                // reached.
                result = true;
            }

        } catch (Exception e) {
        }

        return result;
    }

    /*INICIO - Salvar dados redirecionamento do servidor */
    public static boolean salvarDadosServidor(Context context, JSONObject jsonObject) {
        try {

            AppPreferences preferences = new AppPreferences(context);

            // Only keys present in the JSON are written; absent keys keep their previous values.
            // Any exception returns false, and keys written before it stay saved.
            if (jsonObject.has("urlRedirecionamento")) {
                preferences.put("urlRedirecionamento", jsonObject.getString("urlRedirecionamento"));
            }
            if (jsonObject.has("hostRedirecionamento")) {
                preferences.put("hostRedirecionamento", jsonObject.getString("hostRedirecionamento"));
            }
            if (jsonObject.has("idServidorEmpresa")) {
                preferences.put("idServidorEmpresa", jsonObject.getString("idServidorEmpresa"));
            }

            return true;

        } catch (Exception e) {
            Log.e("Utils", "Houve um erro ao salvar as informações");
            Log.e("Utils", e.getMessage());
            return false;
        }
    }
    /*FIM - Salvar dados redirecionamento do servidor */

    /*INICIO - Limpar dados do servidor */
    public static boolean limparDadosServidor(Context context) {
        try {
            AppPreferences preferences = new AppPreferences(context);

            // Removes exactly the keys that salvarDadosServidor writes.
            preferences.remove("urlRedirecionamento");
            preferences.remove("hostRedirecionamento");
            preferences.remove("idServidorEmpresa");

            return true;
        } catch (Exception e) {
            Log.e("Utils", "Houve um erro ao salvar as informações");
            Log.e("Utils", e.getMessage());
            return false;
        }
    }
    /*FIM - Limpar dados do servidor */

    /*INICIO - Recuperar Registration atual do usuario */
    public static String getRegistrationAtual(Context context) {
        try {
            AppPreferences preferences = new AppPreferences(context);
            // The contains check makes a missing key return "", the same value returned on error.
            return preferences.contains("registration") ? preferences.getString("registration") : "";
        } catch (Exception e) {
            Log.e("Utils", "Houve um erro ao recuperar o Registration");
            Log.e("Utils", e.getMessage());
            return "";
        }
    }
    /*FIM - Recuperar Registration atual do usuario */
}
