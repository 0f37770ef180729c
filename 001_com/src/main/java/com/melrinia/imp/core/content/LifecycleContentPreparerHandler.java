/*
 * Runs content preparation for one document as a fixed sequence of phases. Each call builds its
 * own container over the context container and registers the document, the result and one field
 * list per FieldsType; only then do the phases run. For each phase, the custom adapter's strategy
 * decides whether its method runs and whether it runs before, after or instead of the base
 * adapter's method.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.ioc.ImportIocContainer;
import com.melrinia.imp.core.ioc.IocContainer;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;

import java.util.Collection;
import java.util.Collections;

public final class LifecycleContentPreparerHandler implements IContentPrepareHandler {

    /**
     * Passed into a new ImportIocContainer on each prepareContent call.
     */
    private final IocContainer contextIoc;
    private final PrepareContentPhaseAdapter customPrepareContentAdapter;
    private final PrepareContentPhaseAdapter basePrepareContentAdapter;

    public LifecycleContentPreparerHandler(final PrepareContentPhaseAdapter customPrepareContentAdapter,
                                           final PrepareContentPhaseAdapter basePrepareContentAdapter,
                                           final IocContainer contextIoc) {
        this.contextIoc = contextIoc;
        this.customPrepareContentAdapter = customPrepareContentAdapter;
        this.basePrepareContentAdapter = basePrepareContentAdapter;
    }

    @Override
    public final void prepareContent(ImportDocument document, ImportResult result) {
        ImportIocContainer container = new ImportIocContainer(contextIoc);
        container.init(document);
        container.init(result);
        // Fields must be registered first, so that the lists are already in the container when any
        // phase method is applied.
        processFields(container);
        processPhases(container);
    }

    private void processFields(final ImportIocContainer container) {
        // Every FieldsType gets an entry under its name; the entry is an empty list when the
        // custom adapter supplies none.
        for (FieldsType fieldsType : FieldsType.CACHED_VALUES) {
            container.init(fieldsType.name(), getFields(fieldsType, container));
        }
    }

    /**
     * REMOVE_UNUSED_FIELDS_PHASE runs both first and last, so fields written by the phases in
     * between pass through it again.
     */
    private void processPhases(final IocContainer container) {
        //очистка прежняя
        processPhase(PrepareContentPhase.REMOVE_UNUSED_FIELDS_PHASE, container);
        //очистка значений
        processPhase(PrepareContentPhase.TRIM_CONTENT_PHASE, container);
        //подготавливает поля с номером документа
        processPhase(PrepareContentPhase.PREPARE_NUMBER_FIELDS_PHASE, container);
        //подготовка номера и документа
        processPhase(PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE, container);
        //подготовка сумм
        processPhase(PrepareContentPhase.PREPARE_AMOUNT_FIELDS_PHASE, container);
        //замены некорректных параметров.
        processPhase(PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE, container);
        //настройки формата/бланка
        processPhase(PrepareContentPhase.ADAPT_CONTENT_PHASE, container);
        //валидация данных
        processPhase(PrepareContentPhase.VALIDATE_CONTENT_PHASE, container);
        //доп логика преобразований
        processPhase(PrepareContentPhase.PREPARE_CONTENT_PHASE, container);
        //очистка остатка
        processPhase(PrepareContentPhase.REMOVE_UNUSED_FIELDS_PHASE, container);
    }

    private void processPhase(final PrepareContentPhase phase, final IocContainer container) {
        // A phase the custom adapter does not support is skipped entirely, base step included. A
        // supported phase with no custom method runs only the base step.
        if (customPrepareContentAdapter.isPhaseSupported(phase)) {
            if (customPrepareContentAdapter.hasPhase(phase)) {
                PrepareContentPhaseStrategy phaseStrategy = customPrepareContentAdapter.getPhaseStrategy(phase);
                // BEFORE runs the custom method ahead of the base one, INSTEAD replaces the base
                // one, and AFTER runs the custom method after the base one.
                if (phaseStrategy == PrepareContentPhaseStrategy.BEFORE_STRATEGY) {
                    customPrepareContentAdapter.applyPhase(phase, container);
                    applyBase(phase, container);
                }
                if (phaseStrategy == PrepareContentPhaseStrategy.INSTEAD_STRATEGY) {
                    customPrepareContentAdapter.applyPhase(phase, container);
                }
                if (phaseStrategy == PrepareContentPhaseStrategy.AFTER_STRATEGY) {
                    applyBase(phase, container);
                    customPrepareContentAdapter.applyPhase(phase, container);
                }
                // ENABLER requires a custom method that returns true or false; its result decides
                // whether the base step runs, so false skips it.
                if (phaseStrategy == PrepareContentPhaseStrategy.ENABLER_STRATEGY) {
                    if (!customPrepareContentAdapter.isPhaseEnabler(phase)) {
                        throw new ImportCoreException("Для фазы " + phase + " со стратегией " + phaseStrategy + " отсутствует возвращаемое значение true/false");
                    }
                    boolean applyBase = customPrepareContentAdapter.applyPhase(phase, container);
                    if (applyBase) {
                        applyBase(phase, container);
                    }
                }
            } else {
                applyBase(phase, container);
            }
        }
    }


    private void applyBase(final PrepareContentPhase phase, final IocContainer container) {
        // The base adapter may lack the phase, in which case nothing runs.
        if (basePrepareContentAdapter.hasPhase(phase)) {
            basePrepareContentAdapter.applyPhase(phase, container);
        }
    }

    private Collection<String> getFields(final FieldsType fieldsType, final IocContainer container) {
        // Declared fields take precedence over a field-supplying method; with neither, an empty
        // list is returned.
        if (customPrepareContentAdapter.hasFields(fieldsType)) {
            return customPrepareContentAdapter.getFields(fieldsType, container);
        }
        if (customPrepareContentAdapter.hasFieldMethod(fieldsType)) {
            return customPrepareContentAdapter.getFieldsFromMethod(fieldsType, container);
        }
        return Collections.emptyList();
    }
}
