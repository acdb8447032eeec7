package com.obletec.creradio.netclient;

import com.obletec.creradio.data.TrackType;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;
import java.util.List;

/**
 * Loads all track types. The request carries no parameters.
 */
public class RequestTrackTypes extends NetClientRequestBase<List<TrackType>>
{

    /**
     * Конструктор
     *
     */
    public RequestTrackTypes() {
        super();

        setCacheDisabled(true);
        _url = "types/";
        _tag = "com.obletec.utils.netclient.types";
        _params = new HashMap<String, String>();
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public List<TrackType> handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            // A non-zero error code yields null. Otherwise the list comes from
            // TrackType.parseItems.
            return TrackType.parseItems(resp,null);
        }

        return null;
    }
}
