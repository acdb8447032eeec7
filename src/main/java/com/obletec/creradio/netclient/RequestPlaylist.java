package com.obletec.creradio.netclient;

import com.obletec.creradio.data.Track;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;
import java.util.List;

/**
 * Loads the track playlist for one date.
 */
public class RequestPlaylist extends NetClientRequestBase<List<Track>>
{

    /**
     * Конструктор
     *
     * @param date - дата запрашиваемого плэйлиста
     */
    public RequestPlaylist(String date) {
        super();

        setCacheDisabled(true);
        _url = "playlist/";
        // This tag stays the same for every date, unlike the date-specific tag in
        // RequestNewsJingle.
        _tag = "com.obletec.utils.netclient.playlist";
        _params = new HashMap<String, String>();
        // With a null date, no "date" parameter is sent.
        if (date != null)
            _params.put("date", date);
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
            return Track.parseItems(resp,null);
        }

        return null;
    }
}
