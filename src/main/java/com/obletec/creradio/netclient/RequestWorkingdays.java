/*
 * Fetches the working-days schedule from "workingdays/" with no parameters and no cache. The
 * handler builds a Schedule only when the error check passes and the raw response is itself a
 * JSONObject. Any other shape, such as an array, returns null.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.data.Schedule;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestWorkingdays extends NetClientRequestBase<Schedule>
{

    /**
     * Конструктор
     *
     */
    public RequestWorkingdays() {
        super();

        setCacheDisabled(true);
        _url = "workingdays/";
        _tag = "com.obletec.utils.netclient.workingdays";
        _params = new HashMap<String, String>();
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public Schedule handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            if (resp instanceof JSONObject) {
                Schedule po = new Schedule();
                po.parse((JSONObject)resp);
                // Unlike RequestBanner, there is no isEmpty check here, so whatever parse fills in
                // is returned.
                return po;
            }
        }

        return null;
    }
}
