/*
 * Stand-in for the chat UI library (chatkit), which is not served: the adapter of MessagesList.
 * Own code, written from the app's callers.
 * Position 0 is the newest message; MessagesList lays the list out from the bottom, so the newest
 * message is at the bottom of the screen. Each day's messages are headed by a date row (built in
 * code, the stand-in has no resources), the oldest day's too. A message is outgoing when
 * getUser().getId() equals the senderId given to the constructor.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unlike chatkit's adapter, this one has no message selection, long clicks or loading of older
 * messages, and each insert rebuilds every row from the message list.
 */
public class MessagesListAdapter<M extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The holders and layouts of the rows.
     */
    public static class HoldersConfig extends MessageHolders {
    }

    public interface OnMessageClickListener<M extends IMessage> {
        void onMessageClick(M message);
    }

    private static final int VIEW_TYPE_DATE_HEADER = 0;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<M> messages = new ArrayList<>(); // newest first
    private final List<Object> rows = new ArrayList<>(); // messages and header dates, newest first
    private OnMessageClickListener<M> onMessageClickListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void addToStart(M message, boolean scroll) {
        int oldCount = rows.size();
        messages.add(0, message);
        buildRows();
        notifyItemRangeInserted(0, rows.size() - oldCount);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Replaces the message with the same id and redraws its row.
     */
    public void update(M message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(message.getId())) {
                Object old = messages.set(i, message);
                int row = rows.indexOf(old);
                rows.set(row, message);
                notifyItemChanged(row);
                return;
            }
        }
    }

    public void clear() {
        messages.clear();
        rows.clear();
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<M> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
        notifyDataSetChanged();
    }

    private void buildRows() {
        rows.clear();
        for (int i = 0; i < messages.size(); i++) {
            Date createdAt = messages.get(i).getCreatedAt();
            rows.add(messages.get(i));
            if (i == messages.size() - 1 || !sameDay(createdAt, messages.get(i + 1).getCreatedAt())) {
                rows.add(createdAt);
            }
        }
    }

    private static boolean sameDay(Date a, Date b) {
        return DateFormatter.format(a, DateFormatter.Template.STRING_DAY_MONTH_YEAR)
                .equals(DateFormatter.format(b, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * 0 for a date header; otherwise 2 * (1 + the row kind's index in the holders), plus 1 when the
     * message is outgoing.
     */
    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (row instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        IMessage message = (IMessage) row;
        boolean outgoing = message.getUser().getId().equals(senderId);
        return 2 * (1 + holders.rowConfigIndexFor(message)) + (outgoing ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            TextView header = new TextView(parent.getContext());
            header.setGravity(Gravity.CENTER);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) {};
        }
        MessageHolders.RowConfig config = holders.rowConfigs.get(viewType / 2 - 1);
        boolean outgoing = viewType % 2 == 1;
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(outgoing ? config.outLayout : config.inLayout, parent, false);
        try {
            MessageHolders.BaseMessageViewHolder holder = (outgoing ? config.outHolder : config.inHolder)
                    .getConstructor(View.class).newInstance(itemView);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the row holder for view type " + viewType, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Date) {
            Date date = (Date) row;
            ((TextView) holder.itemView).setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(date)
                    : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            return;
        }
        final M message = (M) row;
        ((MessageHolders.BaseMessageViewHolder<M>) holder).onBind(message);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMessageClickListener != null) {
                    onMessageClickListener.onMessageClick(message);
                }
            }
        });
    }
}
