/*
 * Adds the EndpointSettings schema with one record and switches the stored common profile to an
 * HTTPS endpoint built from its existing transport settings. doWork creates the schema and record
 * and reads the profile as nested maps through getProfile. It then edits the transport section,
 * writes it back with saveProfile, and only after that adds the host to the new record.
 */
package com.melrinia.sinker.update.exec;

import __.Database;
import __.DatabaseException;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.core.EndpointSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.util.Map;

public class CreateEndpointNetworkSettingsAction implements IAction {

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		log.write("Создание схемы и объекта EndpointSettings");

		Database database = DatabaseManager.getDatabase("iBank.odb");
		try {
			database.open();
			IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);

			// All of this runs only when the schema is absent (a failed run leaves none). If it
			// already exists, the step reports AR_OK and leaves the profile untouched.
			if (!dao.existsSchema(EndpointSettings.class)) {
				log.write("Создание схемы EndpointSettings");
				dao.createSchema(EndpointSettings.class);

				log.write("Создание объекта EndpointSettings");
				EndpointSettings endpointSettings = new EndpointSettings();
				dao.insertOrm(endpointSettings);

				String hostName = null;
				try {
					// The profile is walked as common_profile, then transport; a missing or
					// non-map level fails here and lands in the catch below.
					Map<String, Object> profileMap = getProfile(dao);
					@SuppressWarnings("unchecked")
					Map<String, Object> commonProfileMap = (Map<String, Object>) profileMap.get("common_profile");
					@SuppressWarnings("unchecked")
					Map<String, Object> transportMap = (Map<String, Object>) commonProfileMap.get("transport");
					hostName = String.valueOf(transportMap.get("HOST"));
					transportMap.put("USE_HTTPS_ENDPOINT", "true");
					transportMap.put("HTTPS_HOST", hostName);
					// The HTTPS port copies PORT as text, for example 8443 becomes "8443", and
					// falls back to "443" when PORT has no value.
					transportMap.put("HTTPS_PORT",
							transportMap.get("PORT") == null ? "443" : String.valueOf(transportMap.get("PORT")));

					saveProfile(dao, profileMap);
					
				} catch (Exception e) {
					// The schema and its empty record go, so that the next run does the step again.
					dao.deleteSchema(EndpointSettings.class);
					return new ActionResult("Не удалось обновить настройки подключения СП", e);
				}
				// Reached only after the profile was saved, so the record gets a host only when
				// the profile was switched as well.
				endpointSettings.appendHost(hostName);
				dao.updateOrm(endpointSettings);
			}
			return new ActionResult(ActionResultState.AR_OK, "Создание схемы и объекта EndpointSettings успешно завершено");

		} finally {
			database.close();
		}
	}

	/**
	 * Parses the content of the profile returned by loadExistsCommonProfile into a raw map whose
	 * nested levels the caller casts.
	 */
	public Map<String, Object> getProfile(IVelnovioDao dao) throws Exception {
		Profile commonProfile = dao.loadExistsCommonProfile();
		return OfflineUtils.parseObject(commonProfile.getContent(), Map.class);
	}

	/**
	 * Updates the Profile loaded from the database in place, or inserts a new one named $PROFILE
	 * when none is stored; either way the whole map is written as JSON.
	 */
	private void saveProfile(IVelnovioDao dao, Map profileMap) throws DatabaseException {
		Profile profile = dao.load(Profile.class);

		String profileJson = OfflineUtils.formatToJson(profileMap);
		if (profile == null) {
			profile = new Profile();
			profile.setName("$PROFILE");
			profile.setContent(profileJson);
			dao.insertOrm(profile);

		} else {
			profile.setContent(profileJson);
			dao.updateOrm(profile);
		}
	}
}
