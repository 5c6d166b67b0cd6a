package com.daltetra.dip.dashboards.model;

/**
 * The params of an insight; each insight type has its subclass.
 */
public class InsightParams {
}
