/*
 * Callback for typed requests: the parsed result, possibly null, or an error.
 */
package com.obletec.utils.netclient;

public interface NetClientRequestListener<T> {
    
    public void onSuccess(NetClientRequestBase<T> request, T result);

    public void onError(NetClientRequestBase<T> request);
}
