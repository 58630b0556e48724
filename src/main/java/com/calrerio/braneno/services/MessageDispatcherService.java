package com.calrerio.braneno.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

/**
 * This service takes command requests from the application and writes them to the board, one at a time
 */
public class MessageDispatcherService extends IntentService {

    //this tag can used in logs
    private final String tag = "MessageDispatcherService";
    //used to know when we should stop dispatching messages
    private volatile boolean stopped = false;
    /**
     * Queue head is index 0. Commands are appended at the tail, so the board receives them in
     * arrival order.
     */
    private ArrayList<QueuedCommand> commandQueue = new ArrayList<>();
    //used to use recurrent post on main thread
    final Handler handler = new Handler();
    //delay between two checks of the queue
    private long dispatchDelay = 500;

    /**
     * Constructor
     */
    public MessageDispatcherService() {
        super("MessageDispatcherService");
    }

    /**
     * Not used : a service extending IntentService doesn't need a onBind method
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Activate onHandleIntent, which will cause this service to listen for requests to send new messages to the board
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before stopped is set, so no command is queued after the
        // dispatch loop ends.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newCommandReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        /**
         * a receiver to catch any new command to be sent to the board
         * and fill our list
         */
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newCommandReceiver,
                new IntentFilter("NEW_COMMAND"));
        /**
         * A receiver to catch any command to empty the dispatch queue
         */
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver,
                new IntentFilter("EMPTY_QUEUE"));


        //periodically sends the first queued command to the board
        final Runnable dispatchRunnable = new Runnable() {

            @Override
            public void run() {

                try {

                    // At most one command is sent per tick, and only while NetworkCommUtils.busy is
                    // false. The pace is therefore at most one command every 500 ms, and slower
                    // while the board is busy.
                    if (commandQueue.size() > 0 && !NetworkCommUtils.busy) {

                        //take the first request out of the list
                        QueuedCommand command = commandQueue.remove(0);

                        String type = command.getType();
                        HashMap<String, String> parameters = command.getParams();
                        String requestor = command.getRequestor();

                        FileLogger.debug(tag, "Popping a message from the list and sending it to the board : " + command.getType() + " . Requestor is " + requestor
                                + ". (queue size = " + commandQueue.size() + ")");

                        // The next command is held back until NetworkCommUtils.busy is checked on a
                        // later tick.
                        NetworkCommUtils.sendMessageAndWait(getApplicationContext(), type, parameters, null, requestor);

                    } else if (NetworkCommUtils.busy) {
                        FileLogger.debug(tag, "waiting for an answer before sending the new message");
                    }


                    if (!stopped) {
                        //run the task again
                        handler.postDelayed(this, dispatchDelay);
                    }

                } catch (Exception e) {

                    FileLogger.debug(tag, "Exception while dispatching a command to the board : " + e);
                    // An exception on one tick does not end the dispatch loop.
                    handler.postDelayed(this, dispatchDelay);


                }

            }
        };
        //run the task
        handler.postDelayed(dispatchRunnable, 0);

        //An infinite loop to prevent this IntentService from exiting
        //in order to keep starting the watcher with handler.postDelayed
        while (!stopped) {

        }
    }

    /**
     * When a new message needs to be sent to the board, catch it and add it to the list
     */
    private BroadcastReceiver newCommandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context localContext, Intent intent) {

            String commandType = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            @SuppressWarnings("unchecked")
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("NEW_COMMAND_PARAMS");


            // An intent without the params extra queues a command with null parameters.
            commandQueue.add(new QueuedCommand(commandType, params, requestor));

            FileLogger.debug(tag, "Received a new command (" + commandType + ") from " + requestor);

        }
    };

    /**
     * When the queue needs to be emptied, catch the message and remove all entries (except a set of predefined ones)
     */
    private BroadcastReceiver emptyQueueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context localContext, Intent intent) {

            String requestor = intent.getStringExtra("EMPTY_QUEUE_REQUESTOR");

            //remove all commands except the ones you want to keep in the queue
            Iterator<QueuedCommand> i = commandQueue.iterator();
            // The iterator's remove() is used so entries can be dropped while iterating without a
            // ConcurrentModificationException.
            while (i.hasNext()) {
                QueuedCommand command = i.next();
                // "led_management_off" commands survive a purge and keep their relative order.
                if (!command.getType().equals("led_management_off")) {
                    i.remove();
                }
            }

            FileLogger.debug(tag, "Received a request to empty the queue from " + requestor);

        }
    };

    /**
     * A simple object representing one command waiting in the list
     */
    class QueuedCommand {
        /**
         * Fields hold the values exactly as received from the broadcast.
         */
        private String type;
        private HashMap<String, String> params;
        private String requestor;

        public QueuedCommand(String type, HashMap<String, String> params, String requestor) {
            this.type = type;
            this.params = params;
            this.requestor = requestor;
        }

        public String getType() {
            return this.type;
        }

        public HashMap<String, String> getParams() {
            return this.params;
        }

        public String getRequestor() {
            return this.requestor;
        }
    }


}
