/*
 * A single static helper for splitting strings.
 */
package app.levels;

import java.util.ArrayList;
import java.util.regex.Pattern;

final class StringSplitter {
    // the pieces between separators, without the empty ones
    static String[] split(String text, String separator) {
        ArrayList<String> pieces = new ArrayList<>();
        // Pattern.quote makes the separator literal: split("1.2..3", ".") gives 1, 2 and 3.
        for (String piece : text.split(Pattern.quote(separator))) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        return pieces.toArray(new String[0]);
    }
}
