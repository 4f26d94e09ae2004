/*
 * Stand-in for the Baidu search SDK result base (com.baidu.mapapi.search.core.SearchResult), which
 * cannot be had. Carries the error state the app compares with ERRORNO.NO_ERROR.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public ERRORNO error;

    /**
     * Only NO_ERROR exists here; the real enum also has failure codes such as RESULT_NOT_FOUND.
     */
    public enum ERRORNO {
        NO_ERROR
    }
}
