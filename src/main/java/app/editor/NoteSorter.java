/*
 * Computes where a note should go in an already sorted list so that pinned notes stay ahead of
 * unpinned ones and the chosen date order is kept. findInsertPosition walks the list and asks
 * positionIfBefore whether the new note belongs before each note of its own pinned group.
 */
package app.editor;

import app.ui.SortField;
import app.ui.SortOrder;

import com.telvira.android.entity.NoteEntity;

import java.util.List;

public abstract class NoteSorter {

  /**
   * Returns entity1's stored position when entity sorts before it, else Integer.MIN_VALUE as a
   * "not before" marker. Any other sort field always gives the marker, and equal dates never count
   * as before, so ties place the new note after existing ones.
   */
  private static int positionIfBefore(NoteEntity entity1, NoteEntity entity, SortField sortField, SortOrder sortOrder) {

    if (SortField.CREATION == sortField) {

      if (SortOrder.ASCENDING == sortOrder && entity1.getCreationDate() > entity.getCreationDate()) {
        return entity1.getPosition();
      }

      if (SortOrder.DESCENDING == sortOrder && entity1.getCreationDate() < entity.getCreationDate()) {
        return entity1.getPosition();
      }

    } else if (SortField.MODIFICATION == sortField) {

      if (SortOrder.ASCENDING == sortOrder && entity1.getModificationDate() > entity.getModificationDate()) {
        return entity1.getPosition();
      }

      if (SortOrder.DESCENDING == sortOrder && entity1.getModificationDate() < entity.getModificationDate()) {
        return entity1.getPosition();
      }

    }

    return Integer.MIN_VALUE;
  }

  public static int findInsertPosition(List<NoteEntity> noteEntities, NoteEntity entity, SortField sortField, SortOrder sortOrder) {

    int position = 0;

    for (int i = 0; i < noteEntities.size(); i++) {

      NoteEntity noteInSearchResults = noteEntities.get(i);

      // With ascending creation dates 10, 20, 30 and a new date of 25, the scan stops at the note
      // dated 30; a pinned note also stops at the first unpinned one.
      if (entity.isPinned()) {

        if (!noteInSearchResults.isPinned()) {
          return i;
        }

        position = positionIfBefore(noteInSearchResults, entity, sortField, sortOrder);

        if (position >= 0) {
          return position;
        }

      } else {

        if (noteInSearchResults.isPinned()) {
          continue;
        }

        position = positionIfBefore(noteInSearchResults, entity, sortField, sortOrder);

        if (position >= 0) {
          return position;
        }
      }

    }

    // Reached when nothing sorts after the note, including an empty list, so the note is appended.
    return noteEntities.size();
  }
}
