package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEmptyEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;

/**
 * This creates a class for offline audit logging.
 *
 */
public class AuditLoggingOfflineTools
{
	static final String AUDIT_CHANNEL_NAME = "/RealmSpecific/NirvanaAudit";

	public AuditLoggingOfflineTools( String rootDirectory )
	{
		// We need to set the audit event factory
		nAuditEventFactory auditEventFactory = new nAuditEventFactory();

		// We create our event manager
		fPersistantEventManager auditFileMgr = new fPersistantEventManager(rootDirectory, auditEventFactory);

		// Now set fAudit to log to Nirvana Audit
		fAudit.setOut(auditFileMgr, auditEventFactory, 78, rootDirectory);
	}

	/**
	 * This method will log an entry to the audit log.
	 * 
	 * @param thisCategory is the category to be assigned to the message.
	 * @param aData is the data message to be entered into the audit log.
	 * @param thisSeverity is the severity to be assigned to the message.
	 * @param thisType is the audit message type.
	 */
	public void log( String thisCategory, String aData, int thisSeverity, int thisType )
	{
		// This method call should be used to log to the Audit Log.
		fAudit.log.audit(thisCategory, aData, thisSeverity, thisType);
	}

	/**
	 * nAuditEventFactory extends the nEventFactory and overrides a couple methods.
	 *
	 */
	public static class nAuditEventFactory extends nEventFactory
	{
		public nAuditEventFactory()
		{
			super(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE);
		}

		/**
		 * This method implements the getObject method by returning an instance of nAuditEvent for audit event IDs.
		 * 
		 * @param id is the event ID.
		 * @return nEvent is an instance of unmarshaled event.
		 */
		@Override
		protected nEvent getObject( int id )
		{
			if (id == 78)
				return new nAuditEvent();
			return new nEmptyEvent(id);
		}

		/**
		 * This method implements the getName method in order to give more meaningful names for events.
		 * 
		 * @param id is the event ID.
		 * @return String is the name of the object being unmarshalled.
		 */
		@Override
		public String getName(int id)
		{
			if (id == 78)
				return "Audit Event";
			return null;
		}
	}

}
