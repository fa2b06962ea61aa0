/*
 * Builds a dialog that shows a fixed layout and closes when its image is tapped. Each call to
 * create gives a new dialog.
 */
package example.diqi;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The feedback dialog (layout activity_feedback): it shows the layout's own text, and its image
 * closes it.
 */
public class CustomDialogB extends Dialog {

	public CustomDialogB(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public CustomDialogB create() {
			final CustomDialogB dialog = new CustomDialogB(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.activity_feedback, null);
			// The listener captures the final dialog, so a tap on the image dismisses exactly the
			// dialog built here.
			dialog.setContentView(layout);
			layout.findViewById(R.id.feedback_image).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		}
	}
}
