/*
 * Shows a full-screen clock with a status line below it, scaled to the display width, and keeps a
 * background Bluetooth thread feeding both. onCreate builds the layout, sizes the text, then
 * reuses the thread retained across a configuration change or starts a new one.
 * onRetainNonConfigurationInstance hands that thread to the next instance, and onDestroy cancels
 * it only when the activity is finishing. The thread calls updateUI from its own thread, which
 * posts each text change to the UI thread.
 */
package ca.valnefen.lorne.fastclockclient;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * FILL_PARENT, Display.getWidth and getLastNonConfigurationInstance are deprecated Android APIs,
 * so their warnings are silenced here.
 */
@SuppressWarnings("deprecation")
public class MainFastClockClientActivity extends Activity {
    private static final String TAG = "FCC_MFC";
    private static final boolean D = false;
    private TextView clockTextView;
    private TextView statusTextView;
    private BluetoothThread bluetoothThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        RelativeLayout l = new RelativeLayout(this);

        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        clockTextView = new TextView(this);
        clockTextView.setGravity(Gravity.CENTER);
        l.addView(clockTextView, tlp);

        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        alp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        statusTextView = new TextView(this);
        statusTextView.setGravity(Gravity.RIGHT);
        statusTextView.setPadding(0, 5, 10, 0);
        l.addView(statusTextView, alp);

        //ensures that the text used for measurement will never be boogered
        clockTextView.setText("00:00:00");
        clockTextView.setTextSize(15);  //default minimum
        clockTextView.setKeepScreenOn(true);

        // resize the text
        Display display = getWindowManager().getDefaultDisplay();
        Rect clockTextRect = new Rect();
        clockTextView.getPaint().getTextBounds(clockTextView.getText().toString(), 0, clockTextView.getText().toString().length(), clockTextRect);
        // The horizontal padding is the view's own left and right padding plus a margin of 5% of
        // the measured text width.
        float padding = clockTextView.getPaddingLeft() + clockTextView.getPaddingRight() + (.05f * clockTextRect.width());
        // For example, 100 px of text with no view padding gives 105 px, so on a 1050 px wide
        // display the ratio is 10 and the clock text grows tenfold.
        float ratio = display.getWidth() / (clockTextRect.width() + padding);
        clockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockTextView.getTextSize() * ratio);
        // The status text is set to a fifth of the final clock text size.
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockTextView.getTextSize() * 0.2f);

        // A thread kept across a configuration change is reused, so the connection survives
        // rotation. A new one starts only when none was retained, and gets this screen before it
        // starts, so its first status is not dropped.
        bluetoothThread = (BluetoothThread) getLastNonConfigurationInstance();
        if (bluetoothThread == null) {
            bluetoothThread = new BluetoothThread();
            bluetoothThread.setUI(this);
            bluetoothThread.start();
        } else {
            bluetoothThread.setUI(this);
        }

        setContentView(l);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A configuration change also destroys the activity, but without finishing it, and the
        // thread lives on in the next instance, so it is cancelled only on a real finish.
        if (isFinishing()) {
            bluetoothThread.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return bluetoothThread;
    }

    /**
     * The Bluetooth thread calls this, and views may only be changed on the UI thread, so the new
     * text is posted there through runOnUiThread.
     */
    public void updateUI(final String stat, final String clk) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTextView.setText(stat);
                clockTextView.setText(clk);
            }
        });
    }
}
