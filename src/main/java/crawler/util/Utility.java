package crawler.util;

/**
 * Utility class that provides utility functions to be used in more than one locations. 
 *
 */
public class Utility
{
    /**
     * Get the file's extension from the given path.
     *
     * @param name path to the file
     * @return the file's extension, empty when the name has no dot
     */
    public static String extension(String name)
    {
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Create a IPv4 form string from an IP address.
     *
     * @param ipAddress IP address
     * @return IPv4 form string
     */
    public static String createIPString(byte[] ipAddress)
    {
        // & 0xFF turns a negative byte into 0..255; for example, (byte)-1 prints as 255. The array
        // needs at least one element.
        String IP = Integer.toString(ipAddress[0] & 0xFF);
        for (int i = 1; i < ipAddress.length; i++) {
            IP += "." + Integer.toString(ipAddress[i] & 0xFF);
        }

        return IP;
    }

    /**
     * Create a IP address from an IPv4 form string.
     *
     * @param ipString IPv4 form string
     * @return IP address
     */
    public static byte[] createIPBytes(String ipString)
    {
        // Any number of dot-separated parts is accepted, not only four.
        String[] values = ipString.split("\\.");
        byte[] ipBytes = new byte[values.length];
        for (int i = 0; i < ipBytes.length; i++) {
            // The (byte) cast keeps the low 8 bits, so "255" is stored as -1 and printed back as
            // 255 by createIPString.
            ipBytes[i] = (byte)Integer.parseInt(values[i]);
        }

        return ipBytes;
    }
}
