/*
 * Gson model of a model listing: a "list" object wrapping entries tagged "model", each with an id.
 */
package com.daltetra.dip.server.api.openai;

import java.util.List;

public class OpenAIModels {
    public final String object = "list";
    public List<OpenAIModel> data;
    public static class OpenAIModel {
        public String id;
        public final String object = "model";
    }
}
