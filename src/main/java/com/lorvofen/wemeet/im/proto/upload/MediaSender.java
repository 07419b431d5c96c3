/*
 * Turns send, resend and forward requests for photos and videos into UploadTask objects for one
 * background UploadWorker, whose thread the constructor starts. For a new item (id <= 0), it
 * builds a Message only to get a fresh packet id. It then builds the local message body through
 * MediaMessage and records it through the MeetController before queueing. For an existing item (id
 * > 0), it resets the stored status to 0 and reuses the caller's packet id. The worker uploads
 * each task and writes progress and the final status back to the message store under that packet
 * id, and stop and restart control the worker thread.
 */
package com.lorvofen.wemeet.im.proto.upload;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.MeetController;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class MediaSender {

    private WeMeetApplication app;

    private UploadWorker worker; // 实际的上传工作对象
    private Thread thread;       // 上传工作线程

    /**
     * Records the local copy of each new outgoing message before its task is queued; a false
     * return means that item is never queued.
     */
    private MeetController messageService;

    /**
     * The worker thread starts here, so tasks can be enqueued as soon as the object exists; the
     * worker and its queue live as long as this sender.
     */
    public MediaSender(WeMeetApplication application, MeetController messageService) {
        app = application;
        this.messageService = messageService;
        worker = new UploadWorker(application);

        thread = new Thread(worker);
        thread.start();
    }

    /**
     * True only while the current thread is alive and the worker has entered its loop and not left
     * it; just after construction it can still be false until run() sets the running flag.
     */
    public boolean isRunning() {
        return thread != null && thread.isAlive() && worker.isRunning();
    }

    /**
     * Entries use the "thumb:original" form. With id > 0 the stored message is reset and packetId
     * is reused; with id <= 0 packetId is ignored and a new one is made per entry. Goes through
     * resendPhotos, so no burn flag or ttl reaches the server.
     */
    public void sendPhotos(int id,long receviver, String packetId,
                           String[] localFiles, String chatType) {
        resendPhotos(id,receviver, packetId, localFiles, chatType);
    }

    /**
     * Like sendPhotos but through queuePhotos, which marks each task as burn with the given ttl
     * and records new items with updateRoom whatever the chatType is.
     */
    public void sendPhotosWithTtl(int id,long receviver, String packetId,
                                  String[] localFiles, String chatType,int ttl) {
        queuePhotos(id,receviver, packetId, localFiles, chatType,ttl);
    }

    /**
     * Passes id 0 and an empty packet id, so each entry is recorded as a new message with its own
     * packet id.
     */
    public void sendNewPhotos(long receviver,
                              String[] localFiles, String chatType) {
        resendPhotos(0,receviver, "", localFiles, chatType);
    }

    /**
     * New-item form of sendPhotosWithTtl: id 0 forces a fresh record and packet id per entry.
     */
    public void sendNewPhotosWithTtl(long receviver,
                                     String[] localFiles, String chatType,int ttl) {
        queuePhotos(0,receviver, "", localFiles, chatType,ttl);
    }

    /**
     * localFile is a plain path here, not a "thumb:original" pair; ttl goes into the body and, at
     * upload time, is sent as reclen.
     */
    public void sendNewVideo(long receviver,
                             String localFile, String chatType,int ttl) {
        queueVideo(0,receviver, "", localFile, chatType,ttl);
    }

    /**
     * localFile must be one "thumb:original" pair; the two keys go into the message body and, when
     * both are non-null, into the upload parameters.
     */
    public void sendNewPhotoWithKeys(long receiver,
                                     String localFile, String chatType, int ttl, String forwardKey, String secureFileKey) {
        queuePhotoWithKeys(0, receiver, "", localFile, chatType, ttl, forwardKey, secureFileKey);
    }

    /**
     * Video form of the key-carrying send; localFile is a plain path.
     */
    public void sendNewVideoWithKeys(long receiver,
                                     String localFile, String chatType, int ttl, String forwardKey, String secureFileKey) {
        queueVideoWithKeys(0, receiver, "", localFile, chatType, ttl, forwardKey, secureFileKey);
    }


    private void queueVideo(int id, long receviver, String packetId,
                            String localFile, String chatType, int ttl) {
        // id <= 0 means a new message: the caller's packetId is replaced by one from a fresh
        // Message, so the stored record and the upload task share it.
        if (id <= 0) {
            Message origin = new Message(Group.getFormatJID(receviver, true),
                    Message.Type.chat);
            packetId = origin.getPacketId();
            // Example: "/sdcard/v/clip.mp4" with ttl 30 gives the name "clip.mp4" and the string
            // "30"; a path with no '/' makes lastIndexOf return -1, so the whole path becomes the
            // name.
            String localMessage = MediaMessage.getVideoMessageBody(localFile,
                    localFile.substring(localFile.lastIndexOf("/") + 1,
                            localFile.length()), ttl + "", "", "");

            Logger.logInfo("---> add local origin video message:" + localFile);
            boolean rtn = messageService.updateRoom(app.getLoginUser()
                            .getUid(), 1,
                    receviver, localMessage, 0,
                    app.getRunningTime(), packetId,
                    "", 0,
                    9, Message.Mode.video.ordinal());
            // A failed record returns before queueing, so no upload exists for a message that was
            // never stored.
            if (!rtn) {
                return;
            }
        } else {
            // An existing message goes back to status 0 before it is queued again; the worker
            // later sets 2 or 3.
            app.getCoreClient().getMessageDao().updateMessageStatusById(id,
                    0);
        }
        UploadTask task = new UploadTask();
        task.recipient = String.valueOf(receviver);
        task.packetId = packetId;
        task.burn = true;
        // Video mode makes the worker skip compression and send the ttl value as reclen instead of
        // ttl.
        task.mode = Message.Mode.video.ordinal();
        task.ttl = ttl;
        task.state = 1;
        task.chatType = chatType;
        task.localPath =localFile;
        worker.enqueue(task);

    }


    private void queueVideoWithKeys(int id, long receviver, String packetId,
                                    String localFile, String chatType, int ttl, String forwardKey, String secureFileKey) {
        // Same flow as queueVideo; the two keys are added both to the stored body and to the task.
        if (id <= 0) {
            Message origin = new Message(Group.getFormatJID(receviver, true),
                    Message.Type.chat);
            packetId = origin.getPacketId();
            String localMessage = MediaMessage.getVideoMessageBody(localFile,
                    localFile.substring(localFile.lastIndexOf("/") + 1,
                            localFile.length()), ttl + "", "", "", forwardKey, secureFileKey);

            Logger.logInfo("---> add local origin video message:" + localFile);
            boolean rtn = messageService.updateRoom(app.getLoginUser()
                            .getUid(), 1,
                    receviver, localMessage, 0,
                    app.getRunningTime(), packetId,
                    "", 0,
                    9, Message.Mode.video.ordinal());
            if (!rtn) {
                return;
            }
        } else {
            app.getCoreClient().getMessageDao().updateMessageStatusById(id,
                    0);
        }
        UploadTask task = new UploadTask();
        task.recipient = String.valueOf(receviver);
        task.packetId = packetId;
        task.burn = true;
        task.mode = Message.Mode.video.ordinal();
        task.ttl = ttl;
        task.state = 1;
        task.chatType = chatType;
        task.localPath = localFile;
        // toParams sends forward and sfkey only when both keys are non-null.
        task.forwardKey = forwardKey;
        task.secureFileKey = secureFileKey;
        worker.enqueue(task);

    }


    /**
     * 每一项的格式为 "缩略图路径:原图路径"
     */
    private void queuePhotos(int id, long receviver, String packetId,
                             String[] localFiles, String chatType, int ttl) {

        // Each entry is handled on its own, and a failed record skips only that entry; an entry
        // without ':' makes item[1] throw and ends the whole loop.
        for (String file : localFiles) {
            // Example: "/sd/t_1.jpg:/sd/p_1.jpg" gives thumb "/sd/t_1.jpg" and original
            // "/sd/p_1.jpg".
            String[] item = file.split(":");
            String localThumb = item[0];
            String localFile = item[1];

            if (id <= 0) {
                Message origin = new Message(Group.getFormatJID(receviver, true),
                        Message.Type.chat);
                // A new packet id per entry when id <= 0, so each photo becomes its own message;
                // with id > 0 every entry reuses the caller's packetId.
                packetId = origin.getPacketId();
                String localMessage = MediaMessage.getPhotoMessageBody(localThumb,
                        localFile.substring(localFile.lastIndexOf("/") + 1,
                                localFile.length()), 0 + "", 0 + "", localFile, "", ttl);

                Logger.logInfo("---> add local origin photo message:" + localFile + ", thumb photo messag:" + localThumb);
                boolean rtn = messageService.updateRoom(app.getLoginUser()
                                .getUid(), 1,
                        receviver, localMessage, 0,
                        app.getRunningTime(), packetId,
                        "", 0,
                        9, Message.Mode.photo.ordinal());
                // continue rather than return, so one failed record does not drop the remaining
                // photos.
                if (!rtn) {
                    continue;
                }
            } else {
                app.getCoreClient().getMessageDao().updateMessageStatusById(id,
                        0);
            }
            UploadTask task = new UploadTask();
            task.recipient = String.valueOf(receviver);
            task.packetId = packetId;
            task.burn = true;
            task.state = 1;
            task.ttl = ttl;
            task.chatType = chatType;

            // Only the original is uploaded; the thumbnail path appears only in the local body.
            // mode keeps its photo default, so the worker compresses it.
            task.localPath = localFile;
            worker.enqueue(task);
        }


    }

    /**
     * localFile 的格式为 "缩略图路径:原图路径"
     */
    private void queuePhotoWithKeys(int id, long receviver, String packetId,
                                    String localFile, String chatType, int ttl, String forwardKey, String secureFileKey) {


        // localFile is a single "thumb:original" pair here; without ':' item[1] throws.
        String[] item = localFile.split(":");
        String localThumb = item[0];
        String localFilePath = item[1];

        if (id <= 0) {
            Message origin = new Message(Group.getFormatJID(receviver, true),
                    Message.Type.chat);
            packetId = origin.getPacketId();
            String localMessage = MediaMessage.getPhotoMessageBody(localThumb,
                    localFilePath.substring(localFilePath.lastIndexOf("/") + 1,
                            localFilePath.length()), 0 + "", 0 + "", localFilePath, "", ttl, forwardKey, secureFileKey);

            Logger.logInfo("---> add local origin photo message:" + localFilePath + ", thumb photo messag:" + localThumb);
            boolean rtn = messageService.updateRoom(app.getLoginUser()
                            .getUid(), 1,
                    receviver, localMessage, 0,
                    app.getRunningTime(), packetId,
                    "", 0,
                    9, Message.Mode.photo.ordinal());
            if (!rtn) {
                // return, since there is only one item to queue.
                return;
            }
        } else {
            app.getCoreClient().getMessageDao().updateMessageStatusById(id,
                    0);
        }
        UploadTask task = new UploadTask();
        task.recipient = String.valueOf(receviver);
        task.packetId = packetId;
        task.burn = true;
        task.state = 1;
        task.ttl = ttl;
        task.chatType = chatType;

        task.localPath = localFilePath;
        task.forwardKey = forwardKey;
        task.secureFileKey = secureFileKey;
        worker.enqueue(task);
    }

    /**
     * 消息转发：自己发出的原始图片重新上传，其余按服务器上的文件 key 转发
     */
    public void forwardMessage(int id, String msgType, String receivers, String chatType) {
        // Sends to every id in the comma-separated receivers while keeping the original message.
        doForward(id,msgType, receivers, chatType, false);
    }

    /**
     * 消息转移：先删除原消息，再转发
     */
    public void moveMessage(int id, String msgType, String receivers, String targetType) {
        // With isClear true, doForward deletes the original before any copy is recorded, and only
        // when its content parses as a MediaMessage.
        doForward(id,msgType, receivers, targetType, true);
    }


    /**
     * type picks the table the source is read from and deleted from; targetType picks whether
     * receivers are user ids, parsed as long, or group ids, parsed as int.
     */
    private void doForward(int id, String type, String receivers, String targetType, boolean isClear) {
        String packetId;
        // This Message exists only to supply a packet id; every recorded copy and the single batch
        // task share it.
        Message origin = new Message(User.getFormatJID(10000, true),
                Message.Type.chat);
        packetId = origin.getPacketId();
        String[] rcs = receivers.split(",");

        AbstractMessage am;
        if (type.equals("chat")) {
            am = app.getCoreClient().getMessageDao().getUserMessageById(id);
        } else {
            am = app.getCoreClient().getMessageDao().getGroupMessageById(id);
        }
        Logger.logInfo("-->" + id + "-->" + type + "-->" + am);
        // A missing source message ends the call with nothing recorded or queued.
        if (am != null) {
            if (isClear && MediaMessage.getMessage(am.getMessage()) != null) {
                if (type.equals("chat")) {
                    app.getCoreClient().getMessageDao().deleteMessageById(id);
                } else {
                    app.getCoreClient().getMessageDao().deleteGroupMessageById(id);
                }

            }
            MediaMessage msg = MediaMessage.getMessage(am.getMessage());
            if (msg != null) {
                // Categories 3 and 4 are the values this method gives forwarded copies, so such
                // copies and messages with direction other than 1 are shared by server file key;
                // the rest are uploaded again from local files.
                if (am.getDirection() != 1
                        || am.getCategory() == 3
                        || am.getCategory() == 4) {
                    StringBuilder sb = new StringBuilder(rcs.length);
                    // 服务器上已有的文件
                    String fileName = msg.getFileName();
                    if (targetType.equals("chat")) {
                        for (String receiver : rcs) {
                            boolean rtn = messageService.createRoom(app.getLoginUser()
                                            .getUid(), 1,
                                    Long.valueOf(receiver), am.getMessage(), 0,
                                    app.getRunningTime(), packetId,
                                    "", 0,
                                    am.getDirection() == 0 ? 3 : 4, Message.Mode.photo.ordinal());
                            // Only receivers whose copy was recorded go into the batch target
                            // list.
                            if (rtn) {
                                sb.append(receiver).append(",");
                            }
                        }
                    } else {
                        // Group ids go through Integer.valueOf, so a non-numeric id throws
                        // NumberFormatException out of this method.
                        for (String gid : rcs) {
                            boolean rtn = messageService
                                    .joinRoom(1,
                                            null, Integer
                                                    .valueOf(gid),
                                            app.getLoginUser()
                                                    .getUid(), am.getMessage(), 0,
                                            app.getRunningTime(),
                                            packetId, "", am.getDirection() == 0 ? 3 : 4,
                                            Message.Mode.photo.ordinal());
                            if (rtn) {
                                sb.append(gid).append(",");
                            }
                        }
                    }

                    // Example: receivers "11,12,13" with 12 failing gives sb "11,13," and targets
                    // "11,13"; if none were recorded, targets falls back to the full receivers
                    // string.
                    String targets = sb.length() > 0 && !sb.equals("") ? sb
                            .substring(0, sb.length() - 1) : receivers;
                    UploadTask task = new UploadTask();
                    task.recipient = targets;
                    task.packetId = packetId;
                    task.fileKey = fileName;
                    task.chatType = targetType;
                    task.state = 1;
                    // batch makes the worker call sharePhoto with fileKey instead of uploading a
                    // file; burn stays false and no ttl is set.
                    task.batch=true;
                    worker.enqueue(task);
                } else {
                    // 本地原图重新上传
                    for (String receiver : rcs) {
                        // The local path and remote path are joined as "thumb:original" for
                        // sendNewPhotos. Receiver ids are parsed as long.
                        sendNewPhotos(Long.valueOf(receiver), new String[]{msg.getLocalPath() + ":" + msg.getRemotePath()}, targetType);
                    }
                }
            }
        }
    }

    /**
     * Unlike queuePhotos, this uses createRoom for chat and joinRoom otherwise, resets status in
     * the matching table and leaves burn false, so no flag or ttl is sent.
     */
    private void resendPhotos(int id, long receviver, String packetId,
                              String[] localFiles, String chatType) {

        for (String file : localFiles) {
            String[] item = file.split(":");
            String localThumb = item[0];
            String localFile = item[1];

            if (id <= 0) {
                Message origin = new Message(Group.getFormatJID(receviver, true),
                        Message.Type.chat);
                packetId = origin.getPacketId();
                String localMessage = MediaMessage.getPhotoMessageBody(localThumb,
                        localFile.substring(localFile.lastIndexOf("/") + 1,
                                localFile.length()), 0 + "", 0 + "", localFile, "");

                Logger.logInfo("---> add local origin photo message:" + localFile + ", thumb photo messag:" + localThumb);
                boolean rtn = false;
                // Only "chat" records a one-to-one message; any other value is treated as a group,
                // with receviver passed as the group id.
                if (chatType.equals("chat")) {
                    rtn = messageService.createRoom(app.getLoginUser()
                            .getUid(), 1,
                            receviver, localMessage, 0,
                            app.getRunningTime(), packetId,
                            "", 0,
                            0, Message.Mode.photo.ordinal());
                } else {
                    rtn = messageService.joinRoom(1,
                            null, receviver,
                            app.getLoginUser()
                                    .getUid(), localMessage, 0,
                            app.getRunningTime(),
                            packetId, "", 0, Message.Mode.photo.ordinal());
                }
                if (!rtn) {
                    continue;
                }
            } else {
                // The status reset goes to the user or group table by chatType, the same table the
                // worker later writes 2 or 3 into.
                if(chatType.equals("chat")) {
                    app.getCoreClient().getMessageDao().updateMessageStatusById(id,
                            0);
                } else {
                    app.getCoreClient().getMessageDao().updateGroupMessageStatusById(id,
                            0);
                }

            }
            UploadTask task = new UploadTask();
            task.recipient = String.valueOf(receviver);
            task.packetId = packetId;
            task.state = 1;
            task.chatType = chatType;

            task.localPath = localFile;
            worker.enqueue(task);
        }
    }


    /**
     * Setting the flag under the worker's lock wakes a waiting worker, and the interrupt also
     * breaks the 1.5 s sleep; queued tasks stay in the queue.
     */
    public void stop() {
        worker.setStopRequested(true);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Reuses the same worker, so tasks still queued are processed by the new thread.
     */
    public void restart() {
        if (thread != null) {
            thread.interrupt();
        }
        worker.setStopRequested(false);
        thread = new Thread(worker);
        thread.start();
    }


}//end of class
