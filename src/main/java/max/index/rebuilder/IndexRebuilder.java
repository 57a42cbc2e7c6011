/*
 * Rebuilds one Solr core from crawler cache folders. run copies each matching folder into a
 * numbered subfolder of _temprebuild_, unloads the core and removes its core.properties and data
 * folder. It then sizes the commit limits in three solrconfig files from the file count,
 * re-creates the core and posts the eligible .txt files through Post. status.collection holds
 * rebuildindex during the run and idle afterwards, and TaskTimer treats idle with rebuildDone
 * still false as an abort. postRebuild is the shared reset that unloads the core and re-creates it
 * with fixed limits.
 */
package max.index.rebuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.CoreAdminRequest;

public class IndexRebuilder {
	private static final String URL = "http://127.0.0.1:8983/solr";
	/**
	 * Shared by every instance and replaced by each constructor call; TaskTimer builds its own
	 * instance during cleanup, which swaps this client for a new one on the same URL.
	 */
	public static SolrServer server = null;
	/**
	 * While this is false, a status of idle makes TaskTimer abort the rebuild; TaskTimer reads it
	 * on the timer thread, and volatile keeps that read current.
	 */
	public static volatile boolean rebuildDone = false;
	private static FileManager fman = null;

	public IndexRebuilder() {
		server = new HttpSolrServer(URL);
		((HttpSolrServer) server).setParser(new XMLResponseParser());
		fman = new FileManager();
	}

	/**
	 * Each step has its own catch, so a failing step is printed and the next step still runs; only
	 * an exception outside those blocks reaches the outer catch.
	 */
	public void run(String collectionHome, String collectionId) {
		try {
			int x;
			String collectionStatus = collectionHome + File.separator + collectionId + File.separator + "status.collection";
			ArrayList<String> listFolder = new ArrayList<String>();

			// WRITE STATUS COLLECTION
			try {
				System.out.println("preparing states..");
				// Marks the collection busy so Main refuses a second rebuild; deleting
				// _temprebuild_ next clears leftovers from an earlier run before new copies go in.
				fman.fileWriter(collectionStatus, "status=rebuildindex", false);

				// DELETE TEMP FOLDER REBUILD
				FileUtils
						.deleteDirectory(new File(collectionHome + File.separator + collectionId + File.separator + "_temprebuild_"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			listFolder = fman.listFolderFullPath(collectionHome);
			fman.createDir(collectionHome + File.separator + collectionId
							+ File.separator + "_temprebuild_");

			// x names the copy folders 0, 1, 2 and advances only after a successful copy, so a
			// failed copy hands its number to the next match.
			x = 0;
			for (String portPath : listFolder) {// COPY EVERY CACHE FOLDER WHOSE
												// NAME CONTAINS WEB_ AND THE
												// COLLECTION ID TO TEMP REBUILD
				if (portPath.contains(collectionId) && portPath.contains("WEB_")) {
					try {
						System.out.println("creating cache from crawler : " + portPath);
						fman.createDir(collectionHome + File.separator + collectionId + File.separator + "_temprebuild_" + File.separator + x);
						FileUtils.copyDirectory(new File(portPath), new File(collectionHome + File.separator + collectionId + File.separator + "_temprebuild_" + File.separator
								+ x));
						x++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			try {
				System.out.println("unload core..");
				// Both flags false leave the index and the instance directory in place; those
				// files are removed by hand below.
				CoreAdminRequest.unloadCore(collectionId, false, false, server);
			} catch (Exception e) {
				System.out.println("failed to unloaded, maybe already unloaded");
			}

			File collectionProperties = new File(collectionHome + File.separator + collectionId + File.separator + "core.properties");
			String collectionDirData = collectionHome + File.separator + collectionId + File.separator + "data";
			// DELETE CORE PROPERTIES AND DATA FOLDER FOR REBUILDING
			if (collectionProperties.exists() || new File(collectionDirData).exists()) {
				try {
					System.out.println("deleting data cache..");
					fman.deleteFile(collectionProperties.getAbsolutePath(), true);
					System.out.println("cleaning old data..");
					fman.deleteFile(collectionDirData, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.out.println("creating all cache..");
			// Recursive listing over every numbered copy. maxDoc counts all files, including the
			// ones skipped later, so the commit limits are sized from this total.
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) FileUtils.listFiles(new File(
					collectionHome + File.separator + collectionId + File.separator + "_temprebuild_"),
					TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			ArrayList<File> allFiles = new ArrayList<File>();
			allFiles.addAll(files);
			int maxDoc = allFiles.size();
			
			// Sync solrconfig commit limits with the number of documents
			try {
				System.out.println("syncing with number document for increasing perfomance..");
				// Runs before createCore so the re-created core loads the new limits.
				syncSolrConfig(collectionHome, collectionId, maxDoc);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				System.out.println("deploying core..");
				CoreAdminRequest.createCore(collectionId, collectionId, server);
				Thread.sleep(10000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// START POST
			System.out.println("post all data to solr.. please wait..");

			FileUtils.write(new File(collectionHome + File.separator + collectionId + File.separator + "pending_to_indexer.txt"), "", false);
			// stopPost is checked before every post, so a stop request ends posting while the loop
			// keeps iterating without work.
			if (TaskTimer.stopPost == false) {
				try {
					new Post().runPendingFile();
				} catch (Exception e) {}
			}

			for (File file : allFiles) {
				String filename = file.getName();
				// With no dot, lastIndexOf gives -1 and the whole name becomes the extension:
				// README yields README and is skipped, while a.b.txt yields txt.
				String extension = filename.substring(filename.lastIndexOf(".") + 1,
						filename.length());

				if (extension.equalsIgnoreCase("txt")) {
					if (!filename.equals("log.txt") && !filename.equals("pending_to_indexer.txt")
							&& !filename.contains("crawled.txt") && !filename.contains("recentlycrawled.txt")) {
						try {
							if (TaskTimer.stopPost == false) {
								new Post().run(file.getAbsolutePath());
							}
						} catch (IOException e) {
							// This writes idle while rebuildDone is still false, so TaskTimer's
							// next tick stops posting, re-creates the core and ends the process;
							// the loop continues until then.
							try {
								System.out.println("\r\nerror in posting : forcing state to idle..\r\n");
								fman.deleteFile(collectionHome + File.separator + collectionId + File.separator + "_temprebuild_", true);
								fman.fileWriter(collectionStatus, "status=idle", false);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
					}
				}
			}
			
			if (TaskTimer.stopPost == false) {
				try {
					new Post().runPendingFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				System.out.println("rebuild done.. deleting cache files..");
				// Set before the final idle write at the end, so TaskTimer does not read that idle
				// as an abort.
				rebuildDone = true;
				FileUtils.deleteDirectory(new File(collectionHome + File.separator + collectionId + File.separator + "_temprebuild_"));
				if (new File(collectionHome + File.separator + collectionId + File.separator + "pending_to_indexer.txt").exists()) {
					FileUtils.deleteQuietly(new File(collectionHome + File.separator + collectionId
							+ File.separator + "pending_to_indexer.txt"));
				}
				
				postRebuild(collectionHome, collectionId);
				
				fman.fileWriter(collectionStatus, "status=idle", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// rebuildDone stays false here, so TaskTimer will also run its cleanup and end the
			// process.
			try {
				fman.fileWriter(collectionHome + File.separator + collectionId + File.separator + "status.collection",
						"status=idle", false);
				
				try {
					postRebuild(collectionHome, collectionId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Only sets the shared flag; posting already under way in run stops at its next stopPost
	 * check.
	 */
	public void stopRebuild() {
		TaskTimer.stopPost = true;
	}

	/**
	 * For maxDoc 20000, autoCommit gets maxDocs 600 and maxTime 360000, and autoSoftCommit gets
	 * maxDocs 60 and maxTime 180000. Integer division makes maxAutoInt 0 below 34 documents and
	 * maxSoftInt 0 below 334. Any read or write failure throws, leaving the files already written
	 * changed.
	 */
	private boolean syncSolrConfig(String collectionHome, String collectionId, int maxDoc)
			throws Exception {
		int maxAutoInt = maxDoc * 3 / 100;
		int maxTimeAuto = maxAutoInt * 600;
		int maxSoftInt = maxAutoInt / 10;
		int maxTimeSoft = maxTimeAuto / 2;
		String solrConfigLoc = collectionHome + File.separator + collectionId + File.separator + "conf" + File.separator + "solrconfig.xml";
		String solrConfigAELoc = collectionHome + File.separator + collectionId + File.separator + "conf" + File.separator + "solrconfig_ae.xml";
		String solrConfigUIMALoc = collectionHome + File.separator + collectionId
				+ File.separator + "conf" + File.separator + "solrconfig_uima.xml";
 
		String dataSolrConfig = FileUtils.readFileToString(new File(solrConfigLoc));
		// The pattern matches only when maxDocs and maxTime directly follow the opening tag on one
		// line with no whitespace between them; otherwise the text is written back unchanged.
		dataSolrConfig = dataSolrConfig.replaceAll(
						"<autoCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoCommit><maxDocs>" + maxAutoInt + "</maxDocs><maxTime>" + maxTimeAuto
								+ "</maxTime>");
		dataSolrConfig = dataSolrConfig.replaceAll("<autoSoftCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoSoftCommit><maxDocs>" + maxSoftInt + "</maxDocs><maxTime>" + maxTimeSoft
								+ "</maxTime>");
		FileUtils.write(new File(solrConfigLoc), dataSolrConfig, false);

		String dataSolrConfigAE = FileUtils.readFileToString(new File(solrConfigAELoc));
		dataSolrConfigAE = dataSolrConfigAE.replaceAll(
						"<autoCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoCommit><maxDocs>" + maxAutoInt + "</maxDocs><maxTime>" + maxTimeAuto
								+ "</maxTime>");
		dataSolrConfigAE = dataSolrConfigAE.replaceAll("<autoSoftCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoSoftCommit><maxDocs>" + maxSoftInt + "</maxDocs><maxTime>" + maxTimeSoft
								+ "</maxTime>");
		FileUtils.write(new File(solrConfigAELoc), dataSolrConfigAE, false);

		String dataSolrConfigUIMA = FileUtils.readFileToString(new File(solrConfigUIMALoc));
		dataSolrConfigUIMA = dataSolrConfigUIMA.replaceAll(
						"<autoCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoCommit><maxDocs>" + maxAutoInt + "</maxDocs><maxTime>" + maxTimeAuto
								+ "</maxTime>");
		dataSolrConfigUIMA = dataSolrConfigUIMA.replaceAll("<autoSoftCommit><maxDocs>(.*?)</maxDocs><maxTime>(.*?)</maxTime>",
						"<autoSoftCommit><maxDocs>" + maxSoftInt + "</maxDocs><maxTime>" + maxTimeSoft
								+ "</maxTime>");
		FileUtils.write(new File(solrConfigUIMALoc), dataSolrConfigUIMA, false);
		
		return true;
	}

	/**
	 * Unloads the core, deletes the three files only when core.properties is a regular file,
	 * resets the limits as if there were 20000 documents and re-creates the core; every exception
	 * is printed, not thrown.
	 */
	public void postRebuild(String collectionHome, String collectionId){
		try {
			try {
				CoreAdminRequest.unloadCore(collectionId, false, false, server);
			} catch (Exception e) {
				System.out.println("failed to unloaded, maybe already unloaded");
			}
			
			File collectionProperties = new File(collectionHome + File.separator + collectionId + File.separator + "core.properties");
			File collectionPropertiesUnloaded = new File(collectionHome + File.separator + collectionId + File.separator + "core.properties.unloaded");
			File collectionPendingToSolr = new File(collectionHome + File.separator + collectionId + File.separator + "pending_to_indexer.txt");
			
			if (collectionProperties.isFile()) {
				try {
					System.out.println("deleting data cache..");
					FileDeleteStrategy.FORCE.delete(collectionProperties);
					FileDeleteStrategy.FORCE.delete(collectionPropertiesUnloaded);
					FileDeleteStrategy.FORCE.delete(collectionPendingToSolr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			
			syncSolrConfig(collectionHome, collectionId, 20000);
			CoreAdminRequest.createCore(collectionId, collectionId, server);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}
