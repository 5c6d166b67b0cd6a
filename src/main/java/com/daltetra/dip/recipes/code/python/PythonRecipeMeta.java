/*
 * Describes the "python" type once, as META: a code payload with several outputs allowed.
 */
package com.daltetra.dip.recipes.code.python;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs Python code.
 */
public class PythonRecipeMeta extends RecipeMeta {
    public static final PythonRecipeMeta META = new PythonRecipeMeta();

    private PythonRecipeMeta() {
        super("python", PayloadKind.CODE, true);
    }
}
