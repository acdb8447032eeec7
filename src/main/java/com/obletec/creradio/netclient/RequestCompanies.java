package com.obletec.creradio.netclient;

import com.obletec.creradio.data.Company;
import com.obletec.utils.netclient.NetClientRequestBase;

import java.util.HashMap;
import java.util.List;

/**
 * Loads the whole list of companies. No paging or filter parameters are sent.
 */
public class RequestCompanies extends NetClientRequestBase<List<Company>>
{

    /**
     * Конструктор
     *
     */
    public RequestCompanies() {
        super();

        setCacheDisabled(true);
        _url = "companies/";
        _tag = "com.obletec.utils.netclient.companies";
        _params = new HashMap<String, String>();
    }

    /**
     * Обработчик ответа на запрос
     *
     * @param resp - полученный ответ
     * @return - разобранный запрос (например, обьект), null если запрос не выполнен
     */
    @Override
    public List<Company> handleRequest(Object resp) {

        checkError(resp);

        if (getErrCode() == 0) {
            // A non-zero error code yields null. Otherwise the result is whatever
            // Company.parseItems builds from the raw response.
            return Company.parseItems(resp,null);
        }

        return null;
    }
}
