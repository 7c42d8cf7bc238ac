package org.braronex.resources;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.jboss.vfs.VirtualFile;

/**
 * Only static helpers; the private constructor keeps the class from being instantiated.
 */
public final class JbossVitualFileSystemWTFWorkAround {
    private JbossVitualFileSystemWTFWorkAround() {
    }
    /**
     * Resolves the physical file behind a JBoss VFS URL connection.
     * @return null if the connection's content isn't a JBoss VirtualFile, otherwise a FILE pointing to its physical location
     * @throws IOException if the connection's content can't be read
     */
    public static File fixJbossesScrewUp( URLConnection urlConnection) throws IOException
    {
        if(VirtualFile.class.isAssignableFrom(urlConnection.getContent().getClass()))
        {
            // getContent() is called a second time here, so the connection's content is fetched
            // twice.
            VirtualFile vf = (VirtualFile) urlConnection.getContent();
            File contentsFile = vf.getPhysicalFile();
            File dir = contentsFile.getParentFile();
            // Rebuilds the path from its parent directory and name.
            return new File(dir, contentsFile.getName());
        }
        return null;
    }
}
