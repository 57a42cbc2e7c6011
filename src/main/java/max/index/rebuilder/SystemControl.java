package max.index.rebuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the outside tools of a stop: unlocker and taskkill.
 */
public class SystemControl {

	/**
	 * Runs the command line, prints its output and waits for it. A failure is only printed.
	 */
	public void runExec(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
