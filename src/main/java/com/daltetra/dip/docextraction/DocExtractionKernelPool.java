package com.daltetra.dip.docextraction;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that extract the content of documents.
 */
@Service
public class DocExtractionKernelPool extends LocalKernelPool {
}
