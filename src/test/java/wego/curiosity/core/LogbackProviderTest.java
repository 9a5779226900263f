/*
 * Checks that LogbackProvider.setUp sends the logging of the given class's package to a file at
 * the given level, and that a second setUp for the same package has no effect. A logger for any
 * class under that package writes to the first file, and DEBUG lines are dropped under INFO. The
 * second file is never created.
 */
package wego.curiosity.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.curiosity.core.helpers.SegmentDateHelper;

public class LogbackProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setUpLogsThePackageToItsFileOnce() throws Exception {
        File file = new File(folder.getRoot(), "helpers.log");
        File secondFile = new File(folder.getRoot(), "second.log");
        LogbackProvider.setUp(SegmentDateHelper.class, file.getPath(), "INFO");
        LogbackProvider.setUp(SegmentDateHelper.class, secondFile.getPath(), "DEBUG");

        Logger logger = LoggerFactory.getLogger("wego.curiosity.core.helpers.AnyClass");
        logger.info("info line");
        logger.debug("debug line");

        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log.contains("INFO  wego.curiosity.core.helpers.AnyClass - info line"));
        assertFalse(log.contains("debug line"));
        assertFalse(secondFile.exists());
    }
}
