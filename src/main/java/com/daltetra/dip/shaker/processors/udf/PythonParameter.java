/*
 * Carries the Python source text from the Python processor's params.
 */
package com.daltetra.dip.shaker.processors.udf;

/**
 * The params of the shaker processor that runs Python code on the rows.
 */
public class PythonParameter {
    public String pythonSourceCode;
}
