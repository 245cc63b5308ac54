/*
 * Per-verb default rule read from the Verb children of the same Default element that DefaultRule
 * reads Allowed from. Each entry names one or more verbs, an Allowed flag defaulting to false, and
 * claim requirements; the rule applies only to verbs that have an entry. When it applies, it
 * returns the configured flag if the requirements match the claim store and otherwise denies the
 * verb. DefaultRule is not consulted in either case, because the evaluator uses only the first
 * applicable rule.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Requirement;
import com.jaldeza.web.readwrite.api.Rule;
import com.jaldeza.web.readwrite.api.RuleEvalResult;
import com.jaldeza.web.readwrite.api.Verb;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultVerbRule implements Rule {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultVerbRule.class);

    private static final boolean DEFAULT_VALUE = false;

    @Autowired
    private RulesConfigurationResource rulesConfigurationResource;

    /**
     * Keyed by Verb name; filled only at startup by initializeDefaultVerbs and read on each
     * request afterwards.
     */
    private Map<String, VerbRequirement> verbRequirements = new HashMap<>();

    @PostConstruct
    public void initializeDefaultVerbs() throws ConfigurationException {
        Optional<Configuration> configuration = rulesConfigurationResource.getConfiguration();
        if (configuration.isPresent()) {
            Configuration defaultConfiguration = configuration.get().getChild("Default");
            // A configuration without a Default element leaves the map empty, so the rule never
            // applies.
            if (defaultConfiguration != null) {
                List<Configuration> verbConfigurations = defaultConfiguration.getChildrenByName("Verb");
                // Entries load in list order, and a later entry for the same verb replaces an
                // earlier one in the map.
                verbConfigurations.forEach(this::loadVerbRule);
            }
        }
    }

    private void loadVerbRule(Configuration verbConfiguration) {
        try {
            String verbName = verbConfiguration.getAttribute("Name");
            // Example: Name="POST, PUT" with Allowed="false" puts POST and PUT entries that share
            // one requirements list, and both deny.
            List<Verb> verbs = Verb.fromVerbList(verbName);
            boolean allowed = verbConfiguration.getBooleanValue("Allowed", DEFAULT_VALUE);

            List<Requirement> requirements = RequirementUtil.loadRequirements(verbConfiguration);

            verbs.forEach(v -> {
                verbRequirements.put(v.name(), new VerbRequirement(v, allowed, requirements));
            });
        } catch (ConfigurationException e) {
            // Only this entry is skipped; entries already loaded stay in the map and later ones
            // still load.
            LOG.error("Could not load Verb rule, invalid configuration ignoring", e);
        }
    }

    @Override
    public boolean isApplicable(Verb verb, String resourcePath) {
        // True only for verbs with a configured entry; other verbs fall through to DefaultRule.
        return verbRequirements.containsKey(verb.name());
    }

    @Override
    public RuleEvalResult isAllowed(Verb verb, String resourcePath, ClaimStore claimStore) {
        VerbRequirement verbRequirement = verbRequirements.get(verb.name());
        if (verbRequirement != null) {
            // If the requirements do not match, the configured Allowed value is ignored and the
            // verb is denied.
            boolean allMatch = RequirementUtil.match(verbRequirement.getRequirements(), claimStore);
            if (allMatch) {
                LOG.debug("Verb: {} Allowed: {}", verb, verbRequirement.isAllowed());
                return getResult(verbRequirement);
            }
        }
        LOG.debug("Verb: {} on path: {} is not allowed", verb, resourcePath);
        return getResult(verb, false);
    }

    private RuleEvalResult getResult(VerbRequirement verbRequirement) {
        return getResult(verbRequirement.getVerb(), verbRequirement.isAllowed());
    }

    private RuleEvalResult getResult(Verb verb, boolean allowed) {
        if (allowed) {
            return new DefaultRuleEvalResult(true);
        }
        // Example: a denied DELETE yields the message "Verb DELETE is not allowed".
        return new DefaultRuleEvalResult(false, "Verb " + verb.name() + " is not allowed");
    }

    /**
     * Settings for one verb: its Allowed flag and a requirements list, which may be shared with
     * other verbs from the same entry.
     */
    private class VerbRequirement {
        private final Verb verb;
        private final boolean allowed;
        private final List<Requirement> requirements;

        VerbRequirement(Verb verb, boolean allowed, List<Requirement> requirements) {
            this.verb = verb;
            this.allowed = allowed;
            this.requirements = requirements;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public Verb getVerb() {
            return verb;
        }

        public List<Requirement> getRequirements() {
            return requirements;
        }
    }
}
