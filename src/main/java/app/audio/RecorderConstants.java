/*
 * Declares two recording mode numbers: MODE_NONE is 0 and MODE_DEFAULT is 1.
 */
package app.audio;

public abstract class RecorderConstants {

    public static int MODE_NONE = 0;
    public static int MODE_DEFAULT = 1;
}
