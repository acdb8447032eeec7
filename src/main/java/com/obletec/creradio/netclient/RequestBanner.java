/*
 * Fetches one banner from the "banner/" endpoint with caching disabled, either unfiltered or with
 * a numeric "type" parameter. The handler takes only the first element of the returned JSON array,
 * fills a new Banner from it and returns it unless the Banner reports itself empty.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.data.Banner;
import com.obletec.utils.JSON;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBanner extends NetClientRequestBase<Banner>
{

    /**
     * Конструктор
     *
     */
    public RequestBanner() {
        super();

        setCacheDisabled(true);
        _url = "banner/";
        _tag = "com.obletec.utils.netclient.banner";
        _params = new HashMap<String, String>();
    }

    /**
     * Конструктор
     *
     * @param bannerType - тип запрашиваемого баннера
     */
    public RequestBanner(int bannerType) {
        super();

        setCacheDisabled(true);
        _url = "banner/";
        _tag = "com.obletec.utils.netclient.banner";
        _params = new HashMap<String, String>();
        // The type is sent as decimal text, so 3 becomes "3". The no-argument constructor leaves
        // the key out entirely.
        _params.put("type", "" + bannerType);
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public Banner handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            JSONArray arr = getJSONArrayResponse(resp);
            if (arr != null && arr.length() > 0) {
                JSONObject o = JSON.parseJSONObject(arr, 0);
                if (o != null) {
                    Banner po = new Banner();
                    po.parse(o);
                    // A nonzero error code, a missing or empty array, a null first element or an
                    // empty Banner all fall through to null.
                    if (po != null && !po.isEmpty()) return po;
                }
            }
        }

        return null;
    }
}
