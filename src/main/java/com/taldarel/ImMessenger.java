/*
 * Runs a chat screen as a fragment that signs in to Firebase, picks a channel and mirrors that
 * channel's newest 100 messages from the Realtime Database into a ChatKit list, while showing when
 * another member is typing. Sending a text writes a message node under a pushed key; photos and
 * videos write the node first, then upload to Firebase Storage and patch the node's URL field,
 * which raises onChildChanged on every listening client. Received storage URLs are downloaded
 * once, recorded in a local database table mapping the remote URL to a device path, and then
 * attached to their message. Videos are re-encoded with an FFmpeg binary before upload, and read
 * receipts are written only while the messenger page of the parent pager is showing. Both
 * listeners need currentChannel to be set first; they are removed in onStop and attached again in
 * onStart.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taldarel.roomSql.ImMediaUrls;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.FirebasePhotoMessage;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.FirebaseVideoMessage;
import com.taldarel.support.instantMessenger.ImAuthor;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImIncomimgImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomimgVideoMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImMessage;
import com.taldarel.support.instantMessenger.ImOutgoingImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingVideoMessageViewHolder;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.udevel.widgetlab.TypingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImMessenger extends Fragment{

    View fragmentView;
    Context mContext;
    TimeHelper timeHelper = new TimeHelper();
    private DatabaseReference mDatabase;
    private FirebaseStorage storage;
    private StorageReference storageRef;

    MessagesList mainMessageView;
    MessageInput inputBar;
    TypingIndicatorView typingIndicator;
    ImageView imFullScreenImage;
    MessagesListAdapter<ImMessage> adapter; // Kept as a field so that new messages can be added to it from the Firebase listeners

    ImChannel currentChannel;
    /**
     * The current user's id as a decimal string. It names this user's typing flag and seenBy
     * entry, prefixes uploaded storage paths, and lets the adapter tell outgoing messages from
     * incoming ones.
     */
    String senderId = "";
    String senderName = "";
    /**
     * Last typing state written to Firebase; setUserIsTyping compares against it so a write
     * happens only when the state flips, not on every keystroke.
     */
    Boolean userIsTyping = false;
    /**
     * Display width in pixels, set in setUpMessagesListAdapter; list images are resized to a third
     * of it and full-screen images to at most all of it.
     */
    Integer screenWidth;

    // Video Processing
    VideoView imFullScreenVideo;
    ViewGroup imFullScreenVideoHolder;
    ViewGroup videoProcessingProgress;
    ContentLoadingProgressBar videoProcessingProgressBar;
    FFmpeg ffmpeg;
    Boolean ffmpegSupported = false; // Set to false as default
    MediaController mediaController;
    /**
     * Pulls the elapsed encode time out of FFmpeg log lines. The class covers digits, letters and
     * underscore but not the dot, so for "time=00:01:30.50" group 1 is "00:01:30", which
     * getProgress splits on the colons.
     */
    Pattern pattern = Pattern.compile("time=([\\d\\w:]+)");


    // Misc
    PTDDatabase database;
    FileHelper fileHelper;
    ImHelper imHelper;
    PTDUser user;
    /**
     * Ids of messages that arrived while another pager page was showing; markPendingAsRead writes
     * their receipts once the messenger page is current again. The same id can be queued more than
     * once and is deduplicated when flushed.
     */
    ArrayList<String> messagesToMArkAsReadWhenMessengerVisible = new ArrayList<>();
    public static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE; // Unique integers to identify the request
    /**
     * The three request codes tell onActivityResult which picker or camera returned, so they must
     * stay distinct from each other.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int SELECT_FILE = 2;
    private static final int REQUEST_CAMERA_VIDEO = 3;
    /**
     * Target file handed to the camera app. onActivityResult reads the path from here rather than
     * from the result intent, which is why it is also written to the saved state.
     */
    private File mediaFile;
    private String storageBucketUrl = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.im_messenger, container, false);

        return fragmentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (savedInstanceState != null) {
            // Restores the camera output path after the process was recreated while the camera app
            // was open, so the pending camera result can still find its file.
            mediaFile = (File) savedInstanceState.getSerializable("mediaFile");
        }
    }

    /**
     * Keeps the camera's output file, in case the app is ended while the camera is open.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mediaFile", mediaFile);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        database = PTDDatabase.getDatabase(mContext);
        imHelper = new ImHelper(mContext);

        // getUserId is numeric, but ChatKit and the Firebase keys work with string ids, so it is
        // converted once here and reused everywhere.
        senderId = Integer.toString(user.getUserId());
        senderName = user.getUserName();
        mainMessageView = fragmentView.findViewById(R.id.im_messages_list);
        inputBar = fragmentView.findViewById(R.id.im_input_bar);
        typingIndicator = fragmentView.findViewById(R.id.typingIndicator);
        imFullScreenImage = fragmentView.findViewById(R.id.imFullScreenImage);

        // Video Processing
        imFullScreenVideo = fragmentView.findViewById(R.id.imFullScreenVideo);
        imFullScreenVideoHolder = fragmentView.findViewById(R.id.imFullScreenVideoHolder);
        videoProcessingProgress = fragmentView.findViewById(R.id.videoProcessingProgress);
        videoProcessingProgressBar = fragmentView.findViewById(R.id.videoProcessingProgressBar);
        setupFfmpeg();

        // Firebase
        ImHelper.configureFirebaseIfNeeded(mContext);
        // Firebase work waits until sign-in finishes; the callback then binds the database and
        // storage and starts both listeners. A FirebaseApp named "loaded" is preferred; if getting
        // it, its bucket or a reference from it throws, the default app and a fixed bucket URL are
        // used instead.
        ImHelper.signInToFirebase((InstantMessengerMain)getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    FirebaseApp app = FirebaseApp.getInstance("loaded");
                    mDatabase = FirebaseDatabase.getInstance(app).getReference();
                    storage = FirebaseStorage.getInstance(app);
                    storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                } catch (Exception e) {
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    storage = FirebaseStorage.getInstance();
                    storageBucketUrl = "gs://messenger-bucket.example";
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                }
                // setInitialChannel has to run first because observeMessages and observeTyping
                // dereference currentChannel. setCurrentChannel already starts both observers, so
                // the two calls below detach and re-attach the same listeners and reload the list
                // once more.
                setInitialChannel();
                observeMessages();
                observeTyping();

                return true;
            }
        });

        setUpMessagesListAdapter();
        extraStyling();
    }

    @Override
    public void onStart() {
        super.onStart();
        ImHelper.configureFirebaseIfNeeded(mContext);
        // Listeners are removed in onStop, so each start signs in again and re-attaches them.
        // Unlike onViewCreated this path never chooses a channel, so it relies on currentChannel
        // having been set already.
        ImHelper.signInToFirebase((InstantMessengerMain)getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    FirebaseApp app = FirebaseApp.getInstance("loaded");
                    mDatabase = FirebaseDatabase.getInstance(app).getReference();
                    storage = FirebaseStorage.getInstance(app);
                    storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                } catch (Exception e) {
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    storage = FirebaseStorage.getInstance();
                    storageBucketUrl = "gs://messenger-bucket.example";
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                }
                observeMessages();
                observeTyping();
                return true;
            }
        });
    }

    public void setMessengerTabTitle(String newTitle) {
        InstantMessengerMain parent = ((InstantMessengerMain)getActivity());
        // Walks the tab layout's view tree: the first child is taken as the tab strip, its first
        // child as the first tab's LinearLayout, and that layout's second child as the title
        // TextView. A different tab view structure makes these casts fail.
        LinearLayout tabAsLinearLayout = (LinearLayout)((ViewGroup) parent.tabLayout.getChildAt(0)).getChildAt(0);
        TextView tabTitle = (TextView)tabAsLinearLayout.getChildAt(1);
        tabTitle.setText(newTitle);
    }

    private void extraStyling() {
        // Context.getColor exists only from API 23; older versions read the same color through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(
                    CustomColors.colorToColorFilter(mContext.getColor(R.color.ptd_red)));
        } else {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(
                    CustomColors.colorToColorFilter(mContext.getResources().getColor(R.color.ptd_red)));
        }
    }

    private void setupFfmpeg(){
        // ffmpegSupported becomes true only in the onSuccess callback; until then, and after any
        // load failure, compressAndSendChosenVideo shows the not-supported toast instead of
        // encoding.
        ffmpeg = FFmpeg.getInstance(mContext);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFailure() {
                    ffmpegSupported = false;
                }

                @Override
                public void onSuccess() {
                    ffmpegSupported = true;
                }

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            ffmpegSupported = false;
        }
    }

    private void setUpMessagesListAdapter() {
        // Resources.getSystem reports the whole display's width, independent of this fragment's
        // own view size.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Defines how images are loaded
        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                // "NOTSET" marks a media message whose file is not on the device yet, so a loading
                // placeholder is drawn. Any other value is opened as a local file path, not
                // fetched as a remote URL.
                if (url.equals("NOTSET")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setImageDrawable(mContext.getDrawable(R.drawable.im_image_loading));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.im_image_loading));
                    }
                } else {
                    // A height of 0 lets Picasso keep the aspect ratio. For a 1080-pixel-wide
                    // display the image is resized to 360 pixels wide.
                    int maxImageWidthPx = screenWidth / 3;
                    Picasso.with(mContext).load(new File(url)).resize(maxImageWidthPx,0).into(imageView);
                }
            }
        };

        // Defines what message types to show
        MessageHolders.ContentChecker<ImMessage> contentChecker = new MessageHolders.ContentChecker<ImMessage>() {
            @Override
            public boolean hasContentFor(ImMessage message, byte type) {
                // ChatKit asks this for each registered custom type. The 5 here must equal the
                // byte passed to registerContentType below; only messages with a video URL match,
                // so every other message falls back to the text and image holders.
                switch (type) {
                    case 5:
                        return message.getVideoURL() != null;
                }
                return false;
            }
        };

        // Define how messages are to be displayed...
        MessagesListAdapter.HoldersConfig styling = new MessagesListAdapter.HoldersConfig();
        styling.setIncomingTextConfig(ImIncomingMessageViewHolder.class, R.layout.im_incoming_text_message);
        styling.setOutcomingTextConfig(ImOutgoingMessageViewHolder.class, R.layout.im_outgoing_text_message);
        styling.setIncomingImageConfig(ImIncomimgImageMessageViewHolder.class, R.layout.im_incoming_image_message);
        styling.setOutcomingImageConfig(ImOutgoingImageMessageViewHolder.class, R.layout.im_outgoing_image_message);
        styling.registerContentType(
                (byte) 5,
                ImIncomimgVideoMessageViewHolder.class,
                R.layout.im_incoming_video_message,
                ImOutgoingVideoMessageViewHolder.class,
                R.layout.im_outgoing_video_message,
                contentChecker);
        // ChatKit compares each message author's id with senderId to choose between the outgoing
        // and incoming layouts configured above.
        adapter = new MessagesListAdapter<>(senderId, styling, imageLoader);
        mainMessageView.setAdapter(adapter);
        // END Define how messages are to be displayed...

        /*
            Define what happens when a message is clicked
            Image and video messages become fullscreen
        */
        adapter.setOnMessageClickListener(new MessagesListAdapter.OnMessageClickListener<ImMessage>() {
            @Override
            public void onMessageClick(ImMessage message) {
                // The image and video checks are independent rather than exclusive; each opens its
                // own full-screen view.
                if (message.getImageUrl() != null) {
                    showImageFullscreen(message);
                }
                if (message.getVideoURL() != null) {
                    showVideo(message);
                }
            }
        });
        imFullScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFullScreenImage();
            }
        });

        imFullScreenVideoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVideo();
            }
        });

        /*
            When a new message is submitted call the sendMessage funciton
         */
        inputBar.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                String messageText = input.toString();
                sendMessage(messageText);
                return true;
            }
        });

        // Let attachments be added
        inputBar.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                // When a permission request is launched, the chooser is opened later from
                // onRequestPermissionsResult; otherwise it opens right away.
                if (!requestPermissionToReadExternalStorageAndUseCamera()) {
                    chooseMediaForMessgae();
                }
            }
        });

        // Listen to messages being input into the text box
        // Update the value in firebase to update the typing indicator on the other users phone
        inputBar.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text counts as typing and an empty box clears the flag;
                // setUserIsTyping drops repeats, so only the transitions reach Firebase.
                if (charSequence.length() > 0) {
                    setUserIsTyping(true);
                } else {
                    setUserIsTyping(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Format date headers as "today" / "yesterday" where possible
        adapter.setDateHeadersFormatter(headerDateFormatter());
    }

    private DateFormatter.Formatter headerDateFormatter() {
        return new DateFormatter.Formatter() {
            @Override
            public String format(Date date) {
                // Headers read "today" or "yesterday" from string resources; every other date uses
                // ChatKit's day, month and year template.
                if (DateFormatter.isToday(date)) {
                    return getResources().getString(R.string.im_today);
                } else if (DateFormatter.isYesterday(date)) {
                    return getResources().getString(R.string.im_yesterday);
                } else {
                    return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                }
            }
        };
    }

    public void setCurrentChannel(String newChannelId) {
        // The old channel's listeners are detached before currentChannel is replaced, because the
        // remove methods reach them only through currentChannel. The database root is resolved
        // here too, since this can run before sign-in has set mDatabase.
        removeMessagesObserver();
        removeTypingObserver();
        if (mDatabase == null) {
            try {
                FirebaseApp app = FirebaseApp.getInstance("loaded");
                mDatabase = FirebaseDatabase.getInstance(app).getReference();
            } catch (Exception e){
                mDatabase = FirebaseDatabase.getInstance().getReference();
            }
        }
        currentChannel = new ImChannel(mContext, newChannelId);
        // Layout in the database: channels/<id>/messages holds the messages, and
        // channels/<id>/typingIndicator holds one boolean per user id, with this user's own flag
        // at typingIndicator/<senderId>.
        currentChannel.channelRef = mDatabase.child("channels/" + currentChannel.id);
        currentChannel.firebaseMessagesRef = currentChannel.channelRef.child("messages");
        currentChannel.firebaseUserIsTypingRef = currentChannel.channelRef.child("typingIndicator").child(senderId);
        currentChannel.firebaseAllUsersAreTypingRef = currentChannel.channelRef.child("typingIndicator");

        setMessengerTabTitle(currentChannel.name);

        // The input bar is hidden only when the channel is private, not enabled, and the current
        // user's id equals the user's client id; group channels, enabled channels and every other
        // user can send. parseInt turns senderId back into the number it came from.
        if (currentChannel.isGroupChannel() == true || currentChannel.getEnabled() == true || (Integer.parseInt(senderId) != user.getClientId())) {
            showInputBar();
        } else {
            hideInputBar();
        }

        observeMessages();
        observeTyping();
    }

    public void setInitialChannel() {
        Intent parentIntent = getActivity().getIntent();
        String newChannelId;
        // Uses the channel id passed in the launching intent; when none is passed, or when the
        // passed channel no longer exists, it falls back to the private channel built from the
        // client and trainer ids.
        if (parentIntent.hasExtra("channelId")) {
            newChannelId = parentIntent.getStringExtra("channelId");
            if (imHelper.channelExists(newChannelId) == false) {
                // The channel has been deleted. Open private trainer chat instead
                newChannelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
            }
        } else {
            newChannelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
        }

        setCurrentChannel(newChannelId);
    }

    private void setUserIsTyping(Boolean newIsTyping) {
        // Autoboxing goes through Boolean.valueOf, which returns the shared TRUE and FALSE
        // instances, so this reference comparison matches value equality.
        if (newIsTyping != userIsTyping) {
            userIsTyping = newIsTyping;
            currentChannel.firebaseUserIsTypingRef.setValue(newIsTyping);
        }
    }

    private void observeTyping() {
        // onDisconnect registers a server-side removal of this user's flag, so a dropped
        // connection does not leave the indicator showing on other devices.
        currentChannel.firebaseUserIsTypingRef.onDisconnect().removeValue();

        removeTypingObserver();

        Query typingIndiatorReference;
        // The query returns only children whose value is true, but this user's own entry can be
        // among them, so the loop below skips its key.
        typingIndiatorReference = currentChannel.firebaseAllUsersAreTypingRef.orderByValue().equalTo(true);

        currentChannel.firebaseAllUsersAreTypingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean counterpartyIsTyping = false;
                if(dataSnapshot.getChildrenCount() > 0) {
                    Iterator<DataSnapshot> userSnapshotIterator = dataSnapshot.getChildren().iterator();
                    while (userSnapshotIterator.hasNext()) {
                        DataSnapshot dataItem = userSnapshotIterator.next();
                        // For example with flags {"12": true, "40": true} and senderId "12", the
                        // entry "12" is skipped and "40" turns the indicator on; with only "12"
                        // present the indicator is hidden.
                        if (!senderId.equals(dataItem.getKey()) && dataItem.getValue().equals(true)) {
                            // A user other than yourself is typing
                            counterpartyIsTyping = true;
                            break;
                        }
                    }
                }

                if (counterpartyIsTyping) {
                    showTypingIndicator();
                } else {
                    hideTypingIndicator();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        typingIndiatorReference.addValueEventListener(currentChannel.firebaseAllUsersAreTypingListener);
    }

    private void observeMessages() {
        // Firebase replays every existing child through onChildAdded when a child listener is
        // attached, so the list is emptied first to keep re-attaching from doubling the messages
        // on screen.
        clearMessages();
        removeMessagesObserver();

        Query messagesReference;
        // Only the newest 100 messages are loaded; older ones never reach the list or the receipt
        // logic.
        messagesReference = currentChannel.firebaseMessagesRef.limitToLast(100);

        /*
         Setting this listner will immediately listen for messages on ref.
         This is why this observer is only set once the user is logged in
        */
        currentChannel.firebaseMessageEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                Boolean messageSaved = false;
                // A node is tried as text first, then photo, then video, and each kind also needs
                // senderId, senderName and date. A node missing any of these is logged and not
                // shown, and gets no receipt.
                if (dataSnapshot.hasChild("text") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")) {
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String authorId = (String) dataSnapshot.child("senderId").getValue();
                        String authorName = (String) dataSnapshot.child("senderName").getValue();
                        String text = (String) dataSnapshot.child("text").getValue();
                        String timestamp = (String) dataSnapshot.child("date").getValue();
                        addMessage(authorId, authorName, text, timestamp, dataSnapshot.getKey(), seenByCounterparty);
                        messageSaved = true;
                    } catch (Exception e) {
                        // A field stored as something other than a string fails its cast and lands
                        // here; the message is logged and not shown, and messageSaved stays false,
                        // so no receipt is written for it.
                        Log.e("Exception", "Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else if (dataSnapshot.hasChild("photoURL") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")) {
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String authorId = (String) dataSnapshot.child("senderId").getValue();
                        String authorName = (String) dataSnapshot.child("senderName").getValue();
                        String photoURL = (String) dataSnapshot.child("photoURL").getValue();
                        String timestamp = (String) dataSnapshot.child("date").getValue();
                        addPhotoMessage(authorId, authorName, photoURL, timestamp, dataSnapshot.getKey(), seenByCounterparty);
                        messageSaved = true;

                        // Only URLs inside the current bucket are downloaded; until the download
                        // finishes the message keeps the URL it was added with.
                        if (photoURL.startsWith(storageBucketUrl)) {
                            // Photo has been saved to the firebase storage service
                            // Download the file from the firebase storage service
                            // and then update the message
                            saveMediaDataForFirebaseURL(photoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception e) {
                        Log.e("Exception", "Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else if (dataSnapshot.hasChild("videoURL") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")) {
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String authorId = (String) dataSnapshot.child("senderId").getValue();
                        String authorName = (String) dataSnapshot.child("senderName").getValue();
                        String videoURL = (String) dataSnapshot.child("videoURL").getValue();
                        String timestamp = (String) dataSnapshot.child("date").getValue();
                        addVideoMessage(authorId, authorName, videoURL, timestamp, dataSnapshot.getKey(), seenByCounterparty);
                        messageSaved = true;

                        if (videoURL.startsWith(storageBucketUrl)) {
                            // Video has been saved to the firebase storage service
                            // Download the file from the firebase storage service
                            // and then update the message
                            saveMediaDataForFirebaseURL(videoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception e) {
                        Log.e("Exception", "Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else {
                    Log.d("PTD", "Couldn't decode message");
                }

                // messageSaved limits receipts and last-message-time updates to messages that were
                // actually added to the list.
                if (messageSaved) {
                    //this message should be marked as read
                    if (dataSnapshot.hasChild("seenBy")) {
                        //the message has been seen by someone...
                        if (!dataSnapshot.child("seenBy").hasChild(senderId)) {
                            //the message hasn't been seen by this user
                            markAsRead(dataSnapshot.getKey());
                        }
                        //the message has been read by this user, do not do anything special
                    } else {
                        //the message has not been seen by anyone yet
                        markAsRead(dataSnapshot.getKey());
                    }

                    // Update the channels last message time to keep it in chrono order
                    // when showing recent channels
                    if (dataSnapshot.hasChild("date")) {
                        // lastMessageTime only moves forward: when it already holds a later date
                        // than this message nothing is saved, so replaying older messages on
                        // re-attach never rewinds it and saveToFile runs only for a newer message.
                        String timestamp =  (String) dataSnapshot.child("date").getValue();
                        if (timestamp != null) {
                            Date messageDate = ImMessage.timestampStringToDate(timestamp);
                            if (messageDate.compareTo(currentChannel.getLastMessageTime()) > 0) {
                                currentChannel.setLastMessageTime(messageDate);
                                currentChannel.saveToFile();
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                // A change arrives when an upload patches photoURL or videoURL, or when a receipt
                // is added under seenBy; both cases are handled in this one pass.
                String key = dataSnapshot.getKey();

                //message url has been changed (image has been uploaded)
                if (dataSnapshot.hasChild("photoURL")) {
                    try {
                        String photoURL =  (String) dataSnapshot.child("photoURL").getValue();
                        ImMessage message = currentChannel.messagesMap.get(key);
                        if (message != null && photoURL.startsWith(storageBucketUrl)) {
                            // Photo has been saved to the firebase storage service
                            // Download the file from the firebase storage service
                            // and then update the message
                            saveMediaDataForFirebaseURL(photoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception e) {
                        Log.e("Exception", "Update photo message url exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                }
                if (dataSnapshot.hasChild("videoURL")) {
                    try {
                        String videoURL =  (String) dataSnapshot.child("videoURL").getValue();
                        ImMessage message = currentChannel.messagesMap.get(key);
                        if (message != null && videoURL.startsWith(storageBucketUrl)) {
                            // Video has been saved to the firebase storage service
                            // Download the file from the firebase storage service
                            // and then update the message
                            saveMediaDataForFirebaseURL(videoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception e) {
                        Log.e("Exception", "Update photo message url exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                }

                // Method not needed for groups, exit if group
                if (currentChannel.isGroupChannel()) {
                    return;
                }

                ImMessage message = currentChannel.messagesMap.get(key);

                // A message marked as seen is never unmarked, so once the flag is set later
                // changes skip the check.
                if (message == null || message.getSeenByCounterparty()) {
                    // message doesn't exist, or has already been marked as seen by counterparty
                    return;
                } else {
                    if (messageHasBeenSeenByCounterparty(dataSnapshot)) {
                        message.setSeenByCounterparty(true);
                        // adapter.update redraws just this message's row with the new seen state.
                        adapter.update(message); //this will redraw the message so the "unread" version will be updated
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        messagesReference.addChildEventListener(currentChannel.firebaseMessageEventListener);
    }

    private void clearMessages() {
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    private void removeMessagesObserver() {
        // Each guard covers a channel not chosen yet or a listener never attached, as when onStop
        // or setCurrentChannel runs before sign-in has completed.
        if (currentChannel != null && currentChannel.firebaseMessagesRef != null && currentChannel.firebaseMessageEventListener != null) {
            currentChannel.firebaseMessagesRef.removeEventListener(currentChannel.firebaseMessageEventListener);
        }
    }

    private void removeTypingObserver() {
        if (currentChannel != null && currentChannel.firebaseAllUsersAreTypingRef != null && currentChannel.firebaseAllUsersAreTypingListener != null) {
            currentChannel.firebaseAllUsersAreTypingRef.removeEventListener(currentChannel.firebaseAllUsersAreTypingListener);
        }
    }

    /**
     * Counts entries rather than matching ids: the sender's own listener also adds an entry when
     * it sees the message, so a second entry means someone else read it. For example seenBy {"12":
     * true} gives false, while {"12": true, "40": true} gives true.
     */
    private Boolean messageHasBeenSeenByCounterparty(DataSnapshot dataSnapshot) {
        Boolean result = false;
        if (dataSnapshot.hasChild("seenBy") && dataSnapshot.child("seenBy").getChildrenCount() > 1) {
            result = true;
        }
        return result;
    }

    /**
     * messagesMap is filled before the row is added; onChildChanged and applyMediaIfSaved look
     * messages up by the Firebase key, so getId is expected to return the key set with setKey.
     */
    private void addMessage(String authorId, String authorName, String messageText, String timeSent, String messageId, Boolean isRead) {
        ImAuthor author = new ImAuthor(authorId, authorName);
        ImMessage newMessage = new ImMessage(author);
        newMessage.setText(messageText.trim());
        newMessage.setSeenByCounterparty(isRead);
        newMessage.setKey(messageId);
        newMessage.setCreatedAtFromTimestampString(timeSent);
        newMessage.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(newMessage.getId(), newMessage);
        // addToStart places the message at the newest end and scrolls there; Firebase replays
        // children oldest first, so the replayed messages end up in chronological order.
        adapter.addToStart(newMessage, true);
    }

    private void addPhotoMessage(String authorId, String authorName, String photoURL, String timeSent, String messageId, Boolean isRead) {
        ImAuthor author = new ImAuthor(authorId, authorName);
        ImMessage newMessage = new ImMessage(author);
        newMessage.setphotoURL(photoURL);
        newMessage.setSeenByCounterparty(isRead);
        newMessage.setKey(messageId);
        newMessage.setCreatedAtFromTimestampString(timeSent);
        newMessage.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(newMessage.getId(), newMessage);
        adapter.addToStart(newMessage, true);
    }

    /**
     * Mirrors addPhotoMessage with the video URL; the adapter's content checker picks the video
     * layout because that URL is set.
     */
    private void addVideoMessage(String authorId, String authorName, String videoURL, String timeSent, String messageId, Boolean isRead) {
        ImAuthor author = new ImAuthor(authorId, authorName);
        ImMessage newMessage = new ImMessage(author);
        newMessage.setVideoURL(videoURL);
        newMessage.setSeenByCounterparty(isRead);
        newMessage.setKey(messageId);
        newMessage.setCreatedAtFromTimestampString(timeSent);
        newMessage.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(newMessage.getId(), newMessage);
        adapter.addToStart(newMessage, true);
    }

    private void sendMessage(String messageText) {
        //create new reference
        String key = currentChannel.firebaseMessagesRef.push().getKey();
        FirebaseTextMessage newFirebaseMessage = createNewMessage(messageText);
        currentChannel.firebaseMessagesRef.child(key).setValue(newFirebaseMessage);

        // Send notification
        imHelper.sendAppNotification(senderId, currentChannel.id, messageText);
    }

    public FirebaseTextMessage createNewMessage(String messageText) {
        // The timestamp is stored as a decimal string; onChildAdded casts date back to a String,
        // so its stored type has to stay a string.
        String timeSent = Integer.toString(timeHelper.currentTimestamp());
        return new FirebaseTextMessage(messageText, timeSent, senderId, senderName);
    }

    /**
     * Returns the pushed key so the upload callbacks can later patch the same node with its
     * storage URL.
     */
    private String sendPhotoMessage() {
        //create new reference
        String key = currentChannel.firebaseMessagesRef.push().getKey();

        //using that reference, save the messsage (first it is saved locally, then it is uploaded to the server and sync'ed)
        FirebasePhotoMessage newFirebaseMessage = createNewPhotoMessage();
        currentChannel.firebaseMessagesRef.child(key).setValue(newFirebaseMessage);

        // Send notification
        imHelper.sendAppNotification(senderId, currentChannel.id, "Photo");
        return key;
    }

    public FirebasePhotoMessage createNewPhotoMessage() {
        String timeSent = Integer.toString(timeHelper.currentTimestamp());
        return new FirebasePhotoMessage(timeSent, senderId, senderName);
    }

    /**
     * Same pattern as sendPhotoMessage: the node is written before any upload so the uploads have
     * a key to patch.
     */
    private String sendVideoMessage() {
        //create new reference
        String key = currentChannel.firebaseMessagesRef.push().getKey();

        //using that reference, save the messsage (first it is saved locally, then it is uploaded to the server and sync'ed)
        FirebaseVideoMessage newFirebaseMessage = createNewVideoMessage();
        currentChannel.firebaseMessagesRef.child(key).setValue(newFirebaseMessage);

        // Send notification
        imHelper.sendAppNotification(senderId, currentChannel.id, "Video");
        return key;
    }

    public FirebaseVideoMessage createNewVideoMessage() {
        String timeSent = Integer.toString(timeHelper.currentTimestamp());
        return new FirebaseVideoMessage(timeSent, senderId, senderName);
    }

    private void chooseMediaForMessgae() {
        // The click handler matches on the label text, so renaming an entry means changing its
        // branch too.
        final CharSequence[] items = { "Take Photo", "Take Video", "Choose from Library", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose Media");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    takePhoto();
                } else if (items[item].equals("Take Video")) {
                    takeVideo();
                } else if (items[item].equals("Choose from Library")) {
                    browseFiles();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider turns the file into a content URI the camera app is allowed to write to;
        // its authority must match the provider the app declares. mediaFile keeps the path for
        // onActivityResult.
        mediaFile = new File(Environment.getExternalStorageDirectory(), ImHelper.generateMediaFilename("jpg"));
        Uri photoURI = FileProvider.getUriForFile(
                mContext,
                "com.example.messenger.provider",
                mediaFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    private void takeVideo() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Same setup as takePhoto, with an mp4 name and the video capture request code.
        mediaFile = new File(Environment.getExternalStorageDirectory(), ImHelper.generateMediaFilename("mp4"));
        Uri videoURI = FileProvider.getUriForFile(
                mContext,
                "com.example.messenger.provider",
                mediaFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        startActivityForResult(cameraIntent, REQUEST_CAMERA_VIDEO);
    }

    private void browseFiles() // Open the media picker so the user can choose an image or video to send
    {
        // The picked item's MIME type later decides in onActivityResult whether it goes through
        // video compression or the image path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/* video/*");
        startActivityForResult(intent, SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Camera photos are passed with deleteOriginal true, so the captured file is
                    // removed once its upload succeeds; library images are never deleted.
                    sendChosenImage(Uri.fromFile(mediaFile), true);
                }
                break;
            case SELECT_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    // The content resolver supplies the MIME type: "video/mp4" takes the video
                    // path, while anything without "video", such as "image/jpeg", goes to the
                    // image path.
                    String mediaType = mContext.getContentResolver().getType(uri).toLowerCase();
                    if (mediaType.contains("video")) {
                        compressAndSendChosenVideo(uri);
                    } else {
                        sendChosenImage(uri);
                    }
                }
                break;
            case REQUEST_CAMERA_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    // Camera recordings are deleted after a successful compression. Library
                    // videos passed in above are never deleted.
                    compressAndSendChosenVideo(Uri.fromFile(mediaFile), true);
                }
        }
    }

    private void compressAndSendChosenVideo(Uri videoURI) {
       compressAndSendChosenVideo(videoURI, false);
    }

    private void compressAndSendChosenVideo(final Uri videoURI, final Boolean deleteOriginal) {
        // Length and output scale are read from the source before encoding. The limit is divided
        // by 60 for the toast, so it is in seconds, and integer division rounds down: a limit of
        // 150 would read "less than 2 minutes".
        final Integer videoDuration = ImHelper.getVideoLength(mContext, videoURI);
        final String ffmpegOutputScale = ImHelper.getFFMPEGOutputScale(mContext, videoURI);

        if (videoDuration > ImHelper.MAX_VIDEO_LENGTH) {
            // Video is too long
            int maxLengthMinutes = ImHelper.MAX_VIDEO_LENGTH / 60;
            String toastMessage = "Video must be less than " + Integer.toString(maxLengthMinutes) + " minutes";
            Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }
        String filePath = null;
        try {
            // getFilePath turns the URI into a path FFmpeg can open; a URISyntaxException ends the
            // attempt with only a log entry and no toast.
            filePath = FileHelper.getFilePath(mContext, videoURI);
            final File outPutFile = fileHelper.createFile(ImHelper.generateMediaFilename("mp4"), "VideoConversion");
            // Forces an mp4 container at the computed scale, encoded with libx264 at CRF 28, where
            // a higher value gives smaller files and lower quality, and the ultrafast preset to
            // shorten encoding; output goes to a new file in the VideoConversion folder.
            final String[] ffmpegCommand = new String[] {
                    "-i",
                    filePath,
                    "-f",
                    "mp4",
                    "-s",
                    ffmpegOutputScale,
                    "-vcodec",
                    "libx264",
                    "-crf",
                    "28",
                    "-preset",
                    "ultrafast",
                    outPutFile.getPath()
            };

            if (ffmpegSupported) {
                try {
                    ffmpeg.execute(ffmpegCommand, new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onStart() {
                            Log.d("PTD", "ffmpeg started");
                            videoProcessingProgressBar.setProgress(0);
                            videoProcessingProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onProgress(String message) {
                            // Lines without a parsable time give 0 and are ignored, leaving the
                            // bar where it was.
                            Integer progressPercentInt = (int)getProgress(message, videoDuration);
                            if (progressPercentInt > 0) {
                                videoProcessingProgressBar.setProgress(progressPercentInt);
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.d("PTD", "ffmpeg failure" + message);
                            videoNotSupportedText();
                        }

                        @Override
                        public void onSuccess(String message) {
                            Log.d("PTD", "ffmpeg success" + message);
                            // sendVideo uploads the compressed copy, so the original camera file
                            // is deleted as soon as the uploads have been started, without waiting
                            // for them to finish.
                            sendVideo(outPutFile);
                            // A camera recording is deleted only once it has been compressed, so
                            // the user keeps it when compression fails.
                            if (deleteOriginal) {
                                FileHelper.deleteFileAtUri(videoURI);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // onFinish runs after both success and failure, so the progress
                            // overlay is hidden either way.
                            videoProcessingProgressBar.setProgress(100);
                            videoProcessingProgress.setVisibility(View.GONE);
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    // Only one FFmpeg command runs at a time; a video chosen during an encode is
                    // refused with this toast and its file is left in place.
                    Toast.makeText(mContext, "Video compression is already running. Try again later", Toast.LENGTH_LONG).show();
                }
            } else {
               videoNotSupportedText();
            }
        } catch (URISyntaxException e) {
            Log.e("Exception", "Get video filepahs exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Only lines containing "speed" are parsed. For "time=00:01:30.50" and a 180-second video, 0
     * hours, 1 minute and 30 seconds give 90 seconds, and 90 * 100 / 180 = 50 percent.
     * videoDuration must be non-zero, since it is the divisor of this integer division.
     */
    private long getProgress(String message, Integer videoDuration) {
        if (message.contains("speed")) {
            Matcher matcher = pattern.matcher(message);
            matcher.find();
            String tempTime= String.valueOf(matcher.group(1));
            Log.d("PTD", "getProgress: tempTime " + tempTime);
            String[] timeSplit = tempTime.split(":");
            long currentTime = TimeUnit.HOURS.toSeconds(Long.parseLong(timeSplit[0]))
                    + TimeUnit.MINUTES.toSeconds(Long.parseLong(timeSplit[1]))
                    + Long.parseLong(timeSplit[2]);
            long progress = (currentTime * 100) / videoDuration;
            Log.d("PTD", "currentTime -> "+currentTime+"s % -> "+progress);
            return progress;

        }
        return 0;
    }

    private void videoNotSupportedText() {
        Toast.makeText(mContext, "Video compression is not supported on this device", Toast.LENGTH_LONG).show();
    }

    private void sendVideo(File compressedVideoFile) {
        try {
            // The message node is written first so both uploads have a key to patch; the thumbnail
            // and the video then upload in parallel and each patches its own field, in whichever
            // order they finish.
            final String key = sendVideoMessage();
            if (key != null) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(compressedVideoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                String thumbImageFilename = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                final StorageReference thumbUploadRef = storageRef.child(thumbImageFilename);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 20 keeps the thumbnail upload small at the cost of visible
                // compression.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] data = baos.toByteArray();

                // Send the video thumbnail
                thumbUploadRef
                        .putBytes(data)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // Save the storage url to the message
                                String downloadURL = thumbUploadRef.toString();
                                setVideoThumbURL(key, downloadURL);
                            }
                        });

                // Send the actual video
                String videoNameString = senderId + "/" + ImHelper.generateMediaFilename("mp4");
                final StorageReference videoUploadRef = storageRef.child(videoNameString);
                final Uri videoURI = Uri.fromFile(compressedVideoFile);
                videoUploadRef.putFile(videoURI)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // The compressed copy is deleted whether the upload fails or
                                // succeeds; after a failure setVideoURL is never called for this
                                // message.
                                FileHelper.deleteFileAtUri(videoURI);
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // Save the storage url to the message
                                String downloadURL = videoUploadRef.toString();
                                setVideoURL(key, downloadURL);
                                // Now that the video is uploaded, delete the compressed video file
                                FileHelper.deleteFileAtUri(videoURI);
                            }
                        });
           }
        } catch (Exception e) {
            Log.d("PTD", "Upload image to firebase exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }

    }

    private void sendChosenImage(Uri imageURI) {
        sendChosenImage(imageURI, false);
    }

    private void sendChosenImage(final Uri imageURI, final Boolean deleteOriginal) {
        try {
            // The bitmap is decoded at full size and rotated to match its EXIF orientation before
            // compressing, because the JPEG written below carries no orientation tag.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imageURI);
            bitmap = rotateIfNeeded(bitmap, imageURI);

            final String key = sendPhotoMessage();
            if (key != null) {
                String imageNameString = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                final StorageReference imageUploadRef = storageRef.child(imageNameString);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] data = baos.toByteArray();

                imageUploadRef.putBytes(data)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {}
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // Save the storage url to the message
                                String downloadURL = imageUploadRef.toString();
                                // photoURL is patched only after the bytes are in storage, so
                                // receivers never try to download an object that is not there yet.
                                setImageURL(key, downloadURL);
                                if (deleteOriginal) {
                                    FileHelper.deleteFileAtUri(imageURI);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Log.d("PTD", "Upload image to firebase exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * On older versions the tag is read from uriImage.getPath(), which names a real file only for
     * file URIs such as the camera output; the stream is closed once the tag has been read.
     */
    private Bitmap rotateIfNeeded(Bitmap image, Uri uriImage) throws IOException {
        InputStream inputStream = mContext.getContentResolver().openInputStream(uriImage);

        ExifInterface exif = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) // ExifInterface(InputStream) is available from API Level 24
            exif = new ExifInterface(inputStream);
        else
            exif = new ExifInterface(uriImage.getPath());  // For API Level below 24
        inputStream.close();

        // Only the three pure rotations are applied; mirrored or transposed orientations and a
        // missing tag leave the bitmap as decoded.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(image, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(image, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(image, 270);
            default:
                return image;
        }
    }

    /**
     * The source is recycled after the rotated copy is made, so callers must use only the returned
     * bitmap.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
        source.recycle();
        return bitmap;
    }

    public Boolean requestPermissionToReadExternalStorageAndUseCamera() {
        // Returns true when a request dialog was launched, meaning the caller must wait for
        // onRequestPermissionsResult; below API 23 permissions come from install time and it
        // always returns false.
        Boolean permissionsNeeded = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<String> permissionsNeededArrayList = new ArrayList<String>();

            // Read permission
            if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeededArrayList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeededArrayList.add(Manifest.permission.CAMERA);
            }

            if(permissionsNeededArrayList.size() > 0) {
                requestPermissions(permissionsNeededArrayList.toArray(new String[0]), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                permissionsNeeded = true;
            }
        }

        return permissionsNeeded;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseMediaForMessgae();
            }
        }
    }

    /**
     * updateChildren writes only the given field and leaves the rest of the node untouched; every
     * listening client then receives onChildChanged, which downloads the new storage URL.
     */
    private void setImageURL(String messageKey, String imageURL) {
        DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(messageKey);
        Map<String, Object> photoURL = new HashMap<>();
        photoURL.put("photoURL", imageURL);
        messageRef.updateChildren(photoURL);
    }

    /**
     * Same single-field update as setImageURL, for the video thumbnail's storage URL.
     */
    private void setVideoThumbURL(String messageKey, String videoThumbURL) {
        DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(messageKey);
        Map<String, Object> videoThumbURLUpdate = new HashMap<>();
        videoThumbURLUpdate.put("videoThumbURL", videoThumbURL);
        messageRef.updateChildren(videoThumbURLUpdate);
    }

    private void setVideoURL(String messageKey, String videoURL) {
        DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(messageKey);
        Map<String, Object> videoURLUpdate = new HashMap<>();
        videoURLUpdate.put("videoURL", videoURL);
        messageRef.updateChildren(videoURLUpdate);
    }

    // Download the media file unless it is already saved locally, then apply it to the message
    private void saveMediaDataForFirebaseURL(final String mediaURL, final String messageKey) {
        // The adjusted URL is used both as the cache key and for the download, so cached rows are
        // keyed by the adjusted form.
        final String adjustedFirebaseStorageURL = imHelper.adjustFirebaseStorageUrlForProject(mediaURL);
        if (applyMediaIfSaved(adjustedFirebaseStorageURL, messageKey) == false ) {
            try {
                // getReferenceFromUrl throws for a URL outside the bucket this storage instance
                // serves; that exception is only logged and the message keeps its stored URL.
                final StorageReference storageReference = storage.getReferenceFromUrl(adjustedFirebaseStorageURL);
                storageReference.getMetadata()
                        .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                            @Override
                            public void onSuccess(StorageMetadata metaData) {
                                final String contentType = metaData.getContentType();
                                // The extension comes from the content type storage reports, not
                                // from the remote path, and the file is created in the PT Media
                                // folder.
                                String extension = ImHelper.contentTypeToExt(contentType);

                                try {
                                    String filename = ImHelper.generateMediaFilename(extension);
                                    final File newFile = fileHelper.createFile(filename, "PT Media");

                                    storageReference.getFile(newFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // Save data to local database
                                            ImMediaUrls imMediaUrls = new ImMediaUrls(adjustedFirebaseStorageURL, contentType, newFile.getAbsolutePath());
                                            // The row is saved before applyMediaIfSaved runs,
                                            // because that method finds the local file only
                                            // through this row.
                                            database.ImMediaUrlsModel().addImMediaUrls(imMediaUrls);
                                            applyMediaIfSaved(adjustedFirebaseStorageURL, messageKey);

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            // No row is saved, so the next load tries again.
                                            newFile.delete();
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("Exception", "Save media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                            }
                        });
            } catch (Exception e) {
                Log.e("Exception", "Downlaod media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Returns whether a saved row exists for the URL, even when no message matches the key; if
     * several rows match, the first one is used.
     */
    private Boolean applyMediaIfSaved(final String remoteURL,final String messageKey) {
            // Check if it exists in the database?
            List<ImMediaUrls> imMediaUrlsList = database.ImMediaUrlsModel().getImMediaUrls(remoteURL);
            if (imMediaUrlsList.size()>0) {
                // Already exists!
                // Set the file to the new local file
                ImMediaUrls imMediaUrls = imMediaUrlsList.get(0);
                // The add* methods fill messagesMap before they call this. A download that ends
                // after a channel switch finds no message here; its channel shows the saved file
                // when it is opened again.
                ImMessage message = currentChannel.messagesMap.get(messageKey);
                if (message != null) {
                    message.setMediaDeviceURL(imMediaUrls.deviceURL);
                    adapter.update(message);
                }
                return true;
            } else {
                return false;
            }
        }

    public void showTypingIndicator() {
        typingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideTypingIndicator() {
        typingIndicator.setVisibility(View.GONE);
    }

    private void showImageFullscreen(ImMessage message) {
        String mediaURL = message.getImageUrl();
        String mediaDeviceURL = message.getMediaDeviceURL();
        // The image opens only once its file is on the device and mediaDeviceURL is set; before
        // that a tap just keeps the overlay hidden.
        if (mediaURL != null && mediaDeviceURL != null) {
            // onlyScaleDown keeps images narrower than the screen at their own size instead of
            // stretching them to its width.
            Picasso.with(mContext).load(new File(mediaURL)).resize(screenWidth,0).onlyScaleDown().into(imFullScreenImage);
            imFullScreenImage.setVisibility(View.VISIBLE);
        } else {
            hideFullScreenImage();
        }
    }

    private void hideFullScreenImage() {
        imFullScreenImage.setVisibility(View.GONE);
        // Clearing the drawable lets Picasso's bitmap be released while the overlay is hidden.
        imFullScreenImage.setImageResource(android.R.color.transparent);
    }

    private void setupMediaController() {
        // A fresh controller is built for each playback and dropped again in hideVideo.
        mediaController = new MediaController(mContext);
        mediaController.setMediaPlayer(imFullScreenVideo);
        imFullScreenVideo.setMediaController(mediaController);
    }

    private void showVideo(ImMessage message) {
        String mediaURL = message.getVideoURL();
        String mediaDeviceURL = message.getMediaDeviceURL();
        if (mediaURL != null && mediaDeviceURL != null) {
            // Playback uses getVideoMediaUrl rather than the remote video URL checked above.
            imFullScreenVideo.setVideoURI(Uri.parse(message.getVideoMediaUrl()));
            imFullScreenVideoHolder.setVisibility(View.VISIBLE);
            setupMediaController();
            imFullScreenVideo.start();
        } else {
            hideVideo();
        }
    }

    private void hideVideo() {
        // Playback is stopped before the URI and controller are cleared, so a closed video neither
        // keeps playing nor keeps its file open.
        imFullScreenVideo.stopPlayback();
        imFullScreenVideoHolder.setVisibility(View.GONE);
        imFullScreenVideo.setVideoURI(null);
        imFullScreenVideo.setMediaController(null);
        mediaController = null;
    }

    private void showInputBar() {
        inputBar.setVisibility(View.VISIBLE);
    }

    private void hideInputBar() {
        inputBar.setVisibility(View.GONE);
    }

    private void markAsRead(String messageId) {
        // Receipts are written only while the messenger is the pager's current page, index 0;
        // messages arriving on another page are queued and stay unread for the sender until the
        // user returns.
        if (isMessengerFragmentVisible()) {
            // updateChildren on seenBy adds this user's entry without touching entries written by
            // other users.
            DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(messageId).child("seenBy");
            Map<String, Object> seenByMap = new HashMap<>();
            seenByMap.put(senderId, true);
            messageRef.updateChildren(seenByMap);
        } else {
            messagesToMArkAsReadWhenMessengerVisible.add(messageId);
        }
    }

    private Boolean isMessengerFragmentVisible() {
        Boolean result = false;
        if (getActivity() != null) {
            if (((InstantMessengerMain) getActivity()).viewPager.getCurrentItem() == 0) {
                result = true;
            }
        }
        return result;
    }

    private void markPendingAsRead() {
        // Copying into a set drops duplicate ids, and clearing the list before the loop means any
        // id markAsRead queues again lands in the emptied list instead of being lost.
        Set<String> messagesToMarkAsRead = new HashSet<String>(messagesToMArkAsReadWhenMessengerVisible);
        messagesToMArkAsReadWhenMessengerVisible.clear();
        Iterator<String> iterator = messagesToMarkAsRead.iterator();
        while (iterator.hasNext()) {
            String messageId = iterator.next();
            markAsRead(messageId);
        }
    }

    public void viewPagerPageChanged() {
        // Public hook for the parent's page changes; once the messenger page is current, the
        // queued receipts are written.
        if (isMessengerFragmentVisible()) {
            markPendingAsRead();
        }
    }

    @Override
    public void onStop() {
        // Listeners are detached while stopped and attached again by onStart; messages that
        // arrived meanwhile are replayed then, since onChildAdded fires for existing children.
        removeTypingObserver();
        removeMessagesObserver();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        PTDDatabase.destroyInstance();

        removeTypingObserver();
        removeMessagesObserver();
        super.onDestroy();
    }
}
