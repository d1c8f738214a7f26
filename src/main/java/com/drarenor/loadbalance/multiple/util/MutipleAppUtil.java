/*
 * Resolves app ids through the loadbalanceSourceAppAwareProvider bean, looked up by name on each
 * call: either the source app for a group name or the current app.
 */
package com.drarenor.loadbalance.multiple.util;

import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

/**
 * Multiple app util .
 *
 */
public class MutipleAppUtil {

    public static String getAppName( String groupName) {
        // resolve the source app id of the group
        LoadbalanceSourceAppAwareProvider sourceAppAwareProvider = (LoadbalanceSourceAppAwareProvider) SpringContextUtils.getBean("loadbalanceSourceAppAwareProvider");
        return sourceAppAwareProvider.getSourceAppId(groupName);

    }

    public static String getCurrentApp() {
        LoadbalanceSourceAppAwareProvider sourceAppAwareProvider = (LoadbalanceSourceAppAwareProvider) SpringContextUtils.getBean("loadbalanceSourceAppAwareProvider");
        return sourceAppAwareProvider.getCurrentAppId();
    }

    /**
     * Same value as getCurrentApp; the namespace app is the current app.
     */
    public static String getCurrentNameSpaceApp() {
        return getCurrentApp();
    }
}
