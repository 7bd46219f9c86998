package com.company.product.services.deploy.ssh;

import org.slf4j.Logger;

/**
 * Creates the SSH communication services.
 */
public final class RemoteConsoleCommunicationServiceFactory {

    private RemoteConsoleCommunicationServiceFactory() {
    }

    /**
     * logger gets what happens; dumpLogger, when given, also the output of the commands.
     */
    public static RemoteConsoleCommunicationService create(Logger logger, Logger dumpLogger) {
        return new SshCommunicationServiceImpl(logger, dumpLogger);
    }
}
