/*
 * Small replacement for the support library's notification builder, which no registry serves under
 * this name; the platform's Notification.Builder does the work.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationBuilder {

    private static final int MAX_LENGTH = 5120;

    private final Context context;
    private final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int visibility;
    public int priority;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Cuts text to the platform's limit.
     */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }

        return text;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    /**
     * A platform Notification on the channel from API 26, with the priority before it.
     */
    public Notification build() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context).setPriority(priority);
        }

        Notification built = builder.setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText).setVisibility(visibility).setContentIntent(contentIntent).build();
        built.flags |= notification.flags;
        return built;
    }
}
