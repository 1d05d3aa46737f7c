// Stand-in for the Android Storage library (com.snatik.storage): plain file operations.
package com.snatik.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Storage {

    private static final String TAG = "Storage";

    private final Context mContext;

    public Storage(Context context) {
        mContext = context;
    }

    public String getInternalFilesDirectory() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /** The file's text, or null when it can't be read. */
    public String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read file " + path, e);
            return null;
        }
    }

    /** Creates (or overwrites) the file with content; false when it can't be written. */
    public boolean createFile(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to create file " + path, e);
            return false;
        }
    }
}
