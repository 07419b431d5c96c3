/*
 * Builds Intents fluently: a builder starts from either an action name under the app's package
 * prefix or an explicit activity class, and each with- method stores one or more extras under
 * fixed com.lorvofen.wemeet.extra keys and returns the same builder so calls chain. All typed
 * helpers funnel into putString, putInt or putSerializable, which write straight into the single
 * Intent the builder owns. build hands back that Intent, so senders and the receiving activities
 * must agree on these key strings and value types.
 */
package com.lorvofen.wemeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorvofen.wemeet.story.core.entity.story.MediaItem;

import java.io.Serializable;

public class IntentHelper {
    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(String action) {
            // action is a suffix, so "VIEW" gives "com.lorvofen.wemeet.VIEW".
            intent = new Intent("com.lorvofen.wemeet." + action);
        }

        /**
         * Explicit intent aimed at the given activity class; no action is set, unlike the other
         * constructor.
         */
        public IntentBuilder(Context context, Class<? extends Activity> cls) {
            intent = new Intent(context, cls);
        }

        /**
         * The long is autoboxed to Long and stored through the Serializable overload, as with the
         * other id helpers and the boolean flags below.
         */
        public IntentBuilder withInviteId(long inviteId) {
            return putSerializable("com.lorvofen.wemeet.extra.invite_id", inviteId);
        }

        public IntentBuilder withChatId(long chatId) {
            return putSerializable("com.lorvofen.wemeet.extra.chat", chatId);
        }

        public IntentBuilder withGroupChatId(long groupId) {
            return putSerializable("com.lorvofen.wemeet.extra.groupchat", groupId);
        }

        public IntentBuilder withFriendInfoId(long friendInfoId) {
            return putSerializable("com.lorvofen.wemeet.extra.view.friend_info", friendInfoId);
        }

        /**
         * Feed ids are strings, unlike the numeric ids around it, so they go through putString.
         */
        public IntentBuilder withFeedId(String feedId) {
            return putString("com.lorvofen.wemeet.extra.view.feed_id", feedId);
        }

        public IntentBuilder withMyInfoId(long myInfoId) {
            return putSerializable("com.lorvofen.wemeet.extra.view.my_info", myInfoId);
        }

        public IntentBuilder withInviteType(int type) {
            return putInt("com.lorvofen.wemeet.extra.invite_type", type);
        }

        public IntentBuilder withInviteCode(String code) {
            return putString("com.lorvofen.wemeet.extra.invite_code", code);
        }

        public IntentBuilder withInviteExpireTime(String time) {
            return putString("com.lorvofen.wemeet.extra.invite_expire_time", time);
        }

        /**
         * The main page selection is stored as an int position; withNav, withNavEvent and
         * withChildId likewise use putInt.
         */
        public IntentBuilder withSelectedMainPage(int position) {
            return putInt("com.lorvofen.wemeet.extra.selectedMainPage", position);
        }

        public IntentBuilder withNav(int nav) {
            return putInt("com.lorvofen.wemeet.extra.nav", nav);
        }

        public IntentBuilder withNavEvent(int nav) {
            return putInt("com.lorvofen.wemeet.extra.nav_event", nav);
        }

        public IntentBuilder withChildId(int id) {
            return putInt("com.lorvofen.wemeet.extra.child_id", id);
        }

        public IntentBuilder withApplyAddGroup(long applyId) {
            return putSerializable("com.lorvofen.wemeet.extra.apply_add_group", applyId);
        }

        public IntentBuilder withGroupType(int type) {
            return putInt("com.lorvofen.wemeet.extra.group_type", type);
        }

        public IntentBuilder withGroupId(long groupId) {
            return putSerializable("com.lorvofen.wemeet.extra.group_id", groupId);
        }

        public IntentBuilder withGroupName(String groupName) {
            return putString("com.lorvofen.wemeet.extra.group_name", groupName);
        }

        /**
         * The registration helpers share the reg_telephone, reg_vpassword, reg_username and
         * reg_vcode keys, so chaining two of them keeps the last value written for any shared key:
         * after withRegTelephoneVcode("a", v) then withRegTelephonePassword("b", p) the telephone
         * extra reads "b".
         */
        public IntentBuilder withRegTelephoneVcode(String telephone, String vcode) {
            putString("com.lorvofen.wemeet.extra.reg_telephone", telephone);
            putString("com.lorvofen.wemeet.extra.reg_vcode", vcode);
            return this;
        }

        /**
         * Stores the password under reg_vpassword, the same key withRegUsernamePassword,
         * withRegFields and withRegPasswordTelephoneVcode use.
         */
        public IntentBuilder withRegTelephonePassword(String telephone, String password) {
            putString("com.lorvofen.wemeet.extra.reg_telephone", telephone);
            putString("com.lorvofen.wemeet.extra.reg_vpassword", password);
            return this;
        }

        public IntentBuilder withRegUsernamePassword(String username, String password) {
            putString("com.lorvofen.wemeet.extra.reg_username", username);
            putString("com.lorvofen.wemeet.extra.reg_vpassword", password);
            return this;
        }

        /**
         * Sets all four registration keys at once; null arguments are stored as null extras rather
         * than skipped.
         */
        public IntentBuilder withRegFields(String username, String password, String telephone, String vcode) {
            putString("com.lorvofen.wemeet.extra.reg_username", username);
            putString("com.lorvofen.wemeet.extra.reg_vpassword", password);
            putString("com.lorvofen.wemeet.extra.reg_telephone", telephone);
            putString("com.lorvofen.wemeet.extra.reg_vcode", vcode);
            return this;
        }

        public IntentBuilder withRegPasswordTelephoneVcode(String password, String telephone, String vcode) {
            putString("com.lorvofen.wemeet.extra.reg_vpassword", password);
            putString("com.lorvofen.wemeet.extra.reg_telephone", telephone);
            putString("com.lorvofen.wemeet.extra.reg_vcode", vcode);
            return this;
        }

        /**
         * Writing a key that is already present replaces its earlier value in the Intent.
         */
        public IntentBuilder putString(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public IntentBuilder putInt(String key, int value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * Primitive wrappers from the id and flag helpers, and MediaItem, arrive here; the
         * parameter type means only Serializable values compile.
         */
        public IntentBuilder putSerializable(String key, Serializable value) {
            intent.putExtra(key, value);
            return this;
        }

        public IntentBuilder withTelephone(String telephone) {
            return putString("com.lorvofen.wemeet.extra.telephone", telephone);
        }

        public IntentBuilder withTakePhotosPath(String path) {
            return putString("com.lorvofen.wemeet.extra.take_photos_path", path);
        }

        /**
         * Writes two extras, the burn time as an int and the photo URL as a string, and returns
         * the builder from the second write.
         */
        public IntentBuilder withBurnPhoto(String photoUrl, int burnTime) {
            putInt("com.lorvofen.wemeet.extra.burn_time", burnTime);
            return putString("com.lorvofen.wemeet.extra.burn_photo_url", photoUrl);
        }

        public IntentBuilder withBurnVideoPath(String videoPath) {
            return putString("com.lorvofen.wemeet.extra.burn_video_path", videoPath);
        }

        public IntentBuilder withForward(boolean isForward) {
            return putSerializable("com.lorvofen.wemeet.extra.is_forward", isForward);
        }

        public IntentBuilder withEdited(boolean isEdited) {
            return putSerializable("com.lorvofen.wemeet.extra.is_edited", isEdited);
        }

        public IntentBuilder withResetEffect(boolean isResetEffect) {
            return putSerializable("com.lorvofen.wemeet.extra.is_reset_effect", isResetEffect);
        }

        public IntentBuilder withImageFkey(String imageFkey) {
            return putString("com.lorvofen.wemeet.extra.image_fkey", imageFkey);
        }

        public IntentBuilder withAlbum(boolean isAlbum) {
            return putSerializable("com.lorvofen.wemeet.extra.is_album", isAlbum);
        }

        public IntentBuilder withMediaType(int mediaType) {
            return putInt("com.lorvofen.wemeet.extra.media_type", mediaType);
        }

        /**
         * MediaItem is accepted only because it is Serializable, as the parameter type of
         * putSerializable demands.
         */
        public IntentBuilder withTakePhotos(MediaItem item) {
            return putSerializable("com.lorvofen.wemeet.extra.take_photos", item);
        }

        /**
         * Returns the builder's own Intent rather than a new one, so builder calls made after
         * build still change the Intent already handed out.
         */
        public Intent build() {
            return intent;
        }
    }
}
