/*
 * Reuses the Windows default scan command and collects infected paths from log lines where an
 * upper-case drive path is followed by (Detected. Each path is kept once, in first-seen order.
 */
package com.company.product.services.ransomware.scanserver.core.integration.windows.sophos;

import com.company.product.services.ransomware.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class SophosEndpointScanIntegration extends DefaultWindowsAntivirusScanIntegration {

	/**
	 * The lazy match with a lookahead stops just before any whitespace that precedes (Detected, so
	 * C:\x\y.exe (Detected as Z) yields C:\x\y.exe.
	 */
	private static final String PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT = "([A-Z]:\\\\.*?)(?=\\s*\\(Detected)";
	
	@Override
	public Set<String> getInfectedFiles(String[] logs) {
		Set<String> infectedFiles = new LinkedHashSet<>();
    	
        Arrays.stream(logs).forEach(log -> { 
            Pattern pattern = Pattern.compile(PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT);
            Matcher matcher = pattern.matcher(log);
            
            if(matcher.find()) {
            	String path = matcher.group(1).trim();
				infectedFiles.add(path);
            }
        });
        
        return infectedFiles;
	}
}
