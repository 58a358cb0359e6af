/*
 * Stand-in for the platform's configuration StringUtils.
 */
package kd.bos.config.client.util;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
