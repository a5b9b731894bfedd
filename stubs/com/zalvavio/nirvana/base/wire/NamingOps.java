// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Operations of the realm's JNDI namespace (used by nSpace.NirvanaContextFactory, served by
 * server.NamingService). Bound objects travel as their Java serialised form, which the realm keeps
 * without reading.
 */
public final class NamingOps
{
    private NamingOps()
    {
    }

    /** (String name) -> byte[] serialised object; nNameDoesNotExistException when nothing is bound there */
    public static final String LOOKUP = "naming.lookup";
    /** (String name, byte[] serialised object, Boolean replace) -> null; nNameAlreadyBoundException when bound and not replace */
    public static final String BIND = "naming.bind";
    /** (String name) -> null; an unbound name is no error */
    public static final String UNBIND = "naming.unbind";
    /** () -> TreeMap of every bound name to its serialised object */
    public static final String LIST = "naming.list";
}
