package com.daltetra.dip.agents.tools;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.LocalKernelPool;

/**
 * The kernels that run the Python tools of agents.
 */
@Service
public class PythonAgentToolServerPool extends LocalKernelPool {
}
