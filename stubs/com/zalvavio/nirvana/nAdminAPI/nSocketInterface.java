// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * A plain socket interface (nsp).
 */
public class nSocketInterface extends nInterface
{
    private static final long serialVersionUID = 1L;

    public nSocketInterface(String adapter, int port)
    {
        super(adapter, port);
    }

    @Override
    public String getProtocol()
    {
        return "nsp";
    }
}
