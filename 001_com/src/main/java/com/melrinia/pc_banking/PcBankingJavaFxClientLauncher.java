/*
 * Starts the JavaFX window client by delegating to PcBankingJavaFxApp.main.
 */
package com.melrinia.pc_banking;

public class PcBankingJavaFxClientLauncher implements IPcBankingClientLauncher {

    @Override
    public void launchClient(String[] args) throws Exception {
        PcBankingJavaFxApp.main(args);
    }
}
