package com.daltetra.dip.llm.governance.custom;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that run custom Python guardrails.
 */
@Service
public class PythonGuardrailServerPool extends LocalKernelPool {
}
