/*
 * Defines a bit layout for an int API tag: bits 0 to 4 mark the call kind (restful service,
 * restful standard, EAI, EAI callback, common), bits 5 to 12 mark HTTP methods, and bit 13 marks
 * the analysed release. Each VALUE constant equals 1 shifted left by its OFFSET, so an API served
 * as a restful service by GET and POST has tag 0x1 | 0x20 | 0x80 = 0xA1. switchMethod turns the
 * framework's method enum into Spring's, and getRequestTag turns that into its bit.
 */
package com.drarenor.loadbalance.util;

import com.drarenor.app.service.restful.DWRequestMethod;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @Description: Api Tag 对应bit位的定义
 */
public class APITagUtils {
    /**
     * Zero means no bit is set; it is returned for a method that has no assigned bit.
     */
    public static final int BIT_NOT_EXIST = 0;

    //0bit:是否存在Restful调用服务
    public static final int RESTFUL_SERVICE_OFFSET = 0;
    /**
     * To test a flag, AND the tag with its VALUE constant: 0xA1 & 0x80 is nonzero, so POST is
     * present.
     */
    public static final int RESTFUL_SERVICE_VALUE = 0x1;
    //1bit:是否存在Restful调用标准接口
    public static final int RESTFUL_STANDARD_OFFSET = 1;
    public static final int RESTFUL_STANDARD_VALUE = 0x2;
    //2bit:是否存在EAI调用服务接口,并且需要注册到nacos
    public static final int EAI_OFFSET = 2;
    public static final int EAI_VALUE = 0x4;
    //3bit:是否存在EAI回调服务接口,并且需要注册到nacos
    public static final int EAI_CALLBACK_OFFSET = 3;
    public static final int EAI_CALLBACK_VALUE = 0x8;
    //4bit:是否存在没有数据隔离语意的Common接口,并且需要注册到nacos
    public static final int COMMON_OFFSET = 4;
    public static final int COMMON_VALUE = 0x10;
    //5bit:是否存在Get Method
    public static final int GET_OFFSET = 5;
    public static final int GET_VALUE = 0x20;
    //6bit:是否存在HEAD Method
    public static final int HEAD_OFFSET = 6;
    public static final int HEAD_VALUE = 0x40;
    //7bit:是否存在POST Method
    public static final int POST_OFFSET = 7;
    public static final int POST_VALUE = 0x80;
    //8bit:是否存在PUT Method
    public static final int PUT_OFFSET = 8;
    public static final int PUT_VALUE = 0x100;
    //9bit:是否存在PATCH Method
    public static final int PATCH_OFFSET = 9;
    public static final int PATCH_VALUE = 0x200;
    //10bit:是否存在DELETE Method
    public static final int DELETE_OFFSET = 10;
    public static final int DELETE_VALUE = 0x400;
    //11bit:是否存在OPTIONS Method
    public static final int OPTIONS_OFFSET = 11;
    public static final int OPTIONS_VALUE = 0x800;
    //12bit:是否存在TRACE Method
    public static final int TRACE_OFFSET = 12;
    public static final int TRACE_VALUE = 0x1000;
    //13bit:标注当前分析的Release版本
    public static final int VERSION_OFFSET = 13;
    /**
     * The version bit sits just above the method bits, so it lies outside ALL_REQUEST_METHOD,
     * which is 0x20 through 0x1000 OR-ed together.
     */
    public static final int VERSION_VALUE = 0x2000;

    //所有Request Method(5bit~12bit)对应bit位的组合
    public final static int ALL_REQUEST_METHOD = 0x1FE0;
    public static final String API_PREFIX = "dwapi";

    /**
     * Returns one bit per method, so tags for several methods are built by OR-ing results; PUT
     * gives 0x100. A null argument throws NullPointerException at the switch.
     */
    public static int getRequestTag(RequestMethod requestMethod) {
        switch (requestMethod) {
            case GET:
                return GET_VALUE;
            case HEAD:
                return HEAD_VALUE;
            case POST:
                return POST_VALUE;
            case PUT:
                return PUT_VALUE;
            case PATCH:
                return PATCH_VALUE;
            case DELETE:
                return DELETE_VALUE;
            case OPTIONS:
                return OPTIONS_VALUE;
            case TRACE:
                return TRACE_VALUE;
            default:
                return BIT_NOT_EXIST;
        }
    }

    /**
     * Maps constants by name; a DWRequestMethod with no listed case falls through to the
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static RequestMethod switchMethod(DWRequestMethod dwRequestMethod) {
        switch (dwRequestMethod) {
            case GET:
                return RequestMethod.GET;
            case HEAD:
                return RequestMethod.HEAD;
            case POST:
                return RequestMethod.POST;
            case PUT:
                return RequestMethod.PUT;
            case PATCH:
                return RequestMethod.PATCH;
            case DELETE:
                return RequestMethod.DELETE;
            case OPTIONS:
                return RequestMethod.OPTIONS;
            case TRACE:
                return RequestMethod.TRACE;
        }
        throw new IllegalArgumentException("Illegal DWRequestMethod Type");
    }
}
