/*
 * Spring condition that passes when dap.multiple-app-env is false, in any letter case, or absent.
 */
package com.drarenor.loadbalance.multiple.annotation;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DWNotMultipleCondition implements Condition {
    public DWNotMultipleCondition() {
    }

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        // The default of false makes a missing property count as not multiple, and any other
        // value, such as true or yes, fails the condition.
        return "false".equalsIgnoreCase(conditionContext.getEnvironment().getProperty("dap.multiple-app-env", "false"));
    }
}
