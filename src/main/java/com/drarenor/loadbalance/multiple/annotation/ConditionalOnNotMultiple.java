/*
 * Marks a class or bean method to be registered only when DWNotMultipleCondition passes, that is,
 * when dap.multiple-app-env is false or unset. It is retained at runtime so Spring can read it.
 */
package com.drarenor.loadbalance.multiple.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE, ElementType.METHOD })
@Documented
@Conditional(DWNotMultipleCondition.class)
public @interface ConditionalOnNotMultiple {
}
