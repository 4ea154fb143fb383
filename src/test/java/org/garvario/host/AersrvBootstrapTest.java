/*
 * Checks that the bootstrap sets up a settings tree under the files directory: a database copied
 * byte for byte into secure/host.db3, and a host.ini preferences file. Existing files are always
 * left alone. The Robolectric runner creates HostApplication, so its onCreate has already run
 * apply before the first test reads anything. The other tests call provision directly on a
 * temporary folder with hand-built streams, covering short reads, a failure partway through the
 * copy, a retry, and a target that is not a directory. The small read and write helpers use UTF-8
 * throughout.
 */
package org.garvario.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AersrvBootstrapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startProvisionsBundledDatabase() throws IOException {
        // The runner has already started this application, so both files should exist before this
        // test calls anything.
        HostApplication application = (HostApplication) RuntimeEnvironment.getApplication();
        File database = new File(application.getFilesDir(), "settings/garvario/secure/host.db3");
        File preferences = new File(application.getFilesDir(), "settings/garvario/host.ini");

        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/aersrv-initial-host.db3").toPath()),
                Files.readAllBytes(database.toPath()));
        // The copied database must be readable and writable by its owner only.
        assertEquals("rw-------",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(database.toPath())));
        assertEquals("[update]\nauto_update=false\n", read(preferences));

        // Overwriting both files and applying again shows that a second run keeps what is on disk
        // instead of provisioning again.
        write(database, "kept");
        write(preferences, "kept");
        AersrvBootstrap.apply(application);
        assertEquals("kept", read(database));
        assertEquals("kept", read(preferences));
    }

    @Test
    public void provisionCopiesShortReadsAndKeepsExistingFiles() throws IOException {
        File files = folder.newFolder();
        File settings = new File(files, "settings/garvario");
        File database = new File(settings, "secure/host.db3");
        File preferences = new File(settings, "host.ini");
        assertTrue(settings.mkdirs());
        // A host.ini that already exists with a different value must survive provisioning
        // unchanged.
        write(preferences, "[update]\nauto_update=true\n");
        byte[] content = new byte[10000];
        // The fixed seed keeps the 10000 bytes identical on every run.
        new Random(7).nextBytes(content);

        // Each read returns at most 1000 bytes, so the copy needs at least ten reads; a copier
        // that trusted one read would keep only the first 1000 bytes.
        AersrvBootstrap.provision(files, new FilterInputStream(new ByteArrayInputStream(content)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1000));
            }
        });
        assertArrayEquals(content, Files.readAllBytes(database.toPath()));
        assertEquals("[update]\nauto_update=true\n", read(preferences));

        // A one-byte source must not replace the database that is already there.
        AersrvBootstrap.provision(files, new ByteArrayInputStream(new byte[] {1}));
        assertArrayEquals(content, Files.readAllBytes(database.toPath()));
        assertNoTemporaryFiles(settings);
    }

    @Test
    public void failedCopyLeavesNothingAndCanBeRetried() throws IOException {
        File files = folder.newFolder();
        File settings = new File(files, "settings/garvario");
        // Returns 100 zero bytes, then throws on the 101st read, so the copy fails partway
        // through.
        InputStream failing = new InputStream() {
            private int remaining = 100;

            @Override
            public int read() throws IOException {
                if (remaining-- <= 0) {
                    throw new IOException("source lost");
                }
                return 0;
            }
        };

        // After the failure, neither the database nor a leftover .tmp file may remain, so the next
        // call starts fresh.
        assertThrows(IOException.class, () -> AersrvBootstrap.provision(files, failing));
        assertFalse(new File(settings, "secure/host.db3").exists());
        assertNoTemporaryFiles(settings);

        AersrvBootstrap.provision(files, new ByteArrayInputStream(new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2},
                Files.readAllBytes(new File(settings, "secure/host.db3").toPath()));

        // Passing a regular file where the files directory is expected must make provision throw.
        File notADirectory = folder.newFile();
        assertThrows(IOException.class, () -> AersrvBootstrap.provision(notADirectory,
                new ByteArrayInputStream(new byte[] {1})));
    }

    /**
     * Both settings and its secure subdirectory must exist, because list returns null for a
     * missing directory; no name in either may end in .tmp.
     */
    private static void assertNoTemporaryFiles(File settings) {
        for (File directory : new File[] {settings, new File(settings, "secure")}) {
            String[] names = directory.list();
            assertTrue(Arrays.toString(names),
                    Arrays.stream(names).noneMatch(name -> name.endsWith(".tmp")));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
