/*
 * Checked exception with a message, declared by NetClient.request.
 */
package com.obletec.utils.netclient;

public class NetClientRequestException extends Exception {

    public NetClientRequestException(String e){
        super(e);
    }
}
