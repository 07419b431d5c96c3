/*
 * Holds one lazily created, process-wide list of scrawl emoticon entries, each pairing a bracketed
 * tag such as "[微笑]" with a drawable resource. The list is filled once in the private constructor,
 * in a fixed order that callers see unchanged. getInstance is synchronized, so concurrent first
 * calls build only one instance. getEmojis hands out the live list itself, so anything one caller
 * adds or removes is seen by every other caller.
 */
package com.lorvofen.wemeet.base.scrawl.emoji;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.model.ItemComparator;

import java.util.ArrayList;
import java.util.List;

public class EmojiManager {
    /**
     * Null until the first getInstance call and never reset afterwards.
     */
    private static EmojiManager instance;

    /**
     * Insertion order is the order callers receive; nothing in this class removes entries.
     */
    private List<ItemComparator> emojis = new ArrayList<ItemComparator>();

    /**
     * Each of the 50 entries passes its tag as the label and the same drawable id for both int
     * arguments, which ItemComparator stores as start and length; rank is left at 0 for every
     * entry.
     */
    private EmojiManager() {
        emojis.add(new ItemComparator("[微笑]", R.drawable.scrawl_face_smile,R.drawable.scrawl_face_smile));
        emojis.add(new ItemComparator("[撇嘴]", R.drawable.scrawl_face_curllip,R.drawable.scrawl_face_curllip));
        emojis.add(new ItemComparator("[闭嘴]", R.drawable.scrawl_face_shutup,R.drawable.scrawl_face_shutup));
        emojis.add(new ItemComparator("[大笑]", R.drawable.scrawl_face_laugh,R.drawable.scrawl_face_laugh));
        emojis.add(new ItemComparator("[伤心]", R.drawable.scrawl_face_sad,R.drawable.scrawl_face_sad));
        emojis.add(new ItemComparator("[发怒]", R.drawable.scrawl_face_getangry,R.drawable.scrawl_face_getangry));
        emojis.add(new ItemComparator("[大哭]", R.drawable.scrawl_face_bigcry,R.drawable.scrawl_face_bigcry));
        emojis.add(new ItemComparator("[亲亲]", R.drawable.scrawl_face_kiss,R.drawable.scrawl_face_kiss));
        emojis.add(new ItemComparator("[白眼]", R.drawable.scrawl_face_superciliouslook,R.drawable.scrawl_face_superciliouslook));
        emojis.add(new ItemComparator("[晕]", R.drawable.scrawl_face_dizzy,R.drawable.scrawl_face_dizzy));
        emojis.add(new ItemComparator("[再见]", R.drawable.scrawl_face_bye,R.drawable.scrawl_face_bye));
        emojis.add(new ItemComparator("[坏笑]", R.drawable.scrawl_face_joysmile,R.drawable.scrawl_face_joysmile));
        emojis.add(new ItemComparator("[抓狂]", R.drawable.scrawl_face_gocrazy,R.drawable.scrawl_face_gocrazy));
        emojis.add(new ItemComparator("[疑问]", R.drawable.scrawl_face_doubt,R.drawable.scrawl_face_doubt));
        emojis.add(new ItemComparator("[发呆]", R.drawable.scrawl_face_petrification,R.drawable.scrawl_face_petrification));
        emojis.add(new ItemComparator("[鄙视]", R.drawable.scrawl_face_contempt,R.drawable.scrawl_face_contempt));
        emojis.add(new ItemComparator("[傲慢]", R.drawable.scrawl_face_arrogance,R.drawable.scrawl_face_arrogance));
        emojis.add(new ItemComparator("[惊讶]", R.drawable.scrawl_face_amazed,R.drawable.scrawl_face_amazed));
        emojis.add(new ItemComparator("[捂嘴笑]", R.drawable.scrawl_face_shysmile,R.drawable.scrawl_face_shysmile));
        emojis.add(new ItemComparator("[害羞]", R.drawable.scrawl_face_shy,R.drawable.scrawl_face_shy));
        emojis.add(new ItemComparator("[得意]", R.drawable.scrawl_face_complacent,R.drawable.scrawl_face_complacent));
        emojis.add(new ItemComparator("[鼓掌]", R.drawable.scrawl_face_handclap,R.drawable.scrawl_face_handclap));
        emojis.add(new ItemComparator("[可怜]", R.drawable.scrawl_face_poor,R.drawable.scrawl_face_poor));
        emojis.add(new ItemComparator("[奋斗]", R.drawable.scrawl_face_fight,R.drawable.scrawl_face_fight));
        emojis.add(new ItemComparator("[委屈]", R.drawable.scrawl_face_feelwronged,R.drawable.scrawl_face_feelwronged));
        emojis.add(new ItemComparator("[嘘]", R.drawable.scrawl_face_catcall,R.drawable.scrawl_face_catcall));
        emojis.add(new ItemComparator("[左哼]", R.drawable.scrawl_face_leftheng,R.drawable.scrawl_face_leftheng));
        emojis.add(new ItemComparator("[右哼]", R.drawable.scrawl_face_rightheng,R.drawable.scrawl_face_rightheng));
        emojis.add(new ItemComparator("[哭]", R.drawable.scrawl_face_cry,R.drawable.scrawl_face_cry));
        emojis.add(new ItemComparator("[尴尬]", R.drawable.scrawl_face_awkward,R.drawable.scrawl_face_awkward));
        emojis.add(new ItemComparator("[可爱]", R.drawable.scrawl_face_loveliness,R.drawable.scrawl_face_loveliness));
        emojis.add(new ItemComparator("[冷汗]", R.drawable.scrawl_face_coldsweat,R.drawable.scrawl_face_coldsweat));
        emojis.add(new ItemComparator("[睡觉]", R.drawable.scrawl_face_sleep,R.drawable.scrawl_face_sleep));
        emojis.add(new ItemComparator("[笑哭]", R.drawable.scrawl_face_laughcry,R.drawable.scrawl_face_laughcry));
        emojis.add(new ItemComparator("[色]", R.drawable.scrawl_face_love,R.drawable.scrawl_face_love));
        emojis.add(new ItemComparator("[拳头]", R.drawable.scrawl_face_fist,R.drawable.scrawl_face_fist));
        emojis.add(new ItemComparator("[爱你]", R.drawable.scrawl_face_loveyou,R.drawable.scrawl_face_loveyou));
        emojis.add(new ItemComparator("[点赞]", R.drawable.scrawl_face_ding,R.drawable.scrawl_face_ding));
        emojis.add(new ItemComparator("[握手]", R.drawable.scrawl_face_handshake,R.drawable.scrawl_face_handshake));
        emojis.add(new ItemComparator("[OK]", R.drawable.scrawl_face_ok,R.drawable.scrawl_face_ok));
        emojis.add(new ItemComparator("[YEAH]", R.drawable.scrawl_face_yeah,R.drawable.scrawl_face_yeah));
        emojis.add(new ItemComparator("[谢谢]", R.drawable.scrawl_face_thank,R.drawable.scrawl_face_thank));
        emojis.add(new ItemComparator("[拥抱]", R.drawable.scrawl_face_hug,R.drawable.scrawl_face_hug));
        emojis.add(new ItemComparator("[金钱]", R.drawable.scrawl_face_money,R.drawable.scrawl_face_money));
        emojis.add(new ItemComparator("[爱心]", R.drawable.scrawl_face_heart,R.drawable.scrawl_face_heart));
        emojis.add(new ItemComparator("[米饭]", R.drawable.scrawl_face_rice,R.drawable.scrawl_face_rice));
        emojis.add(new ItemComparator("[水果]", R.drawable.scrawl_face_fruit,R.drawable.scrawl_face_fruit));
        emojis.add(new ItemComparator("[蛋糕]", R.drawable.scrawl_face_cookie,R.drawable.scrawl_face_cookie));
        emojis.add(new ItemComparator("[礼物]", R.drawable.scrawl_face_gift,R.drawable.scrawl_face_gift));
        emojis.add(new ItemComparator("[鲜花]", R.drawable.scrawl_face_flower,R.drawable.scrawl_face_flower));
    }

    /**
     * Returns the stored list, not a copy, so changes made through it affect the singleton.
     */
    public List<ItemComparator> getEmojis() {
        return emojis;
    }

    /**
     * Synchronized on the class, so the null check and the creation cannot interleave between
     * threads; every later call returns the same object.
     */
    public synchronized static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }
        return instance;
    }

}
