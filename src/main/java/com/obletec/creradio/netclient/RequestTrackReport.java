/*
 * Reports that a track was played to the shared "stat/" endpoint with platform "1", the track id
 * and the device udid from App. handleRequest ignores the response and always returns true, so
 * success here does not confirm that the report was stored.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

public class RequestTrackReport extends NetClientRequestBase<Boolean> {

    /**
     * Конструктор
     *
     * @param trackId - идентификатор трэка
     */
    public RequestTrackReport(int trackId) {
        super();

        setCacheDisabled(true);
        _url = "stat/";
        _tag = "com.obletec.utils.netclient.stat.track";
        _params = new HashMap<String, String>();
        _params.put("platform", "1");
        // Type "0" with the "trackid" key marks this as a track event. Banner reports use
        // "bannerid" instead.
        _params.put("type", "0");
        _params.put("trackid", "" + trackId);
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
