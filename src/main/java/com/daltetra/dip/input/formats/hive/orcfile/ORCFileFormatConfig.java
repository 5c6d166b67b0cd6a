/*
 * Holds the ORC compression method, ZLIB by default.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

/**
 * How an ORC file is written.
 */
public class ORCFileFormatConfig {
    public String compressionMethod = "ZLIB";
}
