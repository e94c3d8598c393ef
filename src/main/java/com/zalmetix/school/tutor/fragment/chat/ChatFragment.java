/*
 * Shows the chat with one selected student. It tracks the current client and that client's chat,
 * and switches between a no-student notice, a no-chat notice with a create button, and the message
 * list. onClientChanged resolves a client to its chat through NativeService and hands the chat to
 * onChatChanged, which moves the listener and the being-read flag from the old chat to the new one
 * and rebuilds the list adapter. The client comes from the arguments or the saved state at
 * creation, and from list updates while resumed. It is checked again on each resume and on
 * disconnect.
 */
package com.zalmetix.school.tutor.fragment.chat;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.library.common.adapter.ChatListAdapter;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.adapter.TutorActionBarAdapter;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.fragment.TutorFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends TutorFragment {

    /**
     * Shown when the client has no chat, and hidden once a chat is set.
     */
    View                   mNoChatContainer;
    View                   mCreateChat;
    /**
     * Shown whenever no client with a connected session is selected.
     */
    View                   mNoStudentSelected;
    ListView               mChatList;
    EditText               mEditText;
    Button                 mSendButton;
    ImageView              mLeaveChat;

    /**
     * Rebuilt for each chat by setAdapter from a copy of its history; live messages are appended
     * to it by mChatListener.
     */
    ChatListAdapter        mChatListAdapter;

    /**
     * While this is non-null and the fragment is resumed, the chat carries mChatListener and is
     * marked as being read.
     */
    private Chat           mChat;
    /**
     * Kept null unless the client's session was connected when it was set.
     */
    private Client         mClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View chatLayout = inflater.inflate(R.layout.fragment_chat, container, false);

        mNoChatContainer = chatLayout.findViewById(R.id.noChatContainer);

        mCreateChat = chatLayout.findViewById(R.id.createChat);

        mNoStudentSelected = chatLayout.findViewById(R.id.noStudentSelected);

        mChatList = chatLayout.findViewById(R.id.chatMessageList);

        mEditText = chatLayout.findViewById(R.id.chatBox);

        mCreateChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // Any exception while starting the chat is only logged, and the screen is left
                    // as it was.
                    Chat result = NativeService.getInstance().startChat(mClient);

                    onChatChanged(result);

                    mNoChatContainer.setVisibility(View.GONE);
                } catch(Exception e){
                    Log.e(e);
                }
            }
        });

        // Touching the message list closes the keyboard. Returning false lets the list still
        // scroll and handle the touch.
        mChatList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtils.hideKeyboard(getActivity());
                return false;
            }
        });

        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Every editor action is reported as handled. Only the send action sends, and an empty box
        // sends nothing.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (v.getText().toString().length() < 1) {
                        return true;
                    }
                    sendMessage((EditText)v);
                }
                return true;
            }
        });

        mSendButton = chatLayout.findViewById(R.id.send);

        // The layout may lack a send button, so it is wired only when found.
        if (mSendButton != null) {
            mSendButton.setText(getActivity().getResources().getString(R.string.send));

            mSendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Sends on finger lift only. Returning true consumes every touch, so the
                    // button's own click handling never runs.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        sendMessage(mEditText);
                    }
                    return true;
                }
            });
        }

        // The first client is the first selected token in the arguments' adapter on a first
        // creation, or the token saved by onSaveInstanceState after a restore. A token of zero or
        // less loads nothing; for example, an empty selection leaves intToken at 0.
        try {
            int intToken = 0;

            if (savedInstanceState == null) {
                TutorActionBarAdapter adapter = BundleUtils.getEmptyAdapterFromBundle(getArguments(), mHandler, getActivity());
                if (adapter.getSelectedTokens().size() > 0) {
                    intToken = adapter.getSelectedTokens().get(0);
                }

            } else {
                intToken = BundleUtils.getIntFromBundle(savedInstanceState);
            }
            if (intToken > 0) {
                onClientChanged(new Client(NativeService.getInstance(), intToken));
            }
        } catch (NativeService.ServiceMissingException e) {
            Log.e(e);
            // Without the service the activity is closed, and the leave-chat button is not wired.
            getActivity().finish();
            return chatLayout;
        }

        mLeaveChat = chatLayout.findViewById(R.id.leaveChat);

        mLeaveChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mChat == null) {
                    return;
                }

                // If -1 is the only member, the chat is disconnected. Otherwise, or if
                // disconnecting throws, every member other than -1 is ejected; for example,
                // members -1, 12 and 15 lead to ejecting 12 and 15.
                if (mChat.getMembers().size() == 1 && mChat.getMembers().iterator().next() == -1) {
                    try {
                        mChat.disconnect();
                        return;
                    } catch (CoreMissingException cme) {
                        Log.e(cme);
                    }
                }

                // A failed ejection is logged and the loop goes on with the next member.
                for(Integer i : mChat.getMembers()) {
                    if (i != -1) {
                        try {
                            mChat.ejectSession(i);
                        } catch (CoreMissingException cme) {
                            Log.e(cme);
                        }
                    }
                }
            }
        });

        return chatLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The client's session may have ended while paused, so it is checked again here; a client
        // that is no longer connected is cleared along with its chat.
        onClientChanged(mClient);

        // Puts back the being-read flag and listener that onPause removed, and rebuilds the list
        // from history so that messages received while paused are shown.
        if (mChat != null) {
            mChat.setBeingRead(true);
            mChat.addListener(mChatListener);
            setAdapter();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mChat != null) {
            mChat.setBeingRead(false);
            mChat.removeListener(mChatListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the client token is saved; onCreateView reads it back to rebuild the Client.
        if (mClient != null) {
            BundleUtils.addIntToBundle(outState, mClient.getToken());
        }
    }

    /**
     * Does nothing for an empty box or when there is no chat. The box is cleared only after the
     * chat's sendMessage returns without throwing, so a failed send keeps the typed text.
     */
    private void sendMessage (EditText editText) {
        try {
            if (editText.getText().toString().equals("")) {
                return;
            }

            if (mChat != null) {
                mChat.sendMessage(editText.getText().toString());
                editText.setText("");
            }
        } catch (CoreMissingException cme) {
            Log.e("ChatFragment", "Exception sending message", cme.getStackTrace());
        }
    }

    @Override
    public void onUpdateFromList(TutorActionBarAdapter adapter) {
        // Selection updates that arrive while the fragment is not resumed are dropped.
        if (!isResumed()) {
            return;
        }

        // Only student adapters supply the selection this screen follows.
        if (adapter instanceof StudentAdapter) {
            if (adapter == null) {
                return;
            }

            final List<Integer> selected = adapter.getSelectedTokens();

            // The token list is read now, but the change runs later on mHandler. Exactly one
            // selected token picks that client, and zero or several clear it; for example,
            // selecting tokens 7 and 9 shows the no-student notice.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (selected.size() == 1) {
                        try {
                            onClientChanged(new Client(NativeService.getInstance(), selected.get(0)));
                        } catch (NativeService.ServiceMissingException e) {
                            onClientChanged(null);
                        }
                    } else {
                        onClientChanged(null);
                    }
                }
            });
        }

    }

    /**
     * For the same token as the current client with a connected session, this only refreshes the
     * chat and keeps the old Client object. Otherwise the new client is kept only if its session
     * is connected, so a null or disconnected client shows the no-student notice and clears the
     * chat.
     */
    private void onClientChanged(Client client) {

        if (mClient != null && client != null && mClient.getToken() == client.getToken()) {
            if (mClient.isSessionConnected()) {
                try {
                    // If the service is missing, the failure is logged and the current chat stays.
                    onChatChanged(NativeService.getInstance().getChat(mClient));
                } catch(NativeService.ServiceMissingException e) {
                    Log.e(e);
                }
                return;
            }
        }

        mClient = client;

        if (mClient != null && !mClient.isSessionConnected()) {
            mClient = null;
        }

        if (mClient == null) {
            mNoStudentSelected.setVisibility(View.VISIBLE);
            onChatChanged(null);
        } else {
            mNoStudentSelected.setVisibility(View.GONE);
            try {
                onChatChanged(NativeService.getInstance().getChat(mClient));
            } catch(NativeService.ServiceMissingException e) {
                Log.e(e);
            }
        }
    }

    /**
     * A chat with the same token as the current one is ignored, so repeated calls keep the
     * existing adapter and listener. The keyboard opens when going from no chat to a chat, and
     * closes when going from a chat to none.
     */
    private void onChatChanged(Chat chat) {

        if (chat != null && mChat != null) {
            if (mChat.getToken() == chat.getToken()) {
                return;
            }
        }

        if (mChat == null && chat != null) {
            mEditText.requestFocus();
            ActivityUtils.showKeyboard(getActivity());
        }

        if (mChat != null && chat == null) {
            ActivityUtils.hideKeyboard(getActivity());
        }

        // The old chat is detached before mChat changes, so it stops being marked as read and its
        // messages no longer reach this list.
        if (mChat != null) {
            mChat.setBeingRead(false);
            mChat.removeListener(mChatListener);
        }

        mChat = chat;

        // With no chat the notice is shown, and the list keeps its previous adapter.
        if (mChat == null) {
            mNoChatContainer.setVisibility(View.VISIBLE);
            return;
        }

        mChat.setBeingRead(true);

        mNoChatContainer.setVisibility(View.GONE);

        mChat.addListener(mChatListener);

        setAdapter();
    }

    private void setAdapter() {

        // The history is copied into a new list; after that, new messages reach the adapter only
        // through mChatListener.
        mChatListAdapter = new ChatListAdapter(this.getActivity(), new ArrayList<ChatElement> (mChat.getHistory())) {

            @Override
            public String getHasJoined() {
                return getActivity().getResources().getString(R.string.sHasJoined);
            }

            @Override
            public String getHasLeft() {
                return getActivity().getResources().getString(R.string.sHasLeft);
            }
        };

        mChatList.setAdapter(mChatListAdapter);
    }

    protected int getChatLayout() {
        return R.layout.fragment_chat;
    }

    /**
     * Both callbacks post their work to mHandler before touching fragment state or views.
     */
    private Chat.ChatListenable mChatListener = new Chat.ChatListenable() {
        @Override
        public void onDisconnected(Chat chat) {
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On disconnect the current client is checked again; if its session has
                        // ended, onClientChanged clears both the client and the chat.
                        onClientChanged(mClient);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void addChatElement(Chat chat, final ChatElement toAdd) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Elements that arrive before any adapter has been built are dropped.
                    if (mChatListAdapter != null) {
                        mChatListAdapter.addChatElement(getActivity(), toAdd);
                        mChatListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

}
