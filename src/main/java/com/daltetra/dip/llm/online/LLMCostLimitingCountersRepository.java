package com.daltetra.dip.llm.online;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The running counters of LLM costs, by cost-limiting quota; counted by the LLM calls that a quota
 * applies to, and none until one is made.
 */
@Service
public class LLMCostLimitingCountersRepository {
    /** A quota's counted cost, and its cost by user when details are kept. */
    public static class AggregatedDataWithDetails {
        public String quotaId;
        public double cost;
        public long lastUpdate;
        public Map<String, Double> costByUser;
    }

    private final Map<String, AggregatedDataWithDetails> counters = new ConcurrentHashMap<>();

    /** The counters by quota id; without details, the costs by user are left out. */
    public Map<String, AggregatedDataWithDetails> getAllAggregatedData(boolean withDetails) {
        Map<String, AggregatedDataWithDetails> ret = new LinkedHashMap<>();
        counters.forEach((id, c) -> {
            AggregatedDataWithDetails copy = new AggregatedDataWithDetails();
            copy.quotaId = c.quotaId;
            copy.cost = c.cost;
            copy.lastUpdate = c.lastUpdate;
            copy.costByUser = withDetails ? c.costByUser : null;
            ret.put(id, copy);
        });
        return ret;
    }

    public void clearAllCounters() {
        counters.clear();
    }
}
