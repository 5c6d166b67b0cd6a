package com.daltetra.dip.llm.evaluation;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that test custom metrics of LLM evaluations.
 */
@Service
public class TestCustomMetricKernelPool extends LocalKernelPool {
}
