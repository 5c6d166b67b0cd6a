package com.daltetra.dip.agents.tools.vectorstore;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that run the vector store query tools of agents.
 */
@Service
public class VectorStoreQueryToolServerPool extends LocalKernelPool {
}
