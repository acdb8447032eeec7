package com.obletec.creradio.netclient;

import com.obletec.utils.JSON;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestJingle extends NetClientRequestBase<String>
{
    private String _name;

    /**
     * @return - имя запрашиваемого джингла
     */
    public String getName() {
        return _name;
    }

    /**
     * Конструктор
     *
     * @param name - имя запрашиваемого джингла
     */
    public RequestJingle(String name) {
        super();

        _name = name;

        setCacheDisabled(true);
        _url = "getjingle/";
        // The name is part of the tag, so requests for different jingles get different tags. A
        // null name gives a tag ending in "null".
        _tag = "com.obletec.utils.netclient.getjingle." + name;
        _params = new HashMap<String, String>();
        // With a null name, no "fname" parameter is sent at all.
        if (name != null)
            _params.put("fname", name);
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
            String url = JSON.parseString(jo,"url",null);

            if (url != null && url.length() > 0) {
                // ".mp3" is appended to the returned URL, so "x/intro" becomes "x/intro.mp3". An
                // empty or missing URL yields null instead.
                return url + ".mp3";
            }
        }

        return null;
    }


}
