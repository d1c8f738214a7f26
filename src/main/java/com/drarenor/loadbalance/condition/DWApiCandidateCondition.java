/*
 * Decides whether a bean marked with ConditionalOnDWAPi is registered. Its API name must appear in
 * the include list and must not appear in the exclude list. Both lists are read from the
 * environment and compared case-insensitively.
 */
package com.drarenor.loadbalance.condition;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

import com.drarenor.loadbalance.constant.DWLoadbalanceConstant;

public class DWApiCandidateCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

    MultiValueMap<String, Object> allAnnotationAttributes = metadata.getAllAnnotationAttributes(ConditionalOnDWAPi.class
        .getName());
    List<Object> value = (List<Object>) allAnnotationAttributes.get("value");
    // Only the first collected value is used, and it is uppercased so it lines up with the
    // uppercased lists.
    String candidateValue = ((String) value.get(0)).toUpperCase();

    Environment environment = context.getEnvironment();
    // Without an include property, every built-in name in SCAN_CANDIDATE_ALL is included. Entries
    // are not trimmed, so a space after a comma stays part of the name.
    String[] includeStrs = environment.getProperty(DWLoadbalanceConstant.SCAN_CANDIDATE_INCLUDE,
        DWLoadbalanceConstant.SCAN_CANDIDATE_ALL)
      .toUpperCase()
      .split(",");
    String[] excludeStrs = environment.getProperty(DWLoadbalanceConstant.SCAN_CANDIDATE_EXCLUDE, "")
      .toUpperCase()
      .split(",");

    // The atomic flags let the lambdas record matches. Each filter returns false, so findAny
    // visits every entry and only the side effects count. For example, include "eai,controller"
    // with exclude "controller" gives false for CONTROLLER and true for EAI.
    AtomicBoolean include = new AtomicBoolean(false);
    AtomicBoolean exclude = new AtomicBoolean(false);
    Arrays.stream(includeStrs).filter(name -> {
      if (name.equals("*")) {
        include.set(true);
      }
      if (name.equals(candidateValue)) {
        include.set(true);
      }
      return false;
    }).findAny();

    Arrays.stream(excludeStrs).filter(name -> {
      if (name.equals("*")) {
        exclude.set(true);
      }
      if (name.equals(candidateValue)) {
        exclude.set(true);
      }
      return false;
    }).findAny();

    // A "*" in the exclude list rejects every candidate, whatever the include list says.
    return include.get() && !exclude.get();
  }

}
