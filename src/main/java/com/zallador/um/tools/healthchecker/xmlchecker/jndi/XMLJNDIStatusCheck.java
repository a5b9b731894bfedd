/*
 * Checks the JNDI bindings held in exported realm XML against the realm's stores and against each
 * other. call() reads each realm's events on the naming context channel into property maps, held
 * in jndiProps by realm name. It then compares aliases across realms, checks connection factory
 * addresses, and checks per realm in both directions between stores and bindings. Each check
 * returns lines tagged ERROR or WARN, which are joined under the header. initialiseRealmNodes must
 * be called before call(), since call() iterates the array it stores.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.jndi;

import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Event;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventPropSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueSet;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.jndi.JNDIStatusCheck;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class which checks the JNDI lookups contained in the realm
 * ensures that no errors in configuration have been made for connection
 * factories. 
 * @see XMLCheck
 * @see ExecutionMode
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class XMLJNDIStatusCheck implements XMLCheck{

	// Name of the channel whose events hold the JNDI bindings; this channel is itself skipped when
	// checking that stores have bindings.
	private static final String DEFAULT_CONTEXT = "/naming/defaultContext"; 
	// Prefixed to a normalised binding address so that a store name written with a leading slash
	// still matches.
	private static final String BACKSLASH = "/"; 

	private NirvanaRealm[] realmNodes;
	// Bindings per realm name, filled by call(); a realm with no channel set gets no key, one
	// whose channels lack the naming context gets an empty list, and realms sharing a name keep
	// only the last one's list.
	private Map<String, List<nEventProperties>> jndiProps;
	// Written as the first report line and also returned by getCheckHeaderMsg.
	final static String CHECK_HEADER_MSG = "XML JNDI PROPERTIES CHECK" ;

	public XMLJNDIStatusCheck(){

		jndiProps = new HashMap<String, List<nEventProperties>>();  
	}

	@Override
	public String getCheckName() {
		return "JNDIStatusCheck"; 
	}

	@Override
	public String getCheckDescription() {
		return "Check JNDI status for stores on all the XML nodes.";
	}

	// Must be called before call(); the array is kept by reference, not copied.
	@Override
	public void initialiseRealmNodes(final NirvanaRealm[] realmNodes) {
		this.realmNodes = realmNodes;
	}

	// Returns null when the report holds none of the tags WARN, ERROR or INFO, so a run with no
	// findings yields no Result.
	@Override
	public Result call() {
		final StringBuilder stringbuilder = new StringBuilder(); 
		stringbuilder.append(CHECK_HEADER_MSG + "\n"); 
		// A realm without a channel set cannot hold the naming context channel, so it is reported
		// and left out of every later check.
		for (NirvanaRealm realm : realmNodes){
			ChannelSet channels = realm.getChannelSet();
			if (channels == null){
				stringbuilder.append("ERROR: Realm [" + realm.getName() + "] no JNDI configured" + "\n"); 
			}
			else{
				List<nEventProperties> jndiProperties = createJNDIprops(channels.getChannelEntry());
				jndiProps.put(realm.getName(), jndiProperties); 
			}
		}
		// Zero keys means every realm lacked a channel set, or the array was empty; the report
		// then stops after those errors.
		if (jndiProps.size() == 0){
			return new Result(stringbuilder.toString()); 
		}
		stringbuilder.append(checkMismatches()); 
		stringbuilder.append(checkConnectionFactories()); 
		// Store checks run per realm and only for realms that got a key above.
		for (NirvanaRealm realm : realmNodes){

			if (jndiProps.containsKey(realm.getName())){
				stringbuilder.append(checkStoresInJNDI(jndiProps.get(realm.getName()), realm)); 	
				stringbuilder.append(checkJNDIEntriesareStores(jndiProps.get(realm.getName()), realm)); 
			}
		}
		if (stringbuilder.toString().contains("WARN")||
				(stringbuilder.toString().contains("ERROR") ||
						(stringbuilder.toString().contains("INFO")))) 
		{
			return new Result(stringbuilder.toString());
		}
		else return null;
	}

	/**
	 * Collects the JNDI bindings stored as events on the default naming context channel.
	 */
	private List<nEventProperties> createJNDIprops(final List<ChannelEntry> chEntries){

		// Bindings from every channel named as the naming context are gathered into one list, in
		// channel order and then event order.
		final List<nEventProperties> temp = new LinkedList<nEventProperties>(); 

		for (ChannelEntry chEntry : chEntries){				
			final ChannelAttributesEntry chattribs = chEntry.getChannelAttributesEntry(); 
			if (chattribs.getName().equals(DEFAULT_CONTEXT)){
				for (Event event : chEntry.getEventsSet().getEvent()){
					temp.add(nEventPropertiesFromEventProps(event.getEventPropSet())); 
				}
			}
		}
		return temp; 	
	}

	/**
	 * Converts an XML event property set into event properties.
	 */
	private nEventProperties nEventPropertiesFromEventProps(final EventPropSet eventProps){
		final nEventProperties neps = new nEventProperties(); 
		for (EventProp prop: eventProps.getEventProp()){
			neps.put(prop.getName(), prop.getValue()); 
		}

		return neps; 
	}

	/**
	 * Reports realm pairs whose JNDI aliases differ.
	 */
	private String checkMismatches(){
		final StringBuilder stringbuilder = new StringBuilder(); 
		List<nEventProperties> firstlist; 
		List<nEventProperties> secondlist; 

		// Compares each unordered realm pair once: with three realms the pairs are (0,1), (0,2)
		// and (1,2); realms without a key are passed over.
		for (int count = 0; count < realmNodes.length -1; count++){
			final NirvanaRealm ref = realmNodes[count]; 
			if (jndiProps.containsKey(ref.getName())){
				firstlist = jndiProps.get(ref.getName()); 
				for (int count2 = count + 1; count2 < realmNodes.length; count2++){
					NirvanaRealm refTemp = realmNodes[count2]; 
					if (jndiProps.containsKey(refTemp.getName())){
						secondlist = jndiProps.get(refTemp.getName()); 
						// The alias test runs in both directions, so a binding present only in the
						// second realm is caught as well as one present only in the first.
						if (JNDIStatusCheck.hasAliasMissingIn(firstlist, secondlist) || JNDIStatusCheck.hasAliasMissingIn(secondlist, firstlist)){
							stringbuilder.append("ERROR: Mismatch in " 
									+ "com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet" 
									+ "@ config between " + realmNodes[count].getName() + " and " + realmNodes[count2].getName() + "\n"); 
						}
					}
				}
			}
		}
		return stringbuilder.toString(); 
	}

	private String checkConnectionFactories(){

		final StringBuilder stringbuilder = new StringBuilder(); 
		for (NirvanaRealm realm : realmNodes){

			if (jndiProps.containsKey(realm.getName())){
				for (nEventProperties temp: jndiProps.get(realm.getName())){
					// The substring test also takes XAConnectionFactory classes, which then reach
					// the XA check below.
					if (temp.getString("alias.reference.classname") .contains("ConnectionFactory")){
						final String val = temp.getString("alias.stringRefAddr.addr"); 
						if (val.contains("localhost")){
							stringbuilder.append("ERROR: Realm  " + realm.getName() + " :localhost used in connection factory :" 
									+ temp.getString("alias") + "\n"); 
						}
						// Loopback written in IPv4, full IPv6 or short IPv6 form gives the same
						// error.
						if (val.contains("127.0.0.1") 
								|| val.contains("0:0:0:0:0:0:0:1") 
								|| val.contains("::1")){
							stringbuilder.append("ERROR: Realm  " + realm.getName() + " :127.0.0.1 used in connection factory :" 
									+ temp.getString("alias") + "\n"); 
						}
						// Counts the addresses split on semicolons or commas against the realm
						// count, e.g. hostA:9000,hostB:9000 with three realms gives 2 < 3 and a
						// warning.
						if (val.split("[;,]").length < realmNodes.length){
							stringbuilder.append("WARN: Realm  " + realm.getName() + " : Fewer rnames in connection factory than number of cluster members in connection factory " 
									+ temp.getString("alias") + "\n"); 
						}
						final String val2 = temp.getString("alias.stringRefAddr.type"); 
						// Only this property is null-checked; a factory without a type is not
						// reported as XA.
						if (val2 != null && val2.contains("XAConnectionFactory")){
							stringbuilder.append("ERROR: Realm  " + realm.getName() + " :XA is not supported :"
									+ temp.getString("alias") + "\n"); 
						}
					}
				}
			}	
		}
		return stringbuilder.toString(); 
	}

	private String checkStoresInJNDI(final List<nEventProperties> jndi, final NirvanaRealm realm){

		final StringBuilder stringbuilder = new StringBuilder(); 
		final ChannelSet chSet = realm.getChannelSet(); 
		final QueueSet qSet = realm.getQueueSet(); 
		if (chSet != null){
			for (ChannelEntry ch : chSet.getChannelEntry()){	
				// The naming context channel holds the bindings rather than messages, so it needs
				// no binding of its own.
				if (ch.getChannelAttributesEntry().getName().equals(DEFAULT_CONTEXT) == true){
					continue; 
				}
				boolean found  = false;  
				// Every binding is tried whatever its type, so a queue binding whose address
				// matches a channel name also counts; the loop does not stop at the first hit.
				for (nEventProperties temp: jndi){
					// Normalises the address so that backslashes and :: separators become slashes,
					// e.g. orders::new becomes orders/new, which with the prefix also matches a
					// store named /orders/new.
					String chName = temp.getString("alias.stringRefAddr.addr").replace('\\', '/'); 
					chName = chName.replaceAll("::", "/"); 
					String ref = BACKSLASH + chName; 
					if (ch.getChannelAttributesEntry().getName().equals(chName) == true
							||                                                                                 ch.getChannelAttributesEntry().getName().equals(ref) == true){
						found =true;  	
					}
				}
				if (found == false){
					stringbuilder.append("WARN: Realm " + realm.getName() + ": No JNDI entry for store " + ch.getChannelAttributesEntry().getName() +  "\n"); 	
				}
			}					
		}	
		if (qSet != null){
			// Queues are matched the same way as channels, by the name in their channel
			// attributes.
			for (QueueEntry qu : qSet.getQueueEntry()){
				boolean found = false; 
				for (nEventProperties temp: jndi){
					String chName = temp.getString("alias.stringRefAddr.addr").replace('\\', '/'); 
					chName = chName.replaceAll("::", "/");
					String ref = BACKSLASH + chName; 

					if (qu.getChannelAttributesEntry().getName().equals(chName) == true 
							|| qu.getChannelAttributesEntry().getName().equals(ref) == true){
						found =true;  	
					}
				}
				if (found == false){
					stringbuilder.append("WARN: Realm " + realm.getName() + ": No JNDI entry for store " + qu.getChannelAttributesEntry().getName() + "\n");
				}
			}
		}
		return stringbuilder.toString(); 
	}
	private String checkJNDIEntriesareStores(final List<nEventProperties> jndi, final NirvanaRealm realm){

		final StringBuilder stringbuilder = new StringBuilder(); 
		final ChannelSet chSet = realm.getChannelSet(); 
		// These start empty, so a realm without channels or queues reports every Topic or Queue
		// binding as unbacked.
		List<ChannelEntry> channelEntry = new LinkedList<ChannelEntry>() ; 
		List<QueueEntry> queueEntry = new LinkedList<QueueEntry>(); 
		if (chSet != null){
			channelEntry = chSet.getChannelEntry();	
		}	
		final QueueSet qSet = realm.getQueueSet(); 
		if (qSet != null){
			queueEntry = qSet.getQueueEntry();			
		}	

		for (nEventProperties temp: jndi){
			boolean found = false;  
			// Only Topic and Queue bindings are checked; connection factories and other types are
			// passed over.
			if (temp.getString("alias.stringRefAddr.type").equals("Topic") 
					|| temp.getString("alias.stringRefAddr.type").equals("Queue")){
				// Topic bindings are looked up among channels and Queue bindings among queues,
				// using the same address normalisation as checkStoresInJNDI.
				if (temp.getString("alias.stringRefAddr.type").equals("Topic")){
					String chName = temp.getString("alias.stringRefAddr.addr").replace('\\', '/'); 
					chName = chName.replaceAll("::", "/");
					String ref =  BACKSLASH  + chName; 
					for (ChannelEntry ch : channelEntry){
						if (ch.getChannelAttributesEntry().getName().equals(chName) == true
								|| ch.getChannelAttributesEntry().getName().equals(ref) == true ){
							found = true;  
						}
					}					
				}
				else if (temp.getString("alias.stringRefAddr.type").equals("Queue")){
					String chName = temp.getString("alias.stringRefAddr.addr").replace('\\', '/'); 
					chName = chName.replaceAll("::", "/");
					String ref =  BACKSLASH  + chName; 

					for (QueueEntry qu : queueEntry){
						if (qu.getChannelAttributesEntry().getName().equals(chName) == true
								|| qu.getChannelAttributesEntry().getName().equals(ref) == true){
							found = true;  
						}	
					}
				}
				// An unbacked binding is an ERROR, while a store with no binding is only a WARN in
				// checkStoresInJNDI.
				if (found == false){
					stringbuilder.append("ERROR: Realm " + realm.getName() +": No resource to back JNDI entry " + temp.getString("alias") + " missing  " + temp.getString("alias.stringRefAddr.addr") + "\n"); 
				}
			}
		}
		return stringbuilder.toString(); 
	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG; 
	}
}
