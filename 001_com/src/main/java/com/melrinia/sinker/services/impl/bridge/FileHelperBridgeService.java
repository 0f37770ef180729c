/*
 * Exposes desktop file operations as POST endpoints under /fileHelperBridge. These are Swing
 * dialogs for picking files, a save target or a directory, plus unpacking a zip and listing,
 * deleting, moving, opening and checking files. Every dialog method runs its JFileChooser on the
 * Swing event thread through invokeAndWait, so the request thread blocks until the user closes the
 * dialog. Each dialog is wrapped in PreloadScreen's transparent screen, which is always hidden
 * again in a finally block. Picked files come back as the string maps built by getFileInfo, and a
 * cancelled dialog yields an empty list or null.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.engine.DesktopHelper;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.pc_banking.engine.PreloadScreen;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.util.OSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

@Path("/fileHelperBridge")
public class FileHelperBridgeService implements IService {

	/**
	 * Template for write errors; MessageFormat fills {0} with a zip entry name or the underlying
	 * exception message.
	 */
	private final static String WRITING_ERROR_MESSAGE = "Ошибка записи файла \"{0}\"";

	@POST
	@Path("/chooseFiles")
	@ServiceMessage(message = "Выбор файлов")
	public List<Map<String, String>> chooseFiles(
	        String title) throws Exception {
		// The lambda cannot assign a local variable, so the chosen files are collected into this
		// list; it stays empty when the user cancels.
		List<Map<String, String>> list = new ArrayList<>();

		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();
			try {
				final JFileChooser filechooser;
				int result;

				filechooser = new JFileChooser();
				filechooser.setMultiSelectionEnabled(true);
				filechooser.setDialogTitle(title);
				filechooser.setDialogType(JFileChooser.OPEN_DIALOG);
				// Blocks on the event thread until the dialog closes; the preload screen's dialog
				// is the parent, so the chooser opens over it.
				result = filechooser.showOpenDialog(PreloadScreen.getDialog());

				if (result == JFileChooser.APPROVE_OPTION) {
					for (File file : filechooser.getSelectedFiles())
						list.add(getFileInfo(file));
				}

			} finally {
				// Runs even if the dialog throws, so the transparent screen never stays up.
				PreloadScreen.hideScreen();
			}
		});
		return list;
	}

	@POST
	@Path("/chooseFile")
	@ServiceMessage(message = "Выбор файла")
	public Map<String, String> chooseFile(String title) throws Exception {
		// Holder that carries the lambda's result out; at most one entry is ever added.
		List<Map<String, String>> list = new ArrayList<>();

		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();

			try {
				final JFileChooser filechooser;
				int result;
				filechooser = new JFileChooser();
				filechooser.setDialogTitle(title);
				filechooser.setDialogType(JFileChooser.OPEN_DIALOG);
				filechooser.setMultiSelectionEnabled(false); // default false
				result = filechooser.showOpenDialog(PreloadScreen.getDialog());

				if (result == JFileChooser.APPROVE_OPTION) {
					list.add(getFileInfo(filechooser.getSelectedFile()));
				}
			} finally {
				PreloadScreen.hideScreen();
			}
		});

		// An empty list means the dialog was cancelled, and the caller gets null.
		if (list.size() == 1)
			return list.get(0);

		return null;
	}

	@POST
	@Path("/saveFile")
	@ServiceMessage(message = "Выбор файла для записи")
	public Map<String, String> saveFile(Map<String, String> params) throws Exception {
		String title = params.get("title");
		String filename = params.get("filename");
		List<Map<String, String>> list = new ArrayList<>();

		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();
			try {
				final JFileChooser filechooser;
				int result;
				filechooser = new JFileChooser();
				filechooser.setDialogTitle(title);
				filechooser.setDialogType(JFileChooser.SAVE_DIALOG);
				filechooser.setMultiSelectionEnabled(false); // default false
				// Pre-fills the suggested name, e.g. report.pdf, in the chooser's current
				// directory.
				if (filename != null)
					filechooser.setSelectedFile(new File(filename));
				result = filechooser.showSaveDialog(PreloadScreen.getDialog());

				if (result == JFileChooser.APPROVE_OPTION) {
					// The chosen file may not exist yet, so getFileInfo reports size 0 for it.
					list.add(getFileInfo(filechooser.getSelectedFile()));
				}

			} finally {
				PreloadScreen.hideScreen();
			}
		});

		if (list.size() == 1)
			return list.get(0);

		return null;
	}

	@POST
	@Path("/chooseDirectory")
	@ServiceMessage(message = "Выбор директории")
	public String chooseDirectory(Map<String, String> params) throws Exception {
		String title = params.get("title");
		String rootFolder = params.get("rootFolder");
		List<String> list = new ArrayList<>();

		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();

			try {
				final JFileChooser filechooser;
				int result;
				// A null rootFolder makes the chooser open in the user's default directory.
				filechooser = new JFileChooser(rootFolder);
				filechooser.setDialogTitle(title);
				filechooser.setDialogType(JFileChooser.OPEN_DIALOG);
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				filechooser.setMultiSelectionEnabled(false); // default false
				result = filechooser.showOpenDialog(PreloadScreen.getDialog());

				if (result == JFileChooser.APPROVE_OPTION) {
					// Only the absolute path is returned, not the info map used for files.
					list.add(filechooser.getSelectedFile().getAbsolutePath());
				}

			} finally {
				PreloadScreen.hideScreen();
			}
		});
		if (list.size() == 1)
			return list.get(0);

		return null;
	}

	@POST
	@Path("/unZip")
	@ServiceMessage(message = "Сохранить файлы на диск")
	public void unZip(Map<String, String> params) throws IOException {
		String path = params.get("path");
		String base64 = params.get("base64");

		// The URL-safe Base64 parameter decodes to the path of a zip file on disk, not to archive
		// bytes; the bytes become a String in the platform charset.
		byte[] bytes = Base64.getUrlDecoder().decode(base64);
		File tmpFile = new File(new String(bytes));

		try (ZipInputStream in = new ZipInputStream(new FileInputStream(tmpFile))) {
			// Canonical root that every entry must stay inside; with a null path it is the current
			// working directory, which is also where new File(null, name) resolves entries.
			java.nio.file.Path basePath = (path == null ? new File("") : new File(path)).getCanonicalFile().toPath();

			ZipEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				File f = new File(path, name);
				// Canonicalising resolves ".." parts, so an entry such as ../x.txt lands outside
				// basePath and aborts the whole extraction with an IOException naming the entry;
				// files written before it stay on disk.
				if (!f.getCanonicalFile().toPath().startsWith(basePath))
					throw new IOException(MessageFormat.format(WRITING_ERROR_MESSAGE, name));
				// Parent folders are created first because a zip need not contain explicit
				// directory entries.
				f.getParentFile().mkdirs();
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}

				try {
					// Copies only the current entry's bytes, since the stream reports end of data
					// at the entry boundary; existing files are overwritten.
					Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new IOException(MessageFormat.format(WRITING_ERROR_MESSAGE, e.getMessage()), e);
				} finally {
					in.closeEntry();
				}
			}
		}
		// Reached only when every entry was extracted; on any exception the source zip is left in
		// place.
		tmpFile.delete();
	}

	@POST
	@Path("/findFiles")
	@ServiceMessage(message = "Поиск файлов в каталоге")
	public List<Map<String, String>> findFiles(
	        Map<String, String> params) throws IOException {

		String findPathStr = params.get("findPathStr");
		// A missing value, or anything other than "true" in any case, parses as false.
		boolean withFolders = Boolean.parseBoolean(params.get("withFolders"));
		java.nio.file.Path findPath = Paths.get(findPathStr);

		List<Map<String, String>> filesInfo = new ArrayList<>();
		// Depth 1 lists only the direct children of findPath; depth 2 also lists files one folder
		// down. Entries at the depth limit, folders included, arrive at visitFile, hence the
		// regular-file filter below.
		Files.walkFileTree(findPath, EnumSet.noneOf(FileVisitOption.class), (withFolders ? 2 : 1), new SimpleFileVisitor<java.nio.file.Path>() {
			@Override
			public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attr) {
				if (Files.isRegularFile(file)) {
					Map<String, String> file1 = getFileInfo(file.toFile());
					String fileName = findPath.relativize(file).toString();
					file1.put("name", OSType.isWindows() ? fileName.replace("\\", "/") : fileName);
					filesInfo.add(file1);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exc) {
				// An unreadable entry is skipped and the walk goes on instead of failing the
				// request.
				return FileVisitResult.SKIP_SUBTREE;
			}
		});
		return filesInfo;
	}

	@POST
	@Path("/deleteFiles")
	@ServiceMessage(message = "Удалить файлы в каталоге")
	public void deleteFiles(Map<String, String> params) throws IOException {
		String path = params.get("path");

		String entriesStr = params.get("entries");

		// entries is a serialized list of names, each relative to path.
		ArrayList<String> entries = OfflineUtils.parseObject(entriesStr, ArrayList.class);

		for (String next : entries) {
			// The boolean result is ignored, so missing files and non-empty folders are left as
			// they are without any error.
			new File(path, next).delete();
		}
	}

	@POST
	@Path("/moveFile")
	@ServiceMessage(message = "Переместить файл")
	public void moveFile(Map<String, String> params) throws IOException {
		String pathFrom = params.get("pathFrom");
		String pathTo = params.get("pathTo");

		File targetFile = new File(pathTo);
		// Creates missing target folders; pathTo must include a parent folder, because
		// getParentFile returns null for a bare name.
		targetFile.getParentFile().mkdirs();

		try {
			java.nio.file.Path source = Paths.get(pathFrom);
			// REPLACE_EXISTING overwrites a file already at the target.
			java.nio.file.Files.move(source, targetFile.toPath(),
			        StandardCopyOption.REPLACE_EXISTING);

		} catch (IOException e) {
			throw new IOException(MessageFormat.format(WRITING_ERROR_MESSAGE, e.getMessage()), e);
		}
	}

	private Map<String, String> getFileInfo(File selectedFile) {
		Map<String, String> file = new HashMap<>();
		// File.length gives 0 for a file that does not exist, such as a new save target.
		file.put("size", String.valueOf(selectedFile.length()));
		file.put("name", selectedFile.getName());
		file.put("path", selectedFile.getAbsolutePath());
		return file;
	}

	@POST
	@Path("/openFile")
	@ServiceMessage(message = "Открыть файл/ссылку")
	public void openFile(String filePath) throws IOException {

		// Web and mail links go straight to the desktop browse handler; anything else is treated
		// as a local path.
		if (filePath.startsWith("http://") || filePath.startsWith("https://") || filePath.startsWith("mailto:"))
			DesktopHelper.browse(URI.create(filePath), PcBankingServer.getConsole());

		else {
			File f = new File(filePath);
			// Checked before opening so the user gets a localized message containing the path.
			if (!f.exists()) throw new RuntimeException("Файл не найден: \"" + filePath + "\".");

			try {
				DesktopHelper.browse(f.toURI(), PcBankingServer.getConsole());

			} catch (IOException ex) {
				// Drops everything up to and including "Error message: " and puts a localized
				// prefix with the path before the remaining text; backslashes are doubled because
				// replaceAll treats them as escapes in the replacement, so C:\dir appears as
				// C:\dir in the output.
				throw new RuntimeException(ex.getMessage()
				        .replaceAll("^.*Error message: ", "Ошибка при открытии файла: \"" + f.getAbsolutePath()
				                .replace("\\", "\\\\") + "\".<br/>"));
			}
		}
	}

	@POST
	@Path("/isFileExists")
	@ServiceMessage(message = "Проверить, что файл существует")
	public boolean isFileExists(String path) {
		File f = new File(path);
		// Directories and missing paths both give false.
		if (f.exists() && f.isFile())
			return true;

		return false;
	}
}
