/*
 * Command-line entry point taking the collection home and collection id. It refuses to start when
 * status.collection holds any status other than idle or unloaded. Otherwise it writes
 * status=rebuildindex and this JVM's pid, starts TaskTimer and runs IndexRebuilder.run. The static
 * paths are set before TaskTimer is constructed because TaskTimer copies them when created.
 */
package max.index.rebuilder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.io.FileUtils;

public class Main {
	public static String collectionStatus = "";
	public static String pidStatus = "";
	public static String currentFolder = "";

	public static void main(String[] args) {
		String collectionHome = args[0];
		String collectionId = args[1];
		
		FileManager fm = new FileManager();
		
		currentFolder = fm.getExecuteFileLoc();
		
		// The RuntimeMXBean name is commonly pid@host; TaskTimer keeps the part before @.
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		
		collectionStatus = collectionHome + File.separator + collectionId + File.separator + "status.collection";
		pidStatus = currentFolder + File.separator + "rebuildpid.stat";

		/* CHECKING COLLECTION STATUS */
		if (new File(collectionStatus).exists()) {
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(collectionStatus)) {
				prop.load(in);
				String status = prop.getProperty("status");

				// A missing status file, or a missing status key whose null causes a caught
				// exception, lets the rebuild go ahead.
				if (status.equalsIgnoreCase("unloaded")) {
				} else if (status.equalsIgnoreCase("idle")) {
					System.out.println("state idle");
				} else {
					System.out.println("Collection busy..");
					return;
				}

			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}

		try {
			fm.fileWriter(collectionStatus, "status=rebuildindex", false);
			fm.fileWriter(pidStatus, "pid="+pid, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* TIMER TASK TRACKER */
		TaskTimer timerTask = new TaskTimer(collectionHome, collectionId);
		// Daemon timer, so it does not keep the JVM alive; the first check runs at once and then
		// every 3000 ms.
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(timerTask, 0, 3000);
		
		IndexRebuilder ir = new IndexRebuilder();
		try {
			ir.run(collectionHome, collectionId);
		} catch(Exception e) {
			System.out.println("failed rebuild, cleaning cache..");
			try {
				new FileManager().fileWriter(collectionStatus, "status=idle", false);
				FileUtils.deleteDirectory(new File(currentFolder + File.separator + "_temprebuild_"));
				ir.postRebuild(collectionHome, collectionId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}			
		}
	}
}
