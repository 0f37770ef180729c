/*
 * Checks whether a login may load documents by testing the client permission for that login
 * against the LOAD mask.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.source.IPermissionsSource;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.PermissionUtils;

public class PermissionsSource implements IPermissionsSource
{
	private final IVelnovioDao clientDao;

	public PermissionsSource(IVelnovioDao clientDao)
	{
		this.clientDao = clientDao;
	}

	@Override
	public boolean hasLoadDocRights(String loginName)
	{
		try
		{
			// A DaoException falls through to return false, so a failed lookup reports the same as
			// a missing right.
			return PermissionUtils.hasRight(clientDao.getClientPermission(loginName), PermissionUtils.PermissionMaskLiteral.LOAD);
		}
		catch (DaoException e)
		{
		}
		return false;
	}
}
