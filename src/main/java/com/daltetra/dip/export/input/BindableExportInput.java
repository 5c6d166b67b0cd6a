/*
 * Export input of type BINDABLE that holds only a binding name and a boxed, possibly null,
 * expected row count; it carries no rows itself.
 */
package com.daltetra.dip.export.input;

/**
 * An export input whose rows are bound later by its caller: its binding name and expected row count.
 */
public class BindableExportInput extends ExportInput {
    public final String bindingName;
    public final Long expectedRows;

    public BindableExportInput(String bindingName, Long expectedRows) {
        super("BINDABLE");
        this.bindingName = bindingName;
        this.expectedRows = expectedRows;
    }
}
