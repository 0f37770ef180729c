/*
 * Exposes REST operations on a named reference book under /refs/{refName}: reading it whole or
 * through a filter, reading one record, getting a blank record, saving and deleting. Reads build a
 * fresh ReferenceServiceHelper per call from the reference name and both DAOs, while save and
 * delete go straight to ReferenceItemSaver and ReferenceItemRemover with only the client DAO. Each
 * method first passes its path values to the ServiceLogger, matching the {0} and {1} placeholders
 * of its ServiceMessage params, and saveTopic also logs the returned identifier as the result.
 * Both list endpoints turn null values in the returned rows into empty strings.
 */
package com.melrinia.sinker.services.impl.reference;

import __.Ff;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.ReferenceItemRemover;
import com.melrinia.sinker.ReferenceItemSaver;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.DELETE;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.Map;

@Path(value = "/refs/{refName}")
public class ReferenceService implements IService {

    /**
     * Plain GET passes an empty ThesaurusRequest, so fields, query, paging and sorting are all
     * null and the helper receives no filter.
     */
    @GET
    @ServiceMessage(message = "Получение справочника", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurus(@Context("ibank_dao") IVelnovioDao ibankDao,
                                      @Context("client_dao") IVelnovioDao clientDao,
                                      @Context ServiceLogger logger, @PathParam("refName") String refName)
                                        throws SinkerException {
        logger.params(refName);
        ReferenceServiceHelper service = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        ThesaurusResponse response = service.getThesaurus(new ThesaurusRequest());
        // forEach discards any return value, so the null-to-empty conversion works by changing
        // each row map of the response before it is returned.
        response.getContent().forEach(OfflineUtils::setNullToEmptyString);
        return response;
    }

    /**
     * Same flow as getThesaurus, but the request body supplies fields, filter, paging and sorting.
     */
    @POST
    @Path("/filter")
    @ServiceMessage(message = "Получение справочника с использованием фильтра", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurusWithFilter(@Context("ibank_dao") IVelnovioDao ibankDao,
                                                    @Context("client_dao") IVelnovioDao clientDao,
                                                    @Context ServiceLogger logger, @PathParam("refName") String refName,
                                                    ThesaurusRequest request)
            throws SinkerException {
        logger.params(refName);
        ReferenceServiceHelper service = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        ThesaurusResponse response = service.getThesaurus(request);
        response.getContent().forEach(OfflineUtils::setNullToEmptyString);
        return response;
    }

    /**
     * Declares Ff as well as SinkerException, so helper failures of that type reach the caller
     * unwrapped.
     */
    @GET
    @Path("/{topicId}")
    @ServiceMessage(message = "Получение записи справочника", params = "[справочник={0}, id_записи={1}]")
    public Map<String, String> getTopic(@Context("ibank_dao") IVelnovioDao ibankDao, @Context("client_dao") IVelnovioDao clientDao,
                                       @Context ServiceLogger logger,
                                       @PathParam("refName") String refName, @PathParam("topicId") String topicId)
            throws SinkerException, Ff {
        logger.params(refName, topicId);
        ReferenceServiceHelper service = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        return service.getTopic(topicId);
    }

    /**
     * Posting to the reference root saves a record: the topic id and content come from the body,
     * and the identifier the saver returns is logged as the result and sent back.
     */
    @POST
    @Path("/")
    @ServiceMessage(message = "Сохранение статьи справочника",
            params = "[справочник={0}, id_записи={1}]",
            result = "[Идентификатор сохраненной статьи={0}]")
    public String saveTopic(@Context("client_dao") IVelnovioDao clientDao,
                          @Context ServiceLogger logger, @PathParam("refName") String refName,
                          SaveReferenceRequest request) throws SinkerException {
        logger.params(refName, request.getTopicId());
        String savedTopicId = new ReferenceItemSaver().saveTopic(clientDao, refName,
                request.getTopicId(), request.getContent());
        logger.result(savedTopicId);
        return savedTopicId;
    }

    @DELETE
    @Path("/{topicId}")
    @ServiceMessage(message = "Удаление статьи справочника", params = "[справочник={0}, id_записи={1}]")
    public void deleteTopic(@Context("client_dao") IVelnovioDao clientDao,
                            @Context ServiceLogger logger, @PathParam("refName") String refName,
                            @PathParam("topicId") String topicId) throws SinkerException {
        logger.params(refName, topicId);
        // Deletion uses only the client DAO and the topic id; refName is logged but not passed to
        // the remover.
        new ReferenceItemRemover().deleteTopic(clientDao, topicId);
    }

    /**
     * Returns the helper's blank record map for this reference and declares no checked exceptions.
     */
    @GET
    @Path("/new")
    @ServiceMessage(message = "Получение новой записи справочника", params = "[справочник={0}]")
    public Map<String, String> createTopic(@Context("ibank_dao") IVelnovioDao ibankDao, @Context("client_dao") IVelnovioDao clientDao,
                                       @Context ServiceLogger logger, @PathParam("refName") String refName) {
        logger.params(refName);
        ReferenceServiceHelper service = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        return service.createTopic();
    }

}
