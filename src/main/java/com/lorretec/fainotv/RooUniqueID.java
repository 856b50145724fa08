/*
 * Keeps an install identifier in a file named roodb in the app's private files directory. id
 * returns the file's contents, first writing a random UUID if the file is missing. setId
 * overwrites the file with a given token, which id returns from then on. Both methods lock on the
 * same static string, so within one process a read cannot interleave with a write.
 */
package com.lorretec.fainotv;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class RooUniqueID {

    private static final String filename = "roodb";
    public static String id(final Context context) {
        Log.d("ROO", "RoUniqu id");
        String sID = null;
        if (sID == null) {
            // Locks the shared constant so that creation here and setId cannot write the file at
            // the same time.
            synchronized (filename) {
                if (sID == null) {
                    final File installation = new File(context.getFilesDir(), filename);
                    Log.d("ROO", "no id"+installation.getAbsolutePath());
                    try {
                        if (!installation.exists() ) {
                            Log.d("ROO", "no id");
                            sID = writeInstallationFile(installation, context);
                            Log.d("ROO", "id "+sID);
                        }
                        else {
                            sID = readInstallationFile(installation);
                            Log.d("ROO", "id "+sID);
                        }
                    } catch (Exception e) {
                        Log.d("ROO", "extension ");
                        // Read or write failures reach the caller as an unchecked exception
                        // instead of a null id.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return sID;
    }

    private static String readInstallationFile(final File installation) throws IOException {
        final RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read into one buffer sized from its length and decoded with the
        // platform default charset.
        final byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static String writeInstallationFile(final File installation, final Context context) throws IOException {
        Log.d("ROO", "RUI writeInstallationFile " + installation);
        final FileOutputStream out = new FileOutputStream(installation);
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String unique="problem_";
        Log.d("ROO", "unique "+unique);

        // A random UUID string, 36 characters with hyphens, becomes the stored id.
        String id=  UUID.randomUUID().toString();
        Log.d("ROO", "rand: "+id);
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }

        return id;
    }
    public static void setId(final Context context, String token) {
        synchronized (filename) {
            try {
                final File installation = new File(context.getFilesDir(), filename);
                final FileOutputStream out = new FileOutputStream(installation);
                try {
                    out.write(token.getBytes());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }
}
