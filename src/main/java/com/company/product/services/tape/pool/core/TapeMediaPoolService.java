package com.company.product.services.tape.pool.core;

import org.springframework.stereotype.Service;

/**
 * Service of the tape media pools. The tape operations hold it for the pool work they share.
 */
@Service
public class TapeMediaPoolService {
}
