/*
 * Adapts the default Linux antivirus integration to this scanner's shell command and log format.
 * Scan paths are substituted into the command template and a PATH prefix is added. Detected file
 * paths are then pulled back out of the log lines.
 */
package com.company.product.services.ransomware.scanserver.core.integration.linux.sophos;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class SophosProtectionScanIntegration extends DefaultLinuxAntivirusScanIntegration {

	/**
	 * Group 2 captures the absolute path after `Detected "`, greedily up to the last quote on the
	 * line, so `Detected "/tmp/a.sh" in x` yields /tmp/a.sh.
	 */
	private static final String PATTERN_GET_INFECTED_FILES_SOPHOS_PROTECTION ="(Detected\\s\")(\\/.+\\\\?)(\")";
	/**
	 * Appends /usr/local/bin only when it is missing, so repeated runs don't lengthen PATH; the
	 * `[[ ]]` test needs bash.
	 */
	private static final String EXPAND_SCAN_COMMAND_LINE = "[[ \":$PATH:\" == *\":/usr/local/bin:\"* ]] || export PATH=$PATH:/usr/local/bin; ";
	

	@Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
            List<String> disks) {

		StringBuilder command = new StringBuilder();	 
		StringBuilder scanPaths = getScanPaths(hostInfo, disks);	
		commandLineParameters = commandLineParameters.replace("%path%", scanPaths.toString());
		
		// Make sure /usr/local/bin is on the PATH before running the scanner
		commandLineParameters = EXPAND_SCAN_COMMAND_LINE + commandLineParameters; 
		
		command.append(commandLineParameters);
        return command;
    }
	
		
	@Override
	public Set<String> getInfectedFiles(String[] logs) {
		// Keeps paths in first-seen order and drops duplicates reported on several lines.
		Set<String> infectedFiles = new LinkedHashSet<>();
    	
        Arrays.stream(logs).forEach(log -> {        	        	
            Pattern pattern = Pattern.compile(PATTERN_GET_INFECTED_FILES_SOPHOS_PROTECTION);
            Matcher matcher = pattern.matcher(log);
            
            // Only the first match on each line is taken.
            if(matcher.find()) {
            		String path = matcher.group(2).trim();
					infectedFiles.add(path);
            }
            
        });
        
        return infectedFiles;
	}

}
