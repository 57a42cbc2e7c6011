package max.index.rebuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;

/**
 * The file work of the rebuild: status and pid files, the crawler folders and the temp rebuild
 * folder.
 */
public class FileManager {

	public void fileWriter(String path, String text, boolean append) throws IOException {
		FileUtils.write(new File(path), text, append);
	}

	/**
	 * The full paths of the folders directly inside folder; files and deeper folders are left out.
	 */
	public ArrayList<String> listFolderFullPath(String folder) {
		ArrayList<String> listFolder = new ArrayList<String>();
		for (File file : new File(folder).listFiles()) {
			if (file.isDirectory()) {
				listFolder.add(file.getAbsolutePath());
			}
		}
		return listFolder;
	}

	public void createDir(String path) throws IOException {
		FileUtils.forceMkdir(new File(path));
	}

	/**
	 * Deletes a file or a whole folder; force deletes a folder with all it holds.
	 */
	public void deleteFile(String path, boolean force) throws IOException {
		if (force) {
			FileDeleteStrategy.FORCE.delete(new File(path));
		} else {
			FileDeleteStrategy.NORMAL.delete(new File(path));
		}
	}

	/**
	 * The folder that holds the running jar (target for target/classes).
	 */
	public String getExecuteFileLoc() {
		try {
			return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParent();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
