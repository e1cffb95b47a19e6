/*
 * Holds regular-expression strings for channels, user ids, hosts and URLs. It also has an instance
 * helper that tests one of them against a whole string.
 */
package com.evrefen.android.logan.java.utils;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class RegMatcherUtil {

    /**
     * Allows 1 to 64 characters. Inside the class, +-: is a range from + to :, which also admits
     * comma, hyphen, dot, slash and digits.
     */
    public static final @NotNull
    String CHANNEL_PATTERN = "^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$";

    public static final @NotNull
    String USERID_PATTERN = "^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$";

    public static final @NotNull
    String IP_PATTERN = "^https?:\\/\\/(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])(:\\d+)?$";
    public static final @NotNull
    String DOMAIN_NAME_PATTERN = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";
    public static final @NotNull
    String URL_PATTERN = "^(?:(http|https|ftp):\\/\\/)?((?:[\\w-]+\\.)+[a-z0-9]+)((?:\\/[^/?#]*)+)?(\\?[^#]+)?(#.+)?$";
    public static final @NotNull
    String DOMAIN_PATTERN = "^https?:\\/\\/(([a-z0-9]+|[a-z0-9]+[a-z0-9\\-_]*[a-z0-9]+)\\.)+([a-z]+)(:\\d+)?$";

    /**
     * The factory uses this pattern for upload addresses. It accepts http or https, a host ending
     * in a dot plus letters, an optional port, path segments made of letters, digits, hyphens or
     * underscores, and an optional trailing slash.
     */
    public static final @NotNull
    String URL_PATTERN_1 = "^https?:\\/\\/([a-zA-Z0-9\\-_.]+\\.[a-zA-Z]+)(:\\d+)?(" +
            "\\/[a-zA-Z0-9\\-_]+)*" +
            "\\/?$";

    /**
     * Compiles the pattern on every call, and the content must match in full, not just contain a
     * match.
     */
    public final boolean matches(String pattern, String content) {
        return Pattern.matches(pattern, content);
    }

    /**
     * Prints whether the sample address fits URL_PATTERN_1.
     */
    public static void main(@NotNull String[] args) {
        boolean result = Pattern.matches(URL_PATTERN_1, "http://data-center-dev.example/test/v1/logan");
        System.out.println(result);
    }

}
