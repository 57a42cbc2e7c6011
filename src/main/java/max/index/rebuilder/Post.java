package max.index.rebuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * Posts crawler documents to the collection's core. The collection is the folder of
 * Main.collectionStatus, and its name is the core's name. Nothing is committed here: the unload in
 * postRebuild commits.
 */
public class Post {
	File collectionFolder = new File(Main.collectionStatus).getParentFile();

	/**
	 * documentPath is a .txt file of key=value lines, each key a field of the core's schema. A file
	 * that cannot be read, or a document that Solr refuses or cannot take, throws IOException.
	 */
	public void run(String documentPath) throws IOException {
		Properties prop = new Properties();
		InputStreamReader in = new InputStreamReader(new FileInputStream(documentPath), "UTF-8");
		try {
			prop.load(in);
		} finally {
			in.close();
		}

		SolrInputDocument document = new SolrInputDocument();
		for (String key : prop.stringPropertyNames()) {
			document.addField(key, prop.getProperty(key));
		}

		UpdateRequest request = new UpdateRequest("/" + collectionFolder.getName() + "/update");
		request.add(document);
		try {
			request.process(IndexRebuilder.server);
		} catch (Exception e) {
			throw new IOException("failed posting " + documentPath, e);
		}
	}

	/**
	 * Posts every document whose path stands on a line of pending_to_indexer.txt.
	 */
	public void runPendingFile() throws IOException {
		File pendingFile = new File(collectionFolder, "pending_to_indexer.txt");
		List<String> lines = FileUtils.readLines(pendingFile);
		for (String documentPath : lines) {
			if (!documentPath.trim().isEmpty()) {
				run(documentPath.trim());
			}
		}
	}
}
