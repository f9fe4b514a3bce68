package pelronor.bizcal.colorpicker;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Text field for a colour code "#RRGGBB": it takes only hex digits (shown in upper case), a '#'
 * only in front, and at most seven characters. Enter closes the keyboard.
 */
public class ColorCodeEditText extends EditText {

    private static final int MAX_LENGTH = 7;

    public ColorCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] { new HexCodeFilter(), new InputFilter.LengthFilter(MAX_LENGTH) });
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        clearFocus();
    }

    /** Keeps hex digits in upper case and a '#' at the very start; drops everything else. */
    private static class HexCodeFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = Character.toUpperCase(source.charAt(i));
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                    sb.append(c);
                } else if (c == '#' && dstart + sb.length() == 0) {
                    sb.append(c);
                }
            }
            // null keeps the source as it is
            return sb.length() == end - start && sb.toString().equals(source.subSequence(start, end).toString()) ? null : sb.toString();
        }
    }
}
