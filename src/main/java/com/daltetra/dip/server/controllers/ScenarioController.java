/*
 * Holds the form that carries a custom scenario's script as one string.
 */
package com.daltetra.dip.server.controllers;

/**
 * Scenario forms shared with the public API.
 */
public class ScenarioController {
    /** The script of a custom scenario ({@code config/projects/<KEY>/scenarios/<id>.<extension>}). */
    public static class ScenarioPayload {
        public String script;
    }
}
