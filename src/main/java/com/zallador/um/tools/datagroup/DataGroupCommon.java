package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;

public class DataGroupCommon
{

	/**
	 * Same rule as the lookup in AddDataGroup: an exact name match among the results, else exit
	 * 31; messages go to standard out.
	 */
	public static nDataGroup getSingleDataGroup(nSession session, String name) throws Exception
	{
		nDataGroup[] dgs = session.getDataGroups(name);
		if (dgs.length != 1)
		{
			if (dgs.length == 0)
				System.out.println("Data group with the name " + name + " does not exist on the server");
			else
			{
				for (nDataGroup dg : dgs)
				{
					if (dg.getName().equals(name))
						return dg;
				}
				System.out.println("More than one data group beginning with " + name + " exists on the server");
			}

			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}
		if (!dgs[0].getName().equals(name))
		{
			System.out.println("Data group with the name " + name + " does not exist on the server");
			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}
		return dgs[0];
	}
}
