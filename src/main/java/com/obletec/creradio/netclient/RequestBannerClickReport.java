/*
 * Reports a banner click to the shared "stat/" endpoint with platform "1", the banner id and the
 * device udid from App. The response is never inspected: handleRequest returns true whatever
 * arrives, so true does not confirm that the server recorded the click.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

public class RequestBannerClickReport extends NetClientRequestBase<Boolean> {

    /**
     * Конструктор
     *
     * @param bannerId - идентификатор баннера
     */
    public RequestBannerClickReport(int bannerId) {
        super();

        setCacheDisabled(true);
        _url = "stat/";
        _tag = "com.obletec.utils.netclient.stat.bannerclick";
        _params = new HashMap<String, String>();
        _params.put("platform", "1");
        // Type "2" is what marks the event as a click. The same endpoint receives "1" for views,
        // "0" for tracks and "3" for ads.
        _params.put("type", "2");
        _params.put("bannerid", "" + bannerId);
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
