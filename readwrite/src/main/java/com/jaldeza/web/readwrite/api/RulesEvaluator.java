/*
 * Switchable evaluator that produces one RuleEvalResult per verb, path and ClaimStore.
 */
package com.jaldeza.web.readwrite.api;

import com.tridion.ambientdata.claimstore.ClaimStore;

public interface RulesEvaluator {

    boolean isEnabled();

    RuleEvalResult eval(Verb verb, String resourcePath, ClaimStore claimStore);
}
