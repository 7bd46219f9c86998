package com.company.product.services.job.management.facade.security;

public interface Revertible {
}
