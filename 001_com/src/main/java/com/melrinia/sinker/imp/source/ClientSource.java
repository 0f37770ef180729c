/*
 * Answers client-level questions for import code from data fetched through one DAO. Most accessors
 * read a ClientInfoData record that getClientInfo loads on first use and keeps in a field, so
 * later calls on the same instance see that snapshot. The client id and named client properties go
 * to the DAO on every call instead. DAO failures are rethrown as ImportCoreException with the
 * original exception as cause.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ClientField;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ClientSource implements IClientSource
{
	private final IVelnovioDao clientDao;

	private ClientInfoData clientInfo;

	public ClientSource(IVelnovioDao clientDao)
	{
		this.clientDao = clientDao;
	}

	@Override
	public boolean isBankCorrespondent()
	{
		// The literal comes first, so a null TYPE gives false instead of a NullPointerException.
		return "5".equals(getClientInfo().getMainProperty("TYPE"));
	}

	@Override
	public ClientField getClientAttribute(ClientFieldKey key)
	{
		final String offlineKey = key.getOfflineKey();
		// A key without a dot names a main property directly. A dotted key such as "A.B" is split
		// so that A selects a nested map in the main info and B selects the entry inside it; only
		// the first two segments are used.
		if (!offlineKey.contains("."))
		{
			return new ClientField(getClientInfo().getMainProperty(offlineKey));
		}
		// получение определённого поля в дополнительном поле клиента
		final String[] split = offlineKey.split("\\.");
		final Map<?, ?> subMap = (Map<?, ?>)getClientInfo().getMainClientInfo().get(split[0]);
		return new ClientField(subMap.get(split[1]));
	}

	@Override
	public String getClientProperty(String propName)
	{
		try
		{
			return clientDao.getClientProperty(propName);
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Ошибка при получении клиентского свойства", ex);
		}
	}

	@Override
	public String getClientName()
	{
		return getClientInfo().getMainProperty("NAME");
	}

	@Override
	public String getClientEngName()
	{
		return getClientInfo().getMainProperty("NAME_LATIN");
	}

	@Override
	public long getClientId()
	{
		try
		{
			return clientDao.getClientIdFromSyncInfo();
		}
		catch (SinkerException e)
		{
			throw new ImportCoreException("Ошибка при получении идентификатора клиента", e);
		}
	}

	@Override
	public Map<Long, String> getAssignedMulticlients()
	{
		// A null multiclient list gives an empty map. Each entry's ID is parsed as the long key
		// and NAME becomes the value. toMap throws IllegalStateException on a duplicate ID, and
		// Long.valueOf throws NumberFormatException on a non-numeric one.
		return Optional.ofNullable(getClientInfo().getMulticlients())
			.orElse(Collections.emptyList())
			.stream()
			.collect(Collectors.toMap(
				x -> Long.valueOf(x.get("ID")),
				x -> x.get("NAME")));
	}

	public ClientInfoData toNativeClient()
	{
		return getClientInfo();
	}

	private ClientInfoData getClientInfo()
	{
		// The load is not synchronized. If it fails, the field stays null and the next call tries
		// again.
		if (clientInfo == null)
		{
			try
			{
				clientInfo = clientDao.loadClientInfoData();
			}
			catch (SinkerException e)
			{
				throw new ImportCoreException("Ошибка при получении информации о клиенте", e);
			}
		}
		return clientInfo;
	}

}
