/*
 * Binds FileCollector to realm server instance contexts, so located files land under the
 * instance's archive prefix, with rank 0.
 */
package com.zallador.um.tools.diagnostic.collector.collectors;

import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.resourcelocators.FileLocator;

public abstract class RealmServerInstanceFileCollector extends FileCollector<RealmServerInstanceContext> {
    public RealmServerInstanceFileCollector(FileLocator<RealmServerInstanceContext> fileLocator, String entryPath) {
        // The two-argument form defaults to failing collection whenever the locator cannot find
        // the file.
        this(fileLocator, entryPath, true);
    }
    
    public RealmServerInstanceFileCollector(FileLocator<RealmServerInstanceContext> fileLocator, String entryPath, boolean failOnLocatorFailure) {
        super(fileLocator, entryPath, failOnLocatorFailure);
    }
    
    @Override
    public int getRank() {
        return 0;
    }
    
    @Override
    public Class<RealmServerInstanceContext> getContextType() {
        return RealmServerInstanceContext.class;
    }
}
