/*
 * Turns incoming feed and comment notify packets into local state and acknowledgements.
 * handleNotify sends each notify to one private handler by type, then always sends a broadcast
 * carrying the type, endpoints and sender id. Each handler skips notifies whose sender is the
 * logged-in user, and the feed, comment and reply handlers first drop senders that fail a
 * relationship check. Handlers that act update the feed, comment or recent-message stores,
 * acknowledge the packet through the MessageConnection and call notifyChanged on the feed store.
 * Only the feed path keeps state between calls: the time of its last accepted notify and the
 * background thread it started.
 */
package com.lorvofen.wemeet.story.core.service;

import android.content.Intent;
import android.text.TextUtils;

import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.api.CommentApi;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.entity.message.RecentMessage;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.user.StoryFriend;

import java.util.List;

public class NotifyHandler {

    private WeMeetApplication app;
    private MessageConnection imStore;
    /**
     * Wall-clock millis of the last feed notify that passed the throttle; starting at 0 lets the
     * first one through.
     */
    private long lastNotifyTime = 0L;
    /**
     * Refresh thread started by the latest accepted feed notify; the next accepted one interrupts
     * it before replacing the field.
     */
    private Thread handlerThread;

    /**
     * Both arguments are kept as given; the store is used here only to send acks.
     */
    public NotifyHandler(final WeMeetApplication application, MessageConnection store) {
        app = application;
        imStore = store;
    }

    /**
     * A notify without a sender skips the friend check, and one with an empty sender id is
     * dropped; a non-numeric id still throws here when a user is logged in.
     */
    private void handleFeedNotify(final Notify notify) {
        if (app.getLoginUser() != null && notify.getSender() != null) {
            // isMutualOrIncoming takes the sender uid first and the login uid second; the comment
            // and reply handlers use isMutualFriend instead.
            if (TextUtils.isEmpty(notify.getSender().getUserId()) || !app.getStoryCore().getRelationshipStore().isMutualOrIncoming(Long.parseLong(notify.getSender().getUserId()), app.getLoginUser().getUid())) {
                Logger.logInfo("---> user not friend with current login user");
                return;
            }
        }

        // feed notifications are handled at most once every 10 seconds
        long time = System.currentTimeMillis();
        // Example: a notify at 1000 sets lastNotifyTime to 1000; one at 11000 is dropped because
        // 11000 is not greater than 11000, and one at 11001 passes. A dropped notify is neither
        // saved nor acknowledged.
        if (time > lastNotifyTime + 10000L) {
            lastNotifyTime = time;
            // When no user is logged in the uid comparison is skipped, so the sender id is first
            // parsed at setUid below and throws NumberFormatException there if empty or
            // non-numeric.
            if (notify.getFeed() != null && notify.getSender() != null && (app.getLoginUser() == null || !(app.getLoginUser().getUid() == Long.parseLong(notify.getSender().getUserId())))) {
                // The message has empty text, type 5 and category 1, and is saved under the
                // recipient id formatted by User.getFormatUID before any network fetch starts.
                RecentMessage message = new RecentMessage();
                message.setMessage("");
                message.setFeedId(notify.getFeed().getFeedId());
                message.setType(5);
                message.setCategory(1);
                message.setDirection(0);
                message.setDeliveryStatus(1);
                StoryFriend fromUser = new StoryFriend();
                fromUser.setUid(Long.parseLong(notify.getSender().getUserId()));
                fromUser.setNickname(notify.getSender().getNickname());
                fromUser.setAvatar(notify.getSender().getAvatar());
                message.setFromUser(fromUser);
                message.setTimestamp(notify.getTimestamp());
                app.getStoryCore().getRecentMessageStore().saveRecentMessage(User.getFormatUID(notify.getTo()), message);

                // The run body never tests its interrupt flag itself, so whether an earlier fetch
                // stops depends on the calls it is blocked in.
                if (handlerThread != null) {
                    handlerThread.interrupt();
                }
                handlerThread = new Thread() {
                    @Override
                    public void run() {
                        FeedApi feedApi = new FeedApi(app);
                        // Fetches feeds newer than the newest stored one; this runs off the
                        // caller's thread and stops when no user is logged in.
                        if (app.getLoginUser() == null) {
                            return;
                        }
                        long uid = app.getLoginUser().getUid();
                        // The stored last feed time is passed as a string cursor to listMyFeeds; a
                        // null list saves nothing, but the queue service is still started.
                        long lastId = app.getStoryCore().getStoryFeedStore().getLastFeedTime(uid);
                        List<Feed> feeds = feedApi.listMyFeeds(String.valueOf(lastId));
                        if (feeds != null) {
                            app.getStoryCore().getStoryFeedStore().saveFeeds(uid, feeds);
                        }

                        // Starting StoryQueueService with the continue action comes after the
                        // save, on every run that gets past the login check.
                        Intent feedService = new Intent(app, StoryQueueService.class);
                        feedService.setAction("com.lorvofen.wemeet.story.action.queue.continue");
                        app.startService(feedService);
                    }
                };
                handlerThread.start();
                // The ack and notifyChanged run right after start() without waiting for the fetch,
                // so listeners may be told of a change before the new feeds are stored.
                imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed);
                app.getStoryCore().getStoryFeedStore().notifyChanged();
            }
        }
    }

    private void handleCommentNotify(Notify notify) {
        if (app.getLoginUser() != null && notify.getSender() != null) {
            // This has no empty-id check, so an empty or non-numeric sender id throws
            // NumberFormatException from parseLong when a user is logged in.
            if (!app.getStoryCore().getRelationshipStore().isMutualFriend(Long.parseLong(notify.getSender().getUserId()), app.getLoginUser().getUid())) {
                Logger.logInfo("---> user not friend with current login user");
                return;
            }
        }

        if (notify.getSender() != null && (app.getLoginUser() == null || app.getLoginUser().getUid() != Long.parseLong(notify.getSender().getUserId())) && notify.getFeed() != null) {
            CommentApi commentApi = new CommentApi(app);
            // A local id of 0 or less means the feed isn't stored, so it is fetched by its remote
            // id and saved under the recipient; a save that returns an id above 0 sets doNotify.
            long feedId = app.getStoryCore().getStoryFeedStore().getLocalIdByFeedId(notify.getFeed().getFeedId());
            boolean doNotify = false;
            if (feedId <= 0) {
                Feed remoteFeed = new FeedApi(app).getFeed(notify.getFeed().getFeedId());
                if (remoteFeed != null) {
                    feedId = app.getStoryCore().getStoryFeedStore().saveFeedSafely(User.getFormatUID(notify.getTo()), remoteFeed);
                    if (feedId > 0) {
                        doNotify = true;
                    }
                }
            }

            // Comments newer than the latest stored updatedAt for that local id are fetched. A
            // non-null list replaces doNotify with the upsert result, so a feed saved just now
            // whose upsert returns false gets no message; a null list keeps the earlier value.
            long lastCommentId = app.getStoryCore().getCommentDao().getLatestUpdatedAtByLocalTo(feedId);
            List<Comment> comments = commentApi.listComments(notify.getFeed().getFeedId(), lastCommentId);
            if (comments != null) {
                doNotify = app.getStoryCore().getCommentDao().upsertComments(feedId, comments, User.getFormatUID(notify.getTo()));
            }
            // Every path that gets this far acknowledges and calls notifyChanged; when doNotify is
            // false those two calls are all that happens.
            if (doNotify) {
                Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(feedId);
                if (feed.getStatus() != 0) { // only feeds with status 0 get a message
                    app.getStoryCore().getStoryFeedStore().notifyChanged();
                    imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_comment);
                    return;
                }

                // Uses the localized comment text and category 2 and leaves the type unset, where
                // the reply message sets type 3.
                RecentMessage message = new RecentMessage();
                message.setFeedId(notify.getFeed().getFeedId());
                message.setCommentId(notify.getFeed().getCommentId());
                message.setMessage(app.getString(R.string.meet_moment_moment_comment_notify));
                message.setDirection(0);
                message.setDeliveryStatus(1);
                message.setCategory(2);
                StoryFriend fromUser = new StoryFriend();
                fromUser.setUid(Long.parseLong(notify.getSender().getUserId()));
                fromUser.setNickname(notify.getSender().getNickname());
                fromUser.setAvatar(notify.getSender().getAvatar());
                message.setFromUser(fromUser);
                message.setTimestamp(notify.getTimestamp());
                app.getStoryCore().getRecentMessageStore().saveRecentMessage(User.getFormatUID(notify.getTo()), message);
            }
            app.getStoryCore().getStoryFeedStore().notifyChanged();
            imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_comment);
        }
    }

    private void handleCommentRemoveNotify(Notify notify) {
        // No relationship check applies to removals; the comment is hidden by remote feed id,
        // comment id and the sender's id string, then acknowledged.
        if (notify.getFeed() != null && notify.getSender() != null && (app.getLoginUser() == null || app.getLoginUser().getUid() != Long.parseLong(notify.getSender().getUserId()))) {
            Notify.Feed feed = notify.getFeed();
            if (feed != null) {
                app.getStoryCore().getCommentDao().hideComment(feed.getFeedId(), feed.getCommentId(), notify.getSender().getUserId());
                imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_comment_remove);
            }
            app.getStoryCore().getStoryFeedStore().notifyChanged();
        }
    }

    private void handleReplyNotify(Notify notify) {
        if (app.getLoginUser() != null && notify.getSender() != null) {
            if (!app.getStoryCore().getRelationshipStore().isMutualFriend(Long.parseLong(notify.getSender().getUserId()), app.getLoginUser().getUid())) {
                Logger.logInfo("---> user not friend with current login user");
                return;
            }
        }

        if (notify.getFeed() != null && notify.getSender() != null && (app.getLoginUser() == null || app.getLoginUser().getUid() != Long.parseLong(notify.getSender().getUserId()))) {

            if (notify.getFeed() != null) {
                // Unlike comment notifies, comments are fetched only when the feed is already
                // stored; a feed fetched and saved here sets doNotify without loading its
                // comments.
                long feedId = app.getStoryCore().getStoryFeedStore().getLocalIdByFeedId(notify.getFeed().getFeedId());
                boolean doNotify = false;
                if (feedId <= 0) {
                    Feed remoteFeed = new FeedApi(app).getFeed(notify.getFeed().getFeedId());
                    if (remoteFeed != null) {
                        feedId = app.getStoryCore().getStoryFeedStore().saveFeedSafely(User.getFormatUID(notify.getTo()), remoteFeed);
                        if (feedId > 0) {
                            doNotify = true;
                        }
                    }
                } else {
                    long lastCommentId = app.getStoryCore().getCommentDao().getLatestUpdatedAtByLocalTo(feedId);
                    List<Comment> comments = new CommentApi(app).listComments(notify.getFeed().getFeedId(), lastCommentId);
                    if (comments != null) {
                        doNotify = app.getStoryCore().getCommentDao().upsertComments(feedId, comments, User.getFormatUID(notify.getTo()));
                    }
                }
                if (doNotify) {
                    Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(feedId);
                    // Replies on feeds with a non-zero status are acknowledged but get no
                    // message.
                    if (feed.getStatus() != 0) { // only feeds with status 0 get a message
                        imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_comment_reply);
                        app.getStoryCore().getStoryFeedStore().notifyChanged();
                        return;
                    }

                    RecentMessage message = new RecentMessage();
                    message.setFeedId(notify.getFeed().getFeedId());
                    message.setCommentId(notify.getFeed().getCommentId());
                    message.setMessage(app.getString(R.string.meet_moment_moment_comment_reply_notify));
                    // Type 3 and the reply text are what set this message apart from the comment
                    // message built the same way.
                    message.setType(3);
                    message.setDirection(0);
                    message.setDeliveryStatus(1);
                    message.setCategory(2);
                    StoryFriend fromUser = new StoryFriend();
                    fromUser.setUid(Long.parseLong(notify.getSender().getUserId()));
                    fromUser.setNickname(notify.getSender().getNickname());
                    fromUser.setAvatar(notify.getSender().getAvatar());
                    message.setFromUser(fromUser);
                    message.setTimestamp(notify.getTimestamp());
                    app.getStoryCore().getRecentMessageStore().saveRecentMessage(User.getFormatUID(notify.getTo()), message);
                }
                // Acknowledged whether or not a message was saved; notifyChanged follows after the
                // ack.
                imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_comment_reply);
            }
            app.getStoryCore().getStoryFeedStore().notifyChanged();
        }
    }

    private void handleFeedRemoveNotify(Notify notify) {
        // No relationship check applies; the stored feed is marked removed by its remote id and
        // the packet is acknowledged.
        if (notify.getFeed() != null && notify.getSender() != null && (app.getLoginUser() == null || app.getLoginUser().getUid() != Long.parseLong(notify.getSender().getUserId()))) {
            Notify.Feed feedNote = notify.getFeed();
            if (feedNote != null) {
                app.getStoryCore().getStoryFeedStore().markFeedRemoved(feedNote.getFeedId());
                imStore.sendAck(notify.getPacketId(), Ack.Type.ack_notify_feed_remove);
            }
            app.getStoryCore().getStoryFeedStore().notifyChanged();
        }
    }

    public void handleNotify(final Notify notify) {
        // Handlers run on the caller's thread, including the network calls of the comment and
        // reply paths; only the feed path moves its fetch to another thread.
        switch (notify.getType()) {
            case notify_feed:
                handleFeedNotify(notify);
                break;
            case notify_feed_remove:
                handleFeedRemoveNotify(notify);
                break;
            case notify_feed_comment:
                handleCommentNotify(notify);
                break;
            case notify_feed_comment_remove:
                handleCommentRemoveNotify(notify);
                break;
            case notify_feed_comment_reply:
                handleReplyNotify(notify);
                break;
            default:
                break;
        }
        // Every notify is broadcast, including ones dropped by the throttle or friend checks
        // above; the sender id becomes 0 when missing or empty, and is parsed as a long.
        Intent broadcast = new Intent("com.lorvofen.wemeet.msg.notify");
        // The type goes out as its enum ordinal, so reordering the Notify type constants changes
        // the numbers receivers get; a non-empty non-numeric sender id throws here after the
        // handler has already run.
        broadcast.putExtra("notify", new Broadcast(notify.getType().ordinal(), notify.getFrom(), notify.getTo(), notify.getSender() != null ? (notify.getSender().getUserId() == null || notify.getSender().getUserId().equals("") ? 0 : Long.parseLong(notify.getSender().getUserId())) : 0L));
        app.sendBroadcast(broadcast);
    }
}
