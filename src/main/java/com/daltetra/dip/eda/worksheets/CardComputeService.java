/*
 * Bridges worksheet cards and the computation engine: a card compiles to a Computation, a runner
 * over the sample executes it, and the card turns the raw result into its CardResult. The
 * constructor registers the card JSON types when the service is created.
 */
package com.daltetra.dip.eda.worksheets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.security.AuthCtx;

/**
 * Compiles cards to computation plans and computes their results on samples.
 */
@Service
public class CardComputeService {
    @Autowired private ComputeService computeService;

    public CardComputeService() {
        Card.registerJSON();
    }

    /** The computation the card runs. */
    public Computation humanFriendlyComputationPlan(Card card) {
        return card.compile();
    }

    /** Runs the card's plan on the sample, outside any transaction; with the plan's raw result when asked. */
    public CardResult computeResults_NT(AuthCtx authCtx, Card card, boolean withComputationResult, Sample sample) {
        // The runner is closed once the card is done, which clears its parsed columns.
        try (ComputationRunner runner = computeService.getCachedSampleRunner(authCtx, sample)) {
            // The plan is compiled again on each call, so it always follows the card's current
            // fields.
            ComputationResult result = runner.compute(card.compile());
            CardResult ret = card.buildResult(result);
            if (withComputationResult) ret.computationResult = result;
            return ret;
        }
    }
}
