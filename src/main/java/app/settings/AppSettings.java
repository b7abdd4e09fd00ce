/*
 * Reads and writes the app's user settings through PreferenceUtils, one key string per setting,
 * and resolves a few layout sizes and display labels from resources. Each getter passes its own
 * fallback, so an unset setting reads as that value. A getter and its setter must use the
 * identical key, or writes will not be seen. Sort field and order are stored as enum constant
 * names and parsed back with a fallback. The preview list style is an int code that is mapped to a
 * label. Nothing is cached in this class: every call goes back to PreferenceUtils.
 */
package app.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.annotation.NonNull;

import com.telvira.android.R;

import app.notes.text.ThemeUtils;
import app.util.PreferenceUtils;
import app.ui.SortField;
import app.ui.SortOrder;

public abstract class AppSettings {

    public static int getMinimumTouchSize(@NonNull Context context) {
        // Pixel size of the dp_32 dimension for the current display; getExtendedKeyboardHeight
        // falls back to it when no height is stored.
        return context.getResources().getDimensionPixelSize(R.dimen.dp_32);
    }

    public static int getNavigationMinimumWidth(@NonNull Context context) {
        return ThemeUtils.getDimenPixelSize(R.dimen.navigation_minimum_with);
    }

    public static int getNavigationWidth(@NonNull Context context) {
        // Used as the fallback by getNavigationWidthValue when no width has been saved.
        return ThemeUtils.getDimenPixelSize(R.dimen.navigation_with);
    }

    @NonNull
    public static String getSortTypeName(@NonNull Context context) {
        // Any stored field other than CREATION or MODIFICATION falls through to the title label.
        SortField sortField = getSortType();
        if (SortField.CREATION == sortField) {
            return context.getString(R.string.creation_date);
        } else if (SortField.MODIFICATION == sortField) {
            return context.getString(R.string.modification_date);
        } else {
            return context.getString(R.string.title);
        }
    }

    @NonNull
    public static String getPreviewListStyleName(@NonNull Context context) {
        // An unmatched style code leaves the builder empty, so e.g. a stored 3 returns an empty
        // string, never null.
        StringBuilder builder = new StringBuilder();
        // With nothing stored the fallback is 2, so the default label is the timeline one.
        int style = getPreviewListStyle();
        if (0 == style) {
            builder.append(context.getString(R.string.list));
        } else if (1 == style) {
            builder.append(context.getString(R.string.masonry));
        } else if (2 == style) {
            builder.append(context.getString(R.string.timeline));
        }
        return builder.toString();
    }

    public static boolean isBiometricEnabled() {
        // Biometric unlock is a plain flag, whereas the passcode state below is derived from a
        // stored string.
        return PreferenceUtils.getBoolean("key_biometric_enabled", false);
    }

    public static boolean isPasscodeEnabled() {
        // Enabled means a non-empty string is stored under key_passcode_enabled; both null and an
        // empty string read as disabled.
        return !TextUtils.isEmpty(PreferenceUtils.getString("key_passcode_enabled"));
    }

    public static boolean isBlurryBackgroundOnLockScreenEnabled() {
        return PreferenceUtils.getBoolean("key_blurry_background_on_lock_screen_enabled", false);
    }

    public static boolean isNavigationBoldEnabled() {
        return PreferenceUtils.getBoolean("key_navigation_bold_enabled", false);
    }

    public static boolean isNavigationAnimationEnabled() {
        return PreferenceUtils.getBoolean("key_navigation_animation_enabled", false);
    }

    public static boolean isAutomaticallySynchronizeEnabled() {
        return PreferenceUtils.getBoolean("key_automatically_synchronize_enabled", false);
    }

    public static boolean isAutomaticallySynchronizeOnlyOnWifiEnabled() {
        // Falls back to true, unlike isAutomaticallySynchronizeEnabled, so with nothing stored
        // this reads true while automatic sync itself reads false.
        return PreferenceUtils.getBoolean("key_automatically_synchronize_only_on_wifi_enabled", true);
    }

    public static boolean isCreateNoteFromNotificationBar() {
        return PreferenceUtils.getBoolean("key_create_note_from_notification_bar", false);
    }

    public static boolean isLoggable() {
        // Logging falls back to on; setLoggable writes the same key.
        return PreferenceUtils.getBoolean("key_loggable", true);
    }

    public static boolean isScrollableToolbar() {
        return PreferenceUtils.getBoolean("key_scrollable_toolbar", false);
    }

    public static boolean isExtendedKeyboardAlwaysShowEnabled() {
        return PreferenceUtils.getBoolean("key_extended_keyboard_always_show_enabled", false);
    }

    public static boolean isExtendedKeyBackgroundEnabled() {
        return PreferenceUtils.getBoolean("key_extended_key_background_enabled", false);
    }

    public static boolean isExtendedKeyHighContrastEnabled() {
        return PreferenceUtils.getBoolean("key_extended_key_high_contrast_enabled", false);
    }

    public static boolean isAttachmentLayoutList() {
        // Falls back to true, so the list layout applies until setAttachmentLayoutList stores
        // false.
        return PreferenceUtils.getBoolean("key_attachment_layout_list", true);
    }

    public static boolean isEditorAutomaticallySaveEnabled() {
        // Falls back to true; setEditorAutomaticallySaveEnabled writes the same key.
        return PreferenceUtils.getBoolean("key_editor_automatically_save_enabled", true);
    }

    public static boolean isEditorSmallImageEnabled() {
        return PreferenceUtils.getBoolean("key_editor_small_image_enabled", false);
    }

    public static boolean isStorageAccessFrameworkEnabled() {
        // One of the few flags here that fall back to true.
        return PreferenceUtils.getBoolean("key_storage_access_framework_enabled", true);
    }

    public static boolean isOpenWithBuiltInBrowser() {
        return PreferenceUtils.getBoolean("key_open_with_build_in_browser", false);
    }

    public static boolean isMarkdownModeEnabled() {
        return PreferenceUtils.getBoolean("key_markdown_mode_enabled", false);
    }

    public static boolean isBottomNavigationMode() {
        return PreferenceUtils.getBoolean("key_bottom_navigation_mode", false);
    }

    public static boolean isEditorLockEnabled() {
        return PreferenceUtils.getBoolean("key_editor_lock_enabled", false);
    }

    public static boolean isTransitionAnimation() {
        return PreferenceUtils.getBoolean("key_transition_animation", false);
    }

    public static boolean isSynchronizeWithGoogleDrive() {
        return PreferenceUtils.getBoolean("key_synchronize_with_google_drive", false);
    }

    public static boolean isSynchronizeWithDropbox() {
        return PreferenceUtils.getBoolean("key_synchronize_with_dropbox", false);
    }

    public static boolean isSynchronizeWithOneDrive() {
        return PreferenceUtils.getBoolean("key_synchronize_with_one_drive", false);
    }

    public static boolean isSavePhotoVideoToGalleryEnabled() {
        return PreferenceUtils.getBoolean("key_save_photo_video_to_gallery_enabled", false);
    }

    public static boolean isHapticFeedbackEnabled() {
        return PreferenceUtils.getBoolean("key_haptic_feedback_enabled", false);
    }

    public static boolean isElevationEnabled() {
        return PreferenceUtils.getBoolean("key_elevation_enabled", false);
    }

    /**
     * Vibrates for the touched view only while haptic feedback is enabled.
     */
    public static void performHapticFeedback(View view) {
        // The setting is looked up on every call rather than held in a field.
        if (isHapticFeedbackEnabled()) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * The pattern stored by the date format setting; the first of its choices when none is stored.
     */
    public static String getDateFormat() {
        return PreferenceUtils.getStringOrDefault("key_date_format", "yyyy/MM/dd");
    }

    public static int getExtendedKeyboardHeight(@NonNull Context context) {
        // The fallback is a pixel size from getMinimumTouchSize, so a stored height should use the
        // same unit.
        return PreferenceUtils.getInt("key_extended_keyboard_height", getMinimumTouchSize(context));
    }

    public static int getNavigationWidthValue(@NonNull Context context) {
        // The fallback comes from getNavigationWidth and is likewise in pixels.
        return PreferenceUtils.getInt("key_navigation_width", getNavigationWidth(context));
    }

    public static int getPreviewListImageStyle() {
        // Falls back to 0; the image style codes are not mapped to labels in this class.
        return PreferenceUtils.getInt("key_preview_list_image_style", 0);
    }

    public static int getPreviewListStyle() {
        // Codes 0, 1 and 2 are the list, masonry and timeline styles in getPreviewListStyleName.
        return PreferenceUtils.getInt("key_preview_list_style", 2);
    }

    public static String getSynchronizeAccount() {
        // No fallback is passed, so what an unset account returns depends on
        // PreferenceUtils.getString.
        return PreferenceUtils.getString("key_synchronize_with_account");
    }

    public static SortField getSortType() {
        // Stored as the enum constant name; with nothing stored, "CREATION" is parsed and CREATION
        // is also passed as the fallback, giving CREATION.
        return SortField.parseSortField(PreferenceUtils.getStringOrDefault("key_sort_type", SortField.CREATION.name()), SortField.CREATION);
    }

    public static SortOrder getSortOrder() {
        // Same scheme as getSortType, with DESCENDING both as the unset name and as the fallback.
        return SortOrder.parseSortOrder(PreferenceUtils.getStringOrDefault("key_sort_order", SortOrder.DESCENDING.name()), SortOrder.DESCENDING);
    }

    public static boolean setLoggable(boolean enabled) {
        // Returns whatever PreferenceUtils.putBoolean reports for the write.
        return PreferenceUtils.putBoolean("key_loggable", enabled);
    }

    public static boolean setAttachmentLayoutList(boolean enabled) {
        return PreferenceUtils.putBoolean("key_attachment_layout_list", enabled);
    }

    public static boolean setEditorAutomaticallySaveEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_editor_automatically_save_enabled", enabled);
    }

    public static boolean setEditorSmallImageEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_editor_small_image_enabled", enabled);
    }

    public static boolean setAutomaticallySynchronizeEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_automatically_synchronize_enabled", enabled);
    }

    public static boolean setAutomaticallySynchronizeOnlyOnWifiEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_automatically_synchronize_only_on_wifi_enabled", enabled);
    }

    public static boolean setEditorLockEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_editor_lock_enabled", enabled);
    }

    public static boolean setExtendedKeyboardAlwaysShowEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_extended_keyboard_always_show_enabled", enabled);
    }

    public static boolean setExtendedKeyBackgroundEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_extended_key_background_enabled", enabled);
    }

    public static boolean setExtendedKeyHighContrastEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_extended_key_high_contrast_enabled", enabled);
    }

    public static void setPreviewListImageStyle(int style) {
        // Any int is stored as given; no range is checked.
        PreferenceUtils.putInt("key_preview_list_image_style", style);
    }

    public static void setPreviewListStyle(int style) {
        // Any int is stored; codes other than 0 to 2 later give an empty label in
        // getPreviewListStyleName.
        PreferenceUtils.putInt("key_preview_list_style", style);
    }

    public static void setBottomNavigationMode(boolean enabled) {
        // Unlike most setters here, this discards the result of putBoolean.
        PreferenceUtils.putBoolean("key_bottom_navigation_mode", enabled);
    }

    public static boolean setNavigationAnimationEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_navigation_animation_enabled", enabled);
    }

    public static boolean setNavigationBoldEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_navigation_bold_enabled", enabled);
    }

    public static boolean setHapticFeedbackEnabled(boolean enabled) {
        return PreferenceUtils.putBoolean("key_haptic_feedback_enabled", enabled);
    }

    public static boolean setSynchronizeWithDropbox(boolean enabled) {
        return PreferenceUtils.putBoolean("key_synchronize_with_dropbox", enabled);
    }

    public static boolean setSynchronizeWithGoogleDrive(boolean enabled) {
        return PreferenceUtils.putBoolean("key_synchronize_with_google_drive", enabled);
    }

    public static boolean setSynchronizeWithOneDrive(boolean enabled) {
        return PreferenceUtils.putBoolean("key_synchronize_with_one_drive", enabled);
    }

    public static boolean setSynchronizeAccount(String account) {
        // Writes the same key that getSynchronizeAccount reads.
        return PreferenceUtils.putString("key_synchronize_with_account", account);
    }

    public static void setSortType(SortField sortField) {
        // Writes sortField.name(), the form getSortType parses back; a null argument throws
        // NullPointerException before anything is written.
        PreferenceUtils.putString("key_sort_type", sortField.name());
    }

    public static void setSortOrder(SortOrder sortOrder) {
        // Stores sortOrder.name() for getSortOrder to parse; sortOrder must not be null.
        PreferenceUtils.putString("key_sort_order", sortOrder.name());
    }

    /**
     * Whether a new note from the bottom-navigation screen first shows the day's notes.
     */
    public static boolean shouldShowDateDialog() {
        // Falls back to false, so the day's notes are not shown first until the key is set.
        return PreferenceUtils.getBoolean("key_show_date_dialog", false);
    }

    public static boolean isDrawerHintEnabled() {
        // Falls back to true, so the drawer hint appears until the key is set to false.
        return PreferenceUtils.getBoolean("key_drawer_hint_enabled", true);
    }
}
