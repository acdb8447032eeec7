/*
 * Loads the program days from "programdays/" and turns each non-empty date string in the JSON
 * array into a ProgramDay, sorted with ProgramDay.comparator. On the first successful load it also
 * stores a per-day flag in App storage for every sorted day except the last. It records that this
 * was done, so later loads skip the marking.
 */
package com.obletec.creradio.netclient;

import com.obletec.creradio.App;
import com.obletec.creradio.data.ProgramDay;
import com.obletec.utils.JSON;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class RequestProgram extends NetClientRequestBase<List<ProgramDay>>
{

    /**
     * Конструктор
     *
     */
    public RequestProgram() {
        super();

        setCacheDisabled(true);
        _url = "programdays/";
        _tag = "com.obletec.utils.netclient.programdays";
        _params = new HashMap<String, String>();
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public List<ProgramDay> handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            List<ProgramDay> arr = new ArrayList<ProgramDay>();
            // A response that is not a JSONArray yields an empty list rather than null, as long as
            // the error code was zero.
            if (resp instanceof JSONArray) {
                JSONArray jArray = (JSONArray) resp;
                for (int i=0; i<jArray.length(); i++) {
                    String ds = JSON.parseString(jArray,i,null);
                    if (ds != null && ds.length() > 0) {
                        ProgramDay p = new ProgramDay();
                        p.setDateStr(ds);
                        arr.add(p);
                    }
                }
            }

            Collections.sort(arr, ProgramDay.comparator);

            String firstProgramDays = "firstProgramDays";
            // The first-run flag is stored before the loop, so a first load with no days still
            // uses up the one-time marking. The bound size() - 1 leaves the latest sorted day
            // unmarked: with five days, only the first four get a "day"+date flag.
            if (!App.getStoredBoolVal(firstProgramDays)) {
                App.storeBoolVal(firstProgramDays, true);
                //при самом первом запуске отметить все прошедшие дни как листенутые, чтобы сразу не паниковали
                for (int i=0; i<arr.size() - 1; i++) {
                    ProgramDay p = arr.get(i);
                    App.storeBoolVal("day"+p.getDateStr(), true);
                }
            }

            return arr;
        }

        return null;
    }
}
