/*
 * Base for collectors that work on realm server instance contexts; it fixes the rank at 0 and the
 * context type, and leaves collect to subclasses.
 */
package com.zallador.um.tools.diagnostic.collector.collectors;

import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;

public abstract class AbstractRealmServerInstanceCollector implements Collector<RealmServerInstanceContext> {
    public AbstractRealmServerInstanceCollector() {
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
