package com.obletec.creradio.netclient;

import com.obletec.creradio.data.Track;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;
import java.util.List;

/**
 * Pages through one company's tracks. For example, offset 20 with limit 10 asks for the third page
 * of ten.
 */
public class RequestCompanyTracks extends NetClientRequestBase<List<Track>>
{

    /**
     * Конструктор
     *
     * @param companyId - идентификатор авторской компании
     * @param offset - смещение вывода
     * @param limit - лимит
     */
    public RequestCompanyTracks(int companyId, int offset, int limit) {
        super();

        setCacheDisabled(true);
        _url = "companytracks/";
        _tag = "com.obletec.utils.netclient.companytracks";
        _params = new HashMap<String, String>();
        // Offset and limit are sent unchanged, with no range check here.
        _params.put("offset", "" + offset);
        _params.put("limit", "" + limit);
        _params.put("id", "" + companyId);
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public List<Track> handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            // A non-zero error code yields null rather than a list.
            return Track.parseItems(resp,null);
        }

        return null;
    }
}
