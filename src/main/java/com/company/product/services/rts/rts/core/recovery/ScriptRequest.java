package com.company.product.services.rts.rts.core.recovery;

/**
 * Request that is uploaded as JSON next to a recovery script and read by it. The script writes its
 * log to the log file; the request itself is stored on the host under the script name.
 *
 * @param <T> the concrete request type, returned by the chained setters
 */
public abstract class ScriptRequest<T extends ScriptRequest<T>> {

    private String scriptName;
    private String logFile;
    private boolean debug;

    public String getScriptName() {
        return scriptName;
    }

    public T setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return self();
    }

    public String getLogFile() {
        return logFile;
    }

    public T setLogFile(String logFile) {
        this.logFile = logFile;
        return self();
    }

    public boolean isDebug() {
        return debug;
    }

    public T setDebug(boolean debug) {
        this.debug = debug;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
