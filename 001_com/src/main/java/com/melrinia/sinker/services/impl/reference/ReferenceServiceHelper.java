package com.melrinia.sinker.services.impl.reference;

import __.px;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.ReferenceContentsLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;

import java.util.Map;

/**
 * Вспомогательный класс для обеспечения работы сервиса.
 * Реализует работу и вызов соответствующих методов.
 */
public class ReferenceServiceHelper {

    /**
     * Имя справочника.
     */
    private final String refName;

    /**
     * Ссылка на контекст подключения к Velnovio.
     */
    private final IVelnovioDao iBankDao;

    /**
     * Контекст Velnovio для справочников.
     */
    private final IVelnovioDao clientDao;

    /**
     * The helper keeps only these three values, so it can be created per request without further
     * setup.
     */
    public ReferenceServiceHelper(String refName, IVelnovioDao iBankDao, IVelnovioDao clientDao) {
        this.refName = refName;
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
    }

    /**
     * Возвращает значения полей статьи справочника указанного справочника.
     *
     * @param topicId идентификатор статьи, значения которой необходимо получить.
     * @return карта наименований полей справочника и их значений.
     * @throws SinkerException в случае каких-либо ошибок.
     */
    Map<String, String> getTopic(String topicId) throws SinkerException, px {
        // Both DAOs are passed on, and the loader decides which one serves the record.
        return new ReferenceContentsLoader().loadTopic(iBankDao, clientDao, refName, topicId);
    }

    /**
     * Возвращает значения полей статьи справочника указанного справочника, используя алиасы полей.
     *
     * @param topicId идентификатор статьи, значения которой необходимо получить.
     * @return карта наименований полей справочника и их значений.
     * @throws SinkerException в случае каких-либо ошибок.
     */
    Map<String, String> getTopic(String topicId, Map<String, String> map) throws SinkerException, px {
        // Same lookup as the single-argument form, with map forwarded as field aliases.
        return new ReferenceContentsLoader().loadTopic(iBankDao, clientDao, refName, topicId, map);
    }

    /**
     * Возвращает заголовки полей и содержимое статей справочника, удовлетворяющего
     * критериям определяемым параметрами запроса.
     *
     * @param request параметры запроса: поля, критерий поиска, номер страницы,
     *                количество записей в странице и поля сортировки.
     * @return заголовки полей справочника и данные, удовлетворяющие условиям отбора,
     * задаваемым критериями запроса.
     * @throws SinkerException в случае каких-либо ошибок.
     */
    public ThesaurusResponse getThesaurus(ThesaurusRequest request) throws SinkerException {
        return new ReferenceContentsLoader().loadListResponseThesaurus(iBankDao, clientDao,
                refName, request);
    }

    /**
     * Возвращает значения всех полей новой статьи указанного справочника.
     *
     * @return карта наименований полей справочника и их значений.
     * Неопределенные значения полей заменяются пустой строкой.
     */
    Map<String, String> createTopic() {
        // The blank record is built from the reference definition alone. No DAO is touched.
        AbstractRef ref = RefInformator.REF_INFORMATOR.createRef(refName);

        // The boolean flags are fixed, so every new record is produced with the same settings.
        Content content = RefInformator.REF_INFORMATOR.toContent(true, ref, true);
        // Content is returned as Map<String, String>; the raw cast only satisfies the helper's
        // parameter type.
        OfflineUtils.setNullToEmptyString((Map) content);
        return content;
    }
}
