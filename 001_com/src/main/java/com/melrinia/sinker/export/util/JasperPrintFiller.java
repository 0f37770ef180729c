/*
 * Fills print forms of one module. fillJasperPrint loads the named form through ExportHelper and
 * hands it to fill, which merges the stored and per-call parameters before calling
 * JasperFillManager. putParameters may be called repeatedly before filling, and its values stay in
 * effect for every later fill of this instance.
 */
package com.melrinia.sinker.export.util;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a print form of one module (section of the print forms) with data. The form is loaded and
 * compiled through ExportHelper; parameters given by putParameters go to every fill. For XLSX the
 * report is filled without pagination.
 */
public class JasperPrintFiller {

    private final IVelnovioDao clientDao;
    private final String module;
    private final ExporterType exporterType;
    /**
     * Parameters shared by every fill; a later putParameters call overwrites earlier keys.
     */
    private final Map<String, Object> parameters = new HashMap<>();

    public JasperPrintFiller(IVelnovioDao clientDao, String module, ExporterType exporterType) {
        this.clientDao = clientDao;
        this.module = module;
        this.exporterType = exporterType;
    }

    public JasperPrintFiller(IVelnovioDao clientDao, String module) {
        // With no exporter type, pagination is always left as the form defines it.
        this(clientDao, module, null);
    }

    public JasperPrintFiller putParameters(Map<String, Object> params) {
        if (params != null) {
            parameters.putAll(params);
        }
        return this;
    }

    public JasperPrint fill(JasperReport report, JRDataSource dataSource, Map<String, Object> params) throws JRException {
        // Precedence, from lowest to highest: stored parameters, then per-call params, then the
        // XLSX pagination flag. Using a fresh map keeps per-call values out of the stored ones.
        Map<String, Object> fillParameters = new HashMap<>(parameters);
        if (params != null) {
            fillParameters.putAll(params);
        }
        if (exporterType == ExporterType.XLSX) {
            // The flag is set last, so no caller value can turn pagination back on for XLSX.
            fillParameters.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
        }
        return JasperFillManager.fillReport(report, fillParameters, dataSource);
    }

    public JasperPrint fillJasperPrint(String formName, JRDataSource dataSource) throws SinkerException, JRException {
        JasperReport report = new ExportHelper(clientDao).getJasperReport(module, formName);
        // Only the stored parameters apply here, since the per-call map is empty.
        return fill(report, dataSource, Collections.emptyMap());
    }

    /**
     * The map is the one record of the form ("user-data", "bank-data" and the like).
     */
    public JasperPrint fillJasperPrint(String formName, Map<String, ?> data) throws SinkerException, JRException {
        // The map is wrapped in a single-element list, giving a data source of exactly one row.
        return fillJasperPrint(formName, new JRMapCollectionDataSource(Collections.singletonList((Map<String, ?>) data)));
    }
}
