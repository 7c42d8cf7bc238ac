/*
 * Tests ResourceUtils by building a small tree (a.txt and sub/b.txt) in a JUnit temporary folder.
 * The tree is copied from file:, jar: and JBoss vfs: URLs, and each copy is checked with
 * assertCopied. Other tests cover copyFile's overwrite flag, failure on missing sources, the
 * home-or-temp choice in ensureResourcesAreAvailable, stream reading and recursive deletion. JUnit
 * injects a fresh tmp for each test, so files don't carry over between tests.
 */
package org.braronex.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.jboss.vfs.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceUtilsTest {
    @TempDir
    File tmp;

    private static File write(File file, String text) throws IOException {
        // Creates any missing parent folders, so nested paths such as sub/b.txt can be written in
        // one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A folder holding a.txt and sub/b.txt. */
    private File resourceFolder() throws IOException {
        File res = new File(tmp, "res");
        write(new File(res, "a.txt"), "A");
        write(new File(res, "sub/b.txt"), "B");
        return res;
    }

    private static void assertCopied(File dest) throws IOException {
        assertEquals("A", read(new File(dest, "a.txt")));
        assertEquals("B", read(new File(dest, "sub/b.txt")));
    }

    @Test
    void copyFileKeepsAnExistingDestinationUnlessOverwrite() throws IOException {
        File from = write(new File(tmp, "from.txt"), "new");
        File to = new File(tmp, "to.txt");
        // With no existing destination, the copy happens even though overwrite is false.
        assertTrue(ResourceUtils.copyFile(from, to, false));
        assertEquals("new", read(to));

        write(to, "old");
        // copyFile still returns true when it leaves an existing file untouched; only overwrite
        // true replaces old with new.
        assertTrue(ResourceUtils.copyFile(from, to, false));
        assertEquals("old", read(to));
        assertTrue(ResourceUtils.copyFile(from, to, true));
        assertEquals("new", read(to));
    }

    @Test
    void copiesAFolderFromAFileUrl() throws IOException {
        File dest = new File(tmp, "out");
        assertTrue(ResourceUtils.copyResourcesRecursively(resourceFolder().toURI().toURL(), dest, false));
        assertCopied(dest);

        // A name with a space and a non-ASCII letter gives a percent-encoded file: URL, so this
        // checks that such a URL still leads to the folder.
        File spaced = new File(tmp, "r\u00e9s dir");
        assertTrue(resourceFolder().renameTo(spaced));
        dest = new File(tmp, "out2");
        assertTrue(ResourceUtils.copyResourcesRecursively(spaced.toURI().toURL(), dest, false));
        assertCopied(dest);
    }

    @Test
    void copiesAFolderOutOfAJarIntoANewFolder() throws IOException {
        File jar = new File(tmp, "r.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Entries with null content are folder entries. other.txt lies outside res/, so it
            // must not be copied.
            String[][] entries = {{"res/", null}, {"res/a.txt", "A"}, {"res/sub/", null}, {"res/sub/b.txt", "B"},
                {"other.txt", "O"}};
            for (String[] entry : entries) {
                out.putNextEntry(new JarEntry(entry[0]));
                if (entry[1] != null) {
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        // Neither out nor out/j exists yet, so the copy has to create nested folders.
        File dest = new File(tmp, "out/j");
        // The part after !/ names the folder inside the archive. Its entries land in dest with the
        // res/ prefix removed.
        assertTrue(ResourceUtils.copyResourcesRecursively(new URL("jar:" + jar.toURI() + "!/res/"), dest, false));
        assertCopied(dest);
        assertFalse(new File(dest, "other.txt").exists());
    }

    @Test
    void copiesAFolderFromAJbossVfsUrl() throws IOException {
        // VFS.getChild on an absolute path gives a vfs: URL for the real folder, and the next line
        // makes sure the copy is given that protocol and not file:.
        URL url = VFS.getChild(resourceFolder().getAbsolutePath()).toURL();
        assertEquals("vfs", url.getProtocol());
        File dest = new File(tmp, "out");
        assertTrue(ResourceUtils.copyResourcesRecursively(url, dest, false));
        assertCopied(dest);
    }

    @Test
    void copyFailsForAMissingSource() throws IOException {
        File dest = new File(tmp, "out");
        assertFalse(ResourceUtils.copyFile(new File(tmp, "missing"), new File(tmp, "to.txt"), true));
        assertFalse(ResourceUtils.copyResourcesRecursively(new File(tmp, "missing").toURI().toURL(), dest, false));
        File jar = new File(tmp, "empty.jar");
        // An empty jar has no res/ entry, so copying from it fails just as a missing folder does.
        new JarOutputStream(new FileOutputStream(jar)).close();
        assertFalse(ResourceUtils.copyResourcesRecursively(new URL("jar:" + jar.toURI() + "!/res/"), dest, false));
    }

    @Test
    void ensureResourcesAreAvailableUsesTheHomeFolderElseTheTempFolder() throws IOException {
        URL origin = resourceFolder().toURI().toURL();
        // Naming the folder after the per-test temp folder keeps it from clashing with real
        // folders in the home or temp location.
        String dirName = "ensure-" + tmp.getName();
        String home = System.getProperty("user.home");
        // The fallback copy lands outside tmp, so the finally block deletes it. The home copy sits
        // inside tmp and goes with it.
        File tempCopy = new File(System.getProperty("java.io.tmpdir"), dirName).getAbsoluteFile();
        try {
            File homeDir = new File(tmp, "home");
            homeDir.mkdir();
            // An existing user.home makes the method choose home/dirName.
            System.setProperty("user.home", homeDir.getPath());
            File where = ResourceUtils.ensureResourcesAreAvailable(origin, dirName, false);
            assertEquals(new File(homeDir, dirName).getAbsoluteFile(), where);
            assertCopied(where);

            // A user.home that doesn't exist makes it fall back to java.io.tmpdir/dirName.
            System.setProperty("user.home", new File(tmp, "no-home").getPath());
            where = ResourceUtils.ensureResourcesAreAvailable(origin, dirName, false);
            assertEquals(tempCopy, where);
            assertCopied(where);
        } finally {
            // Restored even if an assertion fails, because user.home is shared by everything else
            // running in this JVM.
            System.setProperty("user.home", home);
            ResourceUtils.deleteRecursively(tempCopy);
        }
    }

    @Test
    void toByteArrayReadsTheWholeStream() throws IOException {
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(data, ResourceUtils.toByteArray(new ByteArrayInputStream(data)));
    }

    @Test
    void deleteRecursivelyRemovesTheTreeAndFailsOnAMissingOne() throws IOException {
        File root = resourceFolder();
        // Deleting a folder with contents removes the root as well. A second delete returns false
        // because nothing is left.
        assertTrue(ResourceUtils.deleteRecursively(root));
        assertFalse(root.exists());
        assertFalse(ResourceUtils.deleteRecursively(root));
    }
}
