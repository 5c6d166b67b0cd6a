package com.daltetra.dip.code;

import java.util.List;

import org.springframework.stereotype.Service;

/** Placeholder until branch codeenvs lands. */
@Service
public class AvailablePythonInterpretersService {
    public List<String> getAvailablePythonInterpreters() {
        return List.of();
    }
}
