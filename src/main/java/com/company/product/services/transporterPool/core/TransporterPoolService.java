package com.company.product.services.transporterPool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads transporter pools.
 */
@Service
public class TransporterPoolService {

    @Autowired
    private GenericResolver gr;

    /**
     * The pool with the id; null for a null id or an unknown pool.
     */
    public TransporterPool load(Long id) {
        return id == null ? null : gr.get(TransporterPool.class, id);
    }
}
