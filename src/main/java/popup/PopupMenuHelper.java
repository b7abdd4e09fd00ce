package popup;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;

import app.notes.text.ThemeUtils;

/**
 * Builds a popup menu in the app's popup style with its item listener set.
 */
public class PopupMenuHelper {

    public static PopupMenu create(Context context, View anchor, int gravity, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), anchor, gravity);
        popupMenu.setOnMenuItemClickListener(listener);
        return popupMenu;
    }
}
