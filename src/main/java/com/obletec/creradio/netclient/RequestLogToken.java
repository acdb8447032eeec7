package com.obletec.creradio.netclient;

import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

public class RequestLogToken extends NetClientRequestBase<Boolean> {

    /**
     * Конструктор
     *
     * @param token - токен, который надо залогировать
     */
    public RequestLogToken(String token) {
        super();

        setCacheDisabled(true);

        // Required because _url below is a full address rather than a path relative to the base
        // URL.
        _notUseBaseUrl = true;

        _url = "http://site.example/creradio/gcm/";
        _tag = "com.obletec.utils.netclient.logtoken";
        _params = new HashMap<String, String>();
        // The "" + concatenation sends a null token as the text "null".
        _params.put("token", "" + token);
        _params.put("act", "savetoken");
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - всегда true
     */
    @Override
    public Boolean handleRequest(Object resp) {
        return true;
    }
}
