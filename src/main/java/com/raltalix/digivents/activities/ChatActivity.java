/*
 * Shows a one-to-one chat between the current user and a recipient chosen by the "idUser" intent
 * extra, and renders its messages through the inner ArrayAdapter. onCreate looks for the recipient
 * first among the locally stored users and otherwise asks EvtUserMinimalService behind a wait
 * dialog; fillChatItems then sets the title and theming. loadChats runs from onStart or from the
 * lookup callback, replaces chatMessages and rebuilds the list. Push broadcasts for the same
 * recipient trigger refreshChat, and send posts new text and appends the returned message through
 * addMessage. Each rebuild puts a fresh adapter over the current chatMessages list.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.services.ChatMessagesService;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.repositories.ChatMessageRepository;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends DeaActivity {

    /**
     * Incoming broadcast actions are compared with these case-insensitively in
     * onPushMessageReceived and onPushMessageOpened.
     */
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.digivents.action.CHAT_MESSAGE_RECEIVED";
    public static final String ACTION_CHAT_MESSAGE_OPENED = "com.digivents.action.CHAT_MESSAGE_OPENED";

    /**
     * Holds the views of one row. The parent of layoutChat is the row view that getView returns
     * for a cached position.
     */
    static class ViewHolder {
        /**
         * Points at either the sent block or the received block of the row layout, depending on
         * who sent the message; the other block is left as inflated.
         */
        LinearLayout layoutChat;
        TextView textViewDate;
        TextView textViewMessage;
    }

    /**
     * Builds one row per message and caches each row's holder by list position in mViews, so a
     * position is inflated and styled only once per adapter instance; buildList makes a new
     * adapter, which starts with an empty cache.
     */
    static class ChatAdapter extends ArrayAdapter<ChatMessage> {

        private EvtUser mMe;
        /**
         * Keyed by adapter position, not by message id, so a cached row stays tied to whatever
         * message held that position when it was built.
         */
        private SparseArray<ViewHolder> mViews;
        private Digivents digiventsContext;

        ChatAdapter(Context ctx, EvtUser me, List<ChatMessage> data) {
            super(ctx, 0, data);
            digiventsContext = (Digivents)ctx.getApplicationContext();
            mMe = me;
            mViews = new SparseArray<ViewHolder>();
        }

        /**
         * Fills the date label and the bubble of one holder, then makes the chosen block visible.
         */
        private void setChatItem(ViewHolder holder, GradientDrawable background, ChatMessage message) {
            if (message.getCreatedAt() != null) {
                String date;
                // Messages created after the value Utility.truncDate gives for now show only the
                // time; older ones show the locale date format, then ", ", then the time.
                if (Utility.truncDate(new Date()).before(message.getCreatedAt())) {
                    date = DateFormat.getTimeFormat(getContext()).format(message.getCreatedAt());

                }
                else {
                    date = DateFormat.getDateFormat(getContext()).format(message.getCreatedAt());
                    date += ", " + DateFormat.getTimeFormat(getContext()).format(message.getCreatedAt());
                }
                holder.textViewDate.setText(date);
                // Event id 548 takes its own color branch here and elsewhere in this class; all
                // other events use the ThemeSettings.Chat colors.
                if (digiventsContext.getApplicationData().ID_EVENTO() == 548) {
                    holder.textViewDate.setTextColor(ThemeSettings.textColorDefault(digiventsContext));
                }
                else {
                    holder.textViewDate.setTextColor(ThemeSettings.Chat.textColor());
                }
            }
            else {
                // Without a creation time the date label is hidden and only the message bubble
                // shows.
                holder.textViewDate.setVisibility(View.GONE);
            }
            // Each row gets its own drawable from getView, so setting the color of one bubble
            // never changes another.
            holder.textViewMessage.setBackground(background);
            if (digiventsContext.getApplicationData().ID_EVENTO() == 548) {
                holder.textViewMessage.setTextColor(Color.WHITE);
            }
            else {
                holder.textViewMessage.setTextColor(ThemeSettings.Chat.textColor());
            }
            holder.textViewMessage.setText(message.getText());
            holder.layoutChat.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cached holder means this position was built before; its row view is recovered as
            // the parent of layoutChat and returned unchanged, and convertView is not used.
            ViewHolder holder = mViews.get(position);
            View view;
            if (holder != null) {
                view = (View)holder.layoutChat.getParent();
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.com_raltalix_chat_row_layout, parent, false);
                GradientDrawable background = new GradientDrawable();
                // Corner radius is 5 times the value from Utility.getDensity, e.g. a density of 2
                // gives a radius of 10.
                background.setCornerRadius(Utility.getDensity((Activity)getContext()) * 5);
                ChatMessage message = this.getItem(position);
                ViewHolder newHolder = new ViewHolder();
                int color;
                // Messages whose sender id equals the current user's id use the sent block; every
                // other message uses the received block.
                if (message.getSenderId() == mMe.getId()) {
                    newHolder.layoutChat = (LinearLayout)view.findViewById(R.id.layout_chat_sent);
                    newHolder.textViewDate = (TextView)view.findViewById(R.id.textview_date_time_sent);
                    newHolder.textViewMessage = (TextView)view.findViewById(R.id.textview_message_sent);
                    if (digiventsContext.getApplicationData().ID_EVENTO() == 548) {
                        color = Color.parseColor("#003399");
                    }
                    else {
                        color = ThemeSettings.Chat.sentItemsFillColor();
                    }
                }
                else {
                    newHolder.layoutChat = (LinearLayout)view.findViewById(R.id.layout_chat_received);
                    newHolder.textViewDate = (TextView)view.findViewById(R.id.textview_date_time_received);
                    newHolder.textViewMessage = (TextView)view.findViewById(R.id.textview_message_received);
                    if (digiventsContext.getApplicationData().ID_EVENTO() == 548) {
                        color = Color.parseColor("#ffc000");
                    }
                    else {
                        color = ThemeSettings.Chat.receivedItemsFillColor();
                    }

                    // A received message with no read time is marked read through the push
                    // provider when its row is first built; because rows are cached, this happens
                    // once per position for each adapter.
                    if (message.getReadOn() == null) {
                        Digivents app = (Digivents) this.getContext().getApplicationContext();
                        app.getPushProvider().setChatMessageAsReadAsync(message);
                    }
                }
                background.setColor(color);
                setChatItem(newHolder, background, message);
                // Cached only after styling, so later calls for this position skip inflation,
                // styling and the read marking.
                mViews.put(position, newHolder);
            }
            return view;
        }
    }

    /**
     * Current user from the application data, set in fillChatItems and passed to the adapter to
     * tell sent messages from received ones.
     */
    private EvtUser sender;
    /**
     * Stays null until onCreate finds the user locally or the remote lookup returns; loadChats and
     * the push handlers check it first.
     */
    private EvtUserMinimal recipient;
    /**
     * Replaced by each load and appended to by addMessage; the adapter is built directly over this
     * list.
     */
    private List<ChatMessage> chatMessages;
    private ListView lvChat;
    private EditText etMessage;
    private TextAwesome btnSend;
    private TextView tvTitolo;
    private InputMethodManager inputMethodManager;
    private LinearLayout layoutSend;
    private ProgressDialog progress;
    /**
     * Lock taken only inside the refreshChat callback while the list is swapped and rebuilt.
     */
    private Object sync = new Object();

    /**
     * Reloads the recipient's messages without a wait dialog and rebuilds the list; it reads
     * recipient.getId() directly, so both callers check recipient before calling.
     */
    private void refreshChat() {
        ChatMessagesService.load(
                getDigiventsContext(),
                recipient.getId(),
                new AsyncCallback<List<ChatMessage>>() {
                    @Override
                    public void done(List<ChatMessage> result) {
                        synchronized (sync) {
                            chatMessages = result;
                            buildList();
                        }
                    }
                });
    }

    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
        // Only chat-received broadcasts whose "idUser" extra matches the open recipient are
        // handled; a missing extra reads as 0.
        if (intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVED) && recipient != null && intent.getLongExtra("idUser", 0) == recipient.getId()) {
            // The matching system notification is deleted because the message now shows in the
            // open chat.
            if (intent.hasExtra("notificationId")) {
                Utility.deleteNotification(getDigiventsContext(), intent.getIntExtra("notificationId", 0));
            }
            refreshChat();
        }
    }

    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        // An opened notification for this recipient only refreshes the chat; one for any other
        // user goes to the base class handler.
        if (intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_OPENED)) {
            if (recipient != null && intent.getLongExtra("idUser", 0) == recipient.getId())
                refreshChat();
            else
                super.onPushMessageOpened(context, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_chat);
        tvTitolo = (TextView)findViewById(R.id.tvTitoloList);
        lvChat = (ListView)findViewById(R.id.lvChat);
        layoutSend = (LinearLayout)findViewById(R.id.layout_send);
        etMessage = (EditText)findViewById(R.id.etMessage);
        // Every event except 548 gets a plain white window background.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() != 548) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        View btnProfile = findViewById(R.id.button_profile);
        btnProfile.setVisibility(View.VISIBLE);
        // Sends the recipient id as the "id" extra to ViewProfileActivity, the same as
        // profile(View).
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ViewProfileActivity.class);
                intent.putExtra("id", recipient.getId());
                startActivity(intent);
            }
        });
        // Reads 0 when the extra is absent, which then matches only a stored user with id 0.
        long idUser = getIntent().getLongExtra("idUser", 0);
        EvtUserMinimalRepository usersRepository = new EvtUserMinimalRepository(getDigiventsContext());
        List<EvtUserMinimal> users = usersRepository.load();
        // Linear scan of the locally stored users; the first id match is taken.
        for (EvtUserMinimal usr : users) {
            if (usr.getId() == idUser) {
                recipient = usr;
                break;
            }
        }
        // When the user is not stored locally, it is fetched behind a wait dialog. A found user
        // gets setup and a load here, since the onStart load does nothing while recipient is still
        // null; a null result or a failure closes the activity.
        if (recipient == null) {
            final ProgressDialog progressDialog = Utility.showWaitDialog(ChatActivity.this, true);
            EvtUserMinimalService evtUserService = getDigiventsContext().getDomainService(EvtUserMinimalService.class);
            evtUserService.findById(idUser, new TaskCompleteHandler<EvtUserMinimal>() {

                @Override
                protected void success(EvtUserMinimal result) {
                    progressDialog.dismiss();
                    recipient = result;
                    if (recipient != null)  {
                        fillChatItems();
                        loadChats();
                    }
                    else {
                        finish();
                    }
                }

                @Override
                protected void failure(Exception e) {
                    progressDialog.dismiss();
                    finish();
                }
            });
        }
        else {
            // Found locally: only the views are set up here, and messages load from onStart.
            fillChatItems();
        }
    }

    @Override
    public void onBackPressed() {
        // When started with "OPEN_HOME_ON_BACK", back starts HomeActivity in a new, cleared task
        // instead of returning to the previous screen.
        if (getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
        super.onActionBarBuildComplete(actionBar);
        // The "HIDE_MENU_BUTTON" extra hides the action bar menu button; it defaults to shown.
        boolean hideMenuButton = getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false);
        if (hideMenuButton) {
            actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
        }
    }

    /**
     * Needs recipient to be set. It wires the send views, the input manager used by addMessage and
     * the current user, then sets the title and applies theme colors.
     */
    private void fillChatItems() {
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        btnSend = (TextAwesome)findViewById(R.id.btnSend);
        sender = getDigiventsContext().getApplicationData().USER_FULL();
        String title;
        // A non-blank "CHAT_TITLE" extra is used as given; otherwise the title is built from those
        // recipient fields that the networking profile marks visible.
        title = getIntent().getStringExtra("CHAT_TITLE");
        if (title != null && !title.trim().isEmpty()) {
            tvTitolo.setText(title);
        }
        else {
            Map<String, Object> findParams = new HashMap<>();
            findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
            try {
                // Loads the field definitions of the networking profile from the local database;
                // the visibility of each field decides whether the matching recipient value may
                // appear in the title.
                List<EvtUserProfileField> profileFields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, findParams);
                EvtUserProfileField fieldUsername = null;
                EvtUserProfileField fieldLastName = null;
                EvtUserProfileField fieldFirstName = null;
                for (EvtUserProfileField profileField : profileFields) {
                    if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString())) {
                        fieldLastName = profileField;
                    }
                    else if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString())) {
                        fieldFirstName = profileField;
                    }
                    else if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString())) {
                        fieldUsername = profileField;
                    }
                }

                String cognome = "";
                if (fieldLastName != null && fieldLastName.isVisible()) {
                    cognome = recipient.getCognome();
                }

                String nome = "";
                if (fieldFirstName != null && fieldFirstName.isVisible()) {
                    nome = recipient.getNome();
                }

                // With both name fields hidden this gives " ", which trims to empty and falls back
                // to the username when that field is visible; with only the first name visible it
                // keeps the trailing space.
                title = nome + " " + cognome;
                if (title.trim().isEmpty()) {
                    if (fieldUsername != null && fieldUsername.isVisible()) {
                        title = recipient.getUser();
                    }
                    else {
                        title = "";
                    }
                }
                // A non-empty name is prefixed with the chat_with_title string and shown in black;
                // an empty one hides the title view.
                if (!title.isEmpty()) {
                    title = getString(R.string.chat_with_title) + " " + title;
                    tvTitolo.setText(title);
                    tvTitolo.setTextColor(Color.BLACK);
                }
                else {
                    tvTitolo.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                tvTitolo.setVisibility(View.GONE);
            }
        }
        // The send bar, the send button and the input field take their colors from ThemeSettings.
        Drawable sendBackground = ThemeSettings.Chat.getLayoutSendBackgroundDrawable(getDigiventsContext());
        layoutSend.setBackground(sendBackground);
        btnSend.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        etMessage.setBackground(ThemeSettings.Chat.getEditTextBackgroundDrawable(getDigiventsContext()));
        etMessage.setTextColor(ThemeSettings.Chat.textColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads messages each time the activity becomes visible, so coming back from the profile
        // screen refreshes the chat.
        loadChats();
    }

    /**
     * Does nothing until the recipient is known. The wait dialog is stored in progress and
     * dismissed in both callbacks.
     */
    private void loadChats() {
        if (recipient != null) {
            progress = Utility.showWaitDialog(this, true);
            ChatMessagesService.load(getDigiventsContext(), recipient.getId(), new AsyncCallback<List<ChatMessage>>() {
                @Override
                public void done(List<ChatMessage> result) {
                    progress.dismiss();
                    chatMessages = result;
                    buildList();
                }

                @Override
                public void error(Exception ex) {
                    progress.dismiss();
                    // On error an existing list is kept; if there was none an empty list is set so
                    // addMessage can append, but the list view is not rebuilt.
                    if (chatMessages == null) {
                        chatMessages = new ArrayList<ChatMessage>();
                    }
                }
            });
        }
    }

    private void buildList() {
        // A new adapter drops the row cache, so every row is built again and unread received
        // messages are checked again.
        ChatAdapter adapter = new ChatAdapter(this, sender, chatMessages);
        lvChat.setAdapter(adapter);
        if (!chatMessages.isEmpty()) {
            // Scrolls to the last message 500 ms later, reading the list size when the delay ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvChat.setSelection(chatMessages.size() - 1);
                }
            }, 500);
        }
    }

    /**
     * Does the same as the profile button listener; the View parameter lets it serve as a click
     * handler.
     */
    public void profile(View v) {
        Intent intent = new Intent(ChatActivity.this, ViewProfileActivity.class);
        intent.putExtra("id", recipient.getId());
        startActivity(intent);
    }

    public void send(View v) {
        // The input is cleared before sending; on failure the text is put back only if the user
        // has not typed anything new.
        final String msg = etMessage.getText().toString();
        etMessage.setText("");
        // Empty text is never sent, but whitespace-only text is.
        if (!msg.isEmpty()) {
            ChatMessagesService.send(getDigiventsContext(), recipient.getId(), msg, new AsyncCallback<ChatMessage>() {
                @Override
                public void done(ChatMessage chatMessage) {
                    ChatActivity.this.addMessage(chatMessage);
                }

                @Override
                public void error(Exception ex) {
                    if (etMessage.getText().length() == 0) {
                        etMessage.setText(msg);
                    }
                }
            });
        }
    }

    /**
     * Ignores null. Appends the message, rebuilds the list, hides the keyboard and clears the
     * input.
     */
    public void addMessage(ChatMessage pushMessage) {
        if (pushMessage != null) {
            chatMessages.add(pushMessage);
            buildList();
            inputMethodManager.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
            etMessage.setText("");
            // The scroll index comes from the size of ChatMessageRepository's data for this
            // recipient, not from chatMessages.
            lvChat.setSelection(ChatMessageRepository.instance(getDigiventsContext(), recipient.getId()).getData().size() - 1);
        }
    }

    @Override
    protected String getEventBackgroundUrl() {
        // An empty URL for the event background on this screen.
        return "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
