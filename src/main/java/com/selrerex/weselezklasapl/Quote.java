/*
 * Holds one quote with its id, a default text and per-role variants, and getText picks the variant
 * for a role when one exists.
 */
package com.selrerex.weselezklasapl;

import java.util.Map;

public class Quote {
    private final int id;
    private final String text;
    /**
     * Texts for particular roles, keyed by the value saved under "role".
     */
    private final Map<String, String> roleTexts;

    public Quote(int id, String text, Map<String, String> roleTexts) {
        this.id = id;
        this.text = text;
        this.roleTexts = roleTexts;
    }

    public int getId() {
        return id;
    }

    /**
     * A role with no entry falls back to the default text: with roles {"bride": "B"}, "bride"
     * gives "B" and "groom" gives text.
     */
    public String getText(String role) {
        String roleText = roleTexts.get(role);
        return roleText != null ? roleText : text;
    }
}
