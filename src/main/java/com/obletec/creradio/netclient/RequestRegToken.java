package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

/**
 * Registers a push token together with the device udid. The reply is not checked.
 */
public class RequestRegToken extends NetClientRequestBase<Boolean> {

    /**
     * Конструктор
     *
     * @param token - регистрируемый токен
     */
    public RequestRegToken(String token) {
        super();

        setCacheDisabled(true);
        _url = "reg/";
        _tag = "com.obletec.utils.netclient.reg";
        _params = new HashMap<String, String>();
        _params.put("platform", "1");
        // The "" + concatenation sends a null token as the text "null".
        _params.put("token", "" + token);
        _params.put("udid", App.udid());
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
