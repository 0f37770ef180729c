package com.melrinia.sinker.export.thesaurus;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Класс, обобщающий оффлайновый экспорт тезаурусов.
 *
 */
public abstract class AbstractOfflineThesaurusExporter {

    private final String uid;

    private final String thesaurusType;

    /**
     * Executes the request named by uid and returns the data to print.
     */
    private RequestHandler handler;

    protected AbstractOfflineThesaurusExporter(String uid, String thesaurusType, RequestHandler handler) {
        this.uid = uid;
        this.thesaurusType = thesaurusType;
        this.handler = handler;
    }

    /**
     * Позволяет получить распечатку тезауруса определенного типа.
     *
     * @param clientDao dao клиентской БД
     * @param ibankDao dao iBank2-ной БД
     * @param requestParams параметры, получаемые с формы
     * @param exporterType тип экспорта
     * @return распечатка тезауруса определенного типа
     * @throws Exception если произошла ошибка
     */
    public JasperPrint getJasperPrints(IVelnovioDao clientDao, IVelnovioDao ibankDao, Map<String, String> requestParams,
                                       ExporterType exporterType) throws Exception {

        // Must run first, because subclasses store parsed values in fields that getProperties then
        // reads.
        parseRequest(requestParams);

        Properties properties = getProperties();
        // Added after getProperties, so these two keys replace any entries with the same names
        // from the subclass.
        properties.put("$client_dao", clientDao);
        properties.put("$ibank_dao", ibankDao);
        Request request = new Request(null, uid, properties, null);

        // The handler result must be a ListResponse; any other type throws ClassCastException
        // here.
        ListResponse response = (ListResponse) handler.invoke(request).getData();

        JasperPrintFiller jasperPrintFiller = new JasperPrintFiller(clientDao, thesaurusType, exporterType);

        // The template name is "jr_" plus the thesaurus type, for example
        // "jr_bank_currency_rates". The header becomes report parameters and the rows become the
        // data source.
        return jasperPrintFiller.putParameters(getAdditionalFields(response.getHeader()))
                .fillJasperPrint("jr_" + thesaurusType,
                        new JRMapCollectionDataSource(prepareThesaurusForPrint(response.getContent().iterator())));
    }

    /**
     * Парсит параметры запроса
     *
     * @param requestParams параметры запроса
     * @throws RuntimeException если в процессе парсинга произошла ошибка
     */
    protected abstract void parseRequest(Map<String, String> requestParams);

    /**
     * Позволяет получить свойства запроса
     *
     * @return свойства запроса
     * @throws RuntimeException если недостаточно информации для формирования свойств
     */
    protected abstract Properties getProperties();

    /**
     * Добавляет дополнительные поля в отчет по набору полученных свойств
     *
     * @param additionalFields дополнительные поля
     * @return параметры отчета
     */
    protected abstract Map<String, Object> getAdditionalFields(Map additionalFields);

    /**
     * Позволяет подготовить тезаурус для печати
     *
     * @param thesaurus печатаемый тезаурус
     * @return тезаурус под печать
     */
    protected abstract List<Map<String, ?>> prepareThesaurusForPrint(Iterator thesaurus);
}
