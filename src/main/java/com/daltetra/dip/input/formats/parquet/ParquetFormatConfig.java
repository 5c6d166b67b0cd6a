/*
 * Holds Parquet compression, SNAPPY by default, and the block size in megabytes, 128 by default.
 */
package com.daltetra.dip.input.formats.parquet;

/**
 * How a Parquet file is written.
 */
public class ParquetFormatConfig {
    public String parquetCompressionMethod = "SNAPPY";
    public int parquetBlockSizeMB = 128;
}
