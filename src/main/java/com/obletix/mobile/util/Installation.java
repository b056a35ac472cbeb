package com.obletix.mobile.util;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The id of this installation: a random UUID, written to a private file on the first call and read
 * back on every later one, so it lasts until the app's data is cleared.
 */
public class Installation {

    private static final String FILE_NAME = "INSTALLATION";

    public static synchronized String id(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (!file.exists()) {
                FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), "UTF-8");
            }
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("cannot read or write the installation id", e);
        }
    }
}
