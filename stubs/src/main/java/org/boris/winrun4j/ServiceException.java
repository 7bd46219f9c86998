// Stand-in for WinRun4J (org.boris.winrun4j), the Windows service wrapper, which no package registry serves.
package org.boris.winrun4j;

/**
 * A failure of a Windows service.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
