/*
 * Gathers the realms that share a zone and links them to one another, either as plain realms
 * through session addRealm or as clusters through registerRemoteCluster. listZoneMembers opens a
 * realm node for each known member plus the local one, keeps the nodes whose zone equals the local
 * zone and closes the rest. linkZoneMembers then chooses cluster or realm linking from the first
 * member. Each linking pass first collects every missing ordered pair and then creates the links
 * one at a time, recording each success so that a later failure can roll those links back before
 * exiting with the mapped error code.
 */
package com.zallador.um.tools.utils;

import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Final, with a throwing private constructor, so only its static methods can be used.
 */
public final class ZoneCommon extends ToolUtilsCommonBase {

	// Timeout for waiting until the session of a nRealmNode is non-null;
	// the session can be null while a nRealmNode is being created
	private static final int NON_NULL_SESSION_TIMEOUT = 30000;

	private ZoneCommon() {
		throw new IllegalStateException("Instantiating utility class.");
	}

	/**
	 * A list of nRealmNodes only have their own realms, linking them all together
	 * forms a zone.
	 * 
	 * @param zone the members to link
	 */
	public static void linkZoneMembers(final List<nRealmNode> zone) throws nUMToolMustTerminateException {

		// The first member decides the linking mode, and an empty list fails here with an index
		// exception. Members that do not share that mode are rejected inside the linking methods.
		if (zone.get(0).isClustered()) {
			linkAllClusters(zone);
		} else {
			linkAllRealms(zone);
		}

	}

	public static void closeRealmNodes(final List<nRealmNode> zone) {
		for (nRealmNode r : zone)
			closeRealmNode(r);

	}

	public static void closeRealmNode(final nRealmNode r) {
		if (r != null) {
			// The member list is read before close, and each member's own realm list is then
			// closed recursively.
			final Vector<nRealmNode> members = r.getRealmList();
			r.close();
			closeRealmNodes(members);
		}
	}

	public static List<nRealmNode> listZoneMembers(final nRealmNode this_realm)
			throws nUMToolMustTerminateException, nSessionNotConnectedException {

		// The local node is appended to the vector returned by getRealmList, so a single-node
		// installation still yields itself when its zone matches.
		Vector<nRealmNode> members = this_realm.getRealmList();

		/*
		 * Add ourselves to the vector to handle the case of a one node
		 * installation where we have no members
		 */
		members.add(this_realm);

		final nZone thisZone = this_realm.getZoneManager().getZone();

		List<nRealmNode> matchingMembers = new ArrayList<>();

		for (final nRealmNode ulink : members) {
			try {

				// Waits up to NON_NULL_SESSION_TIMEOUT for a session; a null result is reported as
				// RealmNotReachable.
				nSessionAttributes sa = getRealmSessionAttributes(ulink);

				if (sa == null) {
					UMToolCommon.exit(ErrorCodes.RealmNotReachable);
				}
				// A fresh node is created for each member. The nodes kept in the returned list are
				// left open for the caller to close.
				nRealmNode temp = UMToolCommon.createRealmNode(sa);
				nZone otherZone = temp.getZoneManager().getZone();

				// Members with no zone, or with a different zone, are closed immediately.
				if (otherZone != null && otherZone.equals(thisZone)) {
					matchingMembers.add(temp);
				} else {
					closeRealmNode(temp);
				}

			} catch (nUMToolMustTerminateException ex) {
				// On a termination exception, all gathered members are closed before the error
				// code is passed on.
				closeRealmNodes(members);
				getLogger().severe("Exiting with error code : " + ex.getErrorCode());
				UMToolCommon.exit(ex.getErrorCode());
			}
		}

		return matchingMembers;
	}

	public static String getRealmRName(final nRealmNode node) {
		return node.getSession().getConnectionList();
	}

	public static String getClusterRName(final nClusterNode node) {
		// A cluster is named by the connection list of its master realm.
		return getRealmRName(node.getMaster());
	}

	/**
	 * Keep on trying to get a non-null nSession variable until the timeout
	 * expires.
	 * 
	 * @param node the realm node to read the session from
	 * @return the session attributes, or null if no session was available before the timeout
	 */
	private static nSessionAttributes getRealmSessionAttributes(final nRealmNode node) {
		nSession s = null;

		// The deadline is 30000 ms after the first call, and the session is polled every 100 ms,
		// which gives roughly 300 attempts.
		long timeOut = System.currentTimeMillis() + NON_NULL_SESSION_TIMEOUT;

		// keep on trying to grab the session until timeout expires

		while (System.currentTimeMillis() < timeOut) {

			s = node.getSession();

			if (s != null)
				break;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the thread's interrupt flag, which catching InterruptedException
				// clears.
				Thread.currentThread().interrupt();
			}
		}

		/*
		 * The nSession may still be null after the timeout
		 */
		return s != null ? s.getAttributes() : null;

	}

	private static void linkAllClusters(final List<nRealmNode> zone) throws nUMToolMustTerminateException {
		// Collects ordered (cluster, other) pairs, so A→B and B→A are checked and registered
		// separately.
		List<Entry<nRealmNode, nRealmNode>> clusters2Link2 = new ArrayList<>();
		for (final nRealmNode cluster : zone) {
			// Any non-clustered member closes the whole zone and exits with
			// IncompatibleZoneMembers.
			if (!cluster.isClustered()) {
				closeRealmNodes(zone);
				int err = ErrorCodes.IncompatibleZoneMembers;
				getLogger().severe(ErrorCodes.getDescription(err));
				UMToolCommon.exit(err);
			}

			for (final nRealmNode other : zone) {
				// Compares cluster objects by reference, which skips a node paired with its own
				// cluster.
				if (cluster.getCluster() == other.getCluster()) {
					continue;
				}

				try {
					// Only pairs that the source cluster does not already know as remote clusters
					// are queued for registration.
					if (!cluster.getCluster().getKnownRemoteClusters().contains(other.getCluster()))
						clusters2Link2.add(new AbstractMap.SimpleEntry<>(cluster, other));

				} catch (nRealmUnreachableException e) {
					closeRealmNodes(zone);
					int ret = ErrorCodes.getErrorType(e);
					getLogger().severe(ErrorCodes.getDescription(ret));
					System.exit(ret);
				}

			}

		}

		List<Entry<nRealmNode, nRealmNode>> successCluster2Link = new ArrayList<>();
		for (Entry<nRealmNode, nRealmNode> entry : clusters2Link2) {
			try {
				entry.getKey().getCluster().registerRemoteCluster(entry.getValue().getCluster());
				successCluster2Link.add(entry);
			} catch (Exception ex) {
				// Only the registrations made earlier in this pass are deregistered; pairs that
				// were already linked before the pass are never touched.
				rollbackAddedClusterLinks(successCluster2Link);
				int ret = ErrorCodes.getErrorType(ex);
				getLogger().severe(ErrorCodes.getDescription(ret));
				System.exit(ret);
			}
		}

	}

	/**
	 * A realm counts as already linked when some node in its realm list has the same name as the
	 * other realm.
	 */
	private static boolean checkLinked(final nRealmNode realm, final nRealmNode other) {

		for (nRealmNode node : realm.getRealmList())
			if (node.getName().equals(other.getName()))
				return true;
		return false;

	}

	private static void rollbackAddedRealmLinks(List<Entry<nRealmNode, nRealmNode>> addedLinks) {
		for (Entry<nRealmNode, nRealmNode> entry : addedLinks) {
			try {
				// Each recorded pair is unlinked with deleteRealm, and a failure part way through
				// exits at once, leaving the remaining pairs as they are.
				entry.getKey().getSession().deleteRealm(entry.getValue().getRealm());
			} catch (Exception ex) {
				int ret = ErrorCodes.getErrorType(ex);
				getLogger().severe(ErrorCodes.getDescription(ret));
				System.exit(ret);
			}
		}
	}

	private static void rollbackAddedClusterLinks(List<Entry<nRealmNode, nRealmNode>> addedLinks) {
		for (Entry<nRealmNode, nRealmNode> entry : addedLinks) {
			try {
				entry.getKey().getCluster().deregisterRemoteCluster(entry.getValue().getCluster());
			} catch (Exception ex) {
				int ret = ErrorCodes.getErrorType(ex);
				getLogger().severe(ErrorCodes.getDescription(ret));
				System.exit(ret);
			}
		}
	}

	private static void linkAllRealms(final List<nRealmNode> zone) {
		List<Entry<nRealmNode, nRealmNode>> realms2Link = new ArrayList<>();
		for (final nRealmNode realm : zone) {

			// All members must be non-clustered realms

			if (realm.isClustered()) {
				// Clustered members are rejected with IncompatibleZoneMembers.
				int err = ErrorCodes.IncompatibleZoneMembers;
				getLogger().severe(ErrorCodes.getDescription(err));
				System.exit(err);
			}

			for (final nRealmNode other : zone) {
				// Compares by identity, so a realm is never paired with itself.
				if (realm == other) {
					continue;
				}
				if (!checkLinked(realm, other)) {
					realms2Link.add(new AbstractMap.SimpleEntry<>(realm, other));
				}
			}

		}

		List<Entry<nRealmNode, nRealmNode>> successLinks = new ArrayList<>();

		for (Entry<nRealmNode, nRealmNode> entry : realms2Link) {
			try {
				// nRealmAlreadyBoundException is treated as an existing link and is not recorded,
				// so a rollback never deletes that link.
				entry.getKey().getSession().addRealm(entry.getValue().getRealm());
				successLinks.add(entry);
			} catch (nRealmAlreadyBoundException ex) {
				// already linked, so ignore
			} catch (Exception ex) {
				rollbackAddedRealmLinks(successLinks);
				int ret = ErrorCodes.getErrorType(ex);
				getLogger().severe(ErrorCodes.getDescription(ret));
				System.exit(ret);
			}

		}

	}

}
