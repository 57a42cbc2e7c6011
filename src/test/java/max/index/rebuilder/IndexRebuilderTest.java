/*
 * Starts a real Solr from target/solr on a copy of solr-home in a temporary folder, waits until it
 * answers, creates the collection1 core and writes crawler document files beside it. The tests
 * then drive rebuild jobs either as a separate java process through start or inside this JVM
 * through IndexRebuilder and Post. All tests share one Solr, one core and one status file, so each
 * test writes the status it needs before acting.
 */
package max.index.rebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.SolrDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs against the real Solr 4.10.4 that the build copies into target/solr, served on a copy of
 * solr-home, with Main run as its own java process as users run it.
 */
public class IndexRebuilderTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	static String home;
	static File collection;
	static File statusFile;
	static Process solr;
	static HttpSolrServer core = new HttpSolrServer("http://127.0.0.1:8983/solr/collection1");

	@BeforeClass
	public static void startSolr() throws Exception {
		home = temp.getRoot().getAbsolutePath();
		FileUtils.copyDirectory(new File("solr-home"), temp.getRoot());
		collection = new File(home, "collection1");
		statusFile = new File(collection, "status.collection");
		solr = new ProcessBuilder(java(), "-Dsolr.solr.home=" + home, "-jar", "target/solr/jetty-runner.jar",
				"--port", "8983", "--path", "/solr", "--jar", "target/solr/slf4j-api.jar", "--jar",
				"target/solr/jcl-over-slf4j.jar", "target/solr/solr.war").redirectErrorStream(true)
				.redirectOutput(new File("target/solr.log")).start();
		// Polls the core admin URL every 500 ms; on the 121st failed try (i == 120, about a minute
		// of waiting) the last IOException is rethrown and the class fails to start.
		for (int i = 0;; i++) {
			try {
				new URL("http://127.0.0.1:8983/solr/admin/cores").openStream().close();
				break;
			} catch (IOException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		// an idle collection with its core loaded, and the crawler's folders beside it
		CoreAdminRequest.createCore("collection1", "collection1", new HttpSolrServer("http://127.0.0.1:8983/solr"));
		// Only a1, a2 and b1 are expected in the core after a rebuild: the .txt files in
		// collection1's crawler folders, including deeper ones, while log.txt, page.html and
		// collection2's c1 must stay out.
		document("WEB_collection1_a/a1.txt", "id=a1\ncontent=first page");
		document("WEB_collection1_a/deeper/a2.txt", "id=a2");
		document("WEB_collection1_a/log.txt", "id=log");
		document("WEB_collection1_b/b1.txt", "id=b1");
		document("WEB_collection1_b/page.html", "id=page");
		document("WEB_collection2_c/c1.txt", "id=c1");
	}

	@AfterClass
	public static void stopSolr() throws Exception {
		solr.destroy();
		solr.waitFor();
	}

	@Test
	public void rebuildPostsTheDocumentsOfTheCollectionsCrawlerFolders() throws Exception {
		String[] configs = { "solrconfig.xml", "solrconfig_ae.xml", "solrconfig_uima.xml" };
		for (String name : configs) {
			File config = new File(collection, "conf/" + name);
			// The replace also hits the prefix of any <maxDocs>600, which becomes <maxDocs>10. The
			// asserts below find 600 and 60 again only if the rebuild writes both values back.
			FileUtils.write(config, FileUtils.readFileToString(config).replace("<maxDocs>60", "<maxDocs>1"));
		}
		// Waits for the child to end; its output is not checked here.
		output(start("idle"));
		assertEquals("status=idle", FileUtils.readFileToString(statusFile));
		assertFalse(new File(collection, "_temprebuild_").exists());
		TreeSet<Object> ids = new TreeSet<Object>();
		for (SolrDocument document : core.query(new SolrQuery("*:*")).getResults()) {
			ids.add(document.get("id"));
		}
		assertEquals("[a1, a2, b1]", ids.toString());
		for (String name : configs) {
			String config = FileUtils.readFileToString(new File(collection, "conf/" + name));
			assertTrue(config.contains("<autoCommit><maxDocs>600</maxDocs><maxTime>360000</maxTime>"));
			assertTrue(config.contains("<autoSoftCommit><maxDocs>60</maxDocs><maxTime>180000</maxTime>"));
		}
	}

	@Test
	public void busyCollectionIsLeftAlone() throws Exception {
		// A collection whose status is rebuildindex is reported busy, and its status file must be
		// left unchanged.
		assertTrue(output(start("rebuildindex")).contains("Collection busy.."));
		assertEquals("status=rebuildindex", FileUtils.readFileToString(statusFile));
	}

	@Test
	public void postSendsThePendingDocumentsAndThrowsOnARefusedOne() throws Exception {
		// This must be set before Post is constructed, because Post's field initializer reads it
		// to find the collection folder that holds pending_to_indexer.txt.
		Main.collectionStatus = statusFile.getPath();
		new IndexRebuilder();
		File pending = document("pending/p1.txt", "id=p1");
		FileUtils.write(new File(collection, "pending_to_indexer.txt"), pending.getPath() + "\n");
		new Post().runPendingFile();
		// Post never commits, so the document is only searchable after this commit.
		core.commit();
		assertEquals(1, core.query(new SolrQuery("id:p1")).getResults().getNumFound());
		// the posting error branch of a rebuild rests on this
		try {
			// A document without an id is refused by Solr, and Post.run must turn that into an
			// IOException.
			new Post().run(document("pending/noid.txt", "content=no id").getPath());
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void idleWrittenFromOutsideStopsTheRebuild() throws Exception {
		// an unloaded collection is rebuilt as an idle one
		Process rebuilder = start("unloaded");
		BufferedReader out = new BufferedReader(new InputStreamReader(rebuilder.getInputStream()));
		String line;
		// Reads the child's output until it prints "deploying core.." or ends, so the status is
		// overwritten while the rebuild is still running.
		while ((line = out.readLine()) != null && !line.contains("deploying core..")) {
		}
		FileUtils.write(statusFile, "status=idle");
		output(rebuilder);
		// 137: ended by its own taskkill
		assertEquals(137, rebuilder.exitValue());
		assertEquals("status=idle", FileUtils.readFileToString(statusFile));
		assertFalse(new File(collection, "_temprebuild_").exists());
		// This query fails unless the core was loaded again.
		core.query(new SolrQuery("*:*"));
		// a stop that comes after the rebuild unloaded the core brings the core back too
		CoreAdminRequest.unloadCore("collection1", new HttpSolrServer("http://127.0.0.1:8983/solr"));
		new IndexRebuilder().postRebuild(home, "collection1");
		core.query(new SolrQuery("*:*"));
	}

	@Test
	public void stopRebuildSkipsThePostsAndEndsIdle() throws Exception {
		IndexRebuilder rebuilder = new IndexRebuilder();
		// stopRebuild is called before run, so the run finds the stop already requested and skips
		// the posts.
		rebuilder.stopRebuild();
		rebuilder.run(home, "collection1");
		// TaskTimer.stopPost is static and would carry over to later tests in this JVM, so it is
		// reset here.
		TaskTimer.stopPost = false;
		assertEquals("status=idle", FileUtils.readFileToString(statusFile));
		assertFalse(new File(collection, "_temprebuild_").exists());
		assertEquals(0, core.query(new SolrQuery("*:*")).getResults().getNumFound());
	}

	/**
	 * Runs Main as users do, passing the solr home and the collection name, after first writing
	 * the given status.
	 */
	static Process start(String status) throws IOException {
		FileUtils.write(statusFile, "status=" + status);
		ProcessBuilder builder = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
				"max.index.rebuilder.Main", home, "collection1").redirectErrorStream(true);
		// Puts the stubs folder first on PATH so the outside commands the child runs resolve
		// there.
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return builder.start();
	}

	static String output(Process process) throws Exception {
		// All output is read before waitFor, so a child that fills its output pipe cannot block
		// forever.
		String out = IOUtils.toString(process.getInputStream());
		process.waitFor();
		return out;
	}

	static File document(String path, String text) throws IOException {
		File file = new File(home, path);
		FileUtils.write(file, text);
		return file;
	}

	static String java() {
		// The java launcher of the JVM running the tests.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}
}
