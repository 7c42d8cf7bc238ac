/*
 * Copies resources named by a URL into a writable local directory, and offers small file and
 * stream helpers. copyResourcesRecursively chooses one of three routes by the connection and its
 * content: jar entries through copyJarResourcesRecursively, a JBoss virtual file through its
 * physical location, or the URL path as a local file, the latter two through copyFilesRecursively.
 * Every route ends in copyStream, which closes both streams it is given.
 * ensureResourcesAreAvailable picks the base directory, preferring the home folder over the temp
 * directory, and names the target folder inside it.
 */
package org.braronex.resources;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceUtils {
    
    /**
     * Matched against the content's class name as a string, so copyResourcesRecursively itself
     * never refers to the JBoss type.
     */
    private static final String JBOSS_VFS_VIRTUAL_CLASSNAME = "org.jboss.vfs.VirtualFile";
    private static final int BUFFER_SIZE_4K = 4096;
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceUtils.class);
    private static final String ERROR_COPYING_FILE = "error copying file";

    private ResourceUtils() 
    {
    }

    
    /**
     * Copies a file to the destination. If the destination already exists and
     * overwrite is false, nothing is copied and true is returned.
     *
     * @return true if the copy succeeded or was skipped
     */
    public static boolean copyFile(File toCopy, File destFile, boolean overwrite) {
        // Any failure is logged and reported as false rather than thrown.
        try {
            if (destFile.exists()) {
                if (!overwrite) {
                    return true;
                }
            } else {
                destFile.createNewFile();
            }
            InputStream is = new FileInputStream(toCopy);
            try {
                return copyStream(is, new FileOutputStream(destFile));
            } finally {
                // Closed here as well, in case the destination can't be opened.
                closeQuietly(is);
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("error creating file to copy in to", e);
        } catch (IOException e) {
            LOGGER.error(ERROR_COPYING_FILE, e);
        }
        return false;
    }

    /**
     * A directory's children land directly in destDir, not in a folder named after it: copying dir
     * "res" holding "a.txt" and "sub/b.txt" into D gives D/a.txt and D/sub/b.txt. Returns false at
     * the first failure and leaves earlier copies in place.
     */
    private static boolean copyFilesRecursively(File toCopy, File destDir, boolean overwrite) {
        if (!destDir.exists()) {
            // mkdir makes one level only, so destDir's parent must already exist.
            if (!destDir.mkdir()) {
                return false;
            }
        }
        if (!toCopy.isDirectory()) {
            return copyFile(toCopy, new File(destDir, toCopy.getName()), overwrite);
        } else {
            for (File child : toCopy.listFiles()) {
                File newDestDir = destDir;
                if (child.isDirectory()) {
                    newDestDir = new File(destDir, child.getName());
                }
                if (!copyFilesRecursively(child, newDestDir, overwrite)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For example, removeStart("res/a.txt", "res/") gives "a.txt", and a value without the prefix
     * comes back unchanged.
     */
    private static String removeStart(String value, String potentialPrefix) {
        if (value.startsWith(potentialPrefix)) {
            return value.substring(potentialPrefix.length());
        }
        return value;
    }

    /**
     * Copies every jar entry whose name starts with the connection's entry name, keeping the rest
     * of the path under destDir. With entry name "res/", entry "res/img/x.png" becomes
     * destDir/img/x.png. Returns false if a file copy fails and throws if a directory can't be
     * made.
     */
    public static boolean copyJarResourcesRecursively(File destDir, JarURLConnection jarConnection, boolean overwrite) throws IOException {
        JarFile jarFile = jarConnection.getJarFile();
        if (!ensureDirectoryExists(destDir)) {
            throw new IOException("Could not create directory: " + destDir.getAbsolutePath());
        }

        // Entries are handled in jar order, so a file's parent directory exists only if its
        // directory entry came first; otherwise createNewFile throws and the copy reports false.
        for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            if (entry.getName().startsWith(jarConnection.getEntryName())) {
                String filename = removeStart(entry.getName(), jarConnection.getEntryName());
                // A directory entry "res/a/" becomes "a". The prefix entry itself becomes "" and
                // is skipped below: destDir was made above.
                if (filename.endsWith("/")) {
                    filename = filename.substring(0, filename.length() - 1);
                }

                if (filename == null || filename.isEmpty()) {
                    continue;
                }

                File f = new File(destDir, filename).getAbsoluteFile();
                if (!entry.isDirectory()) {
                    InputStream entryInputStream = null;
                    try {
                        entryInputStream = jarFile.getInputStream(entry);
                        if (!copyStream(entryInputStream, f, overwrite)) {
                            return false;
                        }
                    } finally {
                        closeQuietly(entryInputStream);
                    }
                } else if (!ensureDirectoryExists(f)) {
                    throw new IOException("Could not create directory: " + f.getAbsolutePath() + " for file " + filename);
                }
            }
        }
        return true;
    }

    /**
     * Returns the user's home directory.
     *
     * @return The home directory or <code>null</code> if not found (or security manager disallows).
     */
    public static File getHomeFolder() {
        try {
            String homedirpath = System.getProperty("user.home");
            if (homedirpath == null) {
                return null;
            }
            File homedir = new File(homedirpath).getAbsoluteFile();
            if (!homedir.exists()) {
                return null;
            }
            return homedir;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Null-safe: false when the home folder can't be found.
     */
    public static boolean isHomeFolderWritable() {
        File home = getHomeFolder();
        return home != null && home.canWrite();
    }

    /**
     * Returns null if the temp file can't be created or a security manager forbids it.
     */
    public static File getWriteableTempDir() {
        try {
            // Locate the temp directory through the parent of a newly created temp file, which is
            // then deleted.
            File tempFile = File.createTempFile("testGetIrradiance", "test");
            File tempdir = tempFile.getAbsoluteFile().getParentFile();
            tempFile.delete();
            return tempdir;
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns the home folder if it is writable, otherwise the temp directory. Not cached.
     *
     * @return the writable directory, or null if none was found
     */
    static File getLongLivedWritableDirIfPossible() {
        if (isHomeFolderWritable()) {
            return getHomeFolder();
        }
        return getWriteableTempDir();
    }

    /**
     * For example, a writable home /home/u with dirName "app" gives /home/u/app. Returns null if
     * no base directory exists or the copy fails.
     */
    public static File ensureResourcesAreAvailable( URL originUrl, String dirName, boolean overwrite) {
        File destFile = getLongLivedWritableDirIfPossible();
        if (destFile == null) {
            return null;
        }

        // Resources are copied into the folder dirName inside the chosen base directory.
        destFile = new File(destFile, dirName);
        // Returns the directory only after a fully successful copy, so callers can treat non-null
        // as ready.
        if (copyResourcesRecursively(originUrl, destFile, overwrite)) {
            return destFile;
        }
        return null;
    }

    /**
     * Returns true only when the chosen route copied everything; an IOException is logged and
     * yields false.
     */
    public static boolean copyResourcesRecursively(URL originUrl, File destination, boolean overwrite) {
        try {
            LOGGER.info("Attempting to copy URL :" + originUrl);
            URLConnection urlConnection = originUrl.openConnection();
            // Jar URLs are checked first because their entries are read straight from the JarFile,
            // without touching the content object.
            if (urlConnection instanceof JarURLConnection) {
                return copyJarResourcesRecursively(destination, (JarURLConnection) urlConnection, overwrite);
            }

            Object content = urlConnection.getContent();
            if (content instanceof Closeable) {
                // A plain file's content is an open stream, which is not read here.
                closeQuietly((Closeable) content);
            }
            // The content object is used here only for its class name, so having closed it above
            // does not matter.
            if (content.getClass().getName().equals(JBOSS_VFS_VIRTUAL_CLASSNAME)) {
                //JBOSS classloader madness
                return copyFilesRecursively(JbossVitualFileSystemWTFWorkAround.fixJbossesScrewUp(urlConnection), destination, overwrite);
            }

            // This fallback treats the URL's path as a local file path, with its %XX escapes
            // decoded as for any file: URL; a '+' stays a '+'.
            String path = URLDecoder.decode(originUrl.getPath().replace("+", "%2B"), "UTF-8");
            // If the decoded path names a single file, it is copied into destination under its own
            // name.
            return copyFilesRecursively(new File(path), destination, overwrite);
        } catch (IOException e) {
            LOGGER.error(ERROR_COPYING_FILE, e);
        }
        return false;
    }

    /**
     * Skips an existing file unless overwrite is set, counting the skip as success. Does not close
     * is; the caller does.
     */
    private static boolean copyStream(InputStream is, File f, boolean overwrite) {
        if (!overwrite && f.exists()) {
            return true;
        }
        try {
            f.createNewFile();
            // copyStream closes both streams, including the new FileOutputStream.
            return copyStream(is, new FileOutputStream(f));
        } catch (FileNotFoundException e) {
            LOGGER.error(ERROR_COPYING_FILE, e);

        } catch (IOException e) {
            LOGGER.error(ERROR_COPYING_FILE, e);
        }
        return false;
    }

    /**
     * Reads the whole stream into memory and closes it, as NetworkUtils.getIp relies on. A read
     * error is logged and whatever bytes were read so far are returned.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
       ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(input, out);
        return out.toByteArray();
    }

    /**
     * Copies in 4 KB chunks until read signals end of stream, then closes both streams whether or
     * not the copy succeeded.
     */
    private static boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buf = new byte[BUFFER_SIZE_4K];
            int len = 0;

            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            LOGGER.error(ERROR_COPYING_FILE, e);
            return false;
        } finally {

            closeQuietly(is);
            closeQuietly(os);
        }
    }

    private static boolean ensureDirectoryExists(File f) {
        // True if f is already a directory or mkdirs creates it with its parents; false if f
        // exists as a plain file.
        return (f.exists() && f.isDirectory()) || f.mkdirs();

    }

    /**
     * Ignores null and logs a failed close instead of throwing, so cleanup in finally blocks never
     * hides the real result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close cleanly", e);
            }
        }
    }

    /**
     * Returns false for null or a missing path. Children are deleted first and their results
     * ignored; the answer is whether root itself was deleted, which fails if any child remains.
     */
    public static boolean deleteRecursively(File root) {
        if (root == null || !root.exists()) {
            return false;
        }
        if (root.isDirectory()) {
            File[] children = root.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteRecursively(children[i]);
                }
            }
        }
        return root.delete();
    }

}
