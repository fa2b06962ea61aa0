/*
 * Builds a one-button notice dialog by reusing CustomDialog.Builder's setters. Only the title,
 * message and positive button are used.
 */
package example.diqi;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A notice dialog with a title, a message and one button (layout activity_exitaa), built like
 * CustomDialog. The button only calls its listener; the listener dismisses the dialog.
 */
public class CustomDialogD extends CustomDialog {

	public CustomDialogD(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		/**
		 * The covariant return type lets callers holding this builder get a CustomDialogD with no
		 * cast.
		 */
		@Override
		public CustomDialogD create() {
			final CustomDialogD dialog = new CustomDialogD(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.activity_exitaa, null);
			dialog.setContentView(layout);
			((TextView) layout.findViewById(R.id.exitaa_text1)).setText(title);
			((TextView) layout.findViewById(R.id.exitaa_text2)).setText(message);
			Button button = layout.findViewById(R.id.exitaa_qued);
			button.setText(positiveButtonText);
			// Without a positive listener, the button has no click handler and does nothing when
			// tapped.
			if (positiveButtonClickListener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			return dialog;
		}
	}
}
