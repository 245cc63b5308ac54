/*
 * Fallback rule that applies to every verb and path and returns one fixed decision. After
 * construction it reads the Allowed value of the Default element in the rules configuration,
 * keeping true when that element or value is absent. Each isAllowed call then returns that flag,
 * with an empty message when allowed and "Not Authorized" when denied.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Rule;
import com.jaldeza.web.readwrite.api.RuleEvalResult;
import com.jaldeza.web.readwrite.api.Verb;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultRule implements Rule {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRule.class);

    private static final boolean ALLOWED_DEFAULT = true;

    @Autowired
    private RulesConfigurationResource rulesConfigurationResource;

    /**
     * Written only by configureDefaultRule during startup and read on every request afterwards.
     */
    private boolean allowedDefault = ALLOWED_DEFAULT;

    @PostConstruct
    public void configureDefaultRule() throws ConfigurationException {
        Optional<Configuration> rulesConfiguration = rulesConfigurationResource.getConfiguration();

        // A configuration without a Default child leaves allowedDefault at true, so requests that
        // no earlier rule handles are permitted.
        if (rulesConfiguration.isPresent() && rulesConfiguration.get().hasChild("Default")) {
            Configuration defaultConfig = rulesConfiguration.get().getChild("Default");
            allowedDefault = defaultConfig.getBooleanValue("Allowed", ALLOWED_DEFAULT);
        } else {
            LOG.warn("No Default fallback Allowed value set, assuming to be {}", ALLOWED_DEFAULT);
        }

        LOG.info("Default fallback rule has allowed default set to: {}", allowedDefault);
    }

    @Override
    public boolean isApplicable(Verb verb, String resourcePath) {
        // Always true, which is why DefaultRulesEvaluator places this rule last.
        return true;
    }

    @Override
    public RuleEvalResult isAllowed(Verb verb, String resourcePath, ClaimStore claimStore) {
        LOG.debug("Allowed: {} Verb: {} path: {}", allowedDefault, verb, resourcePath);

        if (allowedDefault) {
            return new DefaultRuleEvalResult(allowedDefault);
        }

        return new DefaultRuleEvalResult(allowedDefault, "Not Authorized");
    }
}
