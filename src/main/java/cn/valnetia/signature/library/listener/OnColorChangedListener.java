/*
 * Callback that receives the ARGB color the user tapped in ColorPickerDialog.
 */
package cn.valnetia.signature.library.listener;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
