// Stand-in for WinRun4J (org.boris.winrun4j), the Windows service wrapper, which no package registry serves.
package org.boris.winrun4j;

public class AbstractService {
}
