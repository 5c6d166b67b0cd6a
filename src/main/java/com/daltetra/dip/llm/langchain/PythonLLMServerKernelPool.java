package com.daltetra.dip.llm.langchain;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that serve LLMs written in Python.
 */
@Service
public class PythonLLMServerKernelPool extends LocalKernelPool {
}
