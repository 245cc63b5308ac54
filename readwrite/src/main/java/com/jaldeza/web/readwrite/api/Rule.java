/*
 * Rule contract: isApplicable selects by verb and path, and isAllowed decides using a ClaimStore.
 */
package com.jaldeza.web.readwrite.api;

import com.tridion.ambientdata.claimstore.ClaimStore;

public interface Rule {

    boolean isApplicable(Verb verb, String resourcePath);

    RuleEvalResult isAllowed(Verb verb, String resourcePath, ClaimStore claimStore);
}
