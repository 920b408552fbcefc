/*
 * Copies two bundled assets, a profile and a data file, into the app's files directory, and writes
 * license text to a file there. The path getters fix the file names, so writers and readers agree
 * on them. unpackAssets logs IO failures and does not rethrow them, so callers never see the
 * error.
 */
package de.dallatix.mobilepark.ocr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Helper {
    public static File getProfileFile(Context context) {
        return new File(context.getFilesDir(), "lpr_eu_standard_026.ini");
    }

    public static File getLicenseFile(Context context) {
        return new File(context.getFilesDir(), "license.v2c");
    }

    public static void saveLicense(Context context, String license) throws IOException {
        saveLicense(license, getLicenseFile(context));
    }

    /**
     * Writes the text as UTF-8 bytes and replaces any earlier content of the file.
     */
    public static void saveLicense(String license, File licenseFile) throws IOException {
        Log.i("Helper", "saveLicense to " + licenseFile);
        FileOutputStream outputStream = new FileOutputStream(licenseFile);
        outputStream.write(license.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
    }

    public static void unpackAssets(Context context) {
        try {
            copyAsset(context, "lpr_eu_standard_026.ini", getProfileFile(context));
            // An IOException from the profile copy skips this copy.
            copyAsset(context, "eu_026_standard.dat", new File(context.getFilesDir(), "eu_026_standard.dat"));
        } catch (IOException e) {
            Log.e("unpackAssets", e.toString(), e);
        }
    }

    private static void copyAsset(Context context, String name, File target) throws IOException {
        Log.d("copyAsset", "from asset://" + name + " to " + target.getAbsolutePath());
        AssetManager assets = context.getAssets();
        byte[] data;
        try (DataInputStream inputStream = new DataInputStream(assets.open(name))) {
            // The buffer is sized from available(); readFully then blocks until it is full, or
            // throws EOFException.
            data = new byte[inputStream.available()];
            inputStream.readFully(data);
        }
        // Clears an old copy first; if deleting it fails, nothing is written.
        if (target.exists() && !target.delete()) {
            throw new IOException("Failed to delete " + target.getAbsolutePath());
        }
        target.getParentFile().mkdirs();
        try (DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(target))) {
            outputStream.write(data);
        }
    }
}
