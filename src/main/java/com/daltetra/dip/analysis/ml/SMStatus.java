/*
 * Plain holder; the snippet type of each header varies by saved-model kind.
 */
package com.daltetra.dip.analysis.ml;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions of a saved model, oldest first.
 */
public class SMStatus {
    public List<SMVersionHeader<?>> versions = new ArrayList<>();
}
