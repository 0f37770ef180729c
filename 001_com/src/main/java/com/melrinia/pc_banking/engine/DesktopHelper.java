/*
 * Opens a URI in the user's browser or mail client after an allowlist check. browse refuses any
 * scheme other than http, https and mailto, and refuses file URIs outside the application root
 * folder. It then tries java.awt.Desktop and, if that fails, an OS-specific command line,
 * reporting each step to the console. When every route fails, the caller gets an IOException.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.util.OSType;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DesktopHelper {

    private DesktopHelper(){
    }

    public static void browse(URI uri, StandartConsole console)
            throws IOException{
        // The check runs before any opening attempt, so a refused URI is never handed to Desktop
        // or to an external command.
        if (!checkUri(uri)){
            String message = String.format("Запрещен доступ к ссылке %s", uri);
            console.echo(message);
            throw new IOException(message);
        }
        if (tryBrowse(uri, console))
            return;
        if (tryBrowseSystemSpecific(uri.toString(), console))
            return;
        String message = String.format("Не удалось открыть ссылку %s", uri);
        console.echo(message);
        throw new IOException(message + ". Проверьте системные настройки "
                + "браузера по умолчанию.");
    }
    
    private static boolean checkUri(URI uri){
        String scheme = uri.getScheme().toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme) 
                || "mailto".equals(scheme))
            return true;
        // разрешить открывать только содержимое своей папки
        if ("file".equals(scheme)){
            File rootFolder = AppStore.currentAppStore().getRootFolder();
            String pref = rootFolder.toURI().getPath();
            // normalize collapses "." and ".." segments before the prefix test, so a path that
            // climbs out of the root folder through ".." no longer starts with the root's path and
            // is refused.
            return uri.normalize().getPath().startsWith(pref);
        }
        return false;
    }

    /**
     * Returns true only when browse() ran without an IOException. An unsupported Desktop or BROWSE
     * action is reported and returns false, so the caller falls back to system commands.
     */
    private static boolean tryBrowse(URI uri, StandartConsole console){
        try{
            if (!Desktop.isDesktopSupported()){
                console.echo("Платформа не поддерживает java.awt.Desktop.");
                return false;
            }
            if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
                console.echo("Платформа не поддерживает действие "
                        + "java.awt.Desktop.Action.BROWSE.");
                return false;
            }
            console.echo("Вызов Desktop.getDesktop().browse() для адреса "
                    + uri.toString());
            Desktop.getDesktop().browse(uri);
        } catch (IOException e){
            console.error("Ошибка при вызове Desktop.getDesktop().browse().", e);
            return false;
        }
        return true;
    }
    
    private static boolean tryBrowseSystemSpecific(String uriString,
                StandartConsole console){
        // On Unix the opener matching the detected desktop is tried first, then kde-open and
        // gnome-open are tried regardless of what was detected.
        if (OSType.isUnix()){
            if (isXdg() && runCommand("xdg-open", "%s", uriString, console))
                return true;
            if (isKde() && runCommand("kde-open", "%s", uriString, console))
                return true;
            if (isGnome() && runCommand("gnome-open", "%s", uriString, console))
                return true;
            if (runCommand("kde-open", "%s", uriString, console))
                return true;
            if (runCommand("gnome-open", "%s", uriString, console))
                return true;
        }
        if (OSType.isMac() && runCommand("open", "%s", uriString, console))
            return true;
        if (OSType.isWindows() && runCommand("explorer", "%s", uriString, console))
            return true;

        return false;
    }
    
    private static boolean runCommand(String command, String args, 
                String file, StandartConsole console){
        console.echo("Выполнение команды:\n   cmd = " + command 
                + "\n   args = " 
                + args + "\n   %s = " + file);
        String[] parts = prepareCommand(command, args, file);

        try{
            Process p =  Runtime.getRuntime().exec(parts);
            if (p == null)
                return false;

            try{
                // exitValue throws IllegalThreadStateException while the process is still running,
                // and only that case counts as success. A process that has already exited, with
                // any code, returns false, so the next opener is tried.
                int exitValue = p.exitValue();
                if (exitValue == 0){
                    console.echo("Процесс завершился.");
                    return false;
                }
                console.echo("Процесс аварийно завершился.");
                return false;
            } catch (IllegalThreadStateException ex){
                console.echo("Процесс уже запущен.");
                return true;
            }
        } catch (IOException e){
            console.error("Ошибка при выполнении команды.", e);
            return false;
        }
    }
    
    /**
     * Builds the exec argument array: args is split on single spaces and each piece is formatted
     * with file. Command "open" with args "%s" and file "/tmp/a.html" gives ["open",
     * "/tmp/a.html"], and a null args yields just the command.
     */
    private static String[] prepareCommand(String command, String args, String file){
        List<String> parts = new ArrayList<String>();
        parts.add(command);

        if (args != null)
            for (String s : args.split(" "))
                parts.add(String.format(s, file).trim());

        return (String[]) parts.toArray(new String[parts.size()]);
    }

    private static boolean isXdg(){
        String var = System.getenv("XDG_SESSION_ID");
        if ((var == null) || (var.isEmpty()))
            return false;
        return true;
    }

    private static boolean isGnome(){
        // The GDMSESSION match is case-insensitive and by substring, so a value such as
        // "GNOME-Classic" counts.
        String var = System.getenv("GDMSESSION");
        if (var != null && var.toLowerCase().contains("gnome"))
            return true;
        return false;
    }

    private static boolean isKde(){
        String var = System.getenv("GDMSESSION");
        if (var != null && var.toLowerCase().contains("kde"))
            return true;
        return false;
    }

}
