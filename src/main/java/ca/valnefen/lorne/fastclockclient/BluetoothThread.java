package ca.valnefen.lorne.fastclockclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Runs the connection as a polled state machine: INIT waits for Bluetooth to be on, BT_ON opens a
 * listener, ADAPTER waits for one client, CONNECTED reads bytes. A failed accept or read, or the
 * end of the stream, returns to INIT, and EXIT ends the loop.
 */
public class BluetoothThread extends Thread {

    private final static String TAG = "FCC_BT";
    private static final boolean D = false;
    private final UUID APP_UUID = UUID.fromString("605ff370-e662-11e1-aff1-0800200c9a66");
    private final static int STATUS_EXIT = 1;
    private final static int STATUS_INIT = 0;
    private final static int STATUS_BT_ON = 2;
    private final static int STATUS_ADAPTER = 3;
    private final static int STATUS_CONNECTED = 4;
    private String statusText = "";
    private String clockText = "00:00:00";
    private String buff = "";
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothServerSocket btServerSocket = null;
    private BluetoothSocket socket;
    private volatile int status = STATUS_INIT;
    private MainFastClockClientActivity UI;

    /**
     * Pushes the current texts into the new activity before keeping it, so a recreated screen
     * shows the state at once.
     */
    public void setUI(MainFastClockClientActivity ui) {
        ui.updateUI(statusText, clockText);
        UI = ui;
    }

    /**
     * Sets EXIT before each close. The blocked accept or read then throws, and its handler sees
     * EXIT instead of resetting to INIT. It holds the lock of setStatus, so no step overwrites EXIT.
     */
    public synchronized void cancel() {
        try {
            if (status == STATUS_CONNECTED) {
                status = STATUS_EXIT;
                socket.close();
            }
        } catch (Exception e) {
        }
        try {
            if (status == STATUS_ADAPTER) {
                status = STATUS_EXIT;
                btServerSocket.close();
            }
        } catch (Exception e) {
        }
        status = STATUS_EXIT;
    }

    public void run() {
        Log.d(TAG, "starting");

        // Without an adapter the state is EXIT, so the loop below never runs.
        if (btAdapter == null) {
            setStatusText(R.string.device_does_not_support_bluetooth);
            status = STATUS_EXIT;
        }
        while (status != STATUS_EXIT) {
            if (status == STATUS_INIT) {
                if (!btAdapter.isEnabled()) {
                    setStatusText(R.string.please_turn_on_bluetooth);
                } else {
                    setStatus(STATUS_BT_ON);
                }
            }

            if (status == STATUS_BT_ON) {
                setStatusText(R.string.Initializing);

                try {
                    btServerSocket = btAdapter.listenUsingRfcommWithServiceRecord("SiBt", APP_UUID);
                    if (!setStatus(STATUS_ADAPTER)) {
                        btServerSocket.close();
                    }

                } catch (Exception e) {
                }
            }

            if (status == STATUS_ADAPTER) {
                setStatusText(R.string.waiting_to_connect);

                try {
                    socket = btServerSocket.accept();
                    if (!setStatus(STATUS_CONNECTED)) {
                        socket.close();
                    }

                } catch (Exception e) {
                    // A failed accept, unless cancelled, goes back to INIT to listen again.
                    setStatus(STATUS_INIT);
                }
                // The listener is closed once accept returns, so only one client is served at a
                // time.
                if (status != STATUS_EXIT) {
                    try {
                        btServerSocket.close();
                    } catch (Exception e) {
                    }
                }
            }

            if (status == STATUS_CONNECTED) {
                setStatusText(R.string.connected);
                while (status == STATUS_CONNECTED) {
                    try {
                        int r = socket.getInputStream().read();
                        if (r == -1) {
                            throw new IOException("end of stream");
                        }
                        bufferReceivedText(r);

                    } catch (Exception e) {
                        // A broken or ended link, unless cancelled, goes back to INIT to listen again.
                        if (setStatus(STATUS_INIT)) {
                            try {
                                socket.close();
                            } catch (Exception ex1) {
                            }
                        }
                    }
                }
            }

            try {
                // Sets the retry pace while Bluetooth is off or listening fails.
                sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Bytes collect until a 0 byte ends a message. A 7 or 8 char message becomes the clock and a 2
     * char one the status. Other lengths are dropped, but the buffer is cleared either way. Each
     * byte is cast to a char, so only single-byte characters arrive intact.
     */
    private void bufferReceivedText(int ch) {
        if (ch != -1) {
            if (ch == 0) {
                if (buff.length() == 7) {
                    clockText = buff;
                }
                if (buff.length() == 8) {
                    clockText = buff;
                }
                if (buff.length() == 2) {
                    statusText = buff;
                }

                buff = "";

                if (UI != null) {
                    UI.updateUI(statusText, clockText);
                }
            } else {
                buff += Character.toString((char) ch);
            }
        }
    }

    /**
     * Moves to the next state unless cancel has set EXIT, and tells whether it did.
     */
    private synchronized boolean setStatus(int next) {
        if (status == STATUS_EXIT) {
            return false;
        }
        status = next;
        return true;
    }

    /**
     * Needs the activity to resolve the string, so messages before setUI are dropped.
     */
    private void setStatusText(int id) {
        if (UI != null) {
            statusText = UI.getString(id);
            UI.updateUI(statusText, clockText);
        }
    }
}
