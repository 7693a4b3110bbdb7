/*
 * Runs the launcher activity under Robolectric with its real BluetoothThread and checks the texts
 * of its two TextViews: the clock at child 0 and the status at child 1. launch sets the shadow
 * adapter's state before setup and keeps the thread that the activity returns as its
 * non-configuration instance. connect waits for that thread's listener, plays a remote device
 * connecting, and returns the feeder whose bytes the thread reads. await idles the main looper
 * between polls, because the texts change only when posted work runs there. tearDown finishes the
 * activity if needed, interrupts the thread and requires it to end.
 */
package ca.valnefen.lorne.fastclockclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Runs the launcher activity as Android would, with its real BluetoothThread on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class MainFastClockClientActivityTest {
    private ActivityController<MainFastClockClientActivity> controller;
    private BluetoothThread thread;

    private MainFastClockClientActivity launch(boolean bluetoothOn) {
        // Skipped when a test has turned Bluetooth support off, since there is then no default
        // adapter.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        }
        controller = Robolectric.buildActivity(MainFastClockClientActivity.class).setup();
        // The cast holds because the activity returns its BluetoothThread here, which is also how
        // the rotation test checks that the same thread survives.
        thread = (BluetoothThread) controller.get().onRetainNonConfigurationInstance();
        return controller.get();
    }

    private TextView view(int index) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The content frame's first child is the activity's layout, so index 0 is the clock and
        // index 1 is the status line.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private void await(int index, String text) throws Exception {
        // Polls at most 500 times at 10 ms, about five seconds, and stops early on a match; the
        // final assert then reports the last text seen.
        for (int i = 0; i < 500 && !text.equals(view(index).getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view(index).getText().toString());
    }

    private BluetoothServerSocket listener() throws Exception {
        // btServerSocket is private and stays null until the thread opens its listener, so it is
        // read by reflection.
        Field f = BluetoothThread.class.getDeclaredField("btServerSocket");
        f.setAccessible(true);
        return (BluetoothServerSocket) f.get(thread);
    }

    /** Waits for a listener other than the previous one, then connects a client to it. */
    private OutputStream connect(BluetoothServerSocket previous) throws Exception {
        // A null previous accepts the first listener; otherwise this waits for the new listener
        // the thread opens after a failed accept or a lost link.
        for (int i = 0; i < 500 && (listener() == null || listener() == previous); i++) {
            Thread.sleep(10);
        }
        await(1, "waiting to connect");
        BluetoothServerSocket server = listener();
        assertNotSame(previous, server);
        // deviceConnected hands the accept a socket to this remote device, and the status should
        // then change to "connected".
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        await(1, "connected");
        return shadowOf(socket).getInputStreamFeeder();
    }

    /** Writes the messages, each ended by '|' standing for the 0 byte. */
    private static void send(OutputStream feeder, String messages) throws Exception {
        // For example "12:34:56|" becomes the eight characters followed by one 0 byte, which ends
        // the message.
        feeder.write(messages.replace('|', '\0').getBytes());
    }

    /** Breaks the link: the feeder's last writer is a thread that has ended. */
    private static void breakLink(OutputStream feeder) throws Exception {
        Thread writer = new Thread(() -> {
            try {
                send(feeder, "zz|");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // join makes sure the writer has ended before the test goes on, so the thread's next read
        // fails.
        writer.start();
        writer.join();
    }

    private void exit() {
        // Calling finish before destroy makes this a real exit, unlike the rotation test's
        // recreate, which must keep the thread.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private void assertThreadEnds() throws Exception {
        // The bound makes a thread that never ends fail the test instead of hanging it.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @After
    public void tearDown() throws Exception {
        // Tests that already called exit leave a destroyed activity, which must not be destroyed
        // twice.
        if (controller != null && !controller.get().isDestroyed()) {
            exit();
        }
        if (thread != null) {
            // Robolectric's sockets don't wake a blocked accept or read on close; Android's do.
            thread.interrupt();
            assertThreadEnds();
        }
    }

    /**
     * Native graphics measures text with real fonts, so the width check below has real bounds to
     * compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsFullScreenClockFillingTheWidthWithStatusAtOneFifth() {
        MainFastClockClientActivity activity = launch(false);
        TextView clock = view(0);
        assertEquals("00:00:00", clock.getText().toString());
        assertEquals(Gravity.CENTER, clock.getGravity());
        assertTrue(clock.getKeepScreenOn());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Rect bounds = new Rect();
        clock.getPaint().getTextBounds("00:00:00", 0, 8, bounds);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The eight characters must take more than 90% of the display width without exceeding it.
        assertTrue(bounds.width() + " of " + width, bounds.width() > 0.9 * width && bounds.width() <= width);
        // With a 200 px clock the status must be 40 px.
        assertEquals(clock.getTextSize() / 5, view(1).getTextSize(), 0.01);
    }

    @Test
    public void noAdapterSaysSoAndEndsTheThread() throws Exception {
        // With support off, getDefaultAdapter returns null, so the thread has no adapter to use.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch(false);
        await(1, "device does not support Bluetooth");
        assertThreadEnds();
    }

    @Test
    public void bluetoothOffAsksToTurnItOnUntilItIsOn() throws Exception {
        launch(false);
        await(1, "please turn on Bluetooth");
        // After this pause the thread must still be alive, waiting for Bluetooth rather than
        // giving up.
        Thread.sleep(600);
        assertTrue(thread.isAlive());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        await(1, "waiting to connect");
    }

    @Test
    public void listensAcceptsAClientAndShowsItsMessages() throws Exception {
        launch(true);
        OutputStream feeder = connect(null);

        send(feeder, "12:34:56|");
        await(0, "12:34:56");
        // "1:23:45" has seven characters and goes to the clock, while "ab" has two and goes to the
        // status.
        send(feeder, "1:23:45|ab|");
        await(1, "ab");
        assertEquals("1:23:45", view(0).getText().toString());

        // Lengths other than 2, 7 and 8 are dropped, and the buffer starts anew after each.
        send(feeder, "abc|00:00:01|");
        await(0, "00:00:01");
        assertEquals("ab", view(1).getText().toString());
        // "123456789" has nine characters and the empty message has none, so both are dropped
        // before "ok".
        send(feeder, "123456789||ok|");
        await(1, "ok");
        assertEquals("00:00:01", view(0).getText().toString());
    }

    @Test
    public void aFailedAcceptOrALostLinkGoesBackToListeningForTheNextClient() throws Exception {
        launch(true);
        await(1, "waiting to connect");
        BluetoothServerSocket failed = listener();
        thread.interrupt(); // fails the accept, as Bluetooth going off does
        OutputStream first = connect(failed);
        BluetoothServerSocket firstListener = listener();
        // After the failed read the thread must open a fresh listener, which the next connect
        // waits for.
        breakLink(first);

        OutputStream second = connect(firstListener);
        BluetoothServerSocket secondListener = listener();
        second.close(); // the client ends the stream
        // A third client still gets through after the previous link ended cleanly.
        send(connect(secondListener), "22:00:00|");
        await(0, "22:00:00");
    }

    @Test
    public void rotationKeepsTheThreadAndShowsTheCurrentTextsAtOnce() throws Exception {
        launch(true);
        OutputStream feeder = connect(null);
        send(feeder, "10:20:30|");
        await(0, "10:20:30");

        // recreate plays a configuration change such as rotation.
        controller.recreate();
        assertSame(thread, controller.get().onRetainNonConfigurationInstance());
        // These are checked without await: the new activity must show the kept texts as soon as it
        // is created.
        assertEquals("10:20:30", view(0).getText().toString());
        assertEquals("connected", view(1).getText().toString());
        send(feeder, "10:20:31|");
        await(0, "10:20:31");
    }

    @Test
    public void finishingCancelsTheThreadWhileWaitingForBluetooth() throws Exception {
        launch(false);
        await(1, "please turn on Bluetooth");
        exit();
        assertThreadEnds();
    }

    @Test
    public void finishingCancelsTheThreadWhileConnected() throws Exception {
        launch(true);
        OutputStream feeder = connect(null);
        exit();
        // The read fails once the link goes, and the cancelled thread ends instead of listening again.
        breakLink(feeder);
        assertThreadEnds();
    }
}
