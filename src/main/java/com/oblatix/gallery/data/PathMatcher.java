/*
 * Maps media paths to integer codes by comparing them segment by segment with registered patterns.
 * Patterns are tried in the order they were added, and the first match wins.
 */
package com.oblatix.gallery.data;

import java.util.ArrayList;

/**
 * Matches paths against patterns where "*" stands for one segment.
 */
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String[]> patterns = new ArrayList<String[]>();
    private final ArrayList<Integer> codes = new ArrayList<Integer>();

    public void add(String pattern, int code) {
        patterns.add(pattern.substring(1).split("/"));
        codes.add(code);
    }

    public int match(MediaFilter path) {
        String[] segments = path.toString().substring(1).split("/");
        next:
        for (int i = 0; i < patterns.size(); i++) {
            String[] pattern = patterns.get(i);
            // Segment counts must be equal, so * never spans several segments;
            // /local/image/item/12/x does not match the pattern above.
            if (pattern.length != segments.length) continue;
            for (int j = 0; j < pattern.length; j++) {
                if (!pattern[j].equals("*") && !pattern[j].equals(segments[j])) continue next;
            }
            return codes.get(i);
        }
        return NOT_FOUND;
    }
}
