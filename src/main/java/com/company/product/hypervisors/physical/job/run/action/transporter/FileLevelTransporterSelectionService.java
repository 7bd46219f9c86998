package com.company.product.hypervisors.physical.job.run.action.transporter;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for file-level backups of physical machines. The files are read by the
 * transporter installed on the machine, which is the fixed source transporter; a machine
 * discovered through a proxy transporter is reached through that proxy. The selection is that of
 * physical machine jobs.
 */
@Service
public class FileLevelTransporterSelectionService extends PhysicalTransporterSelectionService {
}
