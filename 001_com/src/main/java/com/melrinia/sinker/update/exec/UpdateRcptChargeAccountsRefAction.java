/*
 * Supplies field index 3 to the inherited drop logic by overriding getDropFieldIndex.
 */
package com.melrinia.sinker.update.exec;

public class UpdateRcptChargeAccountsRefAction extends AbstractDropFieldFromRcptChargeAccountsRefAction { 
    private static final int CITIZEN_QUEUE_FIELD_INDEX = 3;
    
    @Override
    int getDropFieldIndex() {
        return CITIZEN_QUEUE_FIELD_INDEX;
    }
}
