/*
 * Minimal IME bridge for OrochiGLView. Committed text and Delete key releases go to the view,
 * which queues them to the native side. It keeps only the last committed string and hands it back
 * as the text before the cursor, clearing it when composing finishes.
 */
package com.zendalor.orochi.lib;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

public class OrochiInputConnection extends BaseInputConnection {

	private OrochiGLView mView;
	private String mCommittedTxt;

	OrochiInputConnection(OrochiGLView targetView) {
        super(targetView, false);
        mView = targetView;
        mCommittedTxt = "";
	}
	
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// The base call runs first, then the view gets the text as a String.
		super.commitText(text, newCursorPosition);
		if(mView != null){
		    String aText =  text.toString();
		    mCommittedTxt = aText;
		    mView.onIMECommitText(aText);
		}
		return true;
	}
	
	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		// Always returns an empty ExtractedText, so the IME sees no editor contents.
		return new ExtractedText();
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		super.sendKeyEvent(event);
		if(mView != null){
			int keyCode = event.getKeyCode();
			switch(keyCode){
			case KeyEvent.KEYCODE_DEL:
				// Acting only on ACTION_UP makes each Delete press remove one character, not two.
				if(KeyEvent.ACTION_UP == event.getAction())
					mView.onIMEDeleteBackward();
			    break;
			}
		}
		return true;
	}

	@Override
	public boolean finishComposingText() {
		mCommittedTxt = "";
		return super.finishComposingText();
	}

	@Override
    public CharSequence getTextBeforeCursor(int n, int flags) {		
        // Ignores n and flags and returns the whole last committed string, or "" once composing
        // has finished.
        return mCommittedTxt;
    }
}
