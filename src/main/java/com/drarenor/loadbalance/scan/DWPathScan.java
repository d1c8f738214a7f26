/*
 * Marks a configuration class so that importing it runs DWImportSelector, which publishes the
 * packages to scan.
 */
package com.drarenor.loadbalance.scan;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({DWImportSelector.class})
public @interface DWPathScan {
    // When left empty, the package of the annotated class is scanned.
    String[] basePackage() default {};
}
