package app.importer;

import com.telvira.android.entity.NoteEntity;

import java.util.Objects;

public abstract class NoteComparator {

    /**
     * Two entities are the same note when they share an id, even if their content differs. A null
     * entity is never the same note.
     */
    public static boolean isSameNote(NoteEntity first, NoteEntity second) {
        return first != null && second != null && Objects.equals(first.getId(), second.getId());
    }
}
