package com.drarenor.loadbalance.scan.metadata.compress;

/**
 * @Description: 存储Load Balance Api的元信息
 */
public interface DWAPiMetadata {
    /**
     * 获取API ID
     * @return
     */
    String getAPIid();

    /**
     * 获取是否需要注册到nacos的标识
     * @return
     */
    boolean getRegister();

    /**
     * 获取用于注册Nacos metadata 的键值
     * @return
     */
    String getRegisterId();

    /**
     * 获取用于将Api信息同Instance metadata 做匹配的标识
     * @return
     */
    String getInstanceMatchId();

    /**
     * api 语意tag bit
     * @return
     */
    int[] getTags();

    /**
     * api 分组标签
     */
    String group();

    /**
     * 是否注册服务级api,true:注册,false:不注册
     * 说明: restful 标准接口类型的注册不需要
     */
    boolean registerServiceMetadata();


    /**
     * 获取apiId+tagInt,用于压缩目标匹配的标识
     * @return
     */
    String getInstanceApi();

}
