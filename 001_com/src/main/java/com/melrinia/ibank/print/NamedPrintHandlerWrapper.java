/*
 * Decorates another AbstractPrintHandler: it delegates data loading, form loading and storage of
 * filled prints to the wrapped handler, and only names each filled JasperPrint from its input
 * element. The superclass constructor receives the wrapped handler's print list and export
 * service, so both handlers work on the same list. Names stay unique within one wrapper instance
 * through usedNames.
 */
package com.melrinia.ibank.print;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.sf.jasperreports.engine.JasperPrint;

public class NamedPrintHandlerWrapper<InputType> extends AbstractPrintHandler<InputType> {

    private final AbstractPrintHandler<InputType> wrapped;

    private final Function<InputType, String> getFileName;
    private final Set<String> usedNames = new HashSet<>();

    public NamedPrintHandlerWrapper(AbstractPrintHandler<InputType> wrapped, Function<InputType, String> getFileName) {
        super(wrapped.jasperPrintList, wrapped.exportService);
        this.wrapped = wrapped;
        this.getFileName = getFileName;
    }

    @Override
    protected final void prepareFilledData(InputType printElement, JasperPrint jasperPrint) {
        String name = getFileName.apply(printElement);
        // On a clash, suffixes are tried from 1 upward and every name tried is recorded: the first
        // "act" stays "act", the second becomes "act_(1)", and the third becomes "act_(2)".
        if (!usedNames.add(name)) {
            String baseName = name;
            int i = 1;
            do {
                name = new StringBuilder(baseName)
                        .append(new StringBuilder("_(").append(i++).append(")")
                                .toString()
                        )
                        .toString();
            } while (!usedNames.add(name));
        }
        jasperPrint.setName(name);
    }

    @Override protected IPrintDataProvider<InputType> getDataProvider() { return wrapped.getDataProvider(); }
    @Override protected AbstractPrintFormLoader<InputType> getPrintFormLoader() throws Exception { return wrapped.getPrintFormLoader(); }
    @Override protected void addFilledData(int copyNo, JasperPrint jasperPrint) { wrapped.addFilledData(copyNo, jasperPrint); }

}
