/*
 * Shows a bottom sheet of drawing tools that configures the FreeDrawView passed to setDrawView. It
 * offers clear, a brush color from a picker or a palette, a canvas fill color, three pen widths,
 * an eraser and close. The brush color is stored under the preference key key_sketch_brush_color
 * and applied through applyBrushColor. That method reads the current toolType to set the paint,
 * tint both color buttons and mark one tool button as selected. Call setDrawView and setToolType
 * before the sheet gains focus, because onWindowFocusChanged applies the stored color on every
 * focus gain. Every click is also forwarded to the listener from setClickListener.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;

import app.base.BaseBottomSheetDialog;
import app.log.AppLog;
import app.util.PreferenceUtils;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.rm.freedrawview.FreeDrawView;

public class SketchToolboxDialog extends BaseBottomSheetDialog implements View.OnClickListener
{
    /**
     * selectedButton is the tool button currently shown with the selected tint. Only
     * applyBrushColor assigns it, and each tool switch removes its tint before choosing the new
     * tool.
     */
    private ImageView selectedButton, emptyButton, colorButton, colorTableButton, dismissButton, fillColorButton, fineMarkButton, middleMarkButton, thickMarkButton, eraserButton;
    private FreeDrawView drawView;
    /**
     * toolType picks the tool that applyBrushColor configures. defaultColor is the brush color
     * when no preference is stored. eraserColor is the eraser paint when the canvas background is
     * not a plain color.
     */
    private int toolType, defaultColor = Color.parseColor("#222222"), eraserColor = Color.parseColor("#FFFFFF");
    private View.OnClickListener clickListener;
    /**
     * Tool buttons switch between these two tints. The two color buttons are tinted with the brush
     * color instead.
     */
    private ColorStateList selectedTint = ColorStateList.valueOf(Color.parseColor("#444444"));
    private ColorStateList unselectedTint = ColorStateList.valueOf(Color.parseColor("#777777"));


    public SketchToolboxDialog(Context context)
    {
        super(context);
        // Back and an outside tap both close the sheet.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sketch_toolbox);
        try
        {
            initViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // 1(STATE_DRAGGING)
        // 2(STATE_SETTLING)
        // 3(STATE_EXPANDED)
        // 4(STATE_COLLAPSED)
        // 5(STATE_HIDDEN)
        getBehavior().setState(3);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, not only the first. Paint and button tints are therefore
        // refreshed whenever focus returns, for example after a color dialog opened from here
        // closes.
        if (hasFocus)
        {
            int color = PreferenceUtils.getInt("key_sketch_brush_color", defaultColor);
            try
            {
                applyBrushColor(color);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews()
    {
        // Every tool button starts unselected; the selected tint comes later from applyBrushColor.
        emptyButton = findViewById(R.id.iv_empty);
        emptyButton.setImageTintList(unselectedTint);
        emptyButton.setOnClickListener(this);

        fineMarkButton = findViewById(R.id.iv_mark_fine);
        fineMarkButton.setImageTintList(unselectedTint);
        fineMarkButton.setOnClickListener(this);

        middleMarkButton = findViewById(R.id.iv_mark_middle);
        middleMarkButton.setImageTintList(unselectedTint);
        middleMarkButton.setOnClickListener(this);

        thickMarkButton = findViewById(R.id.iv_mark_thick);
        thickMarkButton.setImageTintList(unselectedTint);
        thickMarkButton.setOnClickListener(this);

        eraserButton = findViewById(R.id.iv_eraser);
        eraserButton.setImageTintList(unselectedTint);
        eraserButton.setOnClickListener(this);

        // The color buttons get no tint here because applyBrushColor tints them with the brush
        // color.
        colorButton = findViewById(R.id.iv_color);
        colorButton.setOnClickListener(this);
        colorTableButton = findViewById(R.id.iv_color_table);
        colorTableButton.setOnClickListener(this);
        fillColorButton = findViewById(R.id.iv_fill_color);
        fillColorButton.setImageTintList(unselectedTint);
        fillColorButton.setOnClickListener(this);
        dismissButton = findViewById(R.id.iv_dismiss);
        dismissButton.setImageTintList(unselectedTint);
        dismissButton.setOnClickListener(this);
    }

    private void applyBrushColor(int color)
    {
        // One state list built from the brush color tints both color buttons in every tool case.
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // Tools 0–3 are fine, middle, thick and eraser, with widths of 1, 3, 10 and 10 dp. Thick
        // uses alpha 150, about 59% opacity (150/255). The eraser paints the canvas color, yet the
        // color buttons keep the brush color, so switching back restores it. For any other
        // toolType nothing changes and selectedButton keeps its old value.
        switch (toolType)
        {
            case 0:
                selectedButton = fineMarkButton;
                colorButton.setImageTintList(colorStateList);
                colorTableButton.setImageTintList(colorStateList);
                drawView.setPaintColor(color);
                drawView.setPaintWidthDp(1);
                drawView.setPaintAlpha(255);
                break;

            case 1:
                selectedButton = middleMarkButton;
                colorButton.setImageTintList(colorStateList);
                colorTableButton.setImageTintList(colorStateList);
                drawView.setPaintColor(color);
                drawView.setPaintWidthDp(3);
                drawView.setPaintAlpha(255);
                break;

            case 2:
                selectedButton = thickMarkButton;
                colorButton.setImageTintList(colorStateList);
                colorTableButton.setImageTintList(colorStateList);
                drawView.setPaintColor(color);
                drawView.setPaintWidthDp(10);
                drawView.setPaintAlpha(150);
                break;

            case 3:
                selectedButton = eraserButton;
                colorButton.setImageTintList(colorStateList);
                colorTableButton.setImageTintList(colorStateList);
                // If the canvas background is a ColorDrawable, for example after a fill color set
                // through setBackgroundColor, the eraser paints that color. Otherwise it falls
                // back to eraserColor. A fill chosen while the eraser is active reaches the eraser
                // paint only on the next applyBrushColor call.
                drawView.setPaintColor(drawView.getBackground() instanceof ColorDrawable ? ((ColorDrawable) drawView.getBackground()).getColor() : eraserColor);
                drawView.setPaintWidthDp(10);
                drawView.setPaintAlpha(255);
                break;

            default:
                break;
        }
        // This runs after the switch, so an unknown toolType re-applies the selected tint to
        // whichever button was selected before.
        selectedButton.setImageTintList(selectedTint);
    }

    @Override
    public void onAttachedToWindow()
    {
        // Adds the stable bottom inset to the decor view's bottom padding so the sheet's content
        // sits above it. For example, a 48 px inset with 0 padding gives 48 px. When no insets are
        // available, 0 is added.
        View root = getWindow().getDecorView();
        WindowInsets windowInsets = root.getRootWindowInsets();
        root.setPaddingRelative(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom() + (EmptyUtils.isNull(windowInsets) ? 0 : windowInsets.getStableInsetBottom()));
    }

    @Override
    public void onClick(View v)
    {
        // Buttons are matched by equals on the clicked view and at most one branch runs. Whichever
        // runs, clickListener is called afterwards.
        if (v.equals(emptyButton))
        {
            drawView.clearDrawAndHistory();
        }
        else if (v.equals(colorButton))
        {
            // This local shadows the field: it holds the stored brush color, uses the field only
            // as a fallback, and seeds the picker.
            int defaultColor = PreferenceUtils.getInt("key_sketch_brush_color", this.defaultColor);
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context);
            colorPickerDialog.setGravity(Gravity.BOTTOM);
            colorPickerDialog.setInitialColor(defaultColor);
            colorPickerDialog.setListener(new ColorPickerDialog.ColorListener()
            {
                @Override
                public void onColorSelected(int color)
                {
                    // The color is saved before it is applied, so the next focus gain re-applies
                    // the same choice.
                    PreferenceUtils.putInt("key_sketch_brush_color", color);
                    try
                    {
                        applyBrushColor(color);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
            });
            colorPickerDialog.show();
        }
        else if (v.equals(colorTableButton))
        {
            // The palette dialog highlights the stored brush color, the same value that seeds the
            // picker above.
            int defaultColor = PreferenceUtils.getInt("key_sketch_brush_color", this.defaultColor);
            ColorTableDialog colorTableDialog = new ColorTableDialog(context);
            colorTableDialog.setGravity(Gravity.BOTTOM);
            colorTableDialog.setColor(defaultColor);
            colorTableDialog.setListener(new BaseListAdapter.OnItemClickListener<String>()
            {
                @Override
                public void onItemClick(View view, String s)
                {
                    // Palette entries are color strings. If parseColor throws, the exception
                    // travels back to ColorTableDialog's click handler, which logs it.
                    int color = Color.parseColor(s);
                    PreferenceUtils.putInt("key_sketch_brush_color", color);
                    try
                    {
                        applyBrushColor(color);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
            });
            colorTableDialog.show();
        }
        else if (v.equals(fillColorButton))
        {
            // No setColor here, so the palette highlights nothing from the brush. The choice
            // changes only the canvas background, not the stored brush color.
            ColorTableDialog colorTableDialog = new ColorTableDialog(context);
            colorTableDialog.setGravity(Gravity.BOTTOM);
            colorTableDialog.setListener(new BaseListAdapter.OnItemClickListener<String>()
            {
                @Override
                public void onItemClick(View view, String s)
                {
                    int color = Color.parseColor(s);
                    drawView.setBackgroundColor(color);
                }
            });
            colorTableDialog.show();
        }
        else if (v.equals(dismissButton))
        {
            // Close is the only branch that dismisses at once; the tool branches dismiss through a
            // posted runnable.
            dismiss();
        }
        else if (v.equals(fineMarkButton))
        {
            // Each tool branch follows the same steps. It sets toolType, removes the old
            // selection's tint, applies the stored color for the new tool, and then posts a
            // dismiss in finally, so the sheet closes even when applying fails.
            toolType = 0;
            try
            {
                selectedButton.setImageTintList(unselectedTint);
                int color = PreferenceUtils.getInt("key_sketch_brush_color", defaultColor);
                applyBrushColor(color);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
            finally
            {
                // A zero delay queues the dismiss behind the current click. It therefore runs
                // after clickListener below has been called. By now selectedButton points at the
                // newly selected tool.
                selectedButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismiss();
                    }
                }, 0);
            }
        }
        else if (v.equals(middleMarkButton))
        {
            toolType = 1;
            try
            {
                selectedButton.setImageTintList(unselectedTint);
                int color = PreferenceUtils.getInt("key_sketch_brush_color", defaultColor);
                applyBrushColor(color);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
            finally
            {
                selectedButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismiss();
                    }
                }, 0);
            }
        }
        else if (v.equals(thickMarkButton))
        {
            toolType = 2;
            try
            {
                selectedButton.setImageTintList(unselectedTint);
                int color = PreferenceUtils.getInt("key_sketch_brush_color", defaultColor);
                applyBrushColor(color);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
            finally
            {
                selectedButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismiss();
                    }
                }, 0);
            }
        }
        else if (v.equals(eraserButton))
        {
            toolType = 3;
            try
            {
                selectedButton.setImageTintList(unselectedTint);
                int color = PreferenceUtils.getInt("key_sketch_brush_color", defaultColor);
                applyBrushColor(color);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
            finally
            {
                selectedButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismiss();
                    }
                }, 0);
            }
        }

        try
        {
            // Every button click is forwarded here. Any exception from this call, including when
            // no listener is set, is logged so the click still completes.
            clickListener.onClick(v);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    public ColorStateList getSelectedTint()
    {
        return selectedTint;
    }

    public void setToolType(int toolType)
    {
        // Only stores the value. It takes effect on the next applyBrushColor call, for example
        // when the sheet gains focus.
        this.toolType = toolType;
    }

    public void setDrawView(FreeDrawView drawView)
    {
        this.drawView = drawView;
    }

    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

}
