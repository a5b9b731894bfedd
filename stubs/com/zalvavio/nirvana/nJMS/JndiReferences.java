// Stand-in for the realm's JMS provider: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nJMS;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JMS objects bound in the realm's JNDI namespace as name/value properties, the way the realm's
 * XML export lists its naming context: the alias, the bound object's class, and one string address
 * (type: the JMS interface, addr: a factory's rname or a destination's store name).
 */
public final class JndiReferences
{
    public static final String ALIAS = "alias";
    public static final String CLASS_NAME = "alias.reference.classname";
    public static final String TYPE = "alias.stringRefAddr.type";
    public static final String ADDR = "alias.stringRefAddr.addr";

    private JndiReferences()
    {
    }

    /** The properties of the binding of alias to bound; null when bound is no JMS factory or destination. */
    public static Map<String, String> describe(String alias, Object bound)
    {
        String type;
        String addr;
        if (bound instanceof ConnectionFactoryImpl)
        {
            type = bound instanceof XAConnectionFactoryImpl ? "XAConnectionFactory"
                    : bound instanceof QueueConnectionFactoryImpl ? "QueueConnectionFactory"
                    : bound instanceof TopicConnectionFactoryImpl ? "TopicConnectionFactory" : "ConnectionFactory";
            addr = ((ConnectionFactoryImpl) bound).url();
        }
        else if (bound instanceof DestinationImpl)
        {
            type = ((DestinationImpl) bound).isQueue() ? "Queue" : "Topic";
            addr = ((DestinationImpl) bound).storeName();
        }
        else
        {
            return null;
        }
        Map<String, String> props = new LinkedHashMap<>();
        props.put(ALIAS, alias);
        props.put(CLASS_NAME, bound.getClass().getName());
        props.put(TYPE, type);
        props.put(ADDR, addr);
        return props;
    }

    /**
     * The object described by props (a factory with default settings, or a destination); null when
     * the class is none of the realm's JMS objects.
     */
    public static Object restore(Map<String, String> props)
    {
        String addr = props.get(ADDR);
        String className = props.get(CLASS_NAME);
        if (TopicImpl.class.getName().equals(className))
        {
            return new TopicImpl(addr.replace('/', '.'));
        }
        if (QueueImpl.class.getName().equals(className))
        {
            return new QueueImpl(addr.replace('/', '.'));
        }
        if (XAConnectionFactoryImpl.class.getName().equals(className))
        {
            return new XAConnectionFactoryImpl(addr);
        }
        if (QueueConnectionFactoryImpl.class.getName().equals(className))
        {
            return new QueueConnectionFactoryImpl(addr);
        }
        if (TopicConnectionFactoryImpl.class.getName().equals(className))
        {
            return new TopicConnectionFactoryImpl(addr);
        }
        if (ConnectionFactoryImpl.class.getName().equals(className))
        {
            return new ConnectionFactoryImpl(addr);
        }
        return null;
    }
}
