/*
 * Builds a two-button dialog. The builder collects the title, message, button texts and listeners.
 * create then inflates the layout, fills it and wires each button to its listener, passing the
 * dialog itself as the first argument.
 */
package example.diqi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Yes/no dialog (layout dialoa_exit). A button calls its listener with BUTTON_POSITIVE or
 * BUTTON_NEGATIVE and does not close the dialog; the listener dismisses it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The fields are protected so that CustomDialogD.Builder can reuse these setters and read the
	 * values in its own create.
	 */
	public static class Builder {
		protected Context context;
		protected String title;
		protected String message;
		protected String positiveButtonText;
		protected String negativeButtonText;
		protected DialogInterface.OnClickListener positiveButtonClickListener;
		protected DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Both setPositiveButton and setNegativeButton must be called before create. The values
		 * are read only here, and each click calls its listener directly.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated without a parent, because setContentView below attaches the layout to the
			// dialog's window.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialoa_exit, null);
			((TextView) layout.findViewById(R.id.dialoa_text1)).setText(title);
			((TextView) layout.findViewById(R.id.dialoa_text2)).setText(message);
			Button positive = layout.findViewById(R.id.dialoa_shi);
			positive.setText(positiveButtonText);
			positive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The captured dialog is passed in so the listener can dismiss it or tell
					// which dialog was clicked.
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button negative = layout.findViewById(R.id.dialoa_fou);
			negative.setText(negativeButtonText);
			negative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
