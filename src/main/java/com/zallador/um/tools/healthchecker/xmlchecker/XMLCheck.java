package com.zallador.um.tools.healthchecker.xmlchecker;

import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.healthchecker.Check;

/**
 * Interface to be implemented by xml checks
 */
public interface XMLCheck extends Check
{
    /**
     * Populate the realm node of the xml
     * @param realmNodes Array of NirvanaRealm
     */
    void initialiseRealmNodes(NirvanaRealm[]  realmNodes);
}
