package com.elvevo.mm2;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class MapPackService  extends Service {

    private static String LOG_TAG = "TRACE_MPS";

    /**
     * Request to get the nonce for the package id supplied in the message.
     */
    static final int MSG_REQ_NONCE = 1;

    /**
     * Request to activate with the data and signature supplied in the message.
     */
    static final int MSG_SET_UUID = 3;

    /**
     * Request to download the option of the package id supplied in the message.
     */
    static final int MSG_REQ_OPTION = 5;

    static final int MSG_OK_NONCE = 2;

    static final int MSG_OK_ACTIVATE = 4;
    static final int MSG_FAILED_ACTIVATE = -4;

    static final int MSG_OK_OPTION = 6;

    /*
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                case MSG_REQ_NONCE:                                                                 // request from MapPackMgr to get the nonce for the package identified by the id passed to us
                    Log.d(LOG_TAG,"message 1");
                    b = msg.getData();
                    String name = b.getString("id");
                    Log.d(LOG_TAG, String.valueOf(name));
                    if(name != null && msg.replyTo!=null) {
                        ThreadToGetNonce t1 = new ThreadToGetNonce(name, msg.replyTo);
                        t1.start();
                    }

                    break;
                case MSG_SET_UUID:
                    Log.d(LOG_TAG,"message 3");
                    b = msg.getData();
                    String data = b.getString("data");
                    String signature = b.getString("signature");
                    if(msg.replyTo!=null && data!=null && signature!=null) {
                        ThreadToActivate t2 = new ThreadToActivate(data, signature, msg.replyTo);
                        t2.start();
                    }
                    break;
                case MSG_REQ_OPTION:
                    Log.d(LOG_TAG,"message 5");
                    b = msg.getData();
                    String name2 = b.getString("id");
                    String option = b.getString("option");
                    Log.d(LOG_TAG, "id=" + name2);
                    Log.d(LOG_TAG, "option=" + option);
                    if(msg.replyTo!=null) {
                        ThreadToDownloadOption t3 = new ThreadToDownloadOption(name2, option, msg.replyTo);
                        t3.start();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind: binding!");
        return  mMessenger.getBinder();
    }
    /**
     * Binds to and unbinds from every service that handles the map pack action.
     * There is no result.
     */
    static void pingMapPack(Context context) {

        ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.d(LOG_TAG,"onServiceDisconnected");
            }
        };
        /* construct the intent */
        final String ACTION = "com.elvevo.MAPPACK";
        Intent i = new Intent();
        i.setAction(ACTION);
        // get the service
        List<ResolveInfo> r = context.getPackageManager().queryIntentServices(i, 0);
        if (r == null)
            return;
        for (ResolveInfo info : r) {
            String pkg = info.serviceInfo.packageName;
            String srv = info.serviceInfo.name;
            i.setComponent(new ComponentName(pkg, srv));
            if (context.bindService(i, mConnection, 0)) {
                Log.d(LOG_TAG, "pingMapPack: bindService: bound OK");
            } else {
                Log.d(LOG_TAG, "pingMapPack: bindService: failed");
            }
            context.unbindService(mConnection);
        }
    }

    static { System.loadLibrary("mm2"); }
    private native int getNonceForPackage(String uuid);
    private native int getActivation(String data, String signature);

    /**
     * This extension to the MapPackService's IncomingHandler will be used to
     * download a map option
     */
    class ThreadToDownloadOption extends Thread {
        private Messenger replyTo;
        private String id, option;

        public ThreadToDownloadOption(String id, String option, Messenger replyTo) {
            this.id = id;
            this.option = option;
            this.replyTo = replyTo;
        }

        @Override
        public void run() {
            String serverURL = "w2.downloads.example";
            String pathOnServer = "/DMS/";

            String dnl = pathOnServer + id;
            if(option != null && !option.isEmpty()) { dnl+="."; dnl+= option; }
            dnl += ".mmpkg";

            /* we shall use the memorymap activity to do the downloading and show progress */

            Uri uri = Uri.parse("http://" + serverURL + dnl);
            Log.d(LOG_TAG, "memorymap.DownloadFile("+uri+")...");

            Intent i = new Intent(getApplicationContext(), memorymap.class);
            i.setData(uri);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            Message msg = Message.obtain(null, MSG_OK_OPTION, 0,0);
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * This runnable is used by the MapPackService's IncomingHandler
     * to actually get the nonce value of the package.
     */
    class ThreadToGetNonce extends Thread {
        private Messenger replyTo;
        private String packageID;

        public ThreadToGetNonce(String packageID, Messenger replyTo) {
            this.packageID = packageID;
            this.replyTo = replyTo;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "getNonceForPackage()...");
            int result = getNonceForPackage(packageID);
            if(result==0) {                               // nonce is zero, meaning this was allready installed
                Log.d(LOG_TAG, "nonce is zero, so Map-Pack is allready installed");
                Intent i = new Intent(getApplicationContext(), memorymap.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                Log.d(LOG_TAG, "Got Nonce");
            }
            Message msg = Message.obtain(null, MSG_OK_NONCE, result,0);
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * This runnable is used by the MapPackService's IncomingHandler
     * to actually activate this application (when we get the data).
     */
    class ThreadToActivate extends Thread {
        private Messenger replyTo;
        private String data;
        private String signature;

        public ThreadToActivate(String data, String signature, Messenger replyTo) {
            this.data = data;
            this.signature = signature;
            this.replyTo = replyTo;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "getActivation()...");
            int result = getActivation(data,signature);
            if(result!=0) {                               // non-zero means the activation failed
                Log.d(LOG_TAG, "Activation FAILED");
                result = MSG_FAILED_ACTIVATE;
            } else {
                Log.d(LOG_TAG, "Activated ok");
                result = MSG_OK_ACTIVATE;
            }
            Message msg = Message.obtain(null, result, 0,0);
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
