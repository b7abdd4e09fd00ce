/*
 * Shows a note row's popup menu, but only when the tapped view is its menu icon; taps on any other
 * view are ignored. Six items are built in two groups with a divider: move, copy and share, then
 * the favorites items and trash. Item clicks go to a MenuItemClickHandler, which matches by title
 * rather than by these ids.
 */
package com.telvira.android.activity;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter.OnItemActionListener;
import com.telvira.android.entity.NoteEntity;

import app.notes.text.ThemeUtils;

class TodayNoteMenuListener implements OnItemActionListener {
  final TodayActivity activity;

  TodayNoteMenuListener(TodayActivity todayActivity) {
    this.activity = todayActivity;
  }

  public void showNoteMenu(View view, NoteEntity noteEntity) {
    if (R.id.iv_menu == view.getId()) {
      PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(this.activity, R.style.PopupMenuStyle), view, 80);
      popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(this, noteEntity));
      Menu menu = popupMenu.getMenu();
      menu.add(0, 0, 0, this.activity.getString(R.string.move));
      menu.add(0, 1, 0, this.activity.getString(R.string.copy));
      menu.add(0, 2, 0, this.activity.getString(R.string.share));
      // Exactly one of the two favorites items is visible, chosen by the note's starred flag.
      menu.add(1, 3, 0, this.activity.getString(R.string.add_to_favorites)).setVisible(!noteEntity.isStarred());
      menu.add(1, 4, 0, this.activity.getString(R.string.remove_from_favorites)).setVisible(noteEntity.isStarred());
      menu.add(1, 5, 0, this.activity.getString(R.string.move_to_trash));
      MenuCompat.setGroupDividerEnabled(menu, true);
      popupMenu.show();
    }
  }

  @Override
  public void onItemAction(View view, Object obj) {
    showNoteMenu(view, (NoteEntity) obj);
  }
}
