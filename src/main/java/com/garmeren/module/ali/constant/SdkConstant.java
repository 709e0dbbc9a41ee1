/*
 * One shared UTF-8 charset, also used for the signing key and the signed text.
 */
package com.garmeren.module.ali.constant;

import java.nio.charset.Charset;

public class SdkConstant {
    /**
     * Encoding of every request and response body.
     */
    public static final Charset CLOUDAPI_ENCODING = Charset.forName("UTF-8");
}
