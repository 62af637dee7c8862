/*
 * A Runnable that performs one deferred text change chosen by kind: inserting text into an
 * editor's buffer, updating text through the editor, or applying a typeface to a TextView. The two
 * constructors fill the shared target, payload and argument fields for these cases.
 */
package unnamed;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TextUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int argument;

    @Override
    public void run() {
        int type = kind;
        int param = argument;
        Object p = payload;
        Object cs = target;
        switch (type) {
            case 0: {
                TextEditor editor = (TextEditor) p;
                TextState state = editor.textState;
                TextBuffer buffer = state.buffer;
                TextBuffer buf = buffer;
                // The buffer is created lazily and stored back into the state, so later insertions
                // reuse it.
                if (buffer == null) {
                    TextBufferImpl newBuf = new TextBufferImpl();
                    buf = newBuf;
                    state.buffer = newBuf;
                }
                buf.insert(param, (CharSequence) cs);
                break;
            }
            case 1: {
                ((TextEditor) p).updateText(param, (CharSequence) cs);
                break;
            }
            default: {
                ((TextView) cs).setTypeface((Typeface) p, param);
                break;
            }
        }
    }

    public TextUpdateTask(TextEditor editor, int arg, CharSequence text, int kind) {
        this.kind = kind;
        this.payload = editor;
        this.argument = arg;
        this.target = text;
    }

    public TextUpdateTask(TextView textView, Typeface typeface, int arg) {
        this.kind = 2;
        this.target = textView;
        this.payload = typeface;
        this.argument = arg;
    }
}
