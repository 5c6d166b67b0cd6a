package com.daltetra.dip.llm.retrieval;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that search knowledge banks for retrieval-augmented LLM queries.
 */
@Service
public class RAGKernelPool extends LocalKernelPool {
}
