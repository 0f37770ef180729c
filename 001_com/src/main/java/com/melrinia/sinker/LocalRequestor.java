/*
 * Executes page requests in-process through one shared Handler that is created on first use.
 * Before dispatch, the request parameters receive the main DAO, a client DAO when a client
 * database is connected, and the requestor itself. These entries are removed afterwards, whatever
 * the outcome. SinkerExceptions pass through unchanged; any other exception is logged and wrapped
 * as error code 4.
 */
package com.melrinia.sinker;

import __.pw;

import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Выполняет запросы страницы локально, обработчиками {@link Handler} по ключу uid. В параметры
 * запроса на время выполнения кладутся DAO основной БД ("$ibank_dao"), подключенной БД клиента
 * ("$client_dao", если она подключена) и сам исполнитель ("$local_requestor").
 * Ключ GET_CLIENTS (список баз клиентов) выполняется здесь же.
 */
public class LocalRequestor {

	public static final String GET_CLIENTS = "GET_CLIENTS";

	/**
	 * Shared by all instances; it is reached only through the synchronized getHandler, so
	 * concurrent first calls create one Handler.
	 */
	private static Handler handler;

	private static synchronized Handler getHandler() throws SinkerException {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	public Response doLocalRequest(Request request) throws SinkerException {
		if (GET_CLIENTS.equals(request.uid)) {
			// Answered before any DAO is placed, so listing client bases works even without a
			// connected client database.
			return new Response(request.uid, Handler.getClients(), "list");
		}
		if (request.param == null) {
			request.param = new RequestParam();
		}
		pw clientDb = Handler.getClientDatabase();
		if (clientDb != null) {
			// A new DAO is created for every request over the client database connected at that
			// moment.
			request.param.put("$client_dao", DaoFactory.createDao(IVelnovioDao.class, clientDb));
		}
		request.param.put("$ibank_dao", Handler.getIbankDao());
		request.param.put("$local_requestor", this);
		try {
			return getHandler().doRequest(request);
		} catch (SinkerException e) {
			throw e;
		} catch (Exception e) {
			Handler.writeLog("При выполнении запроса " + request.uid, e);
			// Uses toString when the exception has no message, for example a NullPointerException
			// without text.
			throw new SinkerException(4, e.getMessage() != null ? e.getMessage() : e.toString(), e);
		} finally {
			request.param.remove("$client_dao");
			request.param.remove("$ibank_dao");
			request.param.remove("$local_requestor");
		}
	}
}
