package com.obletec.creradio.netclient;

import com.obletec.utils.JSON;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestNewsJingle extends NetClientRequestBase<String>
{

    public String _date;

    /**
     * @return - дата запрашиваемого джингла
     */
    public String getDate() {
        return _date;
    }

    /**
     * Конструктор
     *
     * @param date - дата запрашиваемого джингла
     */
    public RequestNewsJingle(String date) {
        super();

        setCacheDisabled(true);
        _date = date;
        _url = "newsjingle/";
        // The tag includes the date, so requests for different dates get distinct tags. A null
        // date still yields a tag, ending in "null".
        _tag = "com.obletec.utils.netclient.newsjingle."+date;
        _params = new HashMap<String, String>();
        // A null date omits the "date" parameter entirely.
        if (date != null)
            _params.put("date", "" + date);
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
                // Unlike RequestJingle, the URL is returned as received, with no ".mp3" appended.
                return url;
            }
        }

        return null;
    }


}
