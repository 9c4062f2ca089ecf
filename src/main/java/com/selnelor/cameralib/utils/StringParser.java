package com.selnelor.cameralib.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses camera reply bodies. The one format, shared with the camera:
 * a key/value body holds pairs key="value" (one or more, any separator between them), so an
 * error body SvrFuncResult="-2222" is also read as the pair SvrFuncResult; a list body holds one
 * device-relative file name per line.
 */
public class StringParser {
    private static final Pattern PAIR = Pattern.compile("([A-Za-z0-9_]+)=\"([^\"]*)\"");

    /** Puts every pair into map and returns how many were found. */
    public static int getKeyValueMap(String content, Map<String, String> map) {
        if (content == null) {
            return -1;
        }
        int count = 0;
        Matcher matcher = PAIR.matcher(content);
        while (matcher.find()) {
            map.put(matcher.group(1), matcher.group(2));
            count++;
        }
        return count;
    }

    /** Appends each non-empty line to list and returns how many were appended. */
    public static int getStringList(String content, List<String> list) {
        if (content == null) {
            return -1;
        }
        int count = 0;
        for (String line : content.split("\n")) {
            String name = line.trim();
            if (!name.isEmpty()) {
                list.add(name);
                count++;
            }
        }
        return count;
    }
}
