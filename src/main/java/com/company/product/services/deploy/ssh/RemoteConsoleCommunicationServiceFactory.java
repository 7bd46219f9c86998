package com.company.product.services.deploy.ssh;

public class RemoteConsoleCommunicationServiceFactory {
}
