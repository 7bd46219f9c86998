package com.company.product.services.deploy.ssh;

public interface RemoteConsoleCommunicationService {
}
