/*
 * Robolectric tests of the drawer's category, folder and tag actions. drawer() builds HomeActivity
 * and finds its NavigationFragment. action() invokes a private method by name through reflection,
 * and enter() fills the dialog that method opened and confirms it. Each action must be followed by
 * enter before the next one, because enter always uses the latest dialog. Results are checked
 * through GreenDaoManager queries and FolderManager2. The drag test calls the drag callback
 * directly and reopens the session so it reads saved rows.
 */
package app.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.HomeActivity;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.note.query.GreenDaoManager;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager2;
import app.util.DragHelper;

/** Categories, folders and tags as the drawer creates, renames, deletes and reorders them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    /** Runs what the background tasks posted back to the main thread. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of a 10 ms sleep followed by idling the main looper. This gives roughly
        // 300 ms for background work to finish and post back.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static NavigationFragment drawer() {
        // setup and visible run the activity lifecycle. Idling then runs anything posted during
        // it, so the fragments are attached before the search.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NavigationFragment) {
                return (NavigationFragment) fragment;
            }
        }
        throw new AssertionError("no drawer");
    }

    /** Runs the drawer's menu action of that name, as its popup menus do. */
    private static void action(NavigationFragment drawer, String name, Object... args) throws Exception {
        // Takes the first declared method with that name. The arguments must fit its parameters,
        // or invoke throws.
        for (Method method : NavigationFragment.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(drawer, args);
                // Settling after the call lets the dialog or the database write finish before the
                // caller goes on.
                settle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Types the name into the dialog the action opened and presses its positive button. */
    private static void enter(String name) throws InterruptedException {
        // The most recent dialog shown, which is the one the last action opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(name);
        dialog.findViewById(R.id.button_positive).performClick();
        settle();
    }

    private static CategoryEntity category(String name) {
        // Scans every category row and returns the first with that exact name, or null. Tests use
        // the null to assert a deletion or a rename.
        for (Object o : GreenDaoManager.queryBuilderFor(CategoryEntity.class).list()) {
            if (name.equals(((CategoryEntity) o).getName())) {
                return (CategoryEntity) o;
            }
        }
        return null;
    }

    private static FolderEntity folder(String name) {
        for (Object o : GreenDaoManager.queryBuilderFor(FolderEntity.class).list()) {
            if (name.equals(((FolderEntity) o).getName())) {
                return (FolderEntity) o;
            }
        }
        return null;
    }

    @Test
    public void aCategoryAFolderAndATagAreCreatedRenamedAndDeleted() throws Exception {
        NavigationFragment drawer = drawer();

        action(drawer, "showNewCategoryDialog");
        enter("Travel");
        CategoryEntity travel = category("Travel");
        action(drawer, "showNewFolderDialog", travel);
        enter("Flights");
        FolderEntity flights = folder("Flights");
        // The folder was created under Travel, so it must carry Travel's id.
        assertEquals(travel.getId().longValue(), flights.getCategoryId());
        action(drawer, "showNewTagDialog");
        enter("urgent");
        assertTrue(FolderManager2.getInstance().hasFolder("urgent"));

        action(drawer, "editCategory", travel);
        enter("Trips");
        action(drawer, "renameFolder", flights);
        enter("Trains");
        // Tags are looked up by name through FolderManager2, not through a database query.
        action(drawer, "renameTag", FolderManager2.getInstance().findByName("urgent"));
        enter("later");
        assertNull(category("Travel"));
        // A rename keeps the row's id and changes only the name.
        assertEquals(travel.getId(), category("Trips").getId());
        assertEquals(flights.getId(), folder("Trains").getId());
        assertTrue(FolderManager2.getInstance().hasFolder("later"));

        action(drawer, "deleteTag", FolderManager2.getInstance().findByName("later"));
        action(drawer, "deleteCategory", category("Trips"));
        assertFalse(FolderManager2.getInstance().hasFolder("later"));
        assertNull(category("Trips"));
        // Deleting a category takes its folders with it.
        assertNull(folder("Trains"));
    }

    // Renaming a pink category without touching its colour turned it blue.
    @Test
    public void aCategoryRenamedWithoutPickingAColourKeepsItsColour() throws Exception {
        // The category exists before the drawer is built, so the drawer lists it from the start.
        CategoryManager.getInstance().createCategory("Travel", 0xFFFF5A7C);
        NavigationFragment drawer = drawer();

        action(drawer, "editCategory", category("Travel"));
        enter("Trips");

        // The colour must still be the pink given at creation.
        assertEquals(0xFFFF5A7C, category("Trips").getColor());
    }

    @Test
    public void draggingOneCategoryOntoAnotherSwapsTheirSavedOrder() throws Exception {
        CategoryEntity a = CategoryManager.getInstance().createCategory("A", 0xFF38B0EB);
        // A category's id is its creation time, so the second one needs another millisecond.
        Thread.sleep(5);
        CategoryEntity b = CategoryManager.getInstance().createCategory("B", 0xFFFF5A7C);
        // The saved order values, which the drag should exchange.
        long orderA = a.getOrdered();
        long orderB = b.getOrdered();
        NavigationFragment drawer = drawer();
        RecyclerView list = (RecyclerView) field(drawer, "recyclerView");
        // A copy of the adapter's rows. Positions are looked up in it by id.
        List<Object> rows = new ArrayList<Object>(((app.adapter.CategoryFolderAdapter) list.getAdapter()).getItems());
        // Measuring and laying out the list out to 1080×4000 creates view holders for the rows.
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        ((DragHelper.DragListener) field(drawer, "dragCallback")).onItemMoved(list,
                list.findViewHolderForAdapterPosition(indexOf(rows, a)), list.findViewHolderForAdapterPosition(indexOf(rows, b)));

        // A new session reads the rows from the database, not from the objects in memory.
        Field instance = GreenDaoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GreenDaoManager.getInstance().init((Context) RuntimeEnvironment.getApplication());
        // After the move, A holds B's old order value and B holds A's.
        assertEquals(orderB, category("A").getOrdered());
        assertEquals(orderA, category("B").getOrdered());
    }

    /**
     * Rows mix categories with other items, so only CategoryEntity rows are compared, and by id.
     * Fails if the category is absent.
     */
    private static int indexOf(List<Object> rows, CategoryEntity category) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof CategoryEntity && category.getId().equals(((CategoryEntity) rows.get(i)).getId())) {
                return i;
            }
        }
        throw new AssertionError(category.getName());
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField only looks at the runtime class itself, not at its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
