/*
 * Callback contract between the tree walk and an output format. An implementation receives the
 * realm at construction and then one addChannel or addQueue call per leaf, in walk order. It is
 * read with getOutput once the walk is done.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;

interface DumpACLParser {

	/**
	 * Provide a channel node and its ACL entries to the parser
	 * 
	 * @param node
	 * @param acl
	 * @throws Exception
	 */
	public void addChannel(nLeafNode node, nACL acl) throws Exception;

	/**
	 * Provide a queue node and its ACL entries to the parser
	 * 
	 * @param node
	 * @param acl
	 * @throws Exception
	 */
	public void addQueue(nLeafNode node, nACL acl) throws Exception;

	/**
	 * Get the output of the parser 
	 * 
	 * @return the output of the parser
	 * @throws Exception
	 */
	public String getOutput() throws Exception;
}
