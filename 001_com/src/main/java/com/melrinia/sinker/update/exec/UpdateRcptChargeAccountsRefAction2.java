/*
 * Supplies field index 5 to the inherited drop logic by overriding getDropFieldIndex.
 */
package com.melrinia.sinker.update.exec;

public class UpdateRcptChargeAccountsRefAction2 extends AbstractDropFieldFromRcptChargeAccountsRefAction {
    private static final int IS_735P_199N_FIELD_INDEX = 5;

    @Override
    int getDropFieldIndex() {
        return IS_735P_199N_FIELD_INDEX;
    }
}
