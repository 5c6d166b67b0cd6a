/*
 * Raw request values, each possibly null or blank; ExportFormatBuilder fills in defaults and
 * rejects unknown ones.
 */
package com.daltetra.dip.graphicsexport.model;

/**
 * What a caller asks of an export: the file type, and a paper size (with an orientation) or a
 * CUSTOM size given as width and height.
 */
public class ExportRequest {
    public String fileType;
    public String paperSize;
    public String orientation;
    public Integer width;
    public Integer height;
}
