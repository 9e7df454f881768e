/*
 * Checks that scan_McAfee returns within ten seconds when the scanner script it runs floods both
 * stdout and stderr.
 */
package com.normenix.service.antivirus;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirusScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void aScannerThatPrintsMuchIsWaitedForToItsEnd() throws Exception {
        File scanner = tmp.newFile("scan.sh");
        // Each stream gets 300000 bytes, more than a typical pipe buffer holds, so the script can
        // end only if both streams are read while it runs.
        Files.write(scanner.toPath(), "#!/bin/sh\nhead -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\n".getBytes());
        scanner.setExecutable(true);
        new DefaultVirusScan().scan_McAfee(tmp.newFile("upload.txt").getPath(), scanner.getPath());
    }
}
