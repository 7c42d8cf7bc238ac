package org.braronex.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common network utility methods.
 */
public final class NetworkUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkUtils.class);

    private static final String ALL_CHARACTERS = "(.*)";
    private static final String GOOGLE_MY_IP = "http://www.google.com/search?q=my+ip";
    
    
    private NetworkUtils() {
    }

    /**
     * Each service returns the address as a plain text body, so the regex just captures the text.
     * HashMap order is unspecified, so the order in which services are tried is not fixed.
     */
    static final Map<String, String> URL_REGEX_FOR_IP =
    Collections.unmodifiableMap(new HashMap< String, String>(){
        private static final long serialVersionUID = 1L;
        
        {
                put("http://checkip.amazonaws.com/",    ALL_CHARACTERS);        
                put("http://ifconfig.me/ip",    ALL_CHARACTERS);
                put("http://wtfismyip.com/text",    ALL_CHARACTERS);                
        }});


    /**
     * Attempt to resolve my ip as if I went through a browser.
     * This method requires that you first have access to outside networks to
     * resolve an IP for you given the regex. If the regex matches, return
     * the first captured group. There should be only one and it should be the
     * IP of your external facing interface.
     * @param urlString The url to fetch
     * @param regex the pattern whose first group holds the IP
     * @return an IP address that appears to the external public
     * internet to be the interface that publicly hosts you, or null if the regex doesn't match.
     */
    public static String getIp(String urlString, String regex) throws IOException {

        Pattern pattern = Pattern.compile(regex);

        URL url = new URL(urlString);


        //Set some headers to mimic a browser.
        URLConnection connection = url.openConnection();

        connection.addRequestProperty("Protocol", "Http/1.1");
        connection.addRequestProperty("Referer", GOOGLE_MY_IP);
        connection.addRequestProperty("Connection", "keep-alive");
        connection.addRequestProperty("Keep-Alive", "5000");
        connection.addRequestProperty("Accept-Language", "en-us,en");
        connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:17.0) Gecko/20100101 Firefox/17.0.1");

        // try-with-resources closes the stream even though toByteArray has already closed it.
        try (InputStream stream = connection.getInputStream()) {
            String page = new String(ResourceUtils.toByteArray(stream), Charset.forName("utf8"));
            LOGGER.debug("Page contents are: " + page);
            Matcher matcher = pattern.matcher(page);
            matcher.find();
            try {
                return matcher.group(1);
            } catch (IllegalStateException ex) {
                return null;
            }
        }
    }

    /**
     * Tries each known service in turn until one yields an IPv4 address.
     * @return The IPv4 address as we externally resolve ourselves or Null.
     */
    public static String getMyPublicIp() {
        for (Map.Entry<String, String> urlRegex : URL_REGEX_FOR_IP.entrySet()) {
            try {
                // The trim strips surrounding whitespace before the dotted-quad check.
                String ip = getIp(urlRegex.getKey(), urlRegex.getValue()).trim();
                // Validate that the regex pulled out an IPv4 address.

                if (ip != null && ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    LOGGER.debug("Pull ip from " + urlRegex.getKey());
                    return ip;
                }

            } catch (IOException ioe) {
                LOGGER.debug("Error trying to pull ip from " + urlRegex.getKey(),ioe);
            }
        }
        return null;
    }

    /**
     * Returns the public IP as a single-host CIDR range (/32).
     * @return the public IP followed by "/32", or null if no service gave an address
     */
    public static String getMyPublicIpAsCidr() {
        String output = getMyPublicIp() ;
        return output == null ? null : output + "/32";
    }
    /**
     * Reads one byte to prove the URL is reachable. An empty resource still returns true, because
     * read() gives -1 rather than throwing.
     */
    public static boolean verifyAccess(URL location) {
        try (InputStream stream = location.openStream()) {
            stream.read();
            return true;            
        } catch (IOException e) {
            return false;
        }
    }
}
