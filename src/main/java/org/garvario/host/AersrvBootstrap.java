/*
 * On first run, copies a bundled asset database into the app's private files directory as
 * settings/garvario/secure/host.db3. It also writes a host.ini that turns off automatic updates,
 * unless that file already exists. apply checks for the database, opens the asset and passes it to
 * provision. provision writes each file to an owner-only, synced temporary file beside its target,
 * then renames it into place. Both methods lock the class, and an existing database makes either
 * call do nothing.
 */
package org.garvario.host;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AersrvBootstrap {
    /**
     * Must match the path provision builds from its three directory parts, or the fast path in
     * apply never fires.
     */
    private static final String HOST_DATABASE_PATH = "settings/garvario/secure/host.db3";
    private static final String HOST_PREFERENCES = "[update]\nauto_update=false\n";

    private AersrvBootstrap() {
    }

    public static synchronized void apply(Context context) {
        File filesDirectory = context.getFilesDir();
        if (new File(filesDirectory, HOST_DATABASE_PATH).exists()) {
            return;
        }

        try (InputStream source = context.getAssets().open("aersrv-initial-host.db3")) {
            provision(filesDirectory, source);
        } catch (IOException error) {
            // Failure leaves no database, so a later call tries again.
            throw new IllegalStateException("AERSRV first-run configuration failed", error);
        }
    }

    public static synchronized void provision(File filesDirectory, InputStream source)
            throws IOException {
        File settingsDirectory = new File(filesDirectory, "settings/garvario");
        File secureDirectory = new File(settingsDirectory, "secure");
        File database = new File(secureDirectory, "host.db3");
        if (database.exists()) {
            return;
        }

        if (!secureDirectory.isDirectory() && !secureDirectory.mkdirs()) {
            throw new IOException("Cannot create private configuration directory");
        }

        // Keeping the temporary file in the target directory keeps the later rename on one
        // filesystem.
        File temporary = File.createTempFile("aersrv-", ".tmp", secureDirectory);
        try {
            copyAndSync(source, temporary);

            File preferences = new File(settingsDirectory, "host.ini");
            if (!preferences.exists()) {
                File preferencesTemporary = File.createTempFile("aersrv-", ".tmp", settingsDirectory);
                try {
                    copyAndSync(new ByteArrayInputStream(
                            HOST_PREFERENCES.getBytes(StandardCharsets.UTF_8)), preferencesTemporary);
                    // Checks again just before the rename so an existing host.ini is never
                    // replaced.
                    if (!preferences.exists() && !preferencesTemporary.renameTo(preferences)) {
                        throw new IOException("Cannot commit initial update preferences");
                    }
                } finally {
                    if (preferencesTemporary.exists()) {
                        preferencesTemporary.delete();
                    }
                }
            }

            // If the database appeared during the copy, it is kept, and finally removes the
            // temporary copy.
            if (database.exists()) {
                return;
            }

            if (!temporary.renameTo(database)) {
                throw new IOException("Cannot commit initial Router settings");
            }
        } finally {
            // After a successful rename the temporary file no longer exists; after a failure or
            // early return, the leftover file is deleted.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    private static void copyAndSync(InputStream source, File destination)
            throws IOException {
        // Restrict the file to its owner before any data is written.
        if (!destination.setReadable(false, false)
                || !destination.setWritable(false, false)
                || !destination.setReadable(true, true)
                || !destination.setWritable(true, true)) {
            throw new IOException("Cannot protect private configuration file");
        }

        try (FileOutputStream target = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            while (true) {
                // A read may return fewer bytes than the buffer holds, so only count bytes are
                // written.
                int count = source.read(buffer);
                if (count == -1) {
                    break;
                }
                target.write(buffer, 0, count);
            }
            // Forces the bytes to storage before the caller's rename exposes the file.
            target.getFD().sync();
        }
    }
}
