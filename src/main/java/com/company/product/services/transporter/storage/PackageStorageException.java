package com.company.product.services.transporter.storage;

public class PackageStorageException extends Exception {

    public PackageStorageException() {
    }

    public PackageStorageException(String message) {
        super(message);
    }

    public PackageStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageStorageException(Throwable cause) {
        super(cause);
    }
}
