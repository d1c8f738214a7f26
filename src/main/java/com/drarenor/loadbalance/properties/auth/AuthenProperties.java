/*
 * Turns two comma-separated header name settings, one for route keys and one for tokens, into
 * lists once Spring has injected the values; until afterPropertiesSet runs, both getters return
 * null.
 */
package com.drarenor.loadbalance.properties.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

/**
 * get route key & token names .
 *
 */
public class AuthenProperties implements InitializingBean {

    @Value("${routeKeyNames:routerKey,Routerkey}")
    private String routeKeyNames;

    @Value("${tokenNames:token,digi-middleware-auth-user}")
    private String tokenNames;

    private List<String> routeKeyNamesList;

    private List<String> tokenNamesList;

    public List<String> getRouteKeyNamesList() {
        return routeKeyNamesList;
    }

    public void setRouteKeyNamesList(List<String> routeKeyNamesList) {
        this.routeKeyNamesList = routeKeyNamesList;
    }

    public List<String> getTokenNamesList() {
        return tokenNamesList;
    }

    public void setTokenNamesList(List<String> tokenNamesList) {
        this.tokenNamesList = tokenNamesList;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // A blank setting, including one of only spaces, yields an empty mutable list rather than
        // a list holding one empty name.
        if(StringUtils.isBlank(routeKeyNames)) {
            routeKeyNamesList = new ArrayList<String>();
        } else {
            // Items are not trimmed, so "a, b" gives a and " b"; trailing empty items are dropped
            // by split, so "a,b," gives two names.
            routeKeyNamesList = Arrays.stream(routeKeyNames.split(",")).collect(Collectors.toList());
        }

        if(StringUtils.isBlank(tokenNames)) {
            tokenNamesList = new ArrayList<String>();
        } else {
            tokenNamesList = Arrays.stream(tokenNames.split(",")).collect(Collectors.toList());
        }
    }
}
