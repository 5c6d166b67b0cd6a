package com.daltetra.dip.llm.pii;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that detect personal information in LLM queries.
 */
@Service
public class PIIKernelPool extends LocalKernelPool {
}
