package app.util2;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The sketch colour table: thirteen columns (a grey scale, then twelve hues 30 degrees apart),
 * each from light to dark, as "#RRGGBB" strings for Color.parseColor.
 */
public abstract class ColorPalette {

    private static final float[] SATURATIONS = {0.15f, 0.3f, 0.5f, 0.7f, 0.9f, 1f, 1f, 1f};

    private static final float[] VALUES = {1f, 1f, 1f, 1f, 1f, 0.8f, 0.6f, 0.4f};

    public static List<String> getColors() {
        List<String> colors = new ArrayList<>();
        for (int row = 0; row < VALUES.length; row++) {
            // Grey column runs from white to black across the rows.
            colors.add(toText(Color.HSVToColor(new float[]{0f, 0f, 1f - row / (float) (VALUES.length - 1)})));
            for (int hue = 0; hue < 360; hue += 30) {
                colors.add(toText(Color.HSVToColor(new float[]{hue, SATURATIONS[row], VALUES[row]})));
            }
        }
        return colors;
    }

    private static String toText(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
