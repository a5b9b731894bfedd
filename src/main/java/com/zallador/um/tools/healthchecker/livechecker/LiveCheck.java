package com.zallador.um.tools.healthchecker.livechecker;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.healthchecker.Check;

/**
 * Base interface for health checks that run against a live realm.
 */
public interface LiveCheck extends Check {
	
	/**
	 * Passes a reference to a nRealmNode object so that the check can make use of it.
	 * All checks will have this nRealmNode to use it to get the information about the realm in question.
	 * @param realmNode the realm node
	 */
	public void initialiseRealmNode(nRealmNode realmNode);

}
