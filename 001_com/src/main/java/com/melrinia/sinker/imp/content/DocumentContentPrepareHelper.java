/*
 * Builds the data sources that content preparation reads during one import session, over the bank
 * DAO and the client DAO. The constructor fills a session-level IocContainer once with the session
 * and every source. getContentPrepareHandler then creates one handler per document type, each on a
 * child container built over the session container plus a FieldMetaSource for that type.
 * ClientSource and AccountSource are single instances that are both registered and passed to the
 * sources built on them, so the accounts AccountSource loads once serve every consumer. Handlers
 * are cached for as long as this helper lives.
 */
package com.melrinia.sinker.imp.content;

import com.melrinia.imp.core.content.ContentPrepareHandlers;
import com.melrinia.imp.core.content.IContentPrepareHandler;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.ioc.IocContainer;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.imp.source.AccountSource;
import com.melrinia.sinker.imp.source.BankSource;
import com.melrinia.sinker.imp.source.BudgetOrderSource;
import com.melrinia.sinker.imp.source.ClientSource;
import com.melrinia.sinker.imp.source.ContractSource;
import com.melrinia.sinker.imp.source.DocumentSource;
import com.melrinia.sinker.imp.source.FieldMetaSource;
import com.melrinia.sinker.imp.source.LetterSource;
import com.melrinia.sinker.imp.source.PaymentSource;
import com.melrinia.sinker.imp.source.PermissionsSource;
import com.melrinia.sinker.imp.source.RateSource;
import com.melrinia.sinker.imp.source.ReferenceSource;
import com.melrinia.sinker.imp.source.SubjectSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Источники данных одного импорта над базой банка и клиентской базой. Для каждого типа
 * документа создается свой контейнер с описанием полей этого типа.
 */
public class DocumentContentPrepareHelper implements ConverterContext.Helper {

    private final IVelnovioDao ibankDao;
    private final IVelnovioDao clientDao;
    /**
     * Shared by all document types; each per-type container is constructed with this one as its
     * parent.
     */
    private final IocContainer sessionIoc = new IocContainer();
    /**
     * Document type to its handler, filled only by getContentPrepareHandler; entries are never
     * removed.
     */
    private final Map<String, IContentPrepareHandler> handlers = new HashMap<>();
    private final AccountSource accountSource;
    private final SubjectSource subjectSource = new SubjectSource();

    public DocumentContentPrepareHelper(ImportSession session, IVelnovioDao ibankDao, IVelnovioDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
        // Kept in a field as well as registered, so getAccountSource, BudgetOrderSource and the
        // container all use the same instance and its single loaded account list.
        this.accountSource = new AccountSource(clientDao);
        // One ClientSource is registered and handed to BudgetOrderSource and RateSource, so all
        // three read the same client data.
        ClientSource clientSource = new ClientSource(clientDao);
        sessionIoc.init(session);
        sessionIoc.init(clientSource);
        sessionIoc.init(accountSource);
        sessionIoc.init(new BankSource(ibankDao));
        sessionIoc.init(new BudgetOrderSource(clientSource, accountSource));
        sessionIoc.init(new ContractSource(clientDao));
        sessionIoc.init(new DocumentSource(clientDao));
        sessionIoc.init(new LetterSource(ibankDao, clientDao));
        sessionIoc.init(new PaymentSource(ibankDao));
        sessionIoc.init(new PermissionsSource(clientDao));
        sessionIoc.init(new RateSource(ibankDao, clientDao, clientSource));
        sessionIoc.init(new ReferenceSource(ibankDao, clientDao));
        sessionIoc.init(subjectSource);
    }

    public IVelnovioDao getIbankDao() {
        return ibankDao;
    }

    public IVelnovioDao getClientDao() {
        return clientDao;
    }

    @Override
    public IAccountSource getAccountSource() {
        return accountSource;
    }

    public SubjectSource getSubjectSource() {
        return subjectSource;
    }

    /**
     * Обработчик подготовки содержимого для типа документа.
     */
    public IContentPrepareHandler getContentPrepareHandler(String docType) {
        // The first request for a type builds its container and handler; later requests for that
        // type return the cached handler, so FieldMetaSource is built once per type.
        return handlers.computeIfAbsent(docType, type -> {
            IocContainer typeIoc = new IocContainer(sessionIoc);
            // Only the type's field metadata goes into the child container; everything else is
            // reached through the session container passed to its constructor.
            typeIoc.init(new FieldMetaSource(type));
            return ContentPrepareHandlers.create(type, typeIoc);
        });
    }
}
