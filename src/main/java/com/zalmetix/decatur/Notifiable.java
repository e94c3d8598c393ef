package com.zalmetix.decatur;

/** Callback the Core calls for the one object it was registered with. */
public interface Notifiable
{
    /**
     * @param notification The CN_* code.
     * @param error        Error code, 0 for none.
     * @param context      Meaning depends on the code, e.g. the position in a list.
     * @param extra        Meaning depends on the code, e.g. a session or list item token.
     */
    void onNotification(int notification, int error, int context, int extra);
}
