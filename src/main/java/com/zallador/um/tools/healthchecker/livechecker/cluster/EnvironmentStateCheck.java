/*
 * Builds a plain-text report of each realm's runtime state: version, connection and thread
 * counters, heap and direct memory, physical-memory headroom, flow-control pressure, GC totals and
 * a thread pool table. initialiseRealmNode must run before call(), which reads realmNode. For a
 * standalone realm only that realm is reported. For a clustered one, call() gathers the cluster's
 * nodes into realmNodes and reports each through checkRealmEnvironmentState. It then hands the
 * same list to checkPropertiesAcrossTheCluster, which fetches each node's environment
 * configuration text, parses it into Properties and lists keys whose values differ from the
 * master's.
 */
package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nThreadPool;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Check the environment state of the realms on a cluster.
 * 
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class EnvironmentStateCheck implements LiveCheck {
    
    // Percentage of free memory below which a WARN is added, for heap and direct memory alike. The
    // test is strict, so 250 MB free of 1000 MB (25%) passes while 240 MB (24%) warns.
    private static final double LOW_MEMORY_LIMIT = 25.0;
    // Bytes per megabyte for display. Long division truncates, so 1572864 bytes (1.5 MB) prints as
    // 1.
    private static final long   MB                = 1024 * 1024;
    // Total polling budget in milliseconds for waitForRealmUpdate, also quoted in the warnings
    // when a memory total is missing.
    private static final int    WAIT_TIME         = 7000;
    // Sleep between polls; with the 7000 ms budget the wait makes at most 35 sleeps.
    private static final int    WAIT_INTERVAL     = 200;
    
    // Filled from the cluster's node enumeration in call() and then shared with
    // checkPropertiesAcrossTheCluster.
    private List<nRealmNode>    realmNodes   = new ArrayList<nRealmNode>();
    // Realm under check, set by initialiseRealmNode; call() dereferences it without a null test.
    private nRealmNode          realmNode;
    
    // First line of every report and the value returned by getCheckHeaderMsg.
    static final String         CHECK_HEADER_MSG = "ENVIRONMENT STATE CHECK";
    
    @Override
    public String getCheckName() {
        return "EnvironmentStateCheck";
    }
    
    @Override
    public String getCheckDescription() {
        return "Check the environment state of the realms and on cluster nodes and checks if there are any property mismatches on cluster nodes.";
    }
    
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }
    
    // Every path returns a Result, the error path included, so this check always produces output.
    @Override
    public Result call() {
        StringBuilder result = new StringBuilder();
        result.append(CHECK_HEADER_MSG + "\n");
        
        // A standalone realm gets only its own environment block; the cross-node property
        // comparison is skipped.
        if (!realmNode.isClustered()) {
            result.append(checkRealmEnvironmentState(realmNode));
            return new Result(result.toString());
        }
        
        nClusterNode cluster = realmNode.getCluster();
        if (cluster != null) {
            // Each element is cast to nRealmNode, so an element of another type would throw
            // ClassCastException out of call().
            Enumeration<?> nodes = cluster.getNodes();
            while (nodes.hasMoreElements()) {
                realmNodes.add((nRealmNode) (nodes.nextElement()));
            }
            for (nRealmNode nRealmNode : realmNodes) {
                result.append(checkRealmEnvironmentState(nRealmNode));
            }
            // The property comparison is appended once for the whole cluster, after all per-node
            // blocks.
            result.append(checkPropertiesAcrossTheCluster(realmNodes));
            return new Result(result.toString());
            
        } else {
            result.append("ERROR: Cluster nodes not reachable.\n");
            return new Result(result.toString());
        }
    }

    // Returns one node's block. Statistics are read only after waitForRealmUpdate returns; the
    // version line, counters, memory figures, flow-control warnings, GC totals and thread pool
    // table then follow in that order.
    private String checkRealmEnvironmentState(nRealmNode node) {
        StringBuilder result = new StringBuilder();
        
        waitForRealmUpdate(node);

        // Locale.ROOT fixes '.' as the decimal separator whatever the default locale, and #.##
        // keeps at most two fraction digits, so 23.456 prints as 23.46 and 25.0 as 25.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));
        long totalMemory = node.getTotalMemory();
        long totalDirectMemory = node.getTotalDirectMemory();
        result.append("Environment State [" + node.getName() + "]\n");
        
        // check version
        result.append(checkRealmVersion(node));
        
        result.append("INFO: [" + node.getName() + "] Total Connections: " + node.getTotalConnections() + "\n");
        
        result.append("INFO: [" + node.getName() + "] Current Connections: " + node.getCurrentConnections() + "\n");
        
        result.append("INFO: [" + node.getName() + "] Queued Tasks: " + node.getQueuedThreads() + "\n");
        
        result.append("INFO: [" + node.getName() + "] Vended threads: " + node.getVendedThreads() + "\n");
        
        result.append("INFO: [" + node.getName() + "] Total Added: " + node.getNoOfThreads() + "\n");
        
        // A non-positive total means the realm sent no value. The percentage is skipped, because
        // dividing by it would give NaN or Infinity rather than a usable figure.
        if (totalMemory <= 0) {
            result.append("WARN: Could not retrieve total memory value, realm did not respond in " + WAIT_TIME + " ms\n");
            result.append("WARN: Used memory can not be processed properly. \n");
            result.append("WARN: Free memory can not be processed properly. \n");
            
        } else {
            // Worked example: 300 MB free of 1200 MB gives 25.0, printed as 25%, with no
            // low-memory warning because the test is strict.
            double pctFreeMem = ((double) node.getFreeMemory() / (double) totalMemory) * 100;
            result.append("INFO: [" + node.getName() + "] Total memory (MB): " + (totalMemory / MB) + "\n");
            result.append("INFO: [" + node.getName() + "] Used memory (MB): " + ((totalMemory - node.getFreeMemory()) / MB)
                    + "\n");
            String decFormat = decimalFormat.format(pctFreeMem);
            result.append("INFO: [" + node.getName() + "] Free memory (MB): " + (node.getFreeMemory() / MB) + " (" + decFormat + "%)"
                    + "\n");
            
            if (pctFreeMem < LOW_MEMORY_LIMIT) {
                result.append("WARN: Free memory low (" + decFormat + ")\n");
            }
        }
        
        // Same rule as for heap: a non-positive direct total skips the percentage and the used and
        // free lines.
        if (totalDirectMemory <= 0) {
            result.append(
                    "WARN: Could not retrieve total direct memory value, realm did not respond in " + WAIT_TIME + " ms"
                    + "\n");
            result.append("WARN: Used direct memory can not be processed properly. \n");
            result.append("WARN: Free direct memory can not be processed properly. \n");
            
        } else {
            double pctFreeDirectMem = ((double) node.getFreeDirectMemory() / (double) totalDirectMemory) * 100;
            result.append("INFO: [" + node.getName() + "] Total direct memory (MB): " + (totalDirectMemory / MB) + "\n");
            // Subtraction is done in bytes before dividing, so truncation to whole MB happens only
            // once.
            result.append("INFO: [" + node.getName() + "] Used direct memory (MB): "
                    + ((totalDirectMemory - node.getFreeDirectMemory()) / MB) + "\n");
            
            String decFormat = decimalFormat.format(pctFreeDirectMem);
            result.append("INFO: [" + node.getName() + "] Free direct memory (MB): " + (node.getFreeDirectMemory() / MB) + " ("
                    + decFormat + "%)" + "\n");
            
            if (pctFreeDirectMem < LOW_MEMORY_LIMIT) {
                result.append("WARN: Free direct memory low (" + decFormat + ")\n");
            }
        }
        
        result.append("INFO: [" + node.getName() + "] Max heap memory (MB): " + (node.getMaxHeapMemory() / MB) + "\n");
        result.append("INFO: [" + node.getName() + "] Memory allocated for events (MB): " + (node.getUsedEventMemory() / MB) + "\n");
        
        long physicalMemory = node.getPhysicalMemory();
        result.append("INFO: [" + node.getName() + "] Physical memory (MB): " + (physicalMemory / MB) + "\n");
        // A value of -1 means the physical size is unknown. It is still printed above (as 0 MB
        // after division), but the 80% comparison is skipped.
        if (physicalMemory != -1) {
            // Warns when maximum heap plus direct memory exceeds 80% of physical memory. For
            // example, 6 GB heap plus 4 GB direct gives 10 GB, which is above 0.8 times 12 GB, or
            // 9.6 GB.
            if (node.getTotalDirectMemory() + node.getMaxHeapMemory() > (physicalMemory * 0.8)) {
                result.append("WARN: [" + node.getName() + "] Total max memory specified (heap memory + direct memory) exceeds 80% of physical memory of the machine.\n"
                        + "This can cause out of memory issues.\n");
            }
        }
        
        //check the percentage usage of event memory
        Double eventMemoryPercentage = node.getHeapPercentage();

        // The empty defaults cover two cases: a missing Server Protection group, or a failed
        // lookup before EnableFlowControl is read. Either way flow control is treated as off and
        // no throttling warning is written.
        String enableFlowControl = "";
        String flowControlWaitTime1 = "";
        String flowControlWaitTime2 = "";
        String flowControlWaitTime3 = "";
        nConfigGroup srvProtection = node.getConfigGroup("Server Protection");
        
        if(srvProtection != null) {
            // The lookups stop at the first exception, so values read before it are kept and later
            // ones stay empty. For example, if FlowControlWaitTimeTwo is rejected, wait time one
            // is known but two and three print as empty.
            try {
                enableFlowControl = srvProtection.find("EnableFlowControl").getValue();
                flowControlWaitTime1 = srvProtection.find("FlowControlWaitTimeOne").getValue();
                flowControlWaitTime2 = srvProtection.find("FlowControlWaitTimeTwo").getValue();
                flowControlWaitTime3 = srvProtection.find("FlowControlWaitTimeThree").getValue();
            } catch (nAdminIllegalArgumentException e) {
                // The error description goes to standard output, not into the report.
                int errorCode = ErrorCodes.getErrorType(e);
                System.out.println(ErrorCodes.getDescription(errorCode));
            }
        }
        
        // Only the exact, case-sensitive string true enables the warnings below.
        if(enableFlowControl.equals("true")) {
            // The three bands are half-open and do not overlap. Above 70 up to 80 quotes wait time
            // one, above 80 up to 90 quotes wait time two, and above 90 quotes wait time three as
            // an ERROR. For example, 85 falls only in the second band, and exactly 70 falls in
            // none.
            if (eventMemoryPercentage > 70 && eventMemoryPercentage <= 80) {
                result.append("WARN: The percentage of memory allocated for events is between 70 and 80 percent of all the heap memory."
                        + "\n      Flow control is enabled and as a result client publishing requests will be throttled by "
                        + flowControlWaitTime1 + " ms");
            }
            if (eventMemoryPercentage > 80 && eventMemoryPercentage <= 90) {
                result.append("WARN: The percentage of memory allocated for events is between 80 and 90 percent of all the heap memory."
                        + "\n      Flow control is enabled and as a result client publishing requests will be throttled by "
                        + flowControlWaitTime2 + " ms");
            }
            if (eventMemoryPercentage > 90) {
                result.append("ERROR: The percentage of memory allocated for events is more than 90 percent of all the heap memory."
                        + "\n      Flow control is enabled and as a result client publishing requests will be throttled by "
                        + flowControlWaitTime3 + " ms");
            }
        }
        // May be null, in which case the formatter prints only the table header.
        Vector<nThreadPool> threadPoolDetails = node.getThreadPoolDetails();
        result.append("\nGC Stats:\n");
        result.append("GCCount: " + node.getTotalGCCount() + "\n");
        result.append("GCTime : " + node.getTotalGCTime() + "ms\n");
        
        result.append("\nThreadpool Info:\n");
        result.append(getThreadPoolDetailsOutputString(threadPoolDetails));
        result.append("\n");
        
        return result.toString();
    }

    // Blocks the caller, polling the node's current connection count every WAIT_INTERVAL ms until
    // it is non-zero or WAIT_TIME ms have passed, so at most about seven seconds per node. It
    // never reports a timeout; checkRealmEnvironmentState instead tests the memory totals for
    // non-positive values.
    private void waitForRealmUpdate(nRealmNode node) {
        int totalWait = WAIT_TIME;
        while ((node.getCurrentConnections() == 0) && (totalWait > 0)) {
            try {
                Thread.sleep(WAIT_INTERVAL);
                totalWait -= WAIT_INTERVAL;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting at once, so the caller continues
                // with whatever values the node currently holds.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // Pairs each node with the cluster's master by name. The master's diagnostic text is parsed
    // straight into Properties, while every other node's text is kept raw and parsed in the second
    // loop, so the master may appear anywhere in the list. Nodes for which getMaster returns null
    // are skipped. Any exception ends the comparison with one ERROR line after what was already
    // written. That includes the one raised when slave text was collected but no node matched the
    // master, leaving masterConfig null.
    private String checkPropertiesAcrossTheCluster(List<nRealmNode> realmNodes) {
        StringBuilder result = new StringBuilder();
        String enSessMaster = null;
        Properties masterConfig = null;
        String enSessSlave = null;
        List<String> slaveConfigs = null;
        try {
          slaveConfigs = new ArrayList<String>();
            for (nRealmNode node : realmNodes) {
                nRealmNode master = node.getCluster().getMaster();
                if (master != null) {
                    // diagnostic request type 6 returns the environment configuration
                    if (master.getName().equals(node.getName())) {
                        enSessMaster = ((nAdminSession) master.getSession()).diagnosticRequest(6);
                        masterConfig = createEnvironmentConfigMap(enSessMaster);
                    } else {
                        enSessSlave = ((nAdminSession) node.getSession()).diagnosticRequest(6);
                        slaveConfigs.add(enSessSlave);
                    }
                }
            }
            
            for (String slaveConfig : slaveConfigs) {
                Properties slaveConfigMap = createEnvironmentConfigMap(slaveConfig);
                result.append("\nPROPERTY CHECK ON SLAVE [ " + slaveConfigMap.getProperty("REALM") + " ]\n");
                // Properties.equals compares every key and value, so one INFO line suffices when
                // the maps match exactly.
                if (masterConfig.equals(slaveConfigMap)) {
                    result.append("INFO: All config are same as on master [" + masterConfig.getProperty("REALM") + "] on slave [" + slaveConfigMap.getProperty("REALM") + "]\n");
                    continue;
                }
                
                // Only master keys are walked. A key present only on the slave is never reported,
                // while one missing on the slave is reported with the value null.
                Enumeration<?> e = masterConfig.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    // The excluded keys hold per-node values. matches() needs the whole key to fit
                    // one alternative, so wrapper.port is skipped but wrapper.port.x is not.
                    if (!masterConfig.getProperty(key).equals(slaveConfigMap.getProperty(key))
                            && !key.matches("wrapper.port|wrapper.pid|user.dir|SERVERDIR|ADAPTER_0|LICENCE_DIR|LOGFILE|wrapper.java.pid|DATADIR|REALM"))
                    {
                        result.append("WARN: [" + masterConfig.getProperty("REALM") + "] master Config " + key + " is set to [" + masterConfig.getProperty(key) + "] but on slave [" + slaveConfigMap.getProperty("REALM") + "] it is set to [" + slaveConfigMap.getProperty(key) + "]\n");
                    }
                    
                }
            }
        } catch (Exception e1) {
            // The stack trace goes to standard error; the report keeps the lines already appended
            // and ends with an ERROR line.
            e1.printStackTrace();
            result.append("ERROR: Error while reading configuration across the cluster nodes");
        }
        
        return result.toString();
    }

    // Parses KEY=VALUE lines into Properties. Each line is split at its first '=', both sides are
    // trimmed, and lines without '=' are dropped. For example, REALM = node1 gives REALM mapped to
    // node1, a=b=c gives a mapped to b=c, and a later duplicate key overwrites an earlier one.
    // Trimming also removes a trailing carriage return left by splitting on newline alone.
    private Properties createEnvironmentConfigMap(String slaveConfig) {

        String[] split = slaveConfig.split("\\n");
        Properties p = new Properties();
        for (String line : split) {
            String[] keyValue = line.split("=", 2);
            if (keyValue.length > 1) {
                p.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        return p;
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }
    
    // Builds a fixed-width table whose header labels start at column 50 (Name plus 46 spaces).
    // Each row prints the name and two spaces, then pads by 50 minus the name's length, so values
    // for shorter names start at column 52. A name of 50 or more characters gets no padding. The
    // numbers are separated by tabs.
    private String getThreadPoolDetailsOutputString(Vector<nThreadPool> threadpooldetails) {
        StringBuilder result = new StringBuilder();
        int fieldWidth = 50;
        result.append("Name");
        for (int i = 0; i < fieldWidth - 4; i++) {
            result.append(" ");
        }
        result.append("Idle    Allocated Queued Tasks\n");
        for (int i = 0; i < fieldWidth; i++) {
            result.append(" ");
        }
        result.append("Threads Threads   Tasks  Added\n\n");
        // A null vector yields just the two header lines.
        if (threadpooldetails != null) {
            for (nThreadPool pool : threadpooldetails) {
                int idle = pool.getIdle();
                String name = pool.getName();
                int queue = pool.getQueue();
                int size = pool.getSize();
                long total = pool.getTotal();
                result.append(name + "  ");
                for (int i = 0; i < fieldWidth - name.length(); i++) {
                    result.append(" ");
                }
                result.append(idle + "\t    " + size + "\t      " + queue + "\t   " + total + "\n");
            }
        }
        return result.toString();
    }
    
    // Reads ServerVersion and ServerBuildNumber from the Environment Config group and joins them
    // with a dot, so 10.15 and 123 give 10.15.123. A missing group yields an empty string. Any
    // exception becomes its ErrorCodes description inside the report instead of propagating.
    private String checkRealmVersion(nRealmNode realmNode) {
        StringBuilder result = new StringBuilder();
        try {
            nConfigGroup configGroup = realmNode.getConfigGroup("Environment Config");
            if (configGroup != null) {
                String releaseName = configGroup.find("ServerVersion").getValue();
                String buildNumber = configGroup.find("ServerBuildNumber").getValue();
                result.append("INFO: [" + realmNode.getName() + "] Version  : " + releaseName + "." + buildNumber + "\n");
            }
        } catch (Exception e) {
            int errorCode = ErrorCodes.getErrorType(e);
            result.append(ErrorCodes.getDescription(errorCode) + "\n");
        }
        return result.toString();
    }
}
