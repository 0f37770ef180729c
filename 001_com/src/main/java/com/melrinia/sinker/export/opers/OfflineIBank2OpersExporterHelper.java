/*
 * Binds the shared operations-report logic of AbstractOpersExporterHelper to the given bank and
 * client DAOs, adding no behavior of its own.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Source of operations reports for the IBANK2 and MultiCash exporters: the machine-format extract
 * with its header, as AbstractOpersExporterHelper builds it.
 */
class OfflineIBank2OpersExporterHelper extends AbstractOpersExporterHelper {

    OfflineIBank2OpersExporterHelper(IVelnovioDao dao, IVelnovioDao clientDao) {
        super(dao, clientDao);
    }
}
