/*
 * Lazily created shared instance that forwards integer codes as empty messages to an Android
 * Handler; setHandler must run before sendMessage.
 */
package app.ecg.protocol;

import android.os.Handler;

public class MessageDispatcher {

    private static MessageDispatcher instance;
    public Handler handler;

    public static synchronized MessageDispatcher getInstance(){
        if(instance == null){
            instance = new MessageDispatcher();
        }
        return instance;
    }

    public void sendMessage(int i){
        handler.sendEmptyMessage(i);
    }

    public void setHandler(Handler handler){
        this.handler = handler;
    }

}
