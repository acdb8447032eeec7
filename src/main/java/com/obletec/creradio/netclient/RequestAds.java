/*
 * Fetches an audio ad URL from the "audioad/" endpoint, sending no parameters and bypassing the
 * cache. handleRequest relies on checkError running first, so that getErrCode reflects this
 * response before anything is parsed.
 */
package com.obletec.creradio.netclient;

import com.obletec.utils.JSON;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestAds extends NetClientRequestBase<String>
{

    /**
     * Конструктор
     *
     */
    public RequestAds() {
        super();

        setCacheDisabled(true);
        _url = "audioad/";
        _tag = "com.obletec.utils.netclient.audioad";
        _params = new HashMap<String, String>();
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public String handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            JSONObject jo = getJSONObjectResponse(resp);
            String audioadurl = JSON.parseString(jo,"audioadurl",null);

            // An empty "audioadurl" counts the same as a missing one, so callers only ever get
            // null or a non-empty URL.
            if (audioadurl != null && audioadurl.length() > 0) {
                return audioadurl;
            }
        }

        return null;
    }


}
