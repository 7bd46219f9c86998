package com.company.product.services.rts.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A recovery script that is uploaded from its class path file to the host and, when it has a
 * command line, run there with its parameters. It writes its protocol and response to the named
 * files.
 */
public class RecoveryScript {

    @Getter
    private final File file;
    /**
     * What is run on the host; null for a script that is only uploaded.
     */
    @Getter
    private final String commandLine;
    @Getter
    @Setter
    @Accessors(chain = true)
    private String protocolFileName;
    @Getter
    @Setter
    @Accessors(chain = true)
    private String responseFileName;
    private final List<String> parameters = new ArrayList<>();

    public RecoveryScript(File file, String commandLine) {
        this.file = file;
        this.commandLine = commandLine;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isExecute() {
        return commandLine != null;
    }

    public RecoveryScript addParameter(String parameter) {
        parameters.add(parameter);
        return this;
    }

    public String[] getParametersForScript() {
        return parameters.toArray(new String[0]);
    }

    public String toString(boolean withParameters) {
        String text = isExecute() ? commandLine : getName();
        return withParameters && !parameters.isEmpty() ? text + " " + String.join(" ", parameters) : text;
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
