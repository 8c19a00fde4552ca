/*
 * Wraps a request result; getResult declares its own type parameter, so the caller's expected type
 * decides the cast.
 */
package com.zenlavia.libnetwork;

public interface APHttpResponse<T> {
 
    /**
     * 下载返回的结果
     */
     <T> T getResult();
}
