/*
 * Connects to a paired Bluetooth device over an RFCOMM socket and exchanges raw bytes with native
 * code. getDeviceList fills parallel name and address arrays from the bonded devices. onOpen
 * builds a socket for the chosen address and starts a ConnectThread. That thread connects, then
 * polls the input stream and hands each chunk to the native gotBytes through a Handler, waiting on
 * a semaphore until the call returns. Output writes to the same socket, and onClose stops the loop
 * and closes the socket.
 */
package com.elvevo.mm2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class MMBluetoothGPS {

    boolean running=false;
    ConnectThread thread;
    OutputStream output_stream;
    BluetoothAdapter mBluetoothAdapter;
    String status;

    MMBluetoothGPS() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            status = "Device does not support Bluetooth";
            return;
        }
        // status is only assigned on these failures and otherwise stays null.
        if (!mBluetoothAdapter.isEnabled())
        {
            status = "Bluetooth is disabled";
            return;
        }
    }
    /**
     * Parallel arrays: the same index in both refers to the same bonded device.
     */
    String device_names[];
    String device_addresses[];


    public void getDeviceList() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // With no bonded devices both arrays become null rather than empty, so callers must test
        // for null.
        int n = pairedDevices.size();
        if(n>0) {
            int i=0;
            device_names = new String[n];
            device_addresses = new String[n];
            for (BluetoothDevice bt : pairedDevices) {
                device_names[i] = bt.getName();
                device_addresses[i] = bt.getAddress();
                i++;
            }
        } else {
            device_names = null;
            device_addresses = null;
        }
    }

    /*
     *
     * BluetoothDevice.createRfcommSocketToServiceRecord(uuid)
     *
     * uuid
     *
     * Type: UUID
     * The service record uuid  */

    public void onOpen(String address) {
        if(address!=null) {
            try {
                mmDevice = mBluetoothAdapter.getRemoteDevice(address);
                String uuid = "00001101-0000-1000-8000-00805F9B34FB";
                UUID uuidObj = UUID.fromString(uuid);
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuidObj);
                // Cleared so the next Output call fetches the stream of the new socket instead of
                // reusing the old one.
                output_stream = null;   // that of the previous socket
            } catch (IOException ne) {
            } catch (IllegalArgumentException ia) {
            }
            // The thread is started only when a socket exists.
            if (mmSocket != null) {
                thread = new ConnectThread();
                thread.start();
            }
        }
    }
    public void onClose() {
        // The read loop also ends because closing the socket makes a blocked read throw
        // IOException.
        running = false;
        if (thread != null)
            thread.cancel();
        mmDevice=null;
    }
    private         BluetoothSocket mmSocket;
    private         BluetoothDevice mmDevice;

    boolean Output(byte[] buffer, int length) {
        if (mmSocket == null)
            return false;
        // The output stream is fetched once per socket and then cached.
        if (output_stream == null) {
            try {
                output_stream = mmSocket.getOutputStream();
            } catch (IOException e) {
                return false;
            }
        }
        try {
            output_stream.write(buffer, 0, length);
        } catch (IOException e) {
            return false;
        }
        // Returns false when there is no socket or any IOException occurs, and true only after the
        // whole write succeeded.
        return true;
    }

    private static native void gotBytes(byte[] buffer, int length);


    private class ConnectThread extends Thread {
        /**
         * Shared by the reader loop and mRunnable, so it must not be refilled until gotBytes has
         * returned.
         */
        byte buffer[] = new byte[2000];
        InputStream mmInStream;
        int bytes = 0;
        /**
         * Starts with zero permits, so acquire blocks until mRunnable releases one.
         */
        Semaphore mSignal = new Semaphore(0);                         // used for synchronization between threads

        /**
         * Created when ConnectThread is constructed, so it posts to the looper of the thread that
         * called onOpen, and gotBytes runs there.
         */
        public Handler mHandler = new Handler();
        public Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                gotBytes(buffer, bytes);
                mSignal.release();
            }
        };

        public void run() {
            try {
                mmSocket.connect();      // Connect to the remote device through the socket
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                status = "Unable to connect";
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                }
                // A null socket makes Output return false and cancel do nothing.
                mmSocket = null;
                return;
            }
            try {
                mmInStream = mmSocket.getInputStream();
            } catch (IOException io) {
                mmSocket = null;
                return;
            }

            running = true;
            while (running) {                                       // keep listening to the socket as long as this service is running
                try {
                    // The reader waits 100 ms before each read, and each read returns at most 2000
                    // bytes.
                    sleep(100);
                    bytes = mmInStream.read(buffer);
                    // Only positive counts are posted, and the reader then blocks until mRunnable
                    // has run gotBytes.
                    if(bytes>0) {                                    // read bytes from socket
                        mHandler.post(mRunnable);
                        mSignal.acquire();
                    }
                } catch (IOException | InterruptedException e) {
                    running = false;
                }
            }
            mmSocket =null;
        }

        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            if(mmSocket==null)
                return;
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }
}
