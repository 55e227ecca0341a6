// Stand-in for the host application's parsable-text utility: the decoder the plug-in calls.
package COM.elrolix.utility;

import java.util.Map;

/** The host's parsable-text encoding: {@code <name>} tokens and {@code <uXXXX>} code units. */
public final class FMEParsableTextUtil {
    private static final Map<String, String> kTokens = Map.of("comma", ",", "semicolon", ";",
            "space", " ", "lt", "<", "gt", ">", "quote", "\"", "backslash", "\\",
            "openparen", "(", "closeparen", ")", "apos", "'");

    private FMEParsableTextUtil() {
    }

    /** Decodes every token; an unknown or unclosed token throws. */
    public static String FMEParsableTextDecode(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '<') {
                out.append(c);
                i++;
                continue;
            }
            int end = text.indexOf('>', i);
            if (end < 0) {
                throw new Exception("Unclosed token in '" + text + "'");
            }
            String name = text.substring(i + 1, end);
            if (name.matches("u[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(name.substring(1), 16));
            } else if (kTokens.containsKey(name)) {
                out.append(kTokens.get(name));
            } else {
                throw new Exception("Unknown token <" + name + "> in '" + text + "'");
            }
            i = end + 1;
        }
        return out.toString();
    }
}
