/*
 * Requests a page of selected tracks from "selection/". It builds the filter from stored settings
 * when the request is constructed: the track type ids from App.getTrackTypes(true), the content
 * types 0 to 6 whose stored flags are set, and a stored day count. The response is parsed with
 * Track.parseItems after the usual error check.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.data.TrackType;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;
import java.util.List;

public class RequestSelection extends NetClientRequestBase<List<Track>>
{

    /**
     * Конструктор
     *
     * @param offset - смещение вывода
     * @param limit - лимит
     */
    public RequestSelection(int offset, int limit) {
        super();

        setCacheDisabled(true);
        _url = "selection/";
        _tag = "com.obletec.utils.netclient.selection";
        _params = new HashMap<String, String>();
        _params.put("offset", "" + offset);
        _params.put("limit", "" + limit);

        // Type ids are joined with "," and no space, so ids 2 and 5 give "2,5". A null type list
        // sends an empty string.
        StringBuilder sb = new StringBuilder("");
        List<TrackType> types = App.getTrackTypes(true);
        if (types != null) {
            for (int i=0; i<types.size(); i++) {
                TrackType type = types.get(i);
                if (sb.length() > 0) sb.append(",");
                sb.append("" + type.getId());
            }
        }
        _params.put("type", sb.toString());

        // Content types are joined with ", " including a space, so flags set for 0 and 3 give "0,
        // 3". With no flags set, the value is empty.
        sb = new StringBuilder("");
        for (int i=0; i<7; i++) {
            if (App.getStoredBoolVal(App.SETTINGS_CONTENTTYPE + i)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append("" + i);
            }
        }
        _params.put("contenttype", sb.toString());

        // With nothing stored, 0 days is sent.
        int days = App.getStoredIntVal(App.SETTINGS_DAYS,0);
        _params.put("days", "" + days);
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
