/*
 * Builds a plain-text report of operating system and hardware facts through the OSHI library and
 * adds it to the diagnostic archive, along with, on Linux only, separate files holding the output
 * of several shell commands. collect writes osinfo.txt through printOSInfo, which creates one
 * SystemInfo and calls one print helper per section in a fixed order, each ending with the
 * separator line. On Linux, printOSInfo then runs helpers that write meminfo, vmstat, iostat,
 * sysctl and ulimit files into the generated directory. Those helpers record their files in static
 * fields, which collect reads after the report is closed to decide what else to archive, so the
 * report must be written before the archive step. The process section appears only when a
 * collector named psinfo is also in the context.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.Collector;
import com.zallador.um.tools.diagnostic.collector.CollectorContext;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil.ProcessResult;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Firmware;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;
import oshi.util.Util;

/**
 * Collector for getting OS and HW information
 */
@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live })
public class OshiCollector implements Collector<CollectorContext> {

    // Name reported by getName; the process-section check compares other collectors' names against
    // "psinfo" in the same way.
    public static final String NAME = "osinfo"; //$NON-NLS-1$

    private static final String LINE_SEP = System.lineSeparator();
    // Written once before the first section, after each section helper, and once more after the
    // network parameters, so every section is framed by these lines.
    private static final String SECTION_SEPARATOR_LINE = "============================================================================================================================" + LINE_SEP;
    // Each command's exit code is compared with this value; any other code means that command's
    // output file is not written.
    private static final int SUCCESSFUL_EXIT = 0;

    // These four static fields are shared between the Linux helpers and collect; they stay null
    // until a helper assigns them and keep their last value across calls, so collect also checks
    // that the file exists before archiving it.
    private static File memInfoFile;
    private static File osInfoFile;
    private static File vmStatFile;
    private static File ioStatFile;
    // Unlike the other fields, sysctlFile and ulimitFile are assigned only after their command has
    // exited with 0.
    private static File sysctlFile = null;
    private static File ulimitFile = null;
  
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Collects operating system and hardware information."; //$NON-NLS-1$
    }

    @Override
    public int getRank() {
        return 0;
    }
    
    @Override
    public Class<CollectorContext> getContextType() {
        return CollectorContext.class;
    }

    @Override
    public void collect(CollectorContext context, Archiver archiver) throws CollectorException {
        // The report always goes to osinfo.txt in the generated directory; an existing copy is
        // removed first, and if removal fails the collection stops before anything is written.
        osInfoFile = new File(context.getGeneratedDir(), "osinfo.txt");
        if(osInfoFile.exists()) {
            if(!osInfoFile.delete()) {
                throw new CollectorException("Failed to delete existing os info file: " + osInfoFile.getAbsolutePath());
            }
        }

        // try-with-resources closes the writer before archiving starts, so the archived report is
        // complete; an UnsupportedOperationException raised anywhere while building the report is
        // reported as an unsupported operating system.
        try (FileWriter out = new FileWriter(osInfoFile)) {
        	printOSInfo(context, out);
        } catch (UnsupportedOperationException e) {
            throw new CollectorException("Failed to generate OS system information. The operating system is not supported.", e);
        } catch (IOException e) {
            throw new CollectorException("Failed to generate OS system information", e);
        }

        // All files go under the same "generated" entry name; the extra files are archived only if
        // their field is set and the file exists, which skips them on non-Linux systems and when
        // their command failed.
        try {
            archiver.archive(osInfoFile, context.getArchiveEntryName("generated"));
            
            // archive mem info file
            if(memInfoFile != null && memInfoFile.exists()) {
            	archiver.archive(memInfoFile, context.getArchiveEntryName("generated"));
            }
            // archive vm stat file
            if(vmStatFile != null && vmStatFile.exists()) {
                archiver.archive(vmStatFile, context.getArchiveEntryName("generated"));
            }
            // archive io stat file
            if(ioStatFile != null && ioStatFile.exists()) {
                archiver.archive(ioStatFile, context.getArchiveEntryName("generated"));
            }
            
            // archive sysctl file
            if(sysctlFile != null && sysctlFile.exists()) {
            	archiver.archive(sysctlFile, context.getArchiveEntryName("generated"));
            }
            // archive ulimit file
            if(ulimitFile != null && ulimitFile.exists()) {
                archiver.archive(ulimitFile, context.getArchiveEntryName("generated"));
            }
        } catch (IOException e) {
            // An IOException from any of the archive calls ends up here, and the message always
            // names the report file.
            throw new CollectorException("Failed to archive file: " + osInfoFile.getAbsolutePath());
        }	
    }
    
    // Runs sysctl -a and ulimit -a from the install directory and stores each successful output in
    // its own file, headed by a timestamp; an IOException is swallowed so neither command stops
    // the report, but a failed delete of an old file propagates as CollectorException.
    private static void collectLinuxKernelArgs(final CollectorContext context) throws CollectorException {

    	// Pattern gives a bracketed weekday, month, day, time, zone and year; the English locale
    	// keeps the day and month names independent of the default locale.
    	final SimpleDateFormat df = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]", Locale.ENGLISH);
        sysctlFile = null;
        ulimitFile = null;
        try {
        	// we have to collect the kernel arguments in a system 
         	ProcessResult res = DiagnosticUtil.executeProcess(context.getLogger(), "sysctl -a", context.getInstallDir());
         	// The sysctl file is created only on exit code 0; otherwise sysctlFile stays null.
         	if(SUCCESSFUL_EXIT == res.getExitCode()) {
         		// sysctl was successful, store output
                sysctlFile = new File(context.getGeneratedDir(), "sysctl.txt");
                if(sysctlFile.exists()) {
                    if(!sysctlFile.delete()) {
                        throw new CollectorException("Failed to delete existing sysctl file: " + sysctlFile.getAbsolutePath());
                    }
                }

                // The writer is closed in finally through closeQuietly, so it is released even if
                // a write fails, and errors on close are not reported.
                FileWriter out = null;
                try {
                    out = new FileWriter(sysctlFile);
                    out.write("Oshi Collector initiated at " + df.format(new Date()) + "\n\n");
                    out.write(res.getOutput());
                } finally {
                    DiagnosticUtil.closeQuietly(out);
                }
         	}

         	// get output of ulimit
         	ProcessResult resUser = DiagnosticUtil.executeProcess(context.getLogger(), "whoami", context.getInstallDir());
            ProcessResult resUlimit = DiagnosticUtil.executeProcess(context.getLogger(), "ulimit -a", context.getInstallDir());
         	// Only the ulimit exit code decides whether ulimit.txt is written.
         	if(SUCCESSFUL_EXIT == resUlimit.getExitCode()) {
         		// ulimit was successful, store output
                FileWriter out = null;
             	try {

             	    ulimitFile = new File(context.getGeneratedDir(), "ulimit.txt");
                    if(ulimitFile.exists()) {
                        if(!ulimitFile.delete()) {
                            throw new CollectorException("Failed to delete existing ulimit file: " + ulimitFile.getAbsolutePath());
                        }
                    }
               	    out = new FileWriter(ulimitFile);
               	    out.write("Oshi Collector initiated at " + df.format(new Date()) + "\n\n");
               	    out.write("User: " + resUser.getOutput());
               	    out.write(resUlimit.getOutput());
             	} finally {
             		DiagnosticUtil.closeQuietly(out);	
             	}	 
         	}
           
        } catch (IOException e) {
        	// ignore, we cant collect ulimit
        } 
    }

	// Sections are written to out in a fixed order, and the Linux-only helpers write their own
	// files instead of out; an IOException from a failed delete in those helpers propagates to
	// collect, which reports it as a generic failure.
	private static void printOSInfo(final CollectorContext context, final Writer out) throws IOException, CollectorException {
        Logger logger = context.getLogger();
        
        logger.finer("Initializing System...");
        // One SystemInfo is created per report, and its hardware and operating system views are
        // fetched once and reused by every section.
        SystemInfo si = new SystemInfo();

        HardwareAbstractionLayer hal = si.getHardware();
        OperatingSystem os = si.getOperatingSystem();

        out.append(SECTION_SEPARATOR_LINE);
        logger.finer("Checking operating system");
        printOperatingSystem(os, out);

        logger.finer("Checking computer system...");
        printComputerSystem(hal.getComputerSystem(), out);

        logger.finer("Checking Processor...");
        printProcessor(hal.getProcessor(), out);

        logger.finer("Checking Memory...");
        printMemory(hal.getMemory(), out);

        logger.finer("Checking CPU...");
        // printCpu pauses for at least one second, or two if the MXBean first reports zero, so the
        // report always takes at least that long.
        printCpu(hal.getProcessor(), out);

        // The process listing is included only when a collector named psinfo is among the
        // context's collectors.
        if(isProcessInfoCollectorIncluded(context)) {

	        logger.finer("Checking Processes...");
	        printProcesses(os, hal.getMemory(), out);
        } else {
        	// The doubled single quotes are MessageFormat escaping, so the logged name appears in
        	// single quotes.
        	logger.log(Level.FINER, "Skipping process information since ''{0}'' collector is not included.", "psinfo");
		}

        logger.finer("Checking Disks...");
        printDisks(hal.getDiskStores(), out);

        logger.finer("Checking File System...");
        printFileSystem(os.getFileSystem(), out);

        logger.finer("Checking Network interfaces...");
        printNetworkInterfaces(hal.getNetworkIFs(), out);

        logger.finer("Checking Network parameters...");
        printNetworkParameters(os.getNetworkParams(), out);
        out.append(SECTION_SEPARATOR_LINE);
        
        // The comparison is exact and case-sensitive, so only a JVM reporting "Linux" runs the
        // command-based helpers; other Unix systems skip them.
        if(System.getProperty("os.name").equals("Linux")) {
            logger.finer("Checking Memory Info...");
            // Order is meminfo, vmstat, iostat, then kernel arguments and limits; a failed delete
            // in any of the first three stops the later ones.
            printMemInfo(context);
            printVMStat(context);
            printIOStat(context);
            collectLinuxKernelArgs(context);
        }
    }
    
    /*
     * Use method for Unix Systems only
     */
    private static void printMemInfo(final CollectorContext context) throws IOException {
        // The field is set before the command runs, so collect sees it even when the command
        // fails; because any old file is deleted first and a new one is written only on success,
        // collect's existence check filters out failures.
        memInfoFile = new File(context.getGeneratedDir(), "meminfo.txt");
        if(memInfoFile.exists()) {
            if(!memInfoFile.delete()) {
                throw new IOException("Failed to delete existing mem info file: " + memInfoFile.getAbsolutePath());
            }
        }

        final String command = "cat /proc/meminfo";

        // Every exception from running the command or writing the file is swallowed; only the
        // delete failure above escapes, because it is thrown before this try.
        try {
        	final ProcessResult res = DiagnosticUtil.executeProcess(context.getLogger(), command, context.getInstallDir());
             
            // A nonzero exit leaves no file behind, since the old one was already removed.
            if(SUCCESSFUL_EXIT != res.getExitCode()) {
            	return;
            }

            // write output if proc succeeds
            PrintWriter fileWriter = new PrintWriter(memInfoFile);
            try {
                fileWriter.println(res.getOutput());
            } finally {
            	fileWriter.close();
            }    

        } catch(Exception e) {
            //ignore 
        }
    }


    // Same pattern as printMemInfo, but two commands must both succeed before vmstat.txt is
    // written.
    private static void printVMStat(final CollectorContext context) throws IOException {
        vmStatFile = new File(context.getGeneratedDir(), "vmstat.txt");
        if(vmStatFile.exists()) {
            if(!vmStatFile.delete()) {
                throw new IOException("Failed to delete existing vmstat file: " + vmStatFile.getAbsolutePath());
            }
        }
        
        final String command = "vmstat -w";

        try {
        	ProcessResult res = DiagnosticUtil.executeProcess(context.getLogger(), command, context.getInstallDir());
             
            if(SUCCESSFUL_EXIT != res.getExitCode()) {
            	return;
            }

            // Disk statistics come from a second run; if either run fails, neither output is kept.
            ProcessResult resDc = DiagnosticUtil.executeProcess(context.getLogger(), "vmstat -dw", context.getInstallDir());
             
            if(SUCCESSFUL_EXIT != resDc.getExitCode()) {
                return;
            }
             
 
            // The file layout is a "VM Statistics:" heading and output, a blank line, then a "Disc
            // Statistics:" heading and the disk output.
            final PrintWriter fileWriter = new PrintWriter(vmStatFile);
            try {
            	fileWriter.println("VM Statistics:");
            	fileWriter.println(res.getOutput());
            	fileWriter.println();
            	fileWriter.println("Disc Statistics:");
            	fileWriter.println(resDc.getOutput());
            } finally {
            	fileWriter.close();
            }    

        } catch(Exception e) {
            //ignore 
        }
    }
    
    // Same pattern as printMemInfo, running iostat with no arguments and writing its output under
    // an "IO Statistics:" heading.
    private static void printIOStat(final CollectorContext context) throws IOException {
        ioStatFile = new File(context.getGeneratedDir(), "iostat.txt");
        if(ioStatFile.exists()) {
            if(!ioStatFile.delete()) {
                throw new IOException("Failed to delete existing iostat file: " + ioStatFile.getAbsolutePath());
            }
        }
        
        final String command = "iostat";

        try {
        	ProcessResult res = DiagnosticUtil.executeProcess(context.getLogger(), command, context.getInstallDir());
             
            if(SUCCESSFUL_EXIT != res.getExitCode()) {
            	return;
            }

            // write output if proc succeeds
            PrintWriter fileWriter = new PrintWriter(ioStatFile);
            try {
            	fileWriter.println("IO Statistics:");
                fileWriter.println(res.getOutput());
            } finally {
            	fileWriter.close();
            }    

        } catch(Exception e) {
            //ignore 
        }
    }

    private static void printOperatingSystem(final OperatingSystem os, Writer out) throws IOException {
        out.append("Operating system: ");
        // One line: manufacturer, family, version and build number, followed by an uptime line
        // formatted from seconds.
        out.append(os.getManufacturer()).append(' ').append(os.getFamily()).append(' ').append(os.getVersionInfo().getVersion()).append(" build ")
                .append(os.getVersionInfo().getBuildNumber()).append(LINE_SEP);
        out.append("Uptime: " + FormatUtil.formatElapsedSecs(os.getSystemUptime())).append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    // Writes the system, firmware and baseboard blocks; nested fields are indented by two spaces
    // under their block heading.
    private static void printComputerSystem(final ComputerSystem computerSystem, Writer out) throws IOException {
        out.append("Hardware information:").append(LINE_SEP);
        out.append("manufacturer: " + computerSystem.getManufacturer()).append(LINE_SEP);
        out.append("model: " + computerSystem.getModel()).append(LINE_SEP);

        Firmware firmware = computerSystem.getFirmware();
        out.append("firmware:").append(LINE_SEP);
        out.append("  manufacturer: " + firmware.getManufacturer()).append(LINE_SEP);
        out.append("  name: " + firmware.getName()).append(LINE_SEP);
        out.append("  description: " + firmware.getDescription()).append(LINE_SEP);
        out.append("  version: " + firmware.getVersion()).append(LINE_SEP);

        Baseboard baseboard = computerSystem.getBaseboard();
        out.append("baseboard:").append(LINE_SEP);
        out.append("  manufacturer: " + baseboard.getManufacturer()).append(LINE_SEP);
        out.append("  model: " + baseboard.getModel()).append(LINE_SEP);
        out.append("  version: " + baseboard.getVersion()).append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    private static void printProcessor(final CentralProcessor processor, Writer out) throws IOException {
        out.append("Processor information:").append(LINE_SEP);
        // The processor's own toString comes first, then the physical and logical counts and the
        // two identifiers.
        out.append(processor.toString()).append(LINE_SEP);

        out.append(" " + processor.getPhysicalProcessorCount() + " physical CPU(s)").append(LINE_SEP);
        out.append(" " + processor.getLogicalProcessorCount() + " logical CPU(s)").append(LINE_SEP);
        out.append("Identifier: " + processor.getProcessorIdentifier().getIdentifier()).append(LINE_SEP);
        out.append("ProcessorID: " + processor.getProcessorIdentifier().getProcessorID()).append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    private static void printMemory(final GlobalMemory memory, Writer out) throws IOException {
        // Available memory is printed before total, so "Memory: 2 GiB/8 GiB" means 2 GiB free out
        // of 8 GiB.
        out.append("Memory: " + FormatUtil.formatBytes(memory.getAvailable()) + "/" + FormatUtil.formatBytes(memory.getTotal())).append(LINE_SEP);

        memory.getTotal();
        // Swap is printed as used over total, the opposite order from the memory line above.
        out.append("Swap used: " + FormatUtil.formatBytes(memory.getVirtualMemory().getSwapUsed()) + "/"
                + FormatUtil.formatBytes(memory.getVirtualMemory().getSwapTotal())).append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    private static void printCpu(final CentralProcessor processor, Writer out) throws IOException {
        out.append("CPU information:").append(LINE_SEP);

        // Baseline system tick counters; the percentages below are shares of the ticks that pass
        // during the one-second sleep.
        long[] prevTicks = processor.getSystemCpuLoadTicks();
        out.append("CPU, IOWait, and IRQ ticks @ 0 sec:" + Arrays.toString(prevTicks)).append(LINE_SEP);
        // Wait a second...
        Util.sleep(1000);
        long[] ticks = processor.getSystemCpuLoadTicks();
        // Per-processor ticks are taken after the sleep, so the per-processor load further down
        // covers the time from here to that call, including any extra MXBean pause.
        long[][] procTicks = processor.getProcessorCpuLoadTicks();
        out.append("CPU, IOWait, and IRQ ticks @ 1 sec:" + Arrays.toString(ticks)).append(LINE_SEP);
        long user = ticks[CentralProcessor.TickType.USER.getIndex()] - prevTicks[CentralProcessor.TickType.USER.getIndex()];
        long nice = ticks[CentralProcessor.TickType.NICE.getIndex()] - prevTicks[CentralProcessor.TickType.NICE.getIndex()];
        long sys = ticks[CentralProcessor.TickType.SYSTEM.getIndex()] - prevTicks[CentralProcessor.TickType.SYSTEM.getIndex()];
        long idle = ticks[CentralProcessor.TickType.IDLE.getIndex()] - prevTicks[CentralProcessor.TickType.IDLE.getIndex()];
        long iowait = ticks[CentralProcessor.TickType.IOWAIT.getIndex()] - prevTicks[CentralProcessor.TickType.IOWAIT.getIndex()];
        long irq = ticks[CentralProcessor.TickType.IRQ.getIndex()] - prevTicks[CentralProcessor.TickType.IRQ.getIndex()];
        long softirq = ticks[CentralProcessor.TickType.SOFTIRQ.getIndex()] - prevTicks[CentralProcessor.TickType.SOFTIRQ.getIndex()];
        long steal = ticks[CentralProcessor.TickType.STEAL.getIndex()] - prevTicks[CentralProcessor.TickType.STEAL.getIndex()];
        // Total of the eight tick types over the interval; for example, user 30, idle 70 and all
        // others 0 give a total of 100 and print User 30.0% and Idle 70.0%.
        long totalCpu = user + nice + sys + idle + iowait + irq + softirq + steal;

        // %% prints a literal percent sign, and %n ends the line with the platform separator.
        out.append(String.format(
                "User: %.1f%% Nice: %.1f%% System: %.1f%% Idle: %.1f%% IOwait: %.1f%% IRQ: %.1f%% SoftIRQ: %.1f%% Steal: %.1f%%%n",
                100d * user / totalCpu, 100d * nice / totalCpu, 100d * sys / totalCpu, 100d * idle / totalCpu, 100d * iowait / totalCpu,
                100d * irq / totalCpu, 100d * softirq / totalCpu, 100d * steal / totalCpu));
        // Second load figure, computed by OSHI from the same baseline ticks against the current
        // counters.
        out.append(String.format("CPU load: %.1f%% (counting ticks)%n", processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100)); 
        // Third figure from the JDK's com.sun.management bean, scaled from a fraction to a
        // percent; a reading of exactly 0 triggers one more read after a one-second pause, and the
        // second value is printed whatever it is.
        double cpuLoad = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getSystemCpuLoad()*100;
        if (cpuLoad == 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            cpuLoad = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getSystemCpuLoad()*100;
        }
        out.append(String.format("CPU load: %.1f%% (OS MXBean)%n", cpuLoad));
        
        // Three load averages are requested; a negative value marks one as unavailable, so {0.52,
        // -1, -1} prints " 0.52 N/A N/A".
        double[] loadAverage = processor.getSystemLoadAverage(3);
        out.append("CPU load averages:" + (loadAverage[0] < 0 ? " N/A" : String.format(" %.2f", loadAverage[0]))
                + (loadAverage[1] < 0 ? " N/A" : String.format(" %.2f", loadAverage[1])) + (loadAverage[2] < 0 ? " N/A" : String.format(" %.2f", loadAverage[2])))
                .append(LINE_SEP);
        StringBuilder procCpu = new StringBuilder("CPU load per processor:");
        // One fraction per logical processor, each printed as a percentage with one decimal.
        double[] load = processor.getProcessorCpuLoadBetweenTicks(procTicks);
        for (double avg : load) {
            procCpu.append(String.format(" %.1f%%", avg * 100));
        }
        out.append(procCpu.toString()).append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    // Prints process and thread counts, then two tables of at most 20 processes each, sorted by
    // descending CPU and by descending resident memory, with the same column header for both.
    private static void printProcesses(final OperatingSystem os, final GlobalMemory memory, Writer out) throws IOException {
        out.append("Process information:").append(LINE_SEP);

        out.append("Processes: " + os.getProcessCount() + ", Threads: " + os.getThreadCount()).append(LINE_SEP);
        out.append("Processes sorted by CPU:").append(LINE_SEP);
        List<OSProcess> procs = os.getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 20);

        out.append("   PID     FD   %CPU    %MEM    VSZ       RSS Name").append(LINE_SEP);
        printProcs(procs, memory, out);
        out.append(LINE_SEP);
        out.append("Processes sorted by Memory:").append(LINE_SEP);
        procs = os.getProcesses(null, OperatingSystem.ProcessSorting.RSS_DESC, 20);
        out.append("   PID     FD   %CPU    %MEM    VSZ       RSS Name").append(LINE_SEP);
        printProcs(procs, memory, out);
        out.append(LINE_SEP);
        out.append(SECTION_SEPARATOR_LINE);
    }

    // %CPU is kernel plus user time over the process uptime, so 200 plus 800 over 10000 gives
    // 10.0; %MEM is resident size over total memory, so 1 GiB of 8 GiB gives 12.5.
    private static void printProcs(List<OSProcess> procs, GlobalMemory memory, Writer out) throws IOException {
        for (int i = 0; i < procs.size(); i++) {
            OSProcess p = procs.get(i);
            out.append(String.format(" %5d %6d %5.1f %4.1f %9s  %9s %s%n", p.getProcessID(), p.getOpenFiles(),
                    100d * (p.getKernelTime() + p.getUserTime()) / p.getUpTime(), 100d * p.getResidentSetSize() / memory.getTotal(),
                    FormatUtil.formatBytes(p.getVirtualSize()), FormatUtil.formatBytes(p.getResidentSetSize()), p.getPath()));
        }
    }

    private static void printDisks(List<HWDiskStore> diskStores, Writer out) throws IOException {
        out.append("Disks:").append(LINE_SEP);
        for (HWDiskStore disk : diskStores) {
            // When both read and write counts are 0, every counter column prints "?"; a size of 0
            // or less also prints "?", and size uses decimal units while the transferred bytes use
            // binary units.
            boolean readwrite = disk.getReads() > 0 || disk.getWrites() > 0;
            out.append(String.format(" %s: (model: %s) size: %s, reads: %s (%s), writes: %s (%s), xfer: %s ms%n", disk.getName(), disk.getModel(),
                    disk.getSize() > 0 ? FormatUtil.formatBytesDecimal(disk.getSize()) : "?", readwrite ? disk.getReads() : "?",
                    readwrite ? FormatUtil.formatBytes(disk.getReadBytes()) : "?", readwrite ? disk.getWrites() : "?",
                    readwrite ? FormatUtil.formatBytes(disk.getWriteBytes()) : "?", readwrite ? disk.getTransferTime() : "?"));
            List<HWPartition> partitions = disk.getPartitions();
            // Disks without a partition list get only their summary line.
            if (partitions == null) {
                continue;
            }
            for (HWPartition part : partitions) {
                // A partition line gets the " @ mount" suffix only when its mount point is not
                // empty.
                out.append(String.format(" |-- %s: %s (%s) Maj:Min=%d:%d, size: %s%s%n", part.getIdentification(), part.getName(), part.getType(),
                        part.getMajor(), part.getMinor(), FormatUtil.formatBytesDecimal(part.getSize()),
                        part.getMountPoint().isEmpty() ? "" : " @ " + part.getMountPoint()));
            }
        }
        out.append(SECTION_SEPARATOR_LINE);
    }

    private static void printFileSystem(FileSystem fileSystem, Writer out) throws IOException {
        out.append("File System:").append(LINE_SEP);

        // Open file descriptors over the maximum, for the whole system.
        out.append(String.format(" File Descriptors: %d/%d%n", fileSystem.getOpenFileDescriptors(), fileSystem.getMaxFileDescriptors()));

        List<OSFileStore> fsArray = fileSystem.getFileStores();
        for (OSFileStore fs : fsArray) {
            long usable = fs.getUsableSpace();
            long total = fs.getTotalSpace();
            // The format string is built per store: a non-empty logical volume is bracketed,
            // otherwise the same argument is printed unbracketed; the free percentage is usable
            // over total, so 25 GB of 100 GB prints 25.0%.
            out.append(String.format(" %s (%s) [%s] %s of %s free (%.1f%%) is %s "
                    + (fs.getLogicalVolume() != null && fs.getLogicalVolume().length() > 0 ? "[%s]" : "%s") + " and is mounted at %s%n",
                    fs.getName(), fs.getDescription().isEmpty() ? "file system" : fs.getDescription(), fs.getType(), FormatUtil.formatBytes(usable),
                    FormatUtil.formatBytes(fs.getTotalSpace()), 100d * usable / total, fs.getVolume(), fs.getLogicalVolume(), fs.getMount()));
        }
        out.append(SECTION_SEPARATOR_LINE);
    }

    private static void printNetworkInterfaces(List<NetworkIF> networkIFs, Writer out) throws IOException {
        out.append("Network interfaces:").append(LINE_SEP);
        for (NetworkIF net : networkIFs) {
            out.append(String.format(" Name: %s (%s)%n", net.getName(), net.getDisplayName()));
            out.append(String.format("   MAC Address: %s %n", net.getMacaddr()));
            // Speed is formatted with a bps unit; the MAC, MTU and address lines end with a space
            // before the newline.
            out.append(String.format("   MTU: %s, Speed: %s %n", net.getMTU(), FormatUtil.formatValue(net.getSpeed(), "bps")));
            out.append(String.format("   IPv4: %s %n", Arrays.toString(net.getIPv4addr())));
            out.append(String.format("   IPv6: %s %n", Arrays.toString(net.getIPv6addr())));
            // If all four traffic counters are 0, the packet and byte fields print "?" and the
            // error counts are left out.
            boolean hasData = net.getBytesRecv() > 0 || net.getBytesSent() > 0 || net.getPacketsRecv() > 0 || net.getPacketsSent() > 0;
            out.append(String.format("   Traffic: received %s/%s%s; transmitted %s/%s%s %n",
                    hasData ? net.getPacketsRecv() + " packets" : "?", hasData ? FormatUtil.formatBytes(net.getBytesRecv()) : "?",
                    hasData ? " (" + net.getInErrors() + " err)" : "", hasData ? net.getPacketsSent() + " packets" : "?",
                    hasData ? FormatUtil.formatBytes(net.getBytesSent()) : "?", hasData ? " (" + net.getOutErrors() + " err)" : ""));
        }
        out.append(SECTION_SEPARATOR_LINE);
    }

    // One line each for host name, domain name, the DNS server list and both default gateways; the
    // closing separator for this section is written by printOSInfo.
    private static void printNetworkParameters(NetworkParams networkParams, Writer out) throws IOException {
        out.append("Network parameters:").append(LINE_SEP);
        out.append(String.format(" Host name: %s%n", networkParams.getHostName()));
        out.append(String.format(" Domain name: %s%n", networkParams.getDomainName()));
        out.append(String.format(" DNS servers: %s%n", Arrays.toString(networkParams.getDnsServers())));
        out.append(String.format(" IPv4 Gateway: %s%n", networkParams.getIpv4DefaultGateway()));
        out.append(String.format(" IPv6 Gateway: %s%n", networkParams.getIpv6DefaultGateway()));
    }
    
	// Linear search of the context's collectors that returns true at the first one whose name
	// equals "psinfo", and false for an empty list.
	private static boolean isProcessInfoCollectorIncluded(CollectorContext<?> context) {
		for (Collector collector : context.getCollectors()) {
		     if(collector.getName().equals("psinfo")) {
		    	 return true;
		     }
		}
	
		return false;
	}   
}
