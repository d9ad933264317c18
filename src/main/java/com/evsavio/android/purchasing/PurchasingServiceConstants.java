/*
 * Holds the shared names that identify the remote purchasing service component, the keys of its
 * response Bundles, the action of its broadcast, and its result codes.
 */
package com.evsavio.android.purchasing;

public class PurchasingServiceConstants {
    public static final String SERVICE_PACKAGE_NAME = "com.evsavio.android.storefront";
    public static final String SERVICE_CLASS_NAME = "com.evsavio.android.purchasing.PurchasingService";
    public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    public static final String REQUEST_ID_KEY = "REQUEST_ID";
    public static final String RESPONSE_KEY = "RESPONSE";
    public static final String ACTION_PURCHASING_SUPPORTED = "com.evsavio.android.purchasing.PURCHASING_SUPPORTED";
    /**
     * The request executor accepts RESULT_OK only; any other value makes an asynchronous request
     * fail.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_DEVELOPER_ERROR = 2;
}
