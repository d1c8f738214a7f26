package com.drarenor.loadbalance.scan.metadata;

/**
 * @Description:存储Load Balance Api的元信息
 */
public interface ApiMetadata {
    /**
     * 获取API ID
     * @return
     */
    public String getAPIid();

    /**
     * 获取是否需要注册到nacos的标识
     * @return
     */
    public boolean getRegister();

    /**
     * 获取是否带版本信息
     * @return
     */
    public boolean getVersionAble();

    /**
     * 获取用于注册Nacos metadata 的键值
     * @return
     */
    public String getRegisterId();

    /**
     * 获取用于将Api信息同Instance metadata 做匹配的标识
     * @return
     */
    public String getInstanceMatchId();

    /**
     * 获取用于将Api信息同版本管理Map 做匹配的标识
     * @return
     */
    public String getVersionAbleId();
}
