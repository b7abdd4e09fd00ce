/*
 * Backs a ViewPager with a mutable list of fragments, in which only the current page is resumed.
 * Every add, insert or remove calls notifyDataSetChanged. getItemPosition answers POSITION_NONE,
 * so the pager rebuilds every page afterwards instead of keeping stale positions.
 */
package app.base;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.notes.ui.NoteListFragment2;

import java.util.ArrayList;
import java.util.List;

public class ItemPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Initial capacity of 24 only pre-sizes the list; it does not cap the number of pages.
   */
  private List<BaseFragment> items = new ArrayList<BaseFragment>(24);

  public ItemPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
  }

  public void addItem(BaseFragment fragment) {
    items.add(fragment);
    notifyDataSetChanged();
  }

  public void insertItem(BaseFragment fragment, int position) {
    items.add(position, fragment);
    notifyDataSetChanged();
  }

  public List<BaseFragment> getItems() {
    return items;
  }

  @Override
  public BaseFragment getItem(int position) {
    // Positions past the end return null rather than throwing.
    if (position < items.size()) {
      return items.get(position);
    } else {
      return null;
    }
  }
  
  /**
   * Only NoteListFragment2 pages can match, compared by folder id; Integer.MIN_VALUE signals no
   * match.
   */
  public int findPositionById(long id) {
      for (int i = 0; i < items.size(); i++) {
          BaseFragment baseFragment = items.get(i);
          if (baseFragment instanceof NoteListFragment2 && ((NoteListFragment2)baseFragment).getFolder().getId().longValue() == id) {
              return i;
          }
      }
      return Integer.MIN_VALUE;
  }

  public boolean isEmpty() {
    return items.size() == 0;
  }

  public BaseFragment removeItem(int position) {
    BaseFragment baseFragment = items.remove(position);
    notifyDataSetChanged();
    return baseFragment;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }
  
  @Override
  public CharSequence getPageTitle(int position) {
      // As a side effect, a note-list page's folder records its current position each time its
      // title is requested.
      BaseFragment baseFragment = items.get(position);
      if (baseFragment instanceof NoteListFragment2) {
          ((NoteListFragment2)baseFragment).getFolder().setPosition(position);
      }
     return baseFragment.getTitle();
  }
}
