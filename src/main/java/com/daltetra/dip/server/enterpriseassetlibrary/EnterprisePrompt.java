/*
 * Holds one prompt's data as plain public fields. tags starts as an empty mutable list, so callers
 * can add to it without a null check.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A prompt of a collection of the enterprise asset library.
 */
public class EnterprisePrompt {
    public String id;
    public String name;
    public String description;
    /** The prompt's text. */
    public String prompt;
    public List<String> tags = new ArrayList<>();
}
