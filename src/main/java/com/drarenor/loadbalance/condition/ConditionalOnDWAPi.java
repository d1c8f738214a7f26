/*
 * Marks a type or method so that it is registered only when DWApiCandidateCondition accepts the
 * API name given in value.
 */
package com.drarenor.loadbalance.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(DWApiCandidateCondition.class)
public @interface ConditionalOnDWAPi {
  // The API name, compared case-insensitively against the include and exclude lists.
  public String value();
}
