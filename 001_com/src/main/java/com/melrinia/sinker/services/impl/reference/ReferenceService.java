/*
 * Exposes REST endpoints under /refs/{refName} to list, filter, read, create, save and delete
 * entries of a named reference. Read endpoints build a fresh ReferenceServiceHelper on each call
 * from the reference name and the two DAOs injected by context name. Saving and deleting go
 * straight to ReferenceItemSaver and ReferenceItemRemover with only the client DAO. Every method
 * first hands its path parameters to ServiceLogger in the order the {0} and {1} placeholders of
 * its message expect.
 */
package com.melrinia.sinker.services.impl.reference;

import __.px;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.ReferenceItemRemover;
import com.melrinia.sinker.ReferenceItemSaver;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.Map;

@Path("/refs/{refName}")
public class ReferenceService implements IService {

    /**
     * Uses a default ThesaurusRequest whose members are all null, so no field selection, query,
     * paging or sorting is applied.
     */
    @GET
    @ServiceMessage(message = "Получение справочника", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurus(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @PathParam("refName") String refName) throws SinkerException {
        logger.params(refName);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        ThesaurusResponse response = helper.getThesaurus(new ThesaurusRequest());
        // The raw cast lets each String-valued row pass as Map<String, Object>; rows are changed
        // in place, so the returned content has empty strings instead of nulls.
        response.getContent().forEach(map -> OfflineUtils.setNullToEmptyString((Map<String, Object>) (Map) map));
        return response;
    }

    /**
     * Same as the plain list, but the body supplies fields, query, paging, sorting and alias
     * mapping, and the same null-to-empty step follows.
     */
    @POST
    @Path("/filter")
    @ServiceMessage(message = "Получение справочника с использованием фильтра", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurusWithFilter(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @PathParam("refName") String refName,
            ThesaurusRequest request) throws SinkerException {
        logger.params(refName);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        ThesaurusResponse response = helper.getThesaurus(request);
        response.getContent().forEach(map -> OfflineUtils.setNullToEmptyString((Map<String, Object>) (Map) map));
        return response;
    }

    /**
     * Unlike the list endpoints, the single entry map is returned without replacing nulls, and a
     * px propagates unwrapped.
     */
    @GET
    @Path("/{topicId}")
    @ServiceMessage(message = "Получение записи справочника", params = "[справочник={0}, id_записи={1}]")
    public Map<String, String> getTopic(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @PathParam("refName") String refName,
            @PathParam("topicId") String topicId) throws SinkerException, px {
        logger.params(refName, topicId);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        return helper.getTopic(topicId);
    }

    /**
     * Same path as the GET, but the posted map is passed to the helper as field aliases for the
     * lookup.
     */
    @POST
    @Path("/{topicId}")
    @ServiceMessage(message = "Получение записи справочника c использованием алиасов полей", params = "[справочник={0}, id_записи={1}]")
    public Map<String, String> getTopic(@Context("ibank_dao") IVelnovioDao ibankDao,
                                        @Context("client_dao") IVelnovioDao clientDao,
                                        @Context ServiceLogger logger,
                                        @PathParam("refName") String refName,
                                        @PathParam("topicId") String topicId,
                                        Map<String, String> map) throws SinkerException, px {
        logger.params(refName, topicId);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        return helper.getTopic(topicId, map);
    }

    /**
     * The entry id is taken from the request body, not the path, and the id returned by the saver
     * is both logged as {0} of the result template and sent back.
     */
    @POST
    @Path("/")
    @ServiceMessage(message = "Сохранение статьи справочника",
            params = "[справочник={0}, id_записи={1}]",
            result = "[Идентификатор сохраненной статьи={0}]")
    public String saveTopic(@Context("client_dao") IVelnovioDao clientDao,
                            @Context ServiceLogger logger,
                            @PathParam("refName") String refName,
                            SaveReferenceRequest request) throws SinkerException {
        logger.params(refName, request.getTopicId());
        String result = new ReferenceItemSaver().saveTopic(clientDao, refName, request.getTopicId(), request.getContent());
        logger.result(result);
        return result;
    }

    /**
     * Deletion is a POST to /{topicId}/remove and returns nothing; any failure surfaces as
     * SinkerException.
     */
    @POST
    @Path("/{topicId}/remove")
    @ServiceMessage(message = "Удаление статьи справочника", params = "[справочник={0}, id_записи={1}]")
    public void deleteTopic(@Context("client_dao") IVelnovioDao clientDao,
                            @Context ServiceLogger logger,
                            @PathParam("refName") String refName,
                            @PathParam("topicId") String topicId) throws SinkerException {
        logger.params(refName, topicId);
        new ReferenceItemRemover().deleteTopic(clientDao, refName, topicId);
    }

    /**
     * Returns a blank entry built from the reference definition, with undefined values already set
     * to empty strings by the helper; no checked exception is declared.
     */
    @GET
    @Path("/new")
    @ServiceMessage(message = "Получение новой записи справочника", params = "[справочник={0}]")
    public Map<String, String> createTopic(@Context("ibank_dao") IVelnovioDao ibankDao,
                                           @Context("client_dao") IVelnovioDao clientDao,
                                           @Context ServiceLogger logger,
                                           @PathParam("refName") String refName) {
        logger.params(refName);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, ibankDao, clientDao);
        return helper.createTopic();
    }
}
