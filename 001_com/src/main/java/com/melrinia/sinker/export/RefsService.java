package com.melrinia.sinker.export;

import __.px;

import com.melrinia.ibank.print.document.IRefsService;
import com.melrinia.ibank.print.document.data.InfCurrencyRate;
import com.melrinia.security.OIDS;
import com.melrinia.sinker.GetBankCrossRatesInfo;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.investments.InterestPaymentPeriod;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.transport.Crypto;
import com.melrinia.sinker.util.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Класс, предоставляющий справочные сведения для печати документов.
 *
 */
class RefsService implements IRefsService {

    /**
     * Соединение с БД, используемое для получения справочной информации по заданной схеме
     */
    private IVelnovioDao clientDao;

    private IVelnovioDao ibankDao;

    /**
     * @param clientDao Коннект к базе клиента
     * @param ibankDao Коннект к базе ibank
     */
    RefsService(IVelnovioDao clientDao, IVelnovioDao ibankDao) {
        this.clientDao = clientDao;
        this.ibankDao = ibankDao;
    }

    /**
     * Возвращает наименование валюты на русском языке по ее ISO-коду
     *
     * @param isoCode ISO-код валюты из справочника Валют по ОКВ
     * @return Полное наименование валюты. Если с переданным ISO-кодом не удалось
     * обнаружить запись в справочнике Валют по ОКВ, будет возвращено пустое значение
     */
    @Override
    public String getCurrencyCodeName(String isoCode) {
        try {
            CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.name;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении наименования валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * @param isoCode ISO-код валюты
     * @return код валюты в цифровом формате, соответствующий переданному
     * текстовому код валюты по справочнику ОКВ
     */
    @Override
    public String getCodeByISOCode(String isoCode) {
        if (isoCode == null)
            return null;

        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.num_code;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении кода валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * Возвращает именительный падеж наименования валюты
     *
     * @param isoCode ISO-код валюты
     * @return именительный падеж наименования валюты, соответствующий переданному
     * текстовому код валюты по справочнику ОКВ
     */
    @Override
    public String getNominativeCurrencyName(String isoCode) {
        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.name;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении названия валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * Возвращает родительный падеж наименования валюты
     *
     * @param isoCode ISO-код валюты
     * @return родительный падеж наименования валюты, соответствующий переданному
     * текстовому код валюты по справочнику ОКВ
     */
    @Override
    public String getGenitiveCurrencyName(String isoCode) {
        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.nameR;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении родительного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * Возвращает винительный падеж наименования валюты
     *
     * @param isoCode ISO-код валюты
     * @return винительный падеж наименования валюты, соответствующий переданному
     * текстовому код валюты по справочнику ОКВ
     */
    @Override
    public String getAccusativeCurrencyName(String isoCode) {
        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.nameV;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении винительного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * Возвращает предложный падеж наименования валюты
     *
     * @param isoCode ISO-код валюты
     * @return предложный падеж наименования валюты, соответствующий переданному
     * текстовому код валюты по справочнику ОКВ
     */
    @Override
    public String getPrepositionalCurrencyName(String isoCode) {
        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currencyInfo == null ? null : currencyInfo.nameP;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении предложного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    /**
     * @param code Код валюты из справочника Валют по ОКВ
     * @return Переданный код, если запись в справочнике Валют по ОКВ обнаружить не удалось.
     * Буквенный ISO-код в обратном случае
     */
    @Override
    public String getAlphabeticCurrencyCode(String code) {
        if (code == null)
            return null;

        try {
            final CurrencyInfo currencyInfo = ibankDao.loadCurrencyInfoByCode(code);
            return (currencyInfo == null) ? code : currencyInfo.iso_code;
        } catch (px e) {
            throw new RuntimeException("Ошибка при определении ISO-кода валюты по ее коду: " + code);
        }
    }

    /**
     * Возвращает наименование класса шифрования, соответствующее переданному идентификатору
     *
     * @param cryptoId Идентификатор класса шифрования
     * @return Наименование класса шифрования
     * @see Crypto#getCryptographyNameById(String) Получение наименования класса библиотеки шифрования
     */
    @Override
    public String getCryptoName(String cryptoId) {
        return Crypto.getCryptographyNameById(cryptoId);
    }

    /**
     * Возвращает OID класса шифрования, соответствующий переданному идентификатору
     *
     * @param cryptoId Идентификатор класса шифрования
     * @return OID класса шифрования
     * @see OIDS#getOID(String) Получение OID класса библиотеки шифрования
     */
    @Override
    public String getCryptoOID(String cryptoId) {
        return OIDS.getOID(cryptoId);
    }

    /**
     * Возвращает период начисления процентов по вкладу, соответствующий переданному коду
     *
     * @param interestPaymentPeriodCode Код периода начисления процентов по вкладу
     * @return Содержательное представление периода начисления процентов по вкладу.
     */
    @Override
    public String getInterestPaymentPeriodDescription(String interestPaymentPeriodCode) {
        return InterestPaymentPeriod.valueOf(Integer.valueOf(interestPaymentPeriodCode)).getDescription();
    }

    /**
     * Возвращает код типа раздела бюджета (раздел расхода / раздел прихода)
     *
     * @param budgetSectionType Текстовый тип раздела бюджета
     * @return Код типа раздела бюджета
     */
    @Override
    public int getBudgetSectionTypeCode(String budgetSectionType) {
        if ("DEBIT".equals(budgetSectionType))
            return 0;
        if ("CREDIT".equals(budgetSectionType))
            return 1;

        throw new RuntimeException("Неизвестный код типа раздела бюджета: " + budgetSectionType);
    }

    /**
     * Считывает курс ЦБ на дату по валюте с заданным ISO-кодом
     *
     * @param isoCode ISO-код валюты, курс которой необходимо прочитать
     * @param date    Дата, на которую требуется считать курс ЦБ
     * @return Обработанная запись о курсе ЦБ, либо <code>null</code>, если курс на заданную дату не найден
     */
    @Override
    public InfCurrencyRate findCurrencyRate(String isoCode, String date) {
        try {
            Date d = DateUtils.parseDate(date);
            Rate rate = ibankDao.loadRate(isoCode, d);
            if (rate == null)
                return null;

            return new InfCurrencyRate(rate.cbr, Integer.toString(rate.nominal));
        } catch (px pe) {
            throw new RuntimeException("Ошибка при получении курса ЦБ", pe);
        }
    }

    /**
     * Возвращает всю информацию из справочника
     *
     * @param refName Наименование справочника
     * @param filter  Значения полей для отбора записей справочника.
     *                При указании нескольких полей связка между ними - "И"
     * @param sortingFields Названия полей, по которым следует сортировать элементы справочника
     *                Если не указаны, в списке сохранится исходный порядок элементов. Порядок сортировки будет соответствовать порядку указаний полей
     * @return Список записей справочника, каждая из которых - Map,
     * содержащий набор пар код поля = значение.
     */
    @Override
    public List<Map<String, String>> getThesaurusContent(String refName, Map<String, String> filter, String[] sortingFields) {
        IVelnovioDao velnovioDao = RefInformator.REF_INFORMATOR.isClientSchema(refName) ? clientDao : ibankDao;
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        for (AbstractRef ref : getTopicList(velnovioDao, refName, filter))
            result.add(RefInformator.REF_INFORMATOR.toContent(true, ref, true));
        if (sortingFields != null) {
            result.sort((c1, c2) -> {
                int result1 = 0;
                for (String f : sortingFields) {
                    if ((result1 = Objects.compare(c1.get(f), c2.get(f), String::compareTo)) != 0)
                        break;
                }
                return result1;
            });
        }
        return result;
    }

    /**
     * Возвращает один топик из справочника
     *
     * @param refName Наименование справочника
     * @param filter  Значения полей для отбора записей справочника.
     *                При указании нескольких полей связка между ними - "И"
     * @return Первая найденная запись справочника, либо пустой Map, если записей нет.
     */
    @Override
    public Map<String, String> getThesaurusTopic(String refName, Map<String, String> filter) {
        IVelnovioDao velnovioDao = RefInformator.REF_INFORMATOR.isClientSchema(refName) ? clientDao : ibankDao;
        List<AbstractRef> topics = getTopicList(velnovioDao, refName, filter);
        if (!topics.isEmpty())
            return RefInformator.REF_INFORMATOR.toContent(true, topics.get(0), true);

        return Collections.emptyMap();
    }

    /**
     * Возвращает информацию по банковскому курсу валют
     *
     * @param clientId Идентификатор контрагента-клиента в системе
     * @param bankId   Идентификатор контрагента-банка в системе
     * @param date     Дата, на которую требуется считать курс
     * @return Список банковских курсов валют, каждый из которых - Map,
     * содержащий набор пар код поля = значение.
     * @throws RuntimeException Ошибка обработки запроса
     */
    @Override
    public List<Map<String, Object>> getBankCurrencyRates(long clientId, long bankId, Date date) {
        try {
            List<BankCrossRateInfo> crosses = new GetBankCrossRatesInfo().loadBankCrossRatesInfo(clientDao, ibankDao, Long.toString(bankId), DateUtils.formatDate(date));
            List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
            for (BankCrossRateInfo cross : crosses)
                result.add(cross.toMap());

            return result;
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получении банковских курсов валют", e);
        }
    }

    private List<AbstractRef> getTopicList(IVelnovioDao velnovioDao, String refName, Map<String, String> filter) {
        try {
            String query = "";
            List<Object> params = new ArrayList<Object>();
            ContentMeta refMeta = RefInformator.REF_INFORMATOR.getRefMeta(refName);
            Long refId = prepareFilter(filter, refMeta);
            // Без фильтра функция отбора не устанавливается
            if (filter != null)
                query = createQuery(filter, refMeta, params);

            List<AbstractRef> refs = velnovioDao.listRef(query, params.toArray(), refId, RefInformator.REF_INFORMATOR.getRefClass(refName));
            return refs;
        } catch (px e) {
            throw new RuntimeException("Ошибка при получении справочника", e);
        }
    }

    /**
     * Извлекает из фильтра значение ключевого поля справочника.
     * Если ключ является полем содержимого, он переносится в фильтр под именем этого поля.
     *
     * @return Идентификатор записи, либо <code>null</code>, если он не задан
     */
    private Long prepareFilter(Map<String, String> filter, ContentMeta refMeta) {
        KeyFieldInfo keyInfo = refMeta.getKeyFieldInfo();
        if (keyInfo != null && filter != null && filter.containsKey(keyInfo.getContentIdName())) {
            String keyId = filter.get(keyInfo.getContentIdName());
            filter.remove(keyInfo.getContentIdName());
            if (keyInfo.isContentField()) {
                filter.put(keyInfo.getContentFieldName(), keyId);
            } else {
                return Long.parseLong(keyId);
            }
        }
        return null;
    }

    /**
     * Формирует функцию отбора по переданным значениям и полям справочника
     *
     * @param filter  Значения полей для отбора записей справочника
     * @param refMeta Словарь полей справочника
     * @param params  Значения отбора, на которые ссылаются параметры {n} функции
     * @return Текст функции отбора, сформированный в результате сравнения ключей фильтра
     * с онлайн-именами полей справочника
     */
    private String createQuery(Map<String, String> filter, ContentMeta refMeta, List<Object> params) {
        StringBuilder query = new StringBuilder();
        for (String key : filter.keySet())
            for (ContentField field : refMeta.getFields())
                if (Objects.equals(field.getOnlineName().toUpperCase(), key.toUpperCase())) {
                    if (query.length() > 0) {
                        query.append(" && ");
                    }
                    String value = filter.get(key);
                    params.add("number".equals(field.getFormater()) ? new BigDecimal(value) : value);
                    query.
                            append(field.getClassField() != null ? field.getClassField().getName() : "[" + field.getId() + "]").
                            append("==").
                            append("{" + (params.size() - 1) + "}");
                    break;
                }

        return query.toString();
    }
}
