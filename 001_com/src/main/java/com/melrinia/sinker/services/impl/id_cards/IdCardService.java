/*
 * REST endpoints under /idCards that check an identity document from an IdCardCheckRequest. Each
 * call builds a fresh IdCardServiceHelper around its request, so no state is shared between
 * requests. /check returns nothing and reports a problem by throwing. /validate returns the
 * collected problems as a map.
 */
package com.melrinia.sinker.services.impl.id_cards;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.impl.id_cards.model.IdCardCheckRequest;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.Map;

@Path("/idCards")
public class IdCardService implements IService {

	@POST
	@Path("/check")
	@ServiceMessage(message="Проверка корректности документа, удостоверяющего личность")
	public void checkIdCard(@NotNull(message = "Отсутствует запрос проверки документа, удостоверяющего личность") @Valid IdCardCheckRequest request) throws SinkerException, px {
		// Runs the throwing path: reaching the end of this method means every check passed.
		IdCardServiceHelper helper = new IdCardServiceHelper(request);
		helper.check();
	}

	@POST
	@Path("/validate")
	@ServiceMessage(message="Валидация сведений о ДУЛ")
	public Map<String, String> validateIdCard(@NotNull(message = "Отсутствуют данные для выполнения запроса") @Valid IdCardCheckRequest request) throws SinkerException, px {
		// Returns messages keyed by field name, at most one per field; the map is empty when
		// nothing was reported.
		IdCardServiceHelper helper = new IdCardServiceHelper(request);
		return helper.validateIdCard();
	}

}
