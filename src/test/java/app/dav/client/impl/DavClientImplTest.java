package app.dav.client.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.dav.client.DavClient;
import app.dav.client.DavResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a real WebDAV server: rclone serving a temporary folder on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DavClientImplTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    @ClassRule
    public static WebDavServer server = new WebDavServer();

    private static List<String> names(List<DavResource> resources) {
        List<String> names = new ArrayList<>();
        for (DavResource resource : resources) {
            names.add(resource.getName() + (resource.isDirectory() ? "/" : ""));
        }
        return names;
    }

    @Test
    public void folderAndFileGoThroughMkcolPutListGetMoveAndDelete() throws Exception {
        DavClient client = new DavClientImpl();
        client.setCredentials("jo", "secret");
        String folder = server.root + "My Notes";
        assertFalse(client.exists(folder));
        client.createDirectory(folder);
        assertTrue(client.exists(folder));

        File local = tmp.newFile("a b.textpack");
        Files.write(local.toPath(), "zip body".getBytes(StandardCharsets.UTF_8));
        client.put(folder + "/a b.textpack", local, "application/zip");

        List<DavResource> listed = client.list(folder);
        assertEquals(List.of("My Notes/", "a b.textpack"), names(listed));
        DavResource file = listed.get(1);
        assertEquals(200, file.getStatusCode());
        assertEquals(8, file.getContentLength());
        assertEquals("/My Notes/a b.textpack", file.getPath());
        assertNotNull(file.getEtag());
        assertNotNull(file.getModified());
        try (InputStream in = client.get(server.root + "My%20Notes/a%20b.textpack")) {
            assertArrayEquals("zip body".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        client.move(folder + "/a b.textpack", folder + "/a b.deleted", true);
        assertEquals(List.of("My Notes/", "a b.deleted"), names(client.list(folder)));
        assertThrows(IOException.class, () -> client.get(folder + "/a b.textpack"));

        client.delete(folder + "/a b.deleted");
        assertEquals(List.of("My Notes/"), names(client.list(folder)));
    }

    @Test
    public void wrongPasswordFailsTheListing() {
        DavClient client = new DavClientImpl();
        client.setCredentials("jo", "wrong");
        assertThrows(IOException.class, () -> client.list(server.root));
    }
}
