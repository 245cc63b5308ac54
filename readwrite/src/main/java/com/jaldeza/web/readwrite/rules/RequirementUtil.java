package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.Requirement;
import com.jaldeza.web.readwrite.api.RequirementMatchingStrategy;
import com.tridion.DeliveryRuntimeException;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for loading and matching requirements to claims
 *
 */
public final class RequirementUtil {

  private static final Logger LOG = LoggerFactory.getLogger(RequirementUtil.class);

  private RequirementUtil() {
    // only static methods
  }

  /**
   * Loads the requirements from the rules configuration
   *
   * @param configuration the rules configuration
   * @return returns a list of {@link Requirement} Requirements
   */
  public static List<Requirement> loadRequirements(Configuration configuration) {

    final List<Configuration> requireConfigurations = configuration.getChildrenByName("Requires");

    // Each "Requires" child becomes one requirement, in document order. The checked exception is
    // rethrown unchecked because the lambda cannot throw it.
    return requireConfigurations.stream().map(r -> {
      try {
        String claimName = r.getAttribute("Claim");
        String claimValue = r.getAttribute("Value");
        LOG.debug("Required claim: {} with value: {}", claimName, claimValue);
        return new ClaimRequirement(claimName, claimValue);
      } catch (ConfigurationException e) {
        throw new DeliveryRuntimeException("Invalid Claim/Value configuration", e);
      }
    }).collect(Collectors.toList());
  }

  /**
   * Matches the requirements to claims in the claim store
   *
   * @param requirements the requirements that need to be matched
   * @param claimStore   the claim store that contains the claims
   * @return returns a boolean indicating whether or not all the requirements were met
   */
  public static boolean match(List<Requirement> requirements, ClaimStore claimStore) {
    // Defaults to AND, so every requirement must be met.
    return match(requirements, claimStore, RequirementMatchingStrategy.AND);
  }

  /**
   * Matches the requirements to claims in the claim store
   *
   * @param requirements                the requirements that need to be matched
   * @param claimStore                  the claim store that contains the claims
   * @param requirementMatchingStrategy the operator used to evaluate the claims to requirements
   * @return returns a boolean indicating whether the requirements were met: any of them for OR, all of them otherwise
   */
  public static boolean match(List<Requirement> requirements, ClaimStore claimStore, RequirementMatchingStrategy requirementMatchingStrategy) {
    boolean match;
    LOG.debug("Requirements to match: {}", requirements);

    // Any strategy other than OR, including null, is evaluated as AND.
    if (RequirementMatchingStrategy.OR.equals(requirementMatchingStrategy)) {
      // Stops at the first met requirement. An empty list gives false.
      match = requirements.stream().anyMatch(r -> claimMatch(r, claimStore));
      LOG.debug("OR Operator, all claims met: {}", match);
    } else {
      // Stops at the first unmet requirement. An empty list gives true.
      match = requirements.stream().allMatch(r -> claimMatch(r, claimStore));
      LOG.debug("AND Operator, all claims met: {}", match);
    }

    return match;
  }

  private static boolean claimMatch(Requirement requirement, ClaimStore claimStore) {
    // A claim name that is not a valid URI makes URI.create throw IllegalArgumentException.
    Object claim = claimStore.get(URI.create(requirement.getClaimName()));
    // An absent claim never matches. Values are compared as strings ignoring case, so "True"
    // matches "true".
    boolean result = (claim != null && claim.toString().equalsIgnoreCase(requirement.getClaimValue()));
    LOG.debug("Claim value: {} required: {} condition met: {}", claim, requirement.getClaimValue(), result);

    return result;
  }


}
