package com.gardalio.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's push service: a message that arrives while the app is open goes to MainActivity as
 * the "PushData" local broadcast, with the message data's notification_user_id and tagcode.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if( Constants.DEBUG )
            Log.d( TAG, "PUSH DATA: " + remoteMessage.getData() );

        // A local broadcast reaches only receivers registered in this process; with none
        // registered, the message is dropped.
        Intent intent = new Intent( "PushData" );
        // Either extra is null when the message data lacks that key.
        intent.putExtra( "notification_user_id", remoteMessage.getData().get( "notification_user_id" ) );
        intent.putExtra( "tagcode", remoteMessage.getData().get( "tagcode" ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
