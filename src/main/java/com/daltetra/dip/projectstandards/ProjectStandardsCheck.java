/*
 * Plain record of one configured check, with no logic; params starts as an empty JSON object, so
 * each spec uses its own defaults until parameters are set.
 */
package com.daltetra.dip.projectstandards;

import com.google.gson.JsonObject;

/**
 * A check of the project standards, made from a check spec ({@link #checkElementType}) with its
 * parameters; stored as {@code config/project-standards/checks/<id>.json}.
 */
public class ProjectStandardsCheck {
    /**
     * Also names the check's file, so it must match the service's id pattern.
     */
    public String id;
    public String name;
    public String description;
    /**
     * Key into the spec registry; the service refuses to save a check whose type names no spec.
     */
    public String checkElementType;
    public JsonObject params = new JsonObject();
}
