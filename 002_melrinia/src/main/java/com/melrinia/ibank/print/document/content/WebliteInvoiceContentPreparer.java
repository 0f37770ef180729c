/*
 * Builds the template data for a payment invoice. The goods list in the context is updated in
 * place, so that units written with an exponent become HTML superscripts. Recipient and bank
 * details are read from the service, and the total and VAT values are read from the document.
 * These are combined into a payment-purpose line and a QR-code payload of pipe-separated
 * Name=value pairs, which is stored with the recipient fields.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Формирует данные для шаблона счёта на оплату
 */
public class WebliteInvoiceContentPreparer implements IUserDataContentPreparer
{
    /**
     * A fixed prefix written before the key=value fields of the QR payload.
     */
    private static final String QR_CODE_SERVICE_DATA = "ST00012|";
    /**
     * Placeholders {7} and {8} take the optional INN and KPP segments, each starting with its own
     * pipe, or an empty string.
     */
    private static final String QR_CODE_TEMPLATE = "Name={0}|PersonalAcc={1}|BankName={2}|BIC={3}|CorrespAcc={4}|Sum={5}|Purpose={6}{7}{8}";
    private static final String QR_CODE_TEMPLATE_PURPOSE = "Оплата по счету №{0} от {1} на сумму {2} руб. {3}";
    private static final String QR_CODE_TEMPLATE_INN = "|PayeeINN={0}";
    private static final String QR_CODE_TEMPLATE_KPP = "|KPP={0}";


    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context)
    {
        prepareGoodsUnits( context );
        InfBank bank = service.getBankInfoFromRef(document);
        InfOrganization org = service.getOrganization(document);
        // VAT counts as present when any goods row has a non-null NDS_RATE. GOODS must be a list
        // of string maps for this cast.
        boolean isNds = !(context.get("GOODS") == null)
                && ((List<Map<String, String>>) context.get("GOODS")).stream().anyMatch(map -> !(map.get("NDS_RATE") == null));

        // Falls back to the short organization name when the full name attribute is blank.
        String rcptName = (String) org.getAttribute( "FULL_ORGANIZATION_NAME" );
        if ( !Util.isNotBlank( rcptName ) )
        {
            rcptName = org.getName();
        }

        String rcptAccount = document.getValueByName( "RCPT_ACCOUNT" );
        String bankName    = bank.getName();
        String bankBic     = document.getValueByName( "RCPT_BANK_BIC" );
        String cororAccount = bank.getBillCorr();
        String numDoc = document.getValueByName( "NUM_DOC" );
        String dateDoc = document.getValueByName( "DATE_DOC" );
        // A missing total is treated as zero, so the amounts become "0" and "0.00".
        BigDecimal totalAmount = document.getValueByName( "TOTAL_AMOUNT_WITH_NDS" ) == null ? BigDecimal.ZERO : new BigDecimal( document.getValueByName( "TOTAL_AMOUNT_WITH_NDS" ) );
        // The QR Sum is the total in kopecks with the fraction dropped. For example, 1234.56
        // becomes 123456, and 10.005 becomes 1000.5, which is truncated to 1000.
        String sumComplete = totalAmount.multiply( new BigDecimal( 100 ) ).toBigInteger().toString();
        // The VAT text is used exactly as stored, with "0.00" when it is absent.
        String ndsLabel = document.getValueByName("TOTAL_NDS_AMOUNT") == null ? "0.00" : document.getValueByName("TOTAL_NDS_AMOUNT");
        String ndsInfo = isNds ? "в т.ч НДС - ".concat( ndsLabel ).concat( " руб." ) : "НДС не облагается";
        String purpose = MessageFormat.format(
                QR_CODE_TEMPLATE_PURPOSE,
                numDoc,
                dateDoc,
                getDecimalFormat().format(totalAmount),
                ndsInfo
        );

        String innCode = (String) org.getAttribute("INN");
        String kppCode = (String) org.getAttribute("KPP");

        String qrCodeText = createQrCodeText(
                rcptName,
                rcptAccount,
                bankName,
                bankBic,
                cororAccount,
                sumComplete,
                purpose,
                innCode,
                kppCode
        );

        context.put("RCPT_NAME", rcptName);
        context.put("RCPT_ADDRESS", org.getAttribute("ADDRESS"));
        context.put("RCPT_BANK_NAME", bankName);
        context.put("RCPT_INN", innCode);
        context.put("RCPT_KPP", kppCode);
        context.put("CORR_ACCOUNT", cororAccount);
        context.put("CLIENT_NAME", org.getAttribute( "FIO" ));
        context.put("QR_CODE_TEXT", qrCodeText);
    }

    private void prepareGoodsUnits( Map<String, Object> context )
    {
        Object o = context.get( "GOODS" );
        if( !(o instanceof List) ) return;
        List<Map<String, String>> goods = (List<Map<String, String>>)o;
        // Map.replace changes UNIT only in rows that already have that key, and it changes the
        // maps held in the context.
        goods.forEach( m -> m.replace( "UNIT", toHtmlPower( m.get( "UNIT" ) ) ) );
    }

    /**
     * Builds a new formatter on each call, with a dot separator, no grouping, and exactly two
     * fraction digits.
     */
    private DecimalFormat getDecimalFormat()
    {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(otherSymbols);
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);

        return df;
    }

    private String createQrCodeText(String rcptName, String rcptAccount, String bankName, String bankBic, String corrAccount, String sum, String purpose, String innCode, String kppCode)
    {
        StringBuilder sb = new StringBuilder();

        // Produces the prefix followed by Name=…|PersonalAcc=…|…|Purpose=…, then |PayeeINN=… and
        // |KPP=… only for non-blank codes.
        sb.append(QR_CODE_SERVICE_DATA).append(MessageFormat.format(
                QR_CODE_TEMPLATE,
                rcptName,
                rcptAccount,
                bankName,
                bankBic,
                corrAccount,
                sum,
                purpose,
                (Util.isNotBlank( innCode ) ?  MessageFormat.format(QR_CODE_TEMPLATE_INN, innCode) : ""),
                (Util.isNotBlank( kppCode ) ? MessageFormat.format(QR_CODE_TEMPLATE_KPP, kppCode) : "")
        ));

        return sb.toString();
    }

    /**
     * Replaces each "^" that is followed by digits with those digits in superscript markup. For
     * example, "м^2" becomes "м<sup><small>2</small></sup>". Whitespace between "^" and the digits
     * is kept inside the tag, and a "^" with no digits after it is left as is.
     */
    private String toHtmlPower( String unit )
    {
        if( Util.isBlank( unit ) || !unit.contains( "^" ) ) return unit;

        String retPattern = "<sup><small>{0}</small></sup>";
        String regex = "\\^\\s*\\d+";
        Pattern p = Pattern.compile( regex );

        Matcher m;
        // Each pass rewrites the first match and removes one "^", so the loop ends once no
        // "^digits" remains. For example, "кг*м^2/с^2" takes two passes.
        while( true )
        {
            m = p.matcher( unit );
            if( !m.find() ) break;
            unit = m.replaceFirst( MessageFormat.format( retPattern, unit.substring( m.start() + 1, m.end() ) ) );
        }

        return unit;
    }
}
