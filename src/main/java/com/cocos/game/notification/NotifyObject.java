package com.cocos.game.notification;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A notification as the script describes it in JSON, filled by fastjson. It travels to the timer
 * service as an intent extra and to an alarm as the string made by to.
 */
public class NotifyObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public int alertId;
    public String title;
    public String subText;
    public String content;
    public String channelName = "";
    public String param;
    public int remindType;
    public Boolean offNotify;
    public List<Long> times = new ArrayList<>();
    public long firstTime;
    public long delaySeconds;
    public Integer coolDownTime;
    public boolean noQueryUsage;
    public Class<?> activityClass;

    /**
     * Serializes obj into a Base64 string for an alarm's extras.
     */
    public static String to(NotifyObject obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Turns a string made by to back into the object.
     */
    public static NotifyObject from(String str) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)))) {
            return (NotifyObject) in.readObject();
        }
    }
}
