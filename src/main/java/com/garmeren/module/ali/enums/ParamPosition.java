/*
 * ApiRequest.addParam puts HEAD into the headers and every other value into the query map.
 */
package com.garmeren.module.ali.enums;

public enum ParamPosition {
    HEAD, QUERY, BODY, PATH
}
