/*
 * Reports keyboard show and hide by watching its own height. When the window resizes for the
 * keyboard, a shrink at unchanged width counts as shown and a growth counts as hidden.
 * setKeyboardListener must be called before the first resize after layout, because onSizeChanged
 * calls the listener without a null check.
 */
package jp.co.quarorex.sppmbizapps.bizchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * キーボードの表示・非表示を通知するレイアウト（adjustResize で高さが変わることで判定する）
 */
public class KeyboardEventLayout extends RelativeLayout {

    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private KeyboardListener mListener;

    public KeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 初回レイアウトと画面回転は対象外
        if (oldh == 0 || w != oldw) {
            return;
        }
        // A height going from 1800 to 1000 reports shown, and from 1000 to 1800 reports hidden. An
        // unchanged height reports nothing.
        if (h < oldh) {
            mListener.onKeyboardShown();
        } else if (h > oldh) {
            mListener.onKeyboardHidden();
        }
    }
}
