package com.company.product.services.tape.core;

import org.springframework.stereotype.Service;

/**
 * Service that the tape operations hold for handling the events of tape devices and cartridges.
 */
@Service
public class TapeEventHandlingService {
}
