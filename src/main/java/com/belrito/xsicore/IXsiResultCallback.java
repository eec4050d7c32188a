package com.belrito.xsicore;

/**
 * Generic interface for the request-reply request callback
 */
public interface IXsiResultCallback {

    /**
     * Values passed as status to onRequestFinished; only CODE_SUCCESS carries a meaningful result.
     */
    int CODE_SUCCESS = 0;
    int CODE_TIMEOUT = 1;
    int CODE_NETWORK_ERROR = 2;
    int CODE_AUTHENTICATION_ERROR = 3;
    int CODE_SERVER_ERROR = 4;

    /**
     * @param status result of the request, one of the CODE_... values
     * @param result response of the action in the case status equal to {@link #CODE_SUCCESS}
     */
    void onRequestFinished(int status, XsiVariant result);
}
