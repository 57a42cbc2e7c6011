/*
 * Watchdog run by Main's timer. Each tick reads status.collection and the pid file. If the status
 * is idle while the rebuild is unfinished, it stops posting, runs the unlocker command on
 * _temprebuild_, resets the core through postRebuild and force-kills the process with taskkill.
 * Any exception while reading, such as a missing file, runs the same cleanup and kill.
 */
package max.index.rebuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TimerTask;

public class TaskTimer extends TimerTask {
	/**
	 * Copied from Main's statics at construction, so Main must set them first.
	 */
	String fileStatus = Main.collectionStatus;
	String filePid = Main.pidStatus;
	String pid = "";
	String collectionHome = "";
	String collectionId = "";
	
	/**
	 * IndexRebuilder reads this before each post; the shown code only ever sets it to true.
	 */
	public static volatile boolean stopPost = false;

	public TaskTimer(String collectionHome, String collectionId) {
		this.collectionHome = collectionHome;
		this.collectionId = collectionId;
	}

	@Override
	public void run() {
		try (FileInputStream in = new FileInputStream(fileStatus); FileInputStream inPid = new FileInputStream(filePid)) {
			Properties prop = new Properties();
			prop.load(in);
			String status = prop.getProperty("status");
			in.close();
			
			Properties propPid = new Properties();
			propPid.load(inPid);
			pid = propPid.getProperty("pid");
			// Keeps the part before @, so 1234@host gives 1234.
			String[] pidStrings = pid.split("@");
			pid = pidStrings[0];
			inPid.close();

			if (status != null && status.equalsIgnoreCase("idle") && IndexRebuilder.rebuildDone==false) {	
				System.out.println("cleaning cache..");
				stopPost = true;
				new FileManager().fileWriter(fileStatus, "status=idle", false);
				// DELETE TEMP FOLDER REBUILD
				new SystemControl().runExec("unlocker \""+collectionHome + File.separator + collectionId +File.separator + "_temprebuild_\" /S /D");
				new IndexRebuilder().postRebuild(collectionHome, collectionId);
				
				new SystemControl().runExec("taskkill /PID "+pid+" /F");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			System.out.println("cleaning cache..");
			try {
				new FileManager().fileWriter(fileStatus, "status=idle", false);
				// DELETE TEMP FOLDER REBUILD
				new SystemControl().runExec("unlocker \""+collectionHome + File.separator + collectionId +File.separator + "_temprebuild_\" /S /D");
				new IndexRebuilder().postRebuild(collectionHome, collectionId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			new SystemControl().runExec("taskkill /PID "+pid+" /F");
		}

	}
}
