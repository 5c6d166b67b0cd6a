/*
 * A plain holder of user-written name, description and labels; labels start as an empty list, not
 * null.
 */
package com.daltetra.dip.analysis.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What users write about a model-like object (an evaluation): its name, description and labels.
 */
public class BaseUserMeta {
    public String name;
    public String description;
    public List<String> labels = new ArrayList<>();
}
