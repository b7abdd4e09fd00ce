package app.dialog.callback;

import java.util.Date;

/**
 * Told which day was picked on the calendar, to create a note on it.
 */
public interface DateSelectListener {

    void onDateSelected(Date date);
}
