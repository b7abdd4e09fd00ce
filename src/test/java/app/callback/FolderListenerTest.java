/*
 * Checks that a FolderListener overriding only onFolderAdded and onFolderDeleted still receives
 * onFolderChecked and onFolderUnchecked. A checked folder has to arrive at onFolderAdded, and an
 * unchecked one at onFolderDeleted, in the order they are called.
 */
package app.callback;

import static org.junit.Assert.assertEquals;

import com.telvira.android.entity.FolderEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FolderListenerTest {

    /** The drawer reports a pin switch as onFolderChecked / onFolderUnchecked; HomeActivity writes onFolderAdded / onFolderDeleted. */
    @Test
    public void theDrawersPinAndUnpinReachTheHomeScreensAddAndDelete() {
        final List<String> calls = new ArrayList<>();
        // Only the two home-screen methods are overridden; the checked and unchecked calls below
        // depend on what FolderListener routes them to.
        FolderListener home = new FolderListener() {
            @Override
            public void onFolderAdded(FolderEntity folder) {
                calls.add("added " + folder.getName());
            }

            @Override
            public void onFolderDeleted(FolderEntity folder) {
                calls.add("deleted " + folder.getName());
            }
        };
        // A folder with id 7 named "Work"; the name is what the overrides record.
        FolderEntity work = new FolderEntity(7L, "Work");
        home.onFolderChecked(work);
        home.onFolderUnchecked(work);
        // Both calls are expected, in order, each exactly once.
        assertEquals(List.of("added Work", "deleted Work"), calls);
    }
}
