/*
 * Drives an Android KeyboardView as an in-app keyboard that types into one EditText at a time. The
 * constructor loads a letter layout and a numeric layout, shuffles the letters, the three symbols
 * and the digits across their keys, and then shows one of the two layouts. showKeyboard binds the
 * target field and hideKeyboard unbinds it. The view calls onKey for every key press, and onKey
 * edits the bound field's text or cursor, toggles letter case, or switches layouts. The isNum and
 * isUpper flags track which layout and which case are meant to be on screen.
 */
package cn.valnetia.electronic.signature.widget.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.valnetia.electronic.signature.R;

import java.util.ArrayList;
import java.util.List;

public class MyKeyBoard implements KeyboardView.OnKeyboardActionListener {

    private KeyboardView keyboardView;
    private Keyboard letterKeyboard;
    private Keyboard numKeyboard;
    /**
     * Target of every key press; it is null while the keyboard is hidden, and onKey then ignores
     * all input.
     */
    private EditText editText;
    public boolean isNum = false;//是否数字键盘
    public boolean isUpper = false;//是否大写
    private boolean isShowing = false;

    /**
     * The num flag picks the digit-only layout and shows it first. Otherwise the letter layout
     * shows first, with the fuller numeric layout one mode change away. Shuffling runs before
     * either layout is attached, so the first drawing already shows the random order.
     */
    public MyKeyBoard(View root, Context context, boolean num) {
        letterKeyboard = new Keyboard(context, R.xml.letter);
        if (num)
            numKeyboard = new Keyboard(context, R.xml.numonly);
        else
            numKeyboard = new Keyboard(context, R.xml.num);
        random();

        keyboardView = root.findViewById(R.id.keyboard_view);//使用xml中的属性
        if (num)
            keyboardView.setKeyboard(numKeyboard);
        else
            keyboardView.setKeyboard(letterKeyboard);
        keyboardView.setEnabled(true);//设置可用
        keyboardView.setPreviewEnabled(false);//设置预览
        keyboardView.setOnKeyboardActionListener(this);
    }

    /**
     * Flips the case of every letter key in place by changing both its label and its code. The
     * shift of 32 is the ASCII distance between cases: 'a' (97) becomes 'A' (65) and back.
     * Non-letter keys keep their codes.
     */
    private void changeKey() {
        List<Keyboard.Key> keylist = letterKeyboard.getKeys();
        //大写切换小写
        if (isUpper) {
            isUpper = false;
            for (Keyboard.Key key : keylist) {
                if (key.label != null && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                }
            }
        } else {
            isUpper = true;
            for (Keyboard.Key key : keylist) {
                if (key.label != null && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                }
            }
        }
    }

    /**
     * 显示键盘
     */
    public void showKeyboard(EditText ed) {
        isShowing = true;
        // Replaces any field bound earlier, so key presses go only to the latest field passed in.
        editText = ed;
        int visibility = keyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        isShowing = false;
        // Clearing the field makes onKey return early until showKeyboard binds a new one.
        editText = null;
        int visibility = keyboardView.getVisibility();
        if (visibility == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    /**
     * 是否是显示状态
     */
    public boolean isShowing() {
        return isShowing;
    }

    /*判断字符是否为字母，只允许调用者传递一个字母*/
    private boolean isLetter(String str) {
        // This is a case-insensitive substring test against the alphabet, so it only makes sense
        // for single-character labels.
        String wordStr = "abcdefghijklmnopqrstuvwxyz";
        if (wordStr.contains(str.toLowerCase())) {
            return true;
        }
        return false;
    }

    /*判断字符是否为特殊符号，只允许调用者传递一个特殊符号*/
    private boolean isSymbol(String str) {
        String wordStr = "@_!";
        if (wordStr.contains(str)) {
            return true;
        }
        return false;
    }

    /**
     * Each letter-labelled key draws a letter at random from a pool, and that letter is then
     * removed, so the keys end up holding the letters without repeats. Symbols and digits are
     * handled the same way with their own pools. Example: with 26 letters left and Math.random()
     * returning 0.5, x = 13 picks 'n'. The layouts need no more letter, symbol or digit keys than
     * their pools hold (26, 3 and 10).
     */
    private void random() {
        List<String> letterList = new ArrayList<>();
        for (int i = 0; i < 26; ++i) {
            letterList.add("" + "abcdefghijklmnopqrstuvwxyz".charAt(i));
        }
        List<String> symbolList = new ArrayList<>();
        symbolList.add("@");
        symbolList.add("_");
        symbolList.add("!");

        List<Keyboard.Key> keylist = letterKeyboard.getKeys();//所有按键
        for (Keyboard.Key key : keylist) {
            if (key.label != null && isLetter(key.label.toString())) {
                int x = Math.abs((int) (Math.random() * letterList.size()));
                key.label = letterList.get(x);
                // The code becomes the char value of a lowercase letter, so keys start lowercase,
                // which matches isUpper starting false.
                key.codes[0] = letterList.get(x).charAt(0);
                letterList.remove(x);
            }
            if (key.label != null && isSymbol(key.label.toString())) {
                int x = Math.abs((int) (Math.random() * symbolList.size()));
                key.label = symbolList.get(x);
                key.codes[0] = symbolList.get(x).charAt(0);
                symbolList.remove(x);
            }
        }


        List<String> digitList = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            digitList.add("" + "0123456789".charAt(i));
        }

        List<Keyboard.Key> numKeys = numKeyboard.getKeys();//所有按键
        for (Keyboard.Key key : numKeys) {
            if (key.label != null && ("0123456789".contains(key.label.toString()))) {
                int x = Math.abs((int) (Math.random() * digitList.size()));
                key.label = digitList.get(x);
                key.codes[0] = digitList.get(x).charAt(0);
                digitList.remove(x);
            }
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (editText == null) {
            return;
        }
        //得到输入框对象
        Editable editable = editText.getText();
        //得到输入框中光标所在的位置
        int start = editText.getSelectionStart();
        // All edits happen at the selection start; a selected range is not replaced.
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 完成
            // 隐藏键盘
            hideKeyboard();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
            if (editable != null && editable.length() > 0) {
                // Removes the single character before the cursor; at position 0 nothing happens.
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {//切换大小写
            changeKey();
            // Setting the keyboard again makes the view redraw with the changed labels, and the
            // letter layout is the one shown after shift.
            keyboardView.setKeyboard(letterKeyboard);
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            //切换键盘显示
            if (isNum) {//数字键盘切换为字母键盘
                isNum = false;
                keyboardView.setKeyboard(letterKeyboard);
            } else {//字母键盘切换为数字键盘
                isNum = true;
                keyboardView.setKeyboard(numKeyboard);
            }
        } else if (primaryCode == 57419) {
            if (start > 0) {
                editText.setSelection(start - 1);
            }
        } else if (primaryCode == 57421) {
            if (start < editText.length()) {
                editText.setSelection(start + 1);
            }
        } else {
            // Any other code is inserted as the character with that value, so a letter key inserts
            // whichever case changeKey last applied.
            editable.insert(start, Character.toString((char) primaryCode));
        }
    }

    @Override
    public void onPress(int i) {
    }

    @Override
    public void onRelease(int i) {
    }

    @Override
    public void onText(CharSequence charSequence) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
