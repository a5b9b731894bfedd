package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmPermissionSet;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Implements the {@link DumpACLParser} interface by dumping the ACL information in pure XML.
 */
class DumpACLParserXML implements DumpACLParser
{
	/** Internal Nirvana object that represents the Realm */
	private NirvanaRealm realm;
	
	/** JAXB object factory that creates objects that can be JAXB marshalled */
	private ObjectFactory objFactory = new ObjectFactory();
	
	/** String to pass to JAXB to create a context */
	private static final String jaxContext = "com.zalvavio.nirvana.nAdminAPI.xml";

	/**
	 * Constructor, sets up the internal Realm XML object ready for adding Channels/Queues.
	 * First, all the Realm information is read from the node and internal XML objects are created.
	 */
	DumpACLParserXML(nRealmNode rnode) throws Exception
	{
		//set up realm object and its essential details
		this.realm = objFactory.createNirvanaRealm();
		this.realm.setComment("Realm configuration from " + rnode.getSession().getAttributes().getConnectionDetail(0));
		this.realm.setName(rnode.getName());
		
		//set the created date/time as current
		GregorianCalendar gc = new GregorianCalendar();
		XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
		this.realm.setExportDate(cal);
		
		//set up all the elements of the realm-wide permissions set for the realm
		RealmPermissionSet rps = objFactory.createRealmPermissionSet();
		List<RealmACLEntry> aclentries = rps.getRealmACLEntry();
		List<RealmGroupACLEntry> gaclentries = rps.getRealmGroupACLEntry();
		Enumeration aclEnum = rnode.getACLs().getEntries();
		while(aclEnum.hasMoreElements())
		{
			nRealmACLEntry entry = (nRealmACLEntry) aclEnum.nextElement();
			if(entry.isGroup()==true)
			{
				gaclentries.add(newRealmGroupACLEntry(entry));
			}
			else
			{
				aclentries.add(newRealmACLEntry(entry));
			} 
		}	
		this.realm.setRealmPermissionSet(rps);
	}

	public void addChannel(nLeafNode aChannel, nACL acl) throws nBaseClientException,
			nBaseAdminException
	{
		ChannelSet cs;
		//check the channel set exists, if not create it, if yes, get it
		if(this.realm.getChannelSet() == null)
		{
			cs = objFactory.createChannelSet();
			this.realm.setChannelSet(cs);
		}
		else
		{
			//we know it exists from above if branch
			cs = this.realm.getChannelSet();
		}
		
		//work with a specific channel, rather than the set
		List<ChannelEntry> list = cs.getChannelEntry();
		ChannelEntry currentChannel = objFactory.createChannelEntry();
		currentChannel.setChannelAttributesEntry(newChannelAttributes(aChannel));
		
		//set up all the elements of the channel-wide permissions set for the channel
		ChannelPermissionSet cps = objFactory.createChannelPermissionSet();
		
		List<ChannelACLEntry> aclentries = cps.getChannelACLEntry();
		List<ChannelGroupACLEntry> gaclentries = cps.getChannelGroupACLEntry();
		
		Enumeration aclEnum = aChannel.getACLs().getEntries();
		while(aclEnum.hasMoreElements())
		{
			nChannelACLEntry entry = (nChannelACLEntry) aclEnum.nextElement();
			if(entry.isGroup()==true)
			{
				ChannelGroupACLEntry gace = objFactory.createChannelGroupACLEntry();
				gace.setGroupname(entry.getName());
				gace.setListACLEntries(entry.canList());
				gace.setModifyACLEntries(entry.canModify());
				gace.setFullControl(entry.hasFullPrivileges());
				gace.setGetLastEID(entry.canGetLastEID());
				gace.setPublish(entry.canWrite());
				gace.setSubscribe(entry.canRead());
				gace.setPurgeEvents(entry.canPurge());
				gace.setUseNamedSubcription(entry.canUseNamedSubscription());
				gaclentries.add(gace);
			}
			else
			{
				ChannelACLEntry acle = objFactory.createChannelACLEntry();
				acle.setHost(entry.getHost());
				acle.setName(entry.getName());
				acle.setListACLEntries(entry.canList());
				acle.setModifyACLEntries(entry.canModify());
				acle.setFullControl(entry.hasFullPrivileges());
				acle.setGetLastEID(entry.canGetLastEID());
				acle.setPublish(entry.canWrite());
				acle.setSubscribe(entry.canRead());
				acle.setPurgeEvents(entry.canPurge());
				acle.setUseNamedSubcription(entry.canUseNamedSubscription());
				aclentries.add(acle);
			} 
		}
		currentChannel.setChannelPermissionSet(cps);
		
		//add it to the list of channels in the realm
		list.add(currentChannel);
	}
	
	public void addQueue(nLeafNode aQueue, nACL acl) throws nBaseClientException,
			nBaseAdminException
	{
		QueueSet qs;
		//check whether the queue set exists yet
		if(this.realm.getQueueSet() == null)
		{
			qs = objFactory.createQueueSet();
			this.realm.setQueueSet(qs);
		}
		else
		{
			qs = this.realm.getQueueSet();
		}
		
		//work with an individual queue 
		List<QueueEntry> list = qs.getQueueEntry();
		QueueEntry currentQueue = objFactory.createQueueEntry();
		currentQueue.setChannelAttributesEntry(newChannelAttributes(aQueue));
		
		//set up all the elements of the queue-wide permissions set for the queue
		QueuePermissionSet qps = objFactory.createQueuePermissionSet();
		
		List<QueueACLEntry> aclentries = qps.getQueueACLEntry();
		List<QueueGroupACLEntry> gaclentries = qps.getQueueGroupACLEntry();
		
		Enumeration aclEnum = aQueue.getACLs().getEntries();
		while(aclEnum.hasMoreElements())
		{
			nChannelACLEntry entry = (nChannelACLEntry) aclEnum.nextElement();
			if(entry.isGroup()==true)
			{
				QueueGroupACLEntry qgace = objFactory.createQueueGroupACLEntry();
				qgace.setGroupname(entry.getName());
				qgace.setListACLEntries(entry.canList());
				qgace.setModifyACLEntries(entry.canModify());
				qgace.setFullControl(entry.hasFullPrivileges());
				qgace.setPeek(entry.canRead());
				qgace.setPop(entry.canPop());
				qgace.setPush(entry.canWrite());
				qgace.setPurge(entry.canPurge());
				gaclentries.add(qgace);
			}
			else
			{
				QueueACLEntry qace = objFactory.createQueueACLEntry();
				qace.setHost(entry.getHost());
				qace.setName(entry.getName());
				qace.setListACLEntries(entry.canList());
				qace.setModifyACLEntries(entry.canModify());
				qace.setFullControl(entry.hasFullPrivileges());
				qace.setPeek(entry.canRead());
				qace.setPop(entry.canPop());
				qace.setPush(entry.canWrite());
				qace.setPurge(entry.canPurge());
				aclentries.add(qace);
			} 
		}
		currentQueue.setQueuePermissionSet(qps);
		
		//add it to the list of queues in the realm
		list.add(currentQueue);
	}
	
	public String getOutput() throws JAXBException
	{
		//set up marshalling
		final JAXBContext jCtx = JAXBContext.newInstance(DumpACLParserXML.jaxContext);
        final StringWriter sw = new StringWriter();         
        final Marshaller marshaller = jCtx.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        //marshal the realm object to XML text and return the result
        marshaller.marshal(realm, sw);
		return sw.toString();
	}
	
	/**
	 * Helper method to convert an internal realm ACL entry for a group to an XML object
	 * @param entry Internal realm ACL entry that is for a group
	 * @return An XML element describing the group's permissions
	 */
	private RealmGroupACLEntry newRealmGroupACLEntry(nRealmACLEntry entry)
	{
		RealmGroupACLEntry rgace = objFactory.createRealmGroupACLEntry();
		rgace.setGroupname(entry.getName());
		rgace.setConnectToRealm(entry.canAccessTheRealm());
		rgace.setChangeRealmConfig(entry.canConfigureRealm());
		rgace.setAddremoveChannels(entry.canManageChannels());
		rgace.setAddremoveJoins(entry.canManageJoins());
		rgace.setOverrideConnectionCount(entry.canOverrideConnectionCount());
		rgace.setAddremoveRealms(entry.canManageRealm());
		rgace.setFullControl(entry.hasFullPrivileges());
		rgace.setListACLEntries(entry.canList());
		rgace.setModifyACLEntries(entry.canModify());
		rgace.setUseAdminAPI(entry.canUseAdminAPI());
		return rgace;
	}

	/**
	 * Helper method to convert an internal realm ACL entry for an individual to an XML object
	 * @param entry Internal realm ACL entry that is for an individual
	 * @return An XML element describing the individual's permissions
	 */
	private RealmACLEntry newRealmACLEntry(nRealmACLEntry entry)
	{
		RealmACLEntry race = objFactory.createRealmACLEntry();
		race.setName(entry.getName());
		race.setHost(entry.getHost());
		race.setConnectToRealm(entry.canAccessTheRealm());
		race.setChangeRealmConfig(entry.canConfigureRealm());
		race.setAddremoveChannels(entry.canManageChannels());
		race.setAddremoveJoins(entry.canManageJoins());
		race.setOverrideConnectionCount(entry.canOverrideConnectionCount());
		race.setAddremoveRealms(entry.canManageRealm());
		race.setFullControl(entry.hasFullPrivileges());
		race.setListACLEntries(entry.canList());
		race.setModifyACLEntries(entry.canModify());
		race.setUseAdminAPI(entry.canUseAdminAPI());
		return race;
	}

	/**
	 * Helper method to convert an internal Channel/Queue attributes to an XML object
	 * @param entry Internal Channel or Queue node
	 * @return An XML element describing the Channel or Queue's attributes
	 */
	private ChannelAttributesEntry newChannelAttributes(nLeafNode entry) throws nBaseClientException
	{
		ChannelAttributesEntry cae = objFactory.createChannelAttributesEntry();
		nChannelAttributes attrs = entry.getAttributes();
		cae.setName(attrs.getName());
		cae.setTTL(attrs.getTTL());
		cae.setCapacity(attrs.getMaxEvents());
		
		cae.setEID(entry.getLastEID());
		
		//map the numeric channel type to its XML name
		switch(attrs.getType())
		{
			case 1:
				cae.setType("RELIABLE_TYPE");
				break;
			case 2:
				cae.setType("PERSISTENT_TYPE");
				break;
			case 3:
				cae.setType("MIXED_TYPE");
				break;
			case 4:
				cae.setType("SIMPLE_TYPE");
				break;
			default:
				throw new nIllegalChannelMode();
		}
		
		return cae;
	}
}
