package com.daltetra.dip.llm.custom;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that run custom Python LLMs.
 */
@Service
public class CustomPythonLLMKernelPool extends LocalKernelPool {
}
