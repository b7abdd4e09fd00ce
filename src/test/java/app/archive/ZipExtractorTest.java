/*
 * Checks that both ZipExtractor entry points skip archive entries that would land outside the
 * target folder. The archive holds "../escaped.txt" followed by "bundle/text.md". Each test
 * extracts it into "out" under the temporary folder. It then expects exactly one file back, the
 * Markdown file, and no escaped.txt one level up, in the temporary root.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File zipWithEscapingEntry() throws Exception {
        File zip = temp.newFile("notes.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Relative to the "out" target, "../" points at the temporary root, which is where the
            // tests look for escaped.txt.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("outside".getBytes(StandardCharsets.UTF_8));
            // putNextEntry closes the previous entry first, so "../escaped.txt" needs no
            // closeEntry of its own.
            out.putNextEntry(new ZipEntry("bundle/text.md"));
            out.write("# title".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void entriesResolvingOutsideTheTargetAreSkipped() throws Exception {
        File dir = temp.newFolder("out");
        // extractZip returns the files it wrote; a list holding only bundle/text.md shows that the
        // other entry was skipped, not just written somewhere else.
        List files = new ZipExtractor().extractZip(zipWithEscapingEntry(), dir);
        File text = new File(dir, "bundle/text.md");
        assertEquals(Collections.singletonList(text), files);
        // Reading the file back shows the entry after the skipped one was still extracted in full.
        assertEquals("# title", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        // "out" sits in the temporary root, so this is exactly where "../escaped.txt" would have
        // resolved.
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void theStreamExtractorSkipsThemToo() throws Exception {
        File dir = temp.newFolder("out");
        try (InputStream in = new FileInputStream(zipWithEscapingEntry())) {
            // The same archive, read as a stream, has to give the same single file.
            List files = new ZipExtractor().extractZipStream(in, dir);
            assertEquals(Collections.singletonList(new File(dir, "bundle/text.md")), files);
        }
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }
}
