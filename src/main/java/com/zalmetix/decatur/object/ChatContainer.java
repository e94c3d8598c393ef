package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry: mChats maps chat token to Chat, mSessions maps session to the Chat it is in.
 * Every method that creates or removes a chat locks mChats.
 */
public class ChatContainer
{
    private static ConcurrentHashMap<Integer, Chat>   mChats    = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, Chat>   mSessions = new ConcurrentHashMap<>();

    /**
     * Add a session to a stored chat.
     *
     * @param pSession The session you would like to mark as in a chat.
     */
    public static void setSessionInChat(Chat pChat, int pSession)
    {
        mSessions.put(pSession, pChat);
    }

    /**
     * Remove a session from the chat it's in.
     *
     * @param pSession The session you would like to set free from the chat it's in.
     */
    public static void setSessionNotInChat(int pSession)
    {
        mSessions.remove(pSession);
    }

    /**
     * Get a chat from a session.
     *
     * @param pSession The session that you are looking for.
     */
    public static Chat getChatForSession(int pSession)
    {
        return mSessions.get(pSession);
    }

    /**
     * Get a chat from a token.
     *
     * @param pToken The token to the chat we seek.
     */
    public static Chat getChatFromToken(int pToken)
    {
        return mChats.get(pToken);
    }

    /**
     * Start a new chat and invite every listed session that isn't already in a chat.
     *
     * @param pTopic      Title of this chat.
     * @param pSessionIDs {@link ArrayList} of Sessions to invite to the chat.
     */
    public static Chat createChat(CoreInterfaceable pNS, String pTopic, ArrayList<Integer> pSessionIDs) throws CoreMissingException
    {
        // Creating, inviting and registering under one lock keeps concurrent createChat calls from
        // seeing each other half done.
        synchronized (mChats)
        {
            Chat stChat = new Chat(pNS, pTopic);

            for (int aSession : pSessionIDs)
            {
                // Sessions already in a chat are skipped without error. Invited sessions are not
                // put in mSessions here.
                if (getChatForSession(aSession) == null)
                {
                    stChat.inviteSession(aSession);
                }
            }

            mChats.put(stChat.getToken(), stChat);

            return stChat;
        }
    }

    /**
     * Start a new chat with a session, or return the chat the session is already in.
     *
     * @param pTopic   Title of this chat.
     * @param pSession Session ID to add to the chat.
     */
    public static Chat createChat(final CoreInterfaceable pNS, String pTopic, int pSession) throws CoreMissingException
    {
        synchronized (mChats)
        {
            // Returns the session's existing chat; pTopic is then ignored.
            Chat stExisting = mSessions.get(pSession);
            if (stExisting != null)
            {
                return stExisting;
            }

            final Chat stChat = new Chat(pNS, pTopic);
            stChat.inviteSession(pSession);

            mChats.put(stChat.getToken(), stChat);

            return stChat;
        }
    }

    /**
     * Accept a chat offered by a session.
     *
     * @param pInitiatorToken The session that offered the chat.
     * @param pReceiverToken The id of the chat to accept.
     */
    public static Chat createChat(CoreInterfaceable pNS, int pInitiatorToken, int pReceiverToken) throws CoreMissingException
    {
        synchronized (mChats)
        {
            Chat stChat = new Chat(pNS, pInitiatorToken, pReceiverToken);
            mChats.put(stChat.getToken(), stChat);

            setSessionInChat(stChat, pInitiatorToken);

            return stChat;
        }
    }

    public static void removeChat(Chat pChat)
    {
        synchronized (mChats)
        {
            ArrayList<Integer>  stRemoveUs = new ArrayList<>();
            for (int aSession : mSessions.keySet())
            {
                // Compared by identity, so only entries pointing at this exact Chat instance are
                // dropped.
                if (mSessions.get(aSession) == pChat)
                {
                    stRemoveUs.add(aSession);
                }
            }

            for (int aToRemove : stRemoveUs)
            {
                mSessions.remove(aToRemove);
            }

            mChats.remove(pChat.getToken());
        }
    }
}
