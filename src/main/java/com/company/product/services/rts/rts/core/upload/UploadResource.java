package com.company.product.services.rts.rts.core.upload;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A script or data file that is uploaded from the class path to the recovery host. An executable
 * resource is run from its system path (the folder on the host followed by its name) with its
 * parameters.
 */
public class UploadResource {

    @Getter
    private final String name;
    @Getter
    private final String resourcePath;
    @Getter
    private final boolean execute;
    private final List<String> parameters = new ArrayList<>();
    private String systemFolder = "";

    public UploadResource(String name, String resourcePath, boolean execute) {
        this.name = name;
        this.resourcePath = resourcePath;
        this.execute = execute;
    }

    /**
     * Sets the folder on the host that the resource is run from.
     */
    public UploadResource setSystemPath(String systemFolder) {
        this.systemFolder = systemFolder;
        return this;
    }

    public String getSystemPath() {
        return systemFolder + name;
    }

    /**
     * Adds a parameter; one parameter may hold several words separated by spaces.
     */
    public UploadResource addParameter(String parameter) {
        parameters.add(parameter);
        return this;
    }

    /**
     * The parameters split into single command line arguments.
     */
    public String[] getParametersAsArray() {
        List<String> result = new ArrayList<>();
        for (String parameter : parameters) {
            for (String argument : parameter.trim().split("\\s+")) {
                if (!argument.isEmpty()) {
                    result.add(argument);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    public String toString(boolean withParameters) {
        String text = getSystemPath();
        return withParameters && !parameters.isEmpty() ? text + " " + String.join(" ", parameters) : text;
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
