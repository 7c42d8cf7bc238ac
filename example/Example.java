/*
 * Example for callers: keeps a resource folder in a long-lived writable folder, prints where it
 * is, then prints this machine's public address as a CIDR range.
 * Usage: java -cp CLASSPATH example/Example.java RESOURCE_URL FOLDER_NAME
 */
import java.io.File;
import java.net.URL;

import org.braronex.resources.NetworkUtils;
import org.braronex.resources.ResourceUtils;

public class Example {
    public static void main(String[] args) throws Exception {
        // The folder returned is user.home/FOLDER_NAME when the home folder exists, and otherwise
        // FOLDER_NAME under java.io.tmpdir, as ResourceUtilsTest checks.
        File where = ResourceUtils.ensureResourcesAreAvailable(new URL(args[0]), args[1], false);
        System.out.println("Resources are in " + where);
        System.out.println("Public address: " + NetworkUtils.getMyPublicIpAsCidr());
    }
}
