package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Wrapper around a Core chat.
 *
 * <p>To send a message:<pre>myNewChat.sendMessage("Hello");</pre>To invite a further session:<pre>myNewChat.inviteSession(session3);</pre>
 */
public class Chat extends CoreInterfaceObject
{
    /** Set to true to emulate the behaviour of the Core Manager. Influences how Chat deals with multiple people joining a chat. */
    public static boolean                                         MANAGER               = false;
    /** Number of messages added while the chat was not being read. */
    private int                                                   mUnreadMessages       = 0;
    /**
     * Static, so every Chat reports start, messages, read state and finish to the same listeners.
     */
    private static List<GlobalChatListenable>                     sGlobalChatListeners  = Collections.synchronizedList(new ArrayList<GlobalChatListenable>());

    /** Handler for messages sent to this {@link Chat}. */
    protected Notifiable                                          mChatNotifiable       = new Notifiable()
                                                                                  {
                                                                                      @Override
                                                                                      public void onNotification(int pType, int pTag, int pData, int pSession)
                                                                                      {
                                                                                          // Core callback for this chat. Type 1 pulls queued
                                                                                          // messages, types 2 and 3 look up the member for
                                                                                          // pSession, and type 4 tears the chat down. A
                                                                                          // missing core is logged, not rethrown.
                                                                                          Log.logNotification("ChatNotification", pType, pTag, pData, pSession);
                                                                                          try
                                                                                          {
                                                                                              if (pType == 1)
                                                                                              {
                                                                                                  // Every queued message goes through addChatElement
                                                                                                  // in order, so each one reaches history, listeners,
                                                                                                  // the unread count and global listeners.
                                                                                                  ChatElement stMessages[] = getUnreadChatMessages();
                                                                                                  for (int aIndex = 0; aIndex < stMessages.length; ++aIndex)
                                                                                                  {
                                                                                                      addChatElement(stMessages[aIndex]);
                                                                                                  }
                                                                                              }
                                                                                              else if (pType == 2)
                                                                                              {
                                                                                                  addMember(getChatMember(pSession));
                                                                                              }
                                                                                              else if (pType == 3)
                                                                                              {
                                                                                                  removeMember(getChatMember(pSession));
                                                                                              }
                                                                                              else if (pType == 4)
                                                                                              {
                                                                                                  disconnect();
                                                                                              }
                                                                                          }
                                                                                          catch (CoreMissingException pCoreMissingException)
                                                                                          {
                                                                                              Log.e("ChatNotification", "Core missing", pCoreMissingException);
                                                                                          }
                                                                                      }
                                                                                  };
        /** {@link ArrayList} of messages received through this {@link Chat}. */
        private ArrayList<ChatElement>                              mHistory              = new ArrayList<>();
        /** {@link Map} of sessions currently in this chat.*/
        private Map<Integer, ChatMemberData>                        mMembers              = new ConcurrentHashMap<>();
        /** List of listeners attached to this chat. */
        private final List<ChatListenable>                          mListeners            = Collections.synchronizedList(new ArrayList<ChatListenable>());
        /** Whether the chat is currently being read. New messages are only counted as unread while this is unset. */
        private boolean                                             mBeingRead            = false;

        /**
         * The local member. Its session is -1 for a chat started here and the initiator's session
         * for an accepted chat; it is also the name used on sent messages.
         */
        private ChatMemberData                                      mYou;

    /** Accept a chat offered by a session.
     *
     * @param pInitiatorToken The session that offered the chat.
     * @param pReceiverToken The id of the chat to accept.
     *
     * @see Chat#mChatNotifiable
     */
    protected Chat(CoreInterfaceable coreInterfaceable, int pInitiatorToken, int pReceiverToken) throws CoreMissingException
    {
        super(coreInterfaceable);
        JSONObject stObject = new JSONObject();
        try
        {
            stObject.put("Session", pInitiatorToken);
            stObject.put("ChatID", pReceiverToken);
        }
        catch (JSONException pE)
        {
        }
        // mChatNotifiable is a field initialiser, so it is already set when handed to the core
        // here.
        mToken = getCoreMod().acceptChat(getUserID(), stObject.toString(), mChatNotifiable);
        // Global listeners run before mYou and the member map are filled in, so they must not rely
        // on either.
        for (GlobalChatListenable stListener : new ArrayList<>(sGlobalChatListeners))
        {
            stListener.onChatStarted(this);
        }

        mYou = new ChatMemberData(getDeviceName(), pInitiatorToken);
        // Keying the local member by the initiator's session means that session already counts as
        // a member.
        mMembers.put(mYou.getSession(), mYou);
        // Lets ChatContainer.getChatForSession find this chat for the initiator.
        ChatContainer.setSessionInChat(this, pInitiatorToken);
    }

    /** Start a new chat.
     *
     * @param pTopic Title of this chat.
     */
    public Chat(CoreInterfaceable coreInterfaceable, String pTopic) throws CoreMissingException
    {
        super(coreInterfaceable);
        JSONObject stObject = new JSONObject();
        try
        {
            stObject.put("ChatTopic", pTopic);
        }
        catch (JSONException pE)
        {
        }
        mToken = getCoreMod().createChat(getUserID(), stObject.toString(), mChatNotifiable);
        for (GlobalChatListenable stListener : new ArrayList<>(sGlobalChatListeners))
        {
            stListener.onChatStarted(this);
        }

        mYou = new ChatMemberData(getDeviceName(), -1);
        // For a started chat the local member is stored under session -1.
        mMembers.put(mYou.getSession(), mYou);
    }

    private String getDeviceName() throws CoreMissingException
    {
        // Falls back from name(0) to name(1) to "Android", so an empty name is never returned.
        String   stName = getCoreMod().name(0);
        if (stName.equals(""))
        {
            stName = getCoreMod().name(1);
        }

        if (stName.equals(""))
        {
            stName = "Android";
        }

        return stName;
    }

    private ChatMemberData getChatMember(int pSession) throws CoreMissingException
    {
        return (ChatMemberData) getCoreMod().getChatNotificationData(mToken, pSession, ChatMemberData.class);
    }
    
    private ChatElement[] getUnreadChatMessages() throws CoreMissingException
    {
        return (ChatElement[]) getCoreMod().receiveChat(mToken, -1, ChatElement.class);
    }

    /**
     * Returns the live list, not a copy; changes made by callers change this chat's history.
     */
    public ArrayList<ChatElement> getHistory()
    {
        return mHistory;
    }

    /** Invite a session to this chat. */
    public void inviteSession(int pSession) throws CoreMissingException
    {
        // The member map is not changed here; a member is only added when the core reports the
        // join through mChatNotifiable.
        getCoreMod().inviteToChat(mToken, pSession);
    }

    /** Remove a session from this chat. */
    public void ejectSession(int pSession) throws CoreMissingException
    {
        // Sessions not known locally are ignored. The member is removed locally right away,
        // without waiting for a notification.
        if (mMembers.containsKey(pSession))
        {
            getCoreMod().ejectFromChat(mToken, pSession);
            removeMember(mMembers.get(pSession));
        }
    }

    /**
     * In MANAGER mode removeMember may disconnect the chat partway through the list once only one
     * member remains.
     */
    public void ejectSessions(List<Integer> pSessions) throws CoreMissingException
    {
        for (Integer aSession : pSessions)
        {
            if (mMembers.containsKey(aSession))
            {
                getCoreMod().ejectFromChat(mToken, aSession);
                removeMember(mMembers.get(aSession));
            }
        }
    }

    /** Disconnect this chat. Leaves and destroys the chat entirely. */
    public void disconnect() throws CoreMissingException
    {
        // Removed from ChatContainer first, so lookups no longer return this chat while listeners
        // and destroy run.
        ChatContainer.removeChat(this);
        synchronized (mListeners)
        {
            for (ChatListenable stListener : new ArrayList<>(mListeners))
            {
                stListener.onDisconnected(this);
            }
        }
        destroy();
    }

    /** Send a string to the chat and add it to the local history.
     *
     * @see ChatElement */
    public void sendMessage(String pMessage) throws CoreMissingException
    {
        // The message enters the local history only after sendChat returns; if it throws, nothing
        // is recorded.
        getCoreMod().sendChat(mToken, pMessage);
        // Own messages also go through addChatElement, so they raise the unread count while the
        // chat is not being read.
        addChatElement(new ChatElement(mYou.getName(), pMessage, true));
    }

    /** Internal processing of a member being added. Calls the {@link ChatListenable#onChatMemberAdded(Chat, ChatMemberData)} on all attached listeners. */
    private void addMember(ChatMemberData pMember)
    {
        // The join line is added before the member is stored, so addChatElement listeners see the
        // chat without the new member yet.
        addChatElement(ChatElement.getJoinElement(pMember.getName()));
        // Only in MANAGER mode are joining sessions mapped to this chat in ChatContainer.
        if (MANAGER)
        {
            ChatContainer.setSessionInChat(this, pMember.getSession());
        }
        mMembers.put(pMember.getSession(), pMember);
        synchronized (mListeners)
        {
            for (ChatListenable stListener : new ArrayList<>(mListeners))
            {
                stListener.onChatMemberAdded(this, pMember);
            }
        }
    }

    /** Internal processing of a member being removed. Calls the {@link ChatListenable#onChatMemberRemoved(Chat, ChatMemberData)} on all attached listeners. */
    protected void removeMember(ChatMemberData pMember) throws CoreMissingException
    {
        // The leave line is added while the member is still in the map.
        addChatElement(ChatElement.getLeaveElement(pMember.getName()));
        if (MANAGER)
        {
            ChatContainer.setSessionNotInChat(pMember.getSession());
        }
        mMembers.remove(pMember.getSession());
        synchronized (mListeners)
        {
            for (ChatListenable stListener : new ArrayList<>(mListeners))
            {
                stListener.onChatMemberRemoved(this, pMember);
            }
        }
        if (MANAGER && mMembers.size() <= 1)
        {
            // Only the local member is left, so the chat is ended.
            disconnect();
        }
    }

    /** Test if a member is in this chat. */
    public boolean containsMember(int pSession)
    {
        return mMembers.containsKey(pSession);
    }

    /** Get a {@link Set} of {@link Integer}s of sessions in this {@link Chat}. */
    public Set<Integer> getMembers()
    {
        // Live key view of a ConcurrentHashMap: removing from it removes members, and iterating it
        // never throws ConcurrentModificationException.
        return mMembers.keySet();
    }

    /** Add a message to this chat. Calls the {@link ChatListenable#addChatElement(Chat, ChatElement)} on all attached listeners. */
    public void addChatElement(ChatElement pElement)
    {
        // Order: history, chat listeners, unread count, then global listeners, so global listeners
        // already see the updated count.
        mHistory.add(pElement);
        synchronized (mListeners)
        {
            for (ChatListenable stListener : new ArrayList<>(mListeners))
            {
                stListener.addChatElement(this, pElement);
            }
        }
        if (!mBeingRead)
        {
            ++mUnreadMessages;
        }

        for (GlobalChatListenable stListener : new ArrayList<>(sGlobalChatListeners))
        {
            stListener.onChatMessage(this, pElement);
        }
    }

    /** Add a listener to a this {@link Chat}.
     * @param pListener A {@link ChatListenable} to handle chat notifications.
     */
    public void addListener(ChatListenable pListener)
    {
        // Check and add happen under the same lock, so a listener is never added twice.
        synchronized (mListeners)
        {
            if (!mListeners.contains(pListener))
            {
                mListeners.add(pListener);
            }
        }
    }

    /** Remove a listener from this chat. */
    public void removeListener(ChatListenable pListener)
    {
        synchronized (mListeners)
        {
            // Callbacks run over a copy of the list, so a listener may remove itself from inside
            // one.
            mListeners.remove(pListener);
        }
    }

    /**
     * No duplicate check: a listener added twice gets every event twice.
     */
    public static void addGlobalListener(GlobalChatListenable pListener)
    {
        sGlobalChatListeners.add(pListener);
    }

    public static void removeGlobalListener(GlobalChatListenable pListener)
    {
        sGlobalChatListeners.remove(pListener);
    }

    /** A simple listener that handles the notification of changes to this chat. */
    public static class ChatListenable
    {
        /**
         * Called when a chat member is added to the chat.
         *
         * @param pMember The ChatMember that has been added.
         */
        public void onChatMemberAdded(Chat pChat, ChatMemberData pMember)
        {
        }

        /**
         * Called when a chat member is removed from the chat.
         *
         * @param pMember The ChatMember that has been removed.
         */
        public void onChatMemberRemoved(Chat pChat, ChatMemberData pMember)
        {
        }

        /** Called when a chat message is added.
         *
         * @param pElement The message that was added.
         * @see ChatElement
         */
        public void addChatElement(Chat pChat, ChatElement pElement)
        {
        }

        /** This is called when a chat disconnects. */
        public void onDisconnected(Chat pChat)
        {

        }
    }

    /**
     * Callbacks for all chats; every method is a no-op, so subclasses override only what they
     * need.
     */
    public static class GlobalChatListenable
    {
        public void onChatStarted(Chat pChat)
        {

        }

        public void onChatFinished(Chat pChat)
        {

        }

        public void onChatBeingRead(Chat pChat, boolean pVisible)
        {

        }

        public void onChatMessage(Chat pChat, ChatElement pElement)
        {

        }
    }

    /** Mark whether this Chat is being read. Setting it clears the unread count. */
    public void setBeingRead(boolean pBeingRead)
    {
        // Setting false keeps the current count; only true clears it.
        mBeingRead = pBeingRead;
        if(pBeingRead)
        {
            mUnreadMessages = 0;
        }

        for (GlobalChatListenable stListener : new ArrayList<>(sGlobalChatListeners))
        {
            stListener.onChatBeingRead(this, pBeingRead);
        }
    }

    /** Get the number of messages waiting to be read. */
    public int getUnreadMessages()
    {
        return mUnreadMessages;
    }

    /**
     * Global listeners hear onChatFinished before the core chat is closed. A token of -1 skips the
     * close, and a missing core is only logged.
     */
    @Override
    public void destroy()
    {
           try
        {

            for (GlobalChatListenable stListener : new ArrayList<>(sGlobalChatListeners))
            {
                stListener.onChatFinished(this);
            }

            if(mToken != -1)
            {
                getCoreMod().closeChat(mToken);
            }
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);

            
        }
    }
}
