/*
 * Builds column-level lineage with a breadth-first walk of a project's flow graph, starting from
 * one dataset column and going both upstream and downstream. Each step crosses one recipe whose
 * type is in the column-keeping set. It reaches a neighbouring dataset whose stored schema has a
 * column of the same name, and the pair becomes a ColumnRelation oriented from the source column
 * to the derived one. The set of reached datasets both prevents revisits and enforces the size
 * cap. The whole walk runs inside one read transaction that the method opens itself.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The lineage of a dataset's column in a flow: the columns it comes from and the columns made from it,
 * through the recipes that read and write the datasets.
 */
@Service
public class DataLineageService {
    @Autowired private TransactionService transactionService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private DatasetsDAO datasetsDAO;

    /** Recipe types whose outputs keep the columns of their inputs under the same names. */
    private static final Set<String> COLUMN_KEEPING_RECIPE_TYPES = Set.of(
            "sync", "sampling", "sort", "split", "topn", "distinct", "vstack", "window", "join", "shaker", "export", "sql_query");

    /**
     * Result holder; the LinkedHashSet keeps the relations in the order the walk discovers them.
     */
    public static class DataLineageGraph {
        public final Set<ColumnRelation> columnRelations = new LinkedHashSet<>();
    }

    /**
     * One unit of work: a dataset to expand and its direction, true towards inputs (predecessors)
     * and false towards outputs. Every dataset reached from a step inherits the step's direction,
     * so an upstream walk never turns back downstream.
     */
    private record Step(FlowDataset dataset, boolean upstream) {
    }

    /**
     * Walks the flow of the context project up and down from the column, one recipe at a time, relating
     * a column of a recipe's output to the input column of the same name. The walk reaches at most
     * maxDatasetCount datasets, the start one included (no limit when null).
     */
    public DataLineageGraph getGraphNodes_NT(AuthCtx authCtx, String contextProjectKey, String projectKey, String datasetName,
            String columnName, Integer maxDatasetCount) {
        DataLineageGraph ret = new DataLineageGraph();
        try (Transaction t = transactionService.beginRead()) {
            // The column is checked on the stored dataset before the flow is read. A missing
            // column raises NotFoundException, while a dataset absent from the context project's
            // flow gives an empty graph instead.
            if (!hasColumn(datasetsDAO.getMandatoryUnsafe(projectKey, datasetName), columnName)) {
                throw new NotFoundException("Column " + columnName + " not found in dataset " + projectKey + "." + datasetName);
            }
            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
            FlowDataset start = flow.getDataset(projectKey, datasetName);
            if (start == null) return ret;
            // The start dataset counts against maxDatasetCount from the beginning. A limit of 1
            // therefore returns no relations, and a limit of 3 reaches the start plus at most two
            // neighbours.
            Set<FlowDataset> reached = new HashSet<>(Set.of(start));
            Deque<Step> toVisit = new ArrayDeque<>();
            // The start is queued once per direction, so both the ancestors and the descendants of
            // the column are explored.
            toVisit.add(new Step(start, true));
            toVisit.add(new Step(start, false));
            while (!toVisit.isEmpty()) {
                Step step = toVisit.poll();
                for (GraphNode recipe : step.upstream ? step.dataset.getPredecessors() : step.dataset.getSuccessors()) {
                    // Non-recipe nodes and recipes of other types end the walk on that side,
                    // because their outputs are not taken to keep input column names.
                    if (!(recipe instanceof FlowRecipe r) || !COLUMN_KEEPING_RECIPE_TYPES.contains(r.getModel().type)) continue;
                    for (GraphNode other : step.upstream ? r.getPredecessors() : r.getSuccessors()) {
                        // A neighbour whose stored dataset is missing, or lacks a column of the
                        // same name, gets no relation and is not walked through.
                        if (!(other instanceof FlowDataset d) || !hasColumn(datasetsDAO.getOrNullUnsafe(d.getProjectKey(), d.getName()), columnName)) continue;
                        if (!reached.contains(d)) {
                            // Once the cap is hit, unreached datasets are skipped without a
                            // relation. Datasets already reached still get their relations, so
                            // edges among reached datasets are all kept.
                            if (maxDatasetCount != null && reached.size() >= maxDatasetCount) continue;
                            reached.add(d);
                            toVisit.add(new Step(d, step.upstream));
                        }
                        ColumnRelation.DatasetColumn near = column(step.dataset, columnName);
                        ColumnRelation.DatasetColumn far = column(d, columnName);
                        // Relations always point from the upstream column to the downstream one.
                        // On an upstream step the neighbour is the source; on a downstream step
                        // the current dataset is.
                        ret.columnRelations.add(step.upstream ? new ColumnRelation(far, near) : new ColumnRelation(near, far));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * False for a null dataset or a null schema; names are compared exactly, case included.
     */
    private static boolean hasColumn(SerializedDataset sd, String columnName) {
        Schema schema = sd == null ? null : sd.getSchema();
        return schema != null && schema.getColumns().stream().anyMatch(c -> columnName.equals(c.name));
    }

    private static ColumnRelation.DatasetColumn column(FlowDataset d, String columnName) {
        return new ColumnRelation.DatasetColumn(d.getProjectKey(), d.getName(), columnName);
    }
}
