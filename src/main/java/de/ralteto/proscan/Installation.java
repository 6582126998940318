package de.ralteto.proscan;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation: made at random on the first call and kept in the app's private
 * files, so every later call, also after a restart, returns the same id.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String id = null;

    public synchronized static String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                id = new String(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
