/*
 * Classifies a subject's principals by their stored permission records that apply to any resource:
 * no record, records present, or a record whose value equals matchPermissions.allow(0). Each
 * principal is queried separately against the PERMISSION store, and the per-principal results are
 * merged by keeping the one with the highest order, so a single matching principal makes the whole
 * subject MATCHES.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Iterator;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

public final class SingletonPrincipalHelper {
	/**
	 * order ranks the statuses NON_EXIST < EXIST < MATCHES, which is what merge compares.
	 */
	public static enum PRINCIPAL_STATUS {
		NON_EXIST(-1),
		EXIST(0),
		MATCHES(1);
		
		private int order;
		
		private PRINCIPAL_STATUS(int order) {
			this.order = order;
		}
	};
	
	public static PRINCIPAL_STATUS getPrincipalStatus(
			PersistentStoreFactory storeFactory, Subject subject, 
			Permissions matchPermissions) throws IOException, StorageException
	{
		return getPrincipalStatus(storeFactory, subject.getPrincipals(), matchPermissions);
	}

	/**
	 * Null or empty principals yield NON_EXIST. For example, principal results EXIST and MATCHES
	 * merge to MATCHES in either order. Each principal is converted with String.valueOf before
	 * querying.
	 */
	public static PRINCIPAL_STATUS getPrincipalStatus(
			PersistentStoreFactory storeFactory, PrincipalCollection 
			principals, Permissions matchingPermission) throws IOException, StorageException
	{
		PRINCIPAL_STATUS compiledStatus = PRINCIPAL_STATUS.NON_EXIST;
		if (principals != null) {
			Iterator principalIterator = principals.iterator();
			while (principalIterator.hasNext()) {
				PRINCIPAL_STATUS status = getPrincipalStatus(storeFactory, String.valueOf(principalIterator.next()), 
						matchingPermission);
				compiledStatus = merge(compiledStatus, status);
			}
		}
		return compiledStatus;

	}

	/**
	 * Looks only at records with resource type ANY and resource id ANY_RESOURCE_ID for this
	 * principal.
	 */
	public static PRINCIPAL_STATUS getPrincipalStatus(PersistentStoreFactory storeFactory, String principal,
			Permissions matchingPermission) throws IOException, StorageException {
		SearchQuery query = new SearchQuery();
		query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.ANY);
		query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);
		query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
		try (CloseableIterator<Permission> permissions = 
				storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query)) {
			boolean exist = false;
			while (permissions.hasNext()) {
				Permission permission = permissions.next();
				exist = true;
				// Returns on the first record whose value equals allow(0); try-with-resources
				// still closes the stream on that early return.
				if (permission.getValue().equals(matchingPermission.allow(0))) {
					return PRINCIPAL_STATUS.MATCHES;
				}
			}
			if (exist) {
				return PRINCIPAL_STATUS.EXIST;
			} else {
				return PRINCIPAL_STATUS.NON_EXIST;
			}
		}
	}

	/**
	 * Keeps the higher-ranked status, and on a tie returns prev.
	 */
	private static PRINCIPAL_STATUS merge(PRINCIPAL_STATUS prev, PRINCIPAL_STATUS curr) {
		if (prev.order < curr.order) {
			return curr;
		} else {
			return prev;
		}
	}

}
