/*
 * Stand-in for the chat UI library (chatkit), which is not served: which row holder and layout shows
 * which message. Own code, written from the app's callers.
 * The stand-in has no resources: the base holders find their views in the app's row layouts by
 * resource id name: "messageTime" (TextView, the message's time HH:mm), "messageText" (TextView,
 * getText()) and "messageImage" (ImageView, loaded through the adapter's ImageLoader when the message
 * is a MessageContentType.Image with a url). A row may lack any of them.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageHolders {

    /**
     * Tells whether a message has the content of a type given to registerContentType.
     */
    public interface ContentChecker<M extends IMessage> {
        boolean hasContentFor(M message, byte type);
    }

    /**
     * One kind of row: its holder classes and layouts. Index 0 is text, 1 image, then the
     * registered content types in the order they were registered.
     */
    static class RowConfig {
        byte type;
        Class<? extends BaseMessageViewHolder> inHolder;
        int inLayout;
        Class<? extends BaseMessageViewHolder> outHolder;
        int outLayout;
        ContentChecker checker;
    }

    final List<RowConfig> rowConfigs = new ArrayList<>();

    public MessageHolders() {
        rowConfigs.add(new RowConfig());
        rowConfigs.add(new RowConfig());
    }

    public void setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        rowConfigs.get(0).inHolder = holder;
        rowConfigs.get(0).inLayout = layout;
    }

    public void setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        rowConfigs.get(0).outHolder = holder;
        rowConfigs.get(0).outLayout = layout;
    }

    public void setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        rowConfigs.get(1).inHolder = holder;
        rowConfigs.get(1).inLayout = layout;
    }

    public void setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        rowConfigs.get(1).outHolder = holder;
        rowConfigs.get(1).outLayout = layout;
    }

    public <M extends IMessage> void registerContentType(byte type,
            Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
            ContentChecker<M> checker) {
        RowConfig config = new RowConfig();
        config.type = type;
        config.inHolder = incomingHolder;
        config.inLayout = incomingLayout;
        config.outHolder = outcomingHolder;
        config.outLayout = outcomingLayout;
        config.checker = checker;
        rowConfigs.add(config);
    }

    /**
     * The index in rowConfigs of the row kind that shows this message: a registered content type
     * whose checker accepts it first, then image, then text.
     */
    @SuppressWarnings("unchecked")
    int rowConfigIndexFor(IMessage message) {
        for (int i = 2; i < rowConfigs.size(); i++) {
            RowConfig config = rowConfigs.get(i);
            if (config.checker.hasContentFor(message, config.type)) {
                return i;
            }
        }
        if (message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            return 1;
        }
        return 0;
    }

    /**
     * What incoming and outgoing rows share: the time, the text and the image.
     */
    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {

        protected TextView time;
        TextView text;
        ImageView image;
        ImageLoader imageLoader; // set by MessagesListAdapter when it creates the holder

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = (TextView) findViewByName(itemView, "messageTime");
            text = (TextView) findViewByName(itemView, "messageText");
            image = (ImageView) findViewByName(itemView, "messageImage");
        }

        public void onBind(M message) {
            if (time != null) {
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
            if (text != null) {
                text.setText(message.getText());
            }
            if (image != null && imageLoader != null && message instanceof MessageContentType.Image) {
                String url = ((MessageContentType.Image) message).getImageUrl();
                if (url != null) {
                    imageLoader.loadImage(image, url);
                }
            }
        }

        private static View findViewByName(View itemView, String name) {
            int id = itemView.getResources().getIdentifier(name, "id", itemView.getContext().getPackageName());
            return id == 0 ? null : itemView.findViewById(id);
        }
    }

    public abstract static class BaseIncomingMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class BaseOutcomingMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
