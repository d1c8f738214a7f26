/*
 * Exposes one injected flag, dap.multiple-app-env, which defaults to false and has no setter.
 */
package com.drarenor.loadbalance.properties.multiple;

import org.springframework.beans.factory.annotation.Value;

public class MultipleAPPProperties {
    @Value("${dap.multiple-app-env:false}")
    private boolean multipleApp;

    public boolean isMultipleApp() {
        return multipleApp;
    }
}
