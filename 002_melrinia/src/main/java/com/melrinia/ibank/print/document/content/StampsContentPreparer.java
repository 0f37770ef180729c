/*
 * Fills the template context for the bank stamp and processing info of a document, based on its
 * current status and history. Preparation runs for any status in either allow-list. The bank stamp
 * flag is set only for the narrower bank list. A system date is taken from history by document
 * type and is the default stamp date. Executed and rejected statuses replace that date, and
 * rejection also supplies the owner name. The chosen stamp date is then used to look up the bank
 * details printed in the stamp.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.text.Transliterator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Формирует данные, необходимые для добавления в документ оттисков
 */
public class StampsContentPreparer implements IBankDataContentPreparer
{
    /**
     * Statuses for which the bank stamp itself is printed (PRINT_STAMP).
     */
    private static final List<InfStatus> BANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
        InfStatus.ST_DELIVERED_TO_CLIENT,
        InfStatus.ST_SUSPECT,
        InfStatus.ST_EXECUTED,
        InfStatus.ST_READY,
        InfStatus.ST_ON_EXECUTE,
        InfStatus.ST_ACCEPTED,
        InfStatus.ST_REJECTED,
        InfStatus.ST_IN_CATALOG,
        InfStatus.ST_STATUS_1001,
        InfStatus.ST_STATUS_1002,
        InfStatus.ST_DELETED_AFTER_REJECT
    );

    /**
     * Contains every status of the bank list plus the scheduled, scheduled-canceled,
     * scheduled-executed and archived statuses. Because it is a superset, the union checked in
     * isNeededToPrepare equals this list.
     */
    private static final List<InfStatus> IBANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
        InfStatus.ST_DELIVERED_TO_CLIENT,
        InfStatus.ST_SUSPECT,
        InfStatus.ST_EXECUTED,
        InfStatus.ST_READY,
        InfStatus.ST_ON_EXECUTE,
        InfStatus.ST_ACCEPTED,
        InfStatus.ST_REJECTED,
        InfStatus.ST_IN_CATALOG,
        InfStatus.ST_SCHEDULED,
        InfStatus.ST_SCHEDULED_CANCELED,
        InfStatus.ST_SCHEDULED_EXECUTED,
        InfStatus.ST_STATUS_1001,
        InfStatus.ST_STATUS_1002,
        InfStatus.ST_ARCHIVED,
        InfStatus.ST_DELETED_AFTER_REJECT
    );

    /**
     * Status arrays for the array overload of getStateChangeRecord, used to find the payment
     * receipt date.
     */
    private static final InfStatus[] READY_RECEIPT_STATUS = { InfStatus.ST_READY };
    private static final InfStatus[] ACCEPTED_RECEIPT_STATUS = { InfStatus.ST_ACCEPTED };
    private static final InfStatus[] RECEIPT_STATUSES = { InfStatus.ST_READY , InfStatus.ST_SUSPECT };

    /**
     * Shown instead of the owner name for cloud ES certificate orders whose last acting subject is
     * not a bank employee.
     */
    private static final String AUTO_EXECUTED = "Документ исполнен автоматически";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document)
    {
        InfStatus status = document.getStateCode();
        boolean stampAllowed = isBankStampAllowed( status ) || isIBankStampAllowed( status );
        return stampAllowed;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context)
    {
        InfStatus status = document.getStateCode();
        String type = document.getType();
        if( isBankStampAllowed( status ) )
        {
            // The flags are stored as the string "true", not as Boolean.
            context.put( "PRINT_STAMP", "true" );
            if( type.equals( "doc/incoming_payment_request" ) ||
                type.equals( "doc/incoming_encashed_contract" ) )
            {
                context.put( "IS_PAYER_BANK_STAMP", "true" );
            }
        }

        context.put( "INFO", "true" );
        context.put( "CURRENT_TIME", TimeFormater.format( service.getCurrentTime() ) );

        // Owner info is set only for these four statuses. Rejected documents get it further down
        // from the rejection record.
        if( InfStatus.oneOf(
                status,
                InfStatus.ST_ON_EXECUTE,
                InfStatus.ST_ACCEPTED,
                InfStatus.ST_EXECUTED,
                InfStatus.ST_DELIVERED_TO_CLIENT
            )
        )
        {
            String ownerKeyInf = getOwnerKeyInf( service, document );
            ownerKeyInf = localizeOwnerKeyInf( service, type, ownerKeyInf );
            context.put( "OWNER_KEY_INF", ownerKeyInf );
        }

        Date iBankSystemDate = getDocumentIBankSystemDate( service, document );
        if( iBankSystemDate != null )
        {
            context.put( "iBANK_SYSTEM_DATE", TimeFormater.format( iBankSystemDate ) );
        }

        InfHistory history = document.getHistory();
        // The default is ACCEPTED with the system date. The status checks below match disjoint
        // statuses, so at most one of them overrides. DELIVERED_TO_CLIENT changes only the status
        // and keeps the system date.
        StampStatus stampStatus = StampStatus.ACCEPTED;
        Date stampDate = iBankSystemDate;

        if( InfStatus.ST_EXECUTED == status )
        {
            stampStatus = StampStatus.EXECUTED;
            // For an executed document, the stamp shows the execution date from history instead of
            // the system date.
            stampDate = HistoryUtils.getExecutedDate( document, service );
        }

        if( InfStatus.ST_REJECTED == status || InfStatus.ST_DELETED_AFTER_REJECT == status )
        {

            stampStatus = StampStatus.REJECTED;
            // Both REJECTED and DELETED_AFTER_REJECT read the record of the change to REJECTED,
            // which gives the date and the person shown.
            InfHistoryRecord rec = history.getStateChangeRecord( InfStatus.ST_REJECTED );
            stampDate = rec.getActionTime();
            String ownerKeyInf = rec.getSubjectName();
            ownerKeyInf = localizeOwnerKeyInf( service, type, ownerKeyInf );
            context.put( "OWNER_KEY_INF", ownerKeyInf );
        }

        if( InfStatus.ST_DELIVERED_TO_CLIENT == status )
        {
            stampStatus = StampStatus.SENT;
        }

        context.put( "STAMP_STATUS", stampStatus );

        if( stampDate != null )
        {
            // STAMP_DATE is left out when neither history nor the type rules produced a date.
            context.put( "STAMP_DATE", DateExportUtils.formatDate( stampDate ) );
        }

        // stampDate may be null here, and it is passed on as is to the bank lookup.
        putBankInfo( service, document, context, stampDate );

        context.put( "CHECK_SIGNS_RES", service.getSignStatusDescription( document ) );
    }

    /**
     * Извлекает необходимые данные об обслуживающем банке из информации о документе
     */
    private void putBankInfo( IExportService service, InfExportDocument document, Map<String, Object> context, Date stampDate )
    {
        String name = null;
        String bic  = null;
        String corr = null;

        // The bank valid at the stamp date for the document's branch is tried first. The
        // document's reference data is used only when history gives nothing.
        InfBank bank = service.getBankInfoFromHistory( stampDate, document.getBranchId() );

        if( bank == null )
        {
            bank = service.getBankInfoFromRef( document );
        }

        if( bank != null )
        {
            String type = document.getType();

            // Localized forms printed in the US locale use the English name and the SWIFT code
            // instead of the BIC. The correspondent account is the same in both cases.
            if( Util.isFormLocalized(type) && Locale.US.equals( service.getPrintLocale() ) )
            {
                name = bank.getEngName();
                bic  = bank.getSwift();
            }
            else
            {
                name = bank.getName();
                bic  = bank.getBic();
            }
            corr = bank.getBillCorr();
        }

        // With no bank found, all three keys are still put with null values.
        context.put( "BANK_NAME", name );
        context.put( "BANK_BIC" , bic  );
        context.put( "BANK_ACC" , corr );
    }

    private Date getDocumentIBankSystemDate( IExportService service, InfExportDocument document )
    {
        InfHistory history = document.getHistory();
        Date retDate = null;

        // Picks where the system date comes from by document type. The fallback is the
        // receipt-status chain.
        switch( document.getType() )
        {
            case "doc/enclosure":
                // DATE_DOC must hold a Date object for this cast to succeed.
                retDate = (Date) document.get( "DATE_DOC" );
                break;

            case "doc/payment":
                retDate = getPaymentIBankSystemDate( service, history );
                break;

            case "doc/incoming_payment_request":
                // The first status in the given order that has a history record wins.
                retDate = getIncomingDocumentBankDate
                (
                    history,
                    InfStatus.ST_FOR_ACCEPTANCE,
                    InfStatus.ST_ACCEPTED,
                    InfStatus.ST_IN_CATALOG,
                    InfStatus.ST_EXECUTED
                );
                break;

            case "doc/incoming_encashed_contract":
                retDate = getIncomingDocumentBankDate
                (
                    history,
                    InfStatus.ST_ACCEPTED,
                    InfStatus.ST_IN_CATALOG,
                    InfStatus.ST_EXECUTED
                );
                break;

            case "doc/mobile_create_order":
            case "doc/mobile_block_order":
                InfStatus execute = document.getStateCode();
                // The date of the change into the document's current state.
                InfHistoryRecord rec = history.getStateChangeRecord( execute );
                retDate = rec.getActionTime();
                break;

            case "doc/budget_order_cl":
                InfHistoryRecord rec2 = history.getStateChangeRecord( InfStatus.ST_FOR_ACCEPTANCE );
                // Returns null when there is no FOR_ACCEPTANCE record.
                if( rec2 == null ) return null;
                retDate = rec2.getActionTime();
                break;

            default:
                retDate = getIBankSystemDate( service, history );
                break;
        }

       return retDate;
    }

    private String getOwnerKeyInf( IExportService service, InfExportDocument document )
    {
        InfHistory hist = document.getHistory();
        // Walks backward from the newest record, skipping records with action code 33, and takes
        // the first other record as the owner.
        List<InfHistoryRecord> lstRec = hist.getRecordList();

        if( !lstRec.isEmpty() )
        {
            InfHistoryRecord rec = null;
            int size = lstRec.size();
            do
            {
                rec = lstRec.get( --size );
            }
            //пропускаем записи с кодом действия 33
            while( rec.getActionCode() == 33 );

            if( "doc/certificate_cloud_es_order".equals( document.getType() ) &&
                !service.isBankEmployer( rec.getSubjectType() ) )
            {
                return AUTO_EXECUTED;
            }

            String owner = rec.getSubjectName();

            // A missing subject name becomes an empty string.
            if( owner == null )
            {
                owner = "";
            }
            return owner;
        }

        return ( "" );
    }

    private String localizeOwnerKeyInf(IExportService service, String type, String ownerKeyInf)
    {
        if (Util.isFormLocalized(type) && Locale.US.equals(service.getPrintLocale()))
        {
            // Only localized forms in the US locale are transliterated, using the ICAO 9303
            // scheme.
            return Transliterator.transliterateByIcao9303(ownerKeyInf);
        }

        return ownerKeyInf;
    }

    private static boolean isBankStampAllowed( InfStatus status )
    {
        return BANK_STAMP_ALLOWED_DOC_STATUSES.contains( status );
    }
    private static boolean isIBankStampAllowed( InfStatus status )
    {
        return IBANK_STAMP_ALLOWED_DOC_STATUSES.contains( status );
    }

    /**
     * Tries a chain of states until one has a record. First the receipt statuses (for payments
     * these come from a system property, otherwise READY), then DELIVERED_TO_CLIENT, then SUSPECT,
     * then SCHEDULED. For example, a payment with the property set to ACCEPTED and no ACCEPTED
     * record falls back to the delivered record.
     */
    private static Date getIBankSystemDate( IExportService service, InfHistory history, boolean isPayment )
    {
        InfHistoryRecord record = null;
        InfStatus[] receiptStatuses = isPayment ? getReceiptStatuses( service ) : READY_RECEIPT_STATUS;

        if ( ( record = history.getStateChangeRecord( receiptStatuses ) ) == null )
        {
            if (( record = history.getStateChangeRecord( InfStatus.ST_DELIVERED_TO_CLIENT ) ) == null)
            {
                if (( record = history.getStateChangeRecord( InfStatus.ST_SUSPECT ) ) == null)
                {
                    record = history.getStateChangeRecord( InfStatus.ST_SCHEDULED );
                }

            }
        }
        return ( record != null ? record.getActionTime() : null );
    }

    public static Date getPaymentIBankSystemDate(IExportService service, InfHistory history)
    {
        return getIBankSystemDate(service, history, true);
    }

    public static Date getIBankSystemDate(IExportService service, InfHistory history)
    {
        return getIBankSystemDate(service, history, false);
    }

    /**
     * Returns the time of the first status in argument order that has a state-change record. It
     * returns null when none match or no statuses are passed.
     */
    public static Date getIncomingDocumentBankDate(InfHistory history, InfStatus... inputStatuses)
    {
        InfHistoryRecord rec = null;

        for (InfStatus st: inputStatuses)
        {
            if ( ( rec = history.getStateChangeRecord( st ) ) != null )
            {
                return rec.getActionTime();
            }
        }
        return null;
    }

    /**
     * The property is matched case-insensitively against "ACCEPTED". A missing property or any
     * other value selects READY and SUSPECT.
     */
    private static InfStatus[] getReceiptStatuses(IExportService service)
    {
        return "ACCEPTED".equalsIgnoreCase(service
                .getSystemProperty("documents.payment.print_form.receipt_date_status")) ? ACCEPTED_RECEIPT_STATUS : RECEIPT_STATUSES;
    }
}
