/*
 * Rule driven by the Path entries in the Paths element of the rules configuration. At startup,
 * each entry's verbs, Allowed flag (default false), patterns and claim requirements, with an And
 * or Or strategy, are expanded into one PathRequirement per pattern and verb, kept in load order.
 * The rule applies when any Ant-style pattern matches the resource path for the request verb.
 * isAllowed then takes the first such entry and returns its Allowed flag if the requirements
 * match, and denies otherwise. The resource path is the full request URL, so each http pattern
 * also gets an https twin.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Requirement;
import com.jaldeza.web.readwrite.api.RequirementMatchingStrategy;
import com.jaldeza.web.readwrite.api.Rule;
import com.jaldeza.web.readwrite.api.RuleEvalResult;
import com.jaldeza.web.readwrite.api.Verb;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Component
public class PathRule implements Rule {

    private static final Logger LOG = LoggerFactory.getLogger(PathRule.class);
    /**
     * AntPathMatcher with its default "/" separator, used by both isApplicable and isAllowed.
     */
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();
    private static final boolean DEFAULT_RESULT = false;
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final int PREFIX_LENGTH = HTTP_PREFIX.length();

    @Autowired
    private RulesConfigurationResource configurationResource;

    /**
     * The key is pattern + "_" + verb name, and LinkedHashMap keeps load order, which decides the
     * first match; putting an existing key again replaces the entry but keeps its original
     * position.
     */
    private Map<String, PathRequirement> pathRequirements = new LinkedHashMap<>();

    @PostConstruct
    public void initializePathRules() throws ConfigurationException {
        configurationResource.getConfiguration().ifPresent(configuration -> {
            Configuration pathsConfiguration = configuration.getChild("Paths");
            // Without a Paths element the map stays empty and the rule never applies.
            if (pathsConfiguration != null) {
                pathsConfiguration.getChildrenByName("Path")
                        .forEach(this::loadPathConfig);
            }
        });
    }

    private void loadPathConfig(Configuration pathConfiguration) {
        try {
            String verbString = pathConfiguration.getAttribute("Verb");
            boolean allowed = pathConfiguration.getBooleanValue("Allowed", DEFAULT_RESULT);
            List<Verb> verbs = Verb.fromVerbList(verbString);
            List<String> patterns = new ArrayList<>();

            // Patterns may come from a Pattern attribute, from Pattern child elements with a Value
            // attribute, or from both, and all of them are registered.
            if (pathConfiguration.hasAttribute("Pattern")) {
                patterns.addAll(addPatternValue(pathConfiguration.getAttribute("Pattern")));
            }

            for (Configuration childPattern : pathConfiguration.getChildrenByName("Pattern")) {
                patterns.addAll(addPatternValue(childPattern.getAttribute("Value")));
            }

            LOG.debug("Registering patterns: {} for verbs: {} Allowed: {}", patterns, verbs, allowed);

            RequirementMatchingStrategy requirementMatchingStrategy;
            Configuration requirementsConfiguration;

            // Or takes precedence: if an Or element exists, any And element is ignored; otherwise
            // the And element supplies the requirements.
            if (pathConfiguration.hasChild(RequirementMatchingStrategy.OR.getTag())) {
                requirementMatchingStrategy = RequirementMatchingStrategy.OR;
                requirementsConfiguration = pathConfiguration.getChild(RequirementMatchingStrategy.OR.getTag());
            } else {
                requirementMatchingStrategy = RequirementMatchingStrategy.AND;
                requirementsConfiguration = pathConfiguration.getChild(RequirementMatchingStrategy.AND.getTag());
            }

            LOG.debug("Loading requirements, operator: {}", requirementMatchingStrategy);
            List<Requirement> requirements = RequirementUtil.loadRequirements(requirementsConfiguration);

            patterns.stream()
                    .forEach(p -> {
                        verbs.stream().forEach(v -> {
                            pathRequirements.put(p + "_" + v.name(),
                                    new PathRequirement(p, v.name(), requirements, requirementMatchingStrategy, allowed));
                        });
                    });
        } catch (ConfigurationException e) {
            // Only this Path entry is skipped; entries already loaded remain and later ones still
            // load.
            LOG.error("Could not load Path rule, invalid configuration ignoring", e);
        }
    }

    private Collection<String> addPatternValue(String patternValue) {
        Collection<String> patterns = new HashSet<>();
        if (!patternValue.isEmpty()) {
            LOG.trace("Adding pattern value: {}", patternValue);
            patterns.add(patternValue);
            if (patternValue.length() > PREFIX_LENGTH) {
                String protocol = patternValue.toLowerCase().substring(0, PREFIX_LENGTH);
                LOG.debug("protocol value: {}", protocol);
                if (protocol.equals(HTTP_PREFIX)) {
                    patterns.add(HTTPS_PREFIX + patternValue.substring(PREFIX_LENGTH));
                } else {
                    LOG.trace("Pattern '{}' does not start with {}", patternValue, HTTP_PREFIX);
                }
            }
        }
        return patterns;
    }

    @Override
    public boolean isApplicable(Verb verb, String resourcePath) {
        // Uses the same test as isAllowed, so whenever this returns true isAllowed finds an entry.
        return pathRequirements.values().stream()
                .anyMatch(v -> PATH_MATCHER.match(v.getPattern(), resourcePath) && v.getVerb().equals(verb.name()));
    }

    @Override
    public RuleEvalResult isAllowed(Verb verb, String resourcePath, ClaimStore claimStore) {
        // findFirst over the LinkedHashMap values picks the earliest-loaded entry whose pattern
        // and verb both match.
        Optional<PathRequirement> matchedPath = pathRequirements.values().stream()
                .filter(v -> PATH_MATCHER.match(v.getPattern(), resourcePath) && v.getVerb().equals(verb.name()))
                .findFirst();

        // The first configured path rule that matches decides; no further defaults will be evaluated
        if (matchedPath.isPresent()) {
            PathRequirement pathRequirement = matchedPath.get();
            // Failing requirements deny the request even if a later entry would match and grant
            // it.
            boolean matchFound = RequirementUtil.match(pathRequirement.getRequirements(), claimStore, pathRequirement.getRequirementMatchingStrategy());
            if (matchFound) {
                return getResult(resourcePath, pathRequirement.isAllowed());
            }
        }

        // Reached when the requirements fail or no entry matches; the message quotes the full
        // resource path.
        return getResult(resourcePath, false);
    }

    private RuleEvalResult getResult(String path, boolean allowed) {
        if (allowed) {
            return new DefaultRuleEvalResult(true);
        }
        return new DefaultRuleEvalResult(false, "Path '" + path + "' is not allowed");
    }

    /**
     * One expanded entry: a single pattern and verb name with the requirements, strategy and
     * Allowed flag of its Path element.
     */
    private class PathRequirement {
        private final String pattern;
        private final String verb;
        private final List<Requirement> requirements;
        private final RequirementMatchingStrategy requirementMatchingStrategy;
        private final boolean allowed;

        PathRequirement(String pattern, String verb, List<Requirement> requirements, RequirementMatchingStrategy requirementMatchingStrategy, boolean allowed) {
            this.pattern = pattern;
            this.verb = verb;
            this.requirements = requirements;
            this.requirementMatchingStrategy = requirementMatchingStrategy;
            this.allowed = allowed;
        }

        public String getVerb() {
            return verb;
        }

        public String getPattern() {
            return pattern;
        }

        public List<Requirement> getRequirements() {
            return requirements;
        }

        public RequirementMatchingStrategy getRequirementMatchingStrategy() {
            return requirementMatchingStrategy;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
