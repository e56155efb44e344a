package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * The field naming of the server's JSON: the leading underscores of a field name are dropped and
 * camel case becomes lower case with underscores, e.g. _showPodcastsMode is "show_podcasts_mode"
 * and storeUrl is "store_url".
 */
public class BenNamingStrategy implements FieldNamingStrategy {
    /**
     * Only leading underscores are dropped; one inside the name, as in a_b, is kept.
     */
    @Override
    public String translateName(Field field) {
        String name = field.getName();
        int start = 0;
        while (start < name.length() && name.charAt(start) == '_') {
            start++;
        }
        StringBuilder result = new StringBuilder(name.length() + 4);
        for (int i = start; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // A capital that opens the result gets no underscore, so _Mode gives "mode"; each
                // capital of a run gets one, so URL gives "u_r_l".
                if (result.length() > 0) {
                    result.append('_');
                }
                result.append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
