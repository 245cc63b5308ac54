/*
 * Default RulesEvaluator that decides each request with exactly one rule. After construction it
 * reads the Enabled flag from the ambient rules configuration, defaulting to false, and fixes the
 * rule order as path rules, then verb defaults, then the catch-all default. eval asks each rule in
 * that order whether it applies and lets the first applicable one decide. A matching path entry
 * therefore overrides the verb defaults, which in turn override the global default.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Rule;
import com.jaldeza.web.readwrite.api.RuleEvalResult;
import com.jaldeza.web.readwrite.api.RulesEvaluator;
import com.jaldeza.web.readwrite.api.Verb;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultRulesEvaluator implements RulesEvaluator {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRulesEvaluator.class);

    private static final boolean RULE_DEFAULT_ENABLED = false;

    @Autowired
    private DefaultRule defaultRule;

    @Autowired
    private DefaultVerbRule defaultVerbRule;

    @Autowired
    private PathRule pathRule;

    @Autowired
    private AmbientConfigurationResource ambientConfigurationResource;

    private List<Rule> orderedRules;
    /**
     * Stays false when no rules configuration exists, and ReadWriteFilter then skips evaluation
     * entirely.
     */
    private boolean enabled = RULE_DEFAULT_ENABLED;

    @PostConstruct
    public void initializeEvaluator() throws ConfigurationException {
        Optional<Configuration> configuration = ambientConfigurationResource.getConfiguration();

        if (configuration.isPresent()) {
            enabled = configuration.get().getBooleanValue("Enabled", RULE_DEFAULT_ENABLED);
            LOG.info("Rules configuration is enabled: {}", enabled);
        } else {
            LOG.info("No rules configuration, rules engine disabled");
        }

        // Order matters because findFirst stops at the first applicable rule; since
        // defaultRule.isApplicable always returns true, some rule is always found with this list.
        orderedRules = Arrays.asList(pathRule, defaultVerbRule, defaultRule);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public RuleEvalResult eval(Verb verb, String resourcePath, ClaimStore claimStore) {
        final Optional<Rule> rule = orderedRules.stream()
                .filter(r -> r.isApplicable(verb, resourcePath))
                .findFirst();

        if (rule.isPresent()) {
            LOG.debug("Evaluating rule: {} for verb: {} and path: {}", rule.get(), verb, resourcePath);
            RuleEvalResult result = rule.get().isAllowed(verb, resourcePath, claimStore);
            LOG.debug("Rule evaluation finished: {}", result);
            return result;
        }
        // By default if no rule matches the path, rule deny access
        return new DefaultRuleEvalResult(false, "No Rule matching the path, access denied");
    }
}
