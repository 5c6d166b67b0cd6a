/*
 * virtualInputs holds each joined input's own pre-filter and computed columns, and postFilter
 * applies to the result. The list starts empty, not null.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;

/**
 * The JSON payload of a geojoin recipe.
 */
public class GeoJoinRecipePayloadParams {
    public List<JoinInputDescBase> virtualInputs = new ArrayList<>();
    public FilterDesc postFilter;
}
