/*
 * Looks up a recipe reference in the flow graph of the project, which is cached per transaction.
 * It fails with NotFoundException when the graph has no such object.
 */
package com.daltetra.dip.dataflow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.util.AnyLoc;

/**
 * Resolves a recipe input or output reference (a local id or PROJECT.id) to its node in the
 * project's flow graph.
 */
@Service
public class ComputableFromRefService {
    @Autowired private FlowGraphService flowGraphService;

    public FlowComputable get(String projectKey, String ref) {
        // A bare id resolves against the given project, and a PROJECT.id reference resolves
        // against that project. The full name is the key the graph's maps use.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, ref);
        FlowComputable c = flowGraphService.getProjectGraphUnsafe(projectKey).getComputable(loc.getFullName());
        if (c == null) throw new NotFoundException("No flow object " + loc.getFullName());
        return c;
    }
}
