// Stand-in for WinRun4J (org.boris.winrun4j), the Windows service wrapper, which no package registry serves.
package org.boris.winrun4j;

/**
 * Base of a program that runs as a Windows service: the service launcher calls
 * {@link #serviceMain(String[])} on start and {@link #serviceRequest(int)} for each control code
 * the service manager sends. Run as a plain Java process, nothing calls them.
 */
public abstract class AbstractService {
    /** Control code of a stop request. */
    public static final int SERVICE_CONTROL_STOP = 1;
    /** Control code of a system shutdown. */
    public static final int SERVICE_CONTROL_SHUTDOWN = 5;

    protected volatile boolean shutdown = false;

    /**
     * Runs the service until it stops.
     *
     * @return the service's exit code
     */
    public abstract int serviceMain(String[] args) throws ServiceException;

    /**
     * Handles a control code; a stop or shutdown request sets {@link #isShutdown()}.
     */
    public int serviceRequest(int control) throws ServiceException {
        switch (control) {
            case SERVICE_CONTROL_STOP:
            case SERVICE_CONTROL_SHUTDOWN:
                shutdown = true;
                break;
            default:
                break;
        }
        return 0;
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
