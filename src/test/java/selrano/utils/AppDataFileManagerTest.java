/*
 * Checks that on Linux the application-data folder sits directly inside the working directory.
 */
package selrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;

import org.junit.Test;

public class AppDataFileManagerTest {

	@Test
	public void onLinuxTheAppDataFolderIsInTheWorkingFolder() {
		// On other systems the test is skipped rather than failed.
		assumeTrue(Utils.OperatingSystem.LINUX.equals(Utils.getOperatingSystem()));

		assertEquals(new File(System.getProperty("user.dir")), AppDataFileManager.getAppDataFolder().getParentFile());
	}
}
