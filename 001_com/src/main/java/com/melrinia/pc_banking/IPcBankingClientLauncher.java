/*
 * Contract for starting one client front end once the server runs.
 */
package com.melrinia.pc_banking;

public interface IPcBankingClientLauncher {

    void launchClient(String[] args) throws Exception;
}
