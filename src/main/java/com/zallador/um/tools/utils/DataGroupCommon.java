package com.zallador.um.tools.utils;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;

import java.util.logging.Level;

public final class DataGroupCommon extends ToolUtilsCommonBase {

    private DataGroupCommon() {
        throw new IllegalStateException("Instantiating utility class.");
    }

    /**
     * Get a single data group from the server given a name.
     * 
     * @param session
     *            to the um realm server
     * @param dGroupName
     *            name of the data group to search for
     * @return the data group
     * @throws Exception
     *             on something going wrong
     */
    public static nDataGroup getSingleDataGroup(nSession session, String dGroupName) throws Exception {
        // The returned array can hold every group whose name begins with dGroupName, not only an
        // exact match.
        nDataGroup[] dGroup = session.getDataGroups(dGroupName);
        if (dGroup.length != 1) {
            if (dGroup.length == 0) {
                getLogger().log(Level.WARNING, "Data group with the name {0} does not exist on the server",
                        dGroupName);
            }
            else {
                // With several matches, an exact name match is returned; otherwise the name is
                // ambiguous and the tool exits.
                for (nDataGroup dataGroup : dGroup) {
                    if (dataGroup.getName().equals(dGroupName)) {
                        return dataGroup;
                    }
                }
                getLogger().log(Level.WARNING, "More than one data group beginning with {0} exists on the server",
                        dGroupName);
            }
            // Reached for zero matches or several matches with no exact one; both exit with code
            // 31.
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
        // Reached only when exactly one group matched the name; it is used only if its name is
        // identical.
        if (!dGroup[0].getName().equals(dGroupName)) {
            getLogger().log(Level.WARNING, "Data group with the name {0} does not exist on the server", dGroupName);
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
        return dGroup[0];
    }
}
