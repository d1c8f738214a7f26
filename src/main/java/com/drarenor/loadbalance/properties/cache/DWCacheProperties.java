/*
 * Holds the cache settings that Spring injects from properties, each with a default used when its
 * key is not set. There are three groups, each with an initial size, a maximum and a lifetime in
 * milliseconds, plus one on/off flag. Injection happens only when Spring creates the instance as a
 * bean; an instance built with new keeps Java defaults (false and 0) until its setters are called.
 */
package com.drarenor.loadbalance.properties.cache;

import org.springframework.beans.factory.annotation.Value;

public class DWCacheProperties {
    /**
     * Reads the key dw.eai.mdc.cache.enable, not a key named after the field, and defaults to
     * true.
     */
    @Value("${dw.eai.mdc.cache.enable:true}")
    private boolean anonymousCache;

    /**
     * Initial sizes are int while maximums are long, so callers that pass them on must keep the
     * two types apart.
     */
    @Value("${dw.eai.unregisted.cache.inital:300}")
    private int eai_unregisted_cache_inital;

    @Value("${dw.eai.unregisted.cache.max:600}")
    private long eai_unregisted_cache_max;

    /**
     * The default 1800000 ms is 30 minutes (1800000 / 60000).
     */
    @Value("${dw.eai.unregisted.cache.millis:1800000}")
    private long eai_unregisted_cache_millis;

    @Value("${dw.eai.registed.cache.inital:300}")
    private int eai_registed_cache_inital;

    @Value("${dw.eai.registed.cache.max:600}")
    private long eai_registed_cache_max;

    /**
     * The default 43200000 ms is 12 hours (43200000 / 3600000), so the registed group keeps its
     * entries 24 times longer than the unregisted group by default.
     */
    @Value("${dw.eai.registed.cache.millis:43200000}")
    private long eai_registed_cache_millis;

    @Value("${dw.mdc.prod.name.cache.inital:600}")
    private int mdc_prod_name_cache_inital;

    /**
     * The default maximum of 1800 is three times the default initial size of 600.
     */
    @Value("${dw.mdc.prod.name.cache.max:1800}")
    private long mdc_prod_name_cache_max;

    @Value("${dw.mdc.prod.name.cache.millis:1800000}")
    private long mdc_prod_name_cache_millis;

    public int getEai_unregisted_cache_inital() {
        return eai_unregisted_cache_inital;
    }

    /**
     * Setters replace the injected value on this instance only; anything built earlier from the
     * old value keeps it.
     */
    public void setEai_unregisted_cache_inital(int eai_unregisted_cache_inital) {
        this.eai_unregisted_cache_inital = eai_unregisted_cache_inital;
    }

    public long getEai_unregisted_cache_max() {
        return eai_unregisted_cache_max;
    }

    public void setEai_unregisted_cache_max(long eai_unregisted_cache_max) {
        this.eai_unregisted_cache_max = eai_unregisted_cache_max;
    }

    public long getEai_unregisted_cache_millis() {
        return eai_unregisted_cache_millis;
    }

    public void setEai_unregisted_cache_millis(long eai_unregisted_cache_millis) {
        this.eai_unregisted_cache_millis = eai_unregisted_cache_millis;
    }

    public int getEai_registed_cache_inital() {
        return eai_registed_cache_inital;
    }

    public void setEai_registed_cache_inital(int eai_registed_cache_inital) {
        this.eai_registed_cache_inital = eai_registed_cache_inital;
    }

    public long getEai_registed_cache_max() {
        return eai_registed_cache_max;
    }

    public void setEai_registed_cache_max(long eai_registed_cache_max) {
        this.eai_registed_cache_max = eai_registed_cache_max;
    }

    public long getEai_registed_cache_millis() {
        return eai_registed_cache_millis;
    }

    public void setEai_registed_cache_millis(long eai_registed_cache_millis) {
        this.eai_registed_cache_millis = eai_registed_cache_millis;
    }

    public int getMdc_prod_name_cache_inital() {
        return mdc_prod_name_cache_inital;
    }

    public void setMdc_prod_name_cache_inital(int mdc_prod_name_cache_inital) {
        this.mdc_prod_name_cache_inital = mdc_prod_name_cache_inital;
    }

    public long getMdc_prod_name_cache_max() {
        return mdc_prod_name_cache_max;
    }

    public void setMdc_prod_name_cache_max(long mdc_prod_name_cache_max) {
        this.mdc_prod_name_cache_max = mdc_prod_name_cache_max;
    }

    public long getMdc_prod_name_cache_millis() {
        return mdc_prod_name_cache_millis;
    }

    public void setMdc_prod_name_cache_millis(long mdc_prod_name_cache_millis) {
        this.mdc_prod_name_cache_millis = mdc_prod_name_cache_millis;
    }

    public boolean isAnonymousCache() {
        return anonymousCache;
    }

    public void setAnonymousCache(boolean anonymousCache) {
        this.anonymousCache = anonymousCache;
    }
}
