/*
 * Shows and hides a single undecorated, always-on-top splash dialog that holds the web app's
 * splash image and is built once when the class loads. Every method that touches the dialog either
 * runs the change directly on the Swing event dispatch thread or queues it there with invokeLater,
 * so callers on any thread may use them.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.security.AppStore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.commons.collections4.SetUtils$4;

public class PreloadScreen {

	private static final JDialog DIALOG = create();
	
	@SneakyThrows
	private static JDialog create() {
		JDialog d = new JDialog((Frame) null);
		d.setPreferredSize(new Dimension(600, 369));
		// An undecorated dialog is also required by setOpacity, which AWT rejects on a decorated
		// dialog.
		d.setUndecorated(true);
		d.setAlwaysOnTop(true);
		d.setResizable(false);
		Container contentPanel = d.getContentPane();
		AppStore appStore = AppStore.currentAppStore();
		try(InputStream src = appStore.getWebAppFileSecStream(appStore.getAppFile("webapp/img/icons/splash.jpg"))) {
			ImageIcon i = new ImageIcon(SetUtils$4.a(src));
			contentPanel.add(new JLabel(i));
		} catch (IOException ex) {
			// A read failure here fails class initialisation, so every later use of the class
			// fails too.
			throw new RuntimeException("Ошибка при отображении окна приветствия.", ex);
		}
		d.pack();
		d.setLocationRelativeTo(null);
		return d;
	}
	
	public static void showTransparentScreen() {
		if(SwingUtilities.isEventDispatchThread()) {
			// Opacity 0 keeps the dialog shown but invisible where translucency is supported;
			// elsewhere the dialog appears fully opaque.
			setOpacity(0f);
			DIALOG.setVisible(true);
		} else {
			SwingUtilities.invokeLater(() -> {
				setOpacity(0f);
				DIALOG.setVisible(true);
			});
		}
	}
	
	public static void showScreen() {
		if(SwingUtilities.isEventDispatchThread()) {
			setOpacity(1f);
			DIALOG.setVisible(true);	
		} else {
			SwingUtilities.invokeLater(() -> {
				setOpacity(1f);
				DIALOG.setVisible(true);
			});
		}
	}
	
	public static void hideScreen() {
		if(SwingUtilities.isEventDispatchThread()) {
			if(DIALOG.isVisible()) {			
				DIALOG.setVisible(false);
			}
		} else {
			SwingUtilities.invokeLater(() -> {
				if(DIALOG.isVisible()) {			
					DIALOG.setVisible(false);
				}
			});
		}
	}
	
	public static void setOpacity(float opacity) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = env.getDefaultScreenDevice();
		if(SwingUtilities.isEventDispatchThread()) {
			// Without per-window translucency support the call is skipped and the dialog keeps its
			// current opacity.
			if(gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))  {
				DIALOG.setOpacity(opacity);
			}
		} else {
			SwingUtilities.invokeLater(() -> {
				if(gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))  {
					DIALOG.setOpacity(opacity);
				}
			});
		}
	}
	
	public static JDialog getDialog() {
		return DIALOG;
	}
}
