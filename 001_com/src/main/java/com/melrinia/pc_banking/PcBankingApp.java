/*
 * Entry point that starts PcBankingServer behind a preload screen, then picks a client mode and
 * runs the matching launcher. The mode comes from the first argument or, when there is none, from
 * the server's configured client launch mode. Browser mode also calls the server's schedule step
 * before launching. Launchers are loaded by class name from the enum, so each must have a public
 * no-argument constructor and implement IPcBankingClientLauncher. If a launch throws, the user is
 * offered the other mode once; declining, or a second failure, ends the process.
 */
package com.melrinia.pc_banking;

import com.melrinia.pc_banking.engine.MessageDialog;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.pc_banking.engine.PreloadScreen;

import java.text.MessageFormat;

public final class PcBankingApp {

    public static void main(String[] args) throws Exception {
        // The preload screen is hidden even when server startup throws; that exception then ends
        // main before any client starts.
        try {
            PreloadScreen.showScreen();
            PcBankingServer.main(args);
        } finally {
            PreloadScreen.hideScreen();
        }

        ClientLaunchOption launchOption = getFromArgs(args);
        if (launchOption == null) {
            // With no arguments the server's setting is parsed like an argument, so a null or
            // unknown value reaches getByValue and ends in the error dialog and exit(-1).
            String valueFromProperties = PcBankingServer.getClientSideLaunchMode();
            launchOption = getFromArgs(new String[]{valueFromProperties});
        }

        if (launchOption == ClientLaunchOption.BROWSER) {
            PcBankingServer.schedule();
        }

        try {
            // The launcher runs on this thread, so for JavaFX this call blocks until the window
            // application exits.
            Class<?> launcherClass = Class.forName(launchOption.getLauncherClassName());
            IPcBankingClientLauncher launcher = (IPcBankingClientLauncher) launcherClass.getConstructor().newInstance();
            launcher.launchClient(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            processLaunchError(args, launchOption);
        }
    }

    private static ClientLaunchOption getFromArgs(String[] args) {
        ClientLaunchOption result = null;
        if (args != null && args.length > 0) {
            // Code "2" asks the user instead, with JAVAFX preselected; cancelling the dialog exits
            // with status 0.
            if ("2".equals(args[0])) {
                result = (ClientLaunchOption) MessageDialog.showQuestion("Выберите режим запуска", "Вы можете запустить Оффлайн-банк в браузере по умолчанию,<p> либо стандартным образом (требует наличия библиотеки JavaFX в системе)", ClientLaunchOption.values(), ClientLaunchOption.JAVAFX);
                if (result == null) {
                    System.out.println("Запуск Оффлайн-банка отменен.");
                    System.exit(0);
                }
            } else {
                try {
                    // Any other code must match an option exactly, e.g. "1" gives BROWSER;
                    // anything else shows the exception message and exits with -1.
                    result = ClientLaunchOption.getByValue(args[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MessageDialog.showErr("Ошибка", ex.getMessage() + ". Обратитесь в Банк.");
                    System.exit(-1);
                }
            }
        }
        return result;
    }

    private static void processLaunchError(String[] args, ClientLaunchOption launchOption) {
        // The fallback is always the opposite mode: JAVAFX fails over to BROWSER, and BROWSER
        // fails over to JAVAFX.
        ClientLaunchOption anotherLaunchOption = ClientLaunchOption.JAVAFX.equals(launchOption) ? ClientLaunchOption.BROWSER : ClientLaunchOption.JAVAFX;
        boolean confirmResult = MessageDialog.showConfirm("Ошибка запуска", MessageFormat.format("Произошла ошибка при запуске Оффлайн-банка в режиме \"{0}\".<p>Попробовать запустить приложение в режиме \"{1}\"?", launchOption.getDescription(), anotherLaunchOption.getDescription()));
        if (confirmResult) {
            try {
                Class<?> launcherClass = Class.forName(anotherLaunchOption.getLauncherClassName());
                IPcBankingClientLauncher launcher = (IPcBankingClientLauncher) launcherClass.getConstructor().newInstance();
                launcher.launchClient(args);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure in the fallback mode ends the process with -1 after printing the
                // trace.
                System.exit(-1);
            }
        } else {
            System.out.println("Запуск Оффлайн-банка отменен.");
            System.exit(0);
        }
    }

    /**
     * Launch modes keyed by the code accepted as the first argument, each carrying its dialog text
     * and the launcher class to load.
     */
    enum ClientLaunchOption {

        JAVAFX("0", "Стандартный запуск (требуется JavaFX)", "com.melrinia.pc_banking.PcBankingJavaFxClientLauncher"),
        BROWSER("1", "Запуск в браузере", "com.melrinia.pc_banking.PcBankingBrowserClientLauncher");

        private final String value;
        private final String description;
        private final String launcherClassName;

        ClientLaunchOption(String value, String description, String launcherClassName) {
            this.value = value;
            this.description = description;
            this.launcherClassName = launcherClassName;
        }

        public final String getValue() {
            return value;
        }

        public final String getDescription() {
            return description;
        }

        public final String getLauncherClassName() {
            return launcherClassName;
        }

        public static ClientLaunchOption getByValue(String value) {
            for (ClientLaunchOption option : values()) {
                // Exact, case-sensitive match on the code; when nothing matches, an
                // IllegalArgumentException naming the value is thrown.
                if (option.value.equals(value)) {
                    return option;
                }
            }
            throw new IllegalArgumentException("Неизвестный режим запуска клиентской части Оффлайн-банка: " + value);
        }

        @Override
        public final String toString() {
            return description;
        }
    }
}
