/*
 * Base for screens that supply their layout id and set up their views through two hooks, and that
 * handle their own clicks in onClick.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Screens that set their layout and views through setContentViewResId and initView.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, so that findViewById calls inside it find the
		// views.
		setContentView(setContentViewResId());
		initView();
	}

	protected abstract int setContentViewResId();

	protected abstract void initView();

	protected void intent2Activity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}
}
