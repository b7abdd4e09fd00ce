package app.cloud;

import static org.junit.Assert.assertEquals;

import com.telvira.android.entity.NoteEntity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.note.query.GreenDaoManager;

/** The sync queue built from a cloud listing and the notes on the device. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeExecutorTest {

    private static NoteEntity note(String identifier, long modified) {
        NoteEntity note = new NoteEntity(modified);
        note.setIdentifier(identifier);
        note.setModificationDate(modified);
        note.setEntityTag("old");
        GreenDaoManager.insertOrReplaceEntities(note);
        return note;
    }

    private static CloudFile cloud(String name, Long modified) {
        CloudFile file = new CloudFile();
        file.setName(name);
        file.setHash("new");
        if (modified != null) {
            CloudFile.Revision revision = new CloudFile.Revision();
            revision.setModified(modified);
            revision.setRevisionId("r");
            file.setRevision(revision);
        }
        return file;
    }

    @Test
    public void createTasksQueuesUploadDownloadAndCompare() throws Exception {
        Field field = GreenDaoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        GreenDaoManager.getInstance().init(RuntimeEnvironment.getApplication());
        note("newer", 2000L);
        note("older", 1000L);
        note("unrevised", 3000L);
        note("local", 4000L);

        SynchronizeExecutor executor = SynchronizeExecutor.getInstance();
        executor.createTasks(Arrays.asList(cloud("newer.textpack", 1500L), cloud("older.textpack", 5000L),
                cloud("unrevised.textpack", null), cloud("remote.textpack", 100L)));

        Map<String, Integer> commands = new HashMap<>();
        for (Object o : (List<?>) executor.getTasks()) {
            SynchronizeTask task = (SynchronizeTask) o;
            commands.put(task.getIdentifier(), task.getCommand());
        }
        assertEquals(5, commands.size());
        assertEquals(2, (int) commands.get("newer"));      // upload over the cloud copy
        assertEquals(1, (int) commands.get("older"));      // download and import
        assertEquals(4, (int) commands.get("unrevised"));  // download and compare
        assertEquals(1, (int) commands.get("remote"));     // only in the cloud
        assertEquals(3, (int) commands.get("local"));      // only on the device: upload new
    }
}
