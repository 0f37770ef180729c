#!/bin/bash
# Start script that launcher.jar runs from the distribution folder after it has built workspace/.
# $1 is the java executable; without it the java on PATH is used. The
# arguments after it go to PcBankingApp (the first one is the launch mode).
cd "$(dirname "$0")"
JAVA="$1"
[ -n "$JAVA" ] || JAVA=java
# The web view's own HTTP/2 loader can't read the deflate encoding the server sends; the older
# loader can. stubs.jar goes first: its org.apache.commons.collections4.SetUtils$4 must win over the class of that
# name in commons-collections4.jar. AWT (the browser start) and JavaFX must load the same GTK, or the
# JavaFX window can't open after AWT has loaded its own.
exec "$JAVA" -Dcom.sun.webkit.useHTTP2Loader=false -Djdk.gtk.version=3 --add-exports java.desktop/sun.awt.image=ALL-UNNAMED -cp "workspace/lib/stubs.jar:workspace/lib/*" com.melrinia.pc_banking.PcBankingApp "${@:2}"
