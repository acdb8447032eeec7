package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

/**
 * Stat report for one ad play. The response body is ignored and any reply counts as success.
 */
public class RequestAdReport extends NetClientRequestBase<Boolean> {

    public String _date;

    /**
     * @return - дата запроса
     */
    public String getDate() {
        return _date;
    }

    /**
     * Конструктор
     *
     * @param trackId - идентификатор ролика
     */
    public RequestAdReport(int trackId) {
        super();

        setCacheDisabled(true);
        _url = "stat/";
        _tag = "com.obletec.utils.netclient.stat.ad";
        _params = new HashMap<String, String>();
        _params.put("platform", "1");
        // Type 3 separates this report from the track (0), banner view (1) and banner click (2)
        // reports sent to the same stat/ endpoint.
        _params.put("type", "3");
        _params.put("audioid", "" + trackId);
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
