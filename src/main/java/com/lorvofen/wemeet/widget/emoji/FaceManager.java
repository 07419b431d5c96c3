/*
 * Keeps an ordered table of face names, each paired with a full and a thumbnail drawable, and
 * turns those names inside text into inline images. The single instance, made on the first
 * getInstance call, fills the faces list and the static patternMap in its constructor and then
 * compiles one alternation pattern over every name in the list. replaceFaces runs that pattern
 * over a text, looks each match up in the list and lays an ImageSpan over it. getFaceCount and
 * getFaces expose the list in order, filler entries included. containsFace is static and reads
 * only patternMap, so it finds nothing until getInstance has run once.
 */
package com.lorvofen.wemeet.widget.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.chat.Face;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceManager {

	/**
	 * Set by the first getInstance call and never cleared or replaced afterwards.
	 */
	private static FaceManager instance;

	/**
	 * The method is synchronized, so threads racing on the first call still build one instance,
	 * and the static patternMap is filled only once.
	 */
	public static synchronized FaceManager getInstance() {
		if (instance == null) {
			instance = new FaceManager();
		}
		return instance;
	}

	/**
	 * Tries each compiled name in turn and stops at the first hit, so the unspecified HashMap
	 * order cannot change the boolean result. An empty string gives false, and null throws
	 * NullPointerException from Pattern.matcher. Only names added through addPattern are checked,
	 * which leaves out the "[空]" entries. The plain word emoji_delete is included, so text
	 * containing it counts as holding a face.
	 */
	public static boolean containsFace(String content) {
		for (Map.Entry<Pattern, Integer> entry : patternMap.entrySet()) {
			Pattern regex = entry.getKey();
			if (regex.matcher(content).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Display order for the face grid, with duplicates, the delete entries and the zero-id "[空]"
	 * fillers all included. It is fully built before buildPattern reads it.
	 */
	private LinkedList<Face> faces = new LinkedList<>();
	/**
	 * Keys are Pattern objects. Pattern does not override equals, so adding the same name twice
	 * keeps both entries rather than replacing the first. "[骷髅]" and "emoji_delete" each appear
	 * more than once.
	 */
	private static Map<Pattern, Integer> patternMap = new HashMap<>();
	/**
	 * One regex covering every name in faces. It is set on the constructor's last line, so it
	 * reflects the complete list.
	 */
	private Pattern pattern;

	private FaceManager() {
		faces.add(new Face("[微笑]", R.drawable.default_face_smile, R.drawable.default_face_smile_thumb));
		addPattern(patternMap, "[微笑]", R.drawable.default_face_smile_thumb);
		faces.add(new Face("[撇嘴]", R.drawable.default_face_curllip, R.drawable.default_face_curllip_thumb));
		addPattern(patternMap, "[撇嘴]", R.drawable.default_face_curllip_thumb);
		faces.add(new Face("[闭嘴]", R.drawable.default_face_shutup, R.drawable.default_face_shutup_thumb));
		addPattern(patternMap, "[闭嘴]", R.drawable.default_face_shutup_thumb);
		faces.add(new Face("[大笑]", R.drawable.default_face_laugh, R.drawable.default_face_laugh_thumb));
		addPattern(patternMap, "[大笑]", R.drawable.default_face_laugh_thumb);
		faces.add(new Face("[伤心]", R.drawable.default_face_sad, R.drawable.default_face_sad_thumb));
		addPattern(patternMap, "[伤心]", R.drawable.default_face_sad_thumb);
		faces.add(new Face("[发怒]", R.drawable.default_face_getangry, R.drawable.default_face_getangry_thumb));
		addPattern(patternMap, "[发怒]", R.drawable.default_face_getangry_thumb);
		faces.add(new Face("[大哭]", R.drawable.default_face_bigcry, R.drawable.default_face_bigcry_thumb));
		addPattern(patternMap, "[大哭]", R.drawable.default_face_bigcry_thumb);
		faces.add(new Face("[咒骂]", R.drawable.default_face_curse, R.drawable.default_face_curse_thumb));
		addPattern(patternMap, "[咒骂]", R.drawable.default_face_curse_thumb);
		faces.add(new Face("[白眼]", R.drawable.default_face_rolltheireyes, R.drawable.default_face_rolltheireyes_thumb));
		addPattern(patternMap, "[白眼]", R.drawable.default_face_rolltheireyes_thumb);
		faces.add(new Face("[呲牙]", R.drawable.default_face_openthemouthandshowtheteeth, R.drawable.default_face_openthemouthandshowtheteeth_thumb));
		addPattern(patternMap, "[呲牙]", R.drawable.default_face_openthemouthandshowtheteeth_thumb);
		faces.add(new Face("[憨笑]", R.drawable.default_face_gelasmus, R.drawable.default_face_gelasmus_thumb));
		addPattern(patternMap, "[憨笑]", R.drawable.default_face_gelasmus_thumb);
		faces.add(new Face("[抠鼻]", R.drawable.default_face_pullthenose, R.drawable.default_face_pullthenose_thumb));
		addPattern(patternMap, "[抠鼻]", R.drawable.default_face_pullthenose_thumb);
		faces.add(new Face("[亲亲]", R.drawable.default_face_kiss, R.drawable.default_face_kiss_thumb));
		addPattern(patternMap, "[亲亲]", R.drawable.default_face_kiss_thumb);
		faces.add(new Face("[斜眼]", R.drawable.default_face_superciliouslook, R.drawable.default_face_superciliouslook_thumb));
		addPattern(patternMap, "[斜眼]", R.drawable.default_face_superciliouslook_thumb);
		faces.add(new Face("[晕]", R.drawable.default_face_dizzy, R.drawable.default_face_dizzy_thumb));
		addPattern(patternMap, "[晕]", R.drawable.default_face_dizzy_thumb);
		faces.add(new Face("[再见]", R.drawable.default_face_bye, R.drawable.default_face_bye_thumb));
		addPattern(patternMap, "[再见]", R.drawable.default_face_bye_thumb);

		faces.add(new Face("[坏笑]", R.drawable.default_face_joysmile, R.drawable.default_face_joysmile_thumb));
		addPattern(patternMap, "[坏笑]", R.drawable.default_face_joysmile_thumb);
		faces.add(new Face("[抓狂]", R.drawable.default_face_gocrazy, R.drawable.default_face_gocrazy_thumb));
		addPattern(patternMap, "[抓狂]", R.drawable.default_face_gocrazy_thumb);
		faces.add(new Face("[疑问]", R.drawable.default_face_doubt, R.drawable.default_face_doubt_thumb));
		addPattern(patternMap, "[疑问]", R.drawable.default_face_doubt_thumb);
		faces.add(new Face("[发呆]", R.drawable.default_face_petrification, R.drawable.default_face_petrification_thumb));
		addPattern(patternMap, "[发呆]", R.drawable.default_face_petrification_thumb);
		// Unlike the other names, this one has no brackets. Both containsFace and replaceFaces
		// therefore match the bare word, and replaceFaces draws the delete icon over it.
		faces.add(new Face("emoji_delete", R.drawable.face_del, R.drawable.face_del_thumb));
		addPattern(patternMap, "emoji_delete", R.drawable.face_del_thumb);

		faces.add(new Face("[鄙视]", R.drawable.default_face_contempt, R.drawable.default_face_contempt_thumb));
		addPattern(patternMap, "[鄙视]", R.drawable.default_face_contempt_thumb);
		faces.add(new Face("[傲慢]", R.drawable.default_face_arrogance, R.drawable.default_face_arrogance_thumb));
		addPattern(patternMap, "[傲慢]", R.drawable.default_face_arrogance_thumb);
		faces.add(new Face("[惊讶]", R.drawable.default_face_amazed, R.drawable.default_face_amazed_thumb));
		addPattern(patternMap, "[惊讶]", R.drawable.default_face_amazed_thumb);
		faces.add(new Face("[捂嘴笑]", R.drawable.default_face_shysmile, R.drawable.default_face_shysmile_thumb));
		addPattern(patternMap, "[捂嘴笑]", R.drawable.default_face_shysmile_thumb);
		faces.add(new Face("[呕吐]", R.drawable.default_face_vomit, R.drawable.default_face_vomit_thumb));
		addPattern(patternMap, "[呕吐]", R.drawable.default_face_vomit_thumb);
		faces.add(new Face("[害羞]", R.drawable.default_face_shy, R.drawable.default_face_shy_thumb));
		addPattern(patternMap, "[害羞]", R.drawable.default_face_shy_thumb);
		faces.add(new Face("[得意]", R.drawable.default_face_complacent, R.drawable.default_face_complacent_thumb));
		addPattern(patternMap, "[得意]", R.drawable.default_face_complacent_thumb);
		faces.add(new Face("[鼓掌]", R.drawable.default_face_handclap, R.drawable.default_face_handclap_thumb));
		addPattern(patternMap, "[鼓掌]", R.drawable.default_face_handclap_thumb);
		faces.add(new Face("[可怜]", R.drawable.default_face_poor, R.drawable.default_face_poor_thumb));
		addPattern(patternMap, "[可怜]", R.drawable.default_face_poor_thumb);
		faces.add(new Face("[奋斗]", R.drawable.default_face_fight, R.drawable.default_face_fight_thumb));
		addPattern(patternMap, "[奋斗]", R.drawable.default_face_fight_thumb);
		faces.add(new Face("[汗]", R.drawable.default_face_sweat, R.drawable.default_face_sweat_thumb));
		addPattern(patternMap, "[汗]", R.drawable.default_face_sweat_thumb);
		faces.add(new Face("[委屈]", R.drawable.default_face_feelwronged, R.drawable.default_face_feelwronged_thumb));
		addPattern(patternMap, "[委屈]", R.drawable.default_face_feelwronged_thumb);
		faces.add(new Face("[嘘]", R.drawable.default_face_catcall, R.drawable.default_face_catcall_thumb));
		addPattern(patternMap, "[嘘]", R.drawable.default_face_catcall_thumb);
		faces.add(new Face("[左哼]", R.drawable.default_face_leftheng, R.drawable.default_face_leftheng_thumb));
		addPattern(patternMap, "[左哼]", R.drawable.default_face_leftheng_thumb);
		faces.add(new Face("[右哼]", R.drawable.default_face_rightheng, R.drawable.default_face_rightheng_thumb));
		addPattern(patternMap, "[右哼]", R.drawable.default_face_rightheng_thumb);
		faces.add(new Face("[哭]", R.drawable.default_face_cry, R.drawable.default_face_cry_thumb));
		addPattern(patternMap, "[哭]", R.drawable.default_face_cry_thumb);
		faces.add(new Face("[尴尬]", R.drawable.default_face_awkward, R.drawable.default_face_awkward_thumb));
		addPattern(patternMap, "[尴尬]", R.drawable.default_face_awkward_thumb);
		faces.add(new Face("[可爱]", R.drawable.default_face_loveliness, R.drawable.default_face_loveliness_thumb));
		addPattern(patternMap, "[可爱]", R.drawable.default_face_loveliness_thumb);

		faces.add(new Face("[冷汗]", R.drawable.default_face_coldsweat, R.drawable.default_face_coldsweat_thumb));
		addPattern(patternMap, "[冷汗]", R.drawable.default_face_coldsweat_thumb);
		faces.add(new Face("[睡觉]", R.drawable.default_face_sleep, R.drawable.default_face_sleep_thumb));
		addPattern(patternMap, "[睡觉]", R.drawable.default_face_sleep_thumb);
		// Delete entries sit at 1-based positions 21, 42, 63, 84 and 98 of the list. A slice taken
		// every 21 entries therefore ends on a delete entry, and the fifth slice holds only 14
		// entries.
		faces.add(new Face("emoji_delete", R.drawable.face_del, R.drawable.face_del_thumb));
		addPattern(patternMap, "emoji_delete", R.drawable.face_del_thumb);
		faces.add(new Face("[擦汗]", R.drawable.default_face_sweat, R.drawable.default_face_sweat_thumb));
		addPattern(patternMap, "[擦汗]", R.drawable.default_face_sweat_thumb);
		faces.add(new Face("[哈欠]", R.drawable.default_face_yawn, R.drawable.default_face_yawn_thumb));
		addPattern(patternMap, "[哈欠]", R.drawable.default_face_yawn_thumb);
		faces.add(new Face("[饥饿]", R.drawable.default_face_hunger, R.drawable.default_face_hunger_thumb));
		addPattern(patternMap, "[饥饿]", R.drawable.default_face_hunger_thumb);
		faces.add(new Face("[酷]", R.drawable.default_face_cool, R.drawable.default_face_cool_thumb));
		addPattern(patternMap, "[酷]", R.drawable.default_face_cool_thumb);
		faces.add(new Face("[敲打]", R.drawable.default_facebeat, R.drawable.default_face_beat_thumb));
		addPattern(patternMap, "[敲打]", R.drawable.default_face_beat_thumb);
		faces.add(new Face("[糗大了]", R.drawable.default_face_bigqiu, R.drawable.default_face_bigqiu_thumb));
		addPattern(patternMap, "[糗大了]", R.drawable.default_face_bigqiu_thumb);

		faces.add(new Face("[色色]", R.drawable.default_face_colour, R.drawable.default_face_colour_thumb));
		addPattern(patternMap, "[色色]", R.drawable.default_face_colour_thumb);
		faces.add(new Face("[调皮]", R.drawable.default_face_naughty, R.drawable.default_face_naughty_thumb));
		addPattern(patternMap, "[调皮]", R.drawable.default_face_naughty_thumb);
		faces.add(new Face("[悠闲]", R.drawable.default_face_leisurely, R.drawable.default_face_leisurely_thumb));
		addPattern(patternMap, "[悠闲]", R.drawable.default_face_leisurely_thumb);
		faces.add(new Face("[阴险]", R.drawable.default_face_sinister, R.drawable.default_face_sinister_thumb));
		addPattern(patternMap, "[阴险]", R.drawable.default_face_sinister_thumb);
		faces.add(new Face("[惊恐]", R.drawable.default_face_terrified, R.drawable.default_face_terrified_thumb));
		addPattern(patternMap, "[惊恐]", R.drawable.default_face_terrified_thumb);
		faces.add(new Face("[笑哭]", R.drawable.default_face_laughcry, R.drawable.default_face_laughcry_thumb));
		addPattern(patternMap, "[笑哭]", R.drawable.default_face_laughcry_thumb);
		faces.add(new Face("[色]", R.drawable.default_face_love, R.drawable.default_face_love_thumb));
		addPattern(patternMap, "[色]", R.drawable.default_face_love_thumb);
		faces.add(new Face("[衰]", R.drawable.default_face_decline, R.drawable.default_face_decline_thumb));
		addPattern(patternMap, "[衰]", R.drawable.default_face_decline_thumb);
		faces.add(new Face("[吓]", R.drawable.default_face_scare, R.drawable.default_face_scare_thumb));
		addPattern(patternMap, "[吓]", R.drawable.default_face_scare_thumb);
		faces.add(new Face("[骷髅]", R.drawable.default_face_humanskeleton, R.drawable.default_face_humanskeleton_thumb));
		addPattern(patternMap, "[骷髅]", R.drawable.default_face_humanskeleton_thumb);
		faces.add(new Face("[猪头]", R.drawable.default_face_pighead, R.drawable.default_face_pighead_thumb));
		addPattern(patternMap, "[猪头]", R.drawable.default_face_pighead_thumb);
		faces.add(new Face("[拳头]", R.drawable.default_face_fist, R.drawable.default_face_fist_thumb));
		addPattern(patternMap, "[拳头]", R.drawable.default_face_fist_thumb);
		faces.add(new Face("[爱你]", R.drawable.default_face_loveyou, R.drawable.default_face_loveyou_thumb));
		addPattern(patternMap, "[爱你]", R.drawable.default_face_loveyou_thumb);
		faces.add(new Face("[点赞]", R.drawable.default_face_ding, R.drawable.default_face_ding_thumb));
		addPattern(patternMap, "[点赞]", R.drawable.default_face_ding_thumb);
		faces.add(new Face("emoji_delete", R.drawable.face_del, R.drawable.face_del_thumb));
		addPattern(patternMap, "emoji_delete", R.drawable.face_del_thumb);

		faces.add(new Face("[差劲]", R.drawable.default_face_bad, R.drawable.default_face_bad_thumb));
		addPattern(patternMap, "[差劲]", R.drawable.default_face_bad_thumb);
		faces.add(new Face("[握手]", R.drawable.default_face_handshake, R.drawable.default_face_handshake_thumb));
		addPattern(patternMap, "[握手]", R.drawable.default_face_handshake_thumb);
		faces.add(new Face("[OK]", R.drawable.default_face_ok, R.drawable.default_face_ok_thumb));
		addPattern(patternMap, "[OK]", R.drawable.default_face_ok_thumb);
		faces.add(new Face("[YEAH]", R.drawable.default_face_yeah, R.drawable.default_face_yeah_thumb));
		addPattern(patternMap, "[YEAH]", R.drawable.default_face_yeah_thumb);
		faces.add(new Face("[NO]", R.drawable.default_face_no, R.drawable.default_face_no_thumb));
		addPattern(patternMap, "[NO]", R.drawable.default_face_no_thumb);
		faces.add(new Face("[勾引]", R.drawable.default_face_seduce, R.drawable.default_face_seduce_thumb));
		addPattern(patternMap, "[勾引]", R.drawable.default_face_seduce_thumb);
		faces.add(new Face("[谢谢]", R.drawable.default_face_thank, R.drawable.default_face_thank_thumb));
		addPattern(patternMap, "[谢谢]", R.drawable.default_face_thank_thumb);
		faces.add(new Face("[拥抱]", R.drawable.default_face_hug, R.drawable.default_face_hug_thumb));
		addPattern(patternMap, "[拥抱]", R.drawable.default_face_hug_thumb);
		faces.add(new Face("[祈祷]", R.drawable.default_face_pray, R.drawable.default_face_pray_thumb));
		addPattern(patternMap, "[祈祷]", R.drawable.default_face_pray_thumb);
		faces.add(new Face("[强壮]", R.drawable.default_face_strong, R.drawable.default_face_strong_thumb));
		addPattern(patternMap, "[强壮]", R.drawable.default_face_strong_thumb);
		faces.add(new Face("[金钱]", R.drawable.default_face_money, R.drawable.default_face_money_thumb));
		addPattern(patternMap, "[金钱]", R.drawable.default_face_money_thumb);
		faces.add(new Face("[爱心]", R.drawable.default_face_heart, R.drawable.default_face_heart_thumb));
		addPattern(patternMap, "[爱心]", R.drawable.default_face_heart_thumb);
		faces.add(new Face("[心碎]", R.drawable.default_face_heartbroken, R.drawable.default_face_heartbroken_thumb));
		addPattern(patternMap, "[心碎]", R.drawable.default_face_heartbroken_thumb);
		faces.add(new Face("[炸弹]", R.drawable.default_face_bomb, R.drawable.default_face_bomb_thumb));
		addPattern(patternMap, "[炸弹]", R.drawable.default_face_bomb_thumb);

		faces.add(new Face("[篮球]", R.drawable.default_face_basketball, R.drawable.default_face_basketball_thumb));
		addPattern(patternMap, "[篮球]", R.drawable.default_face_basketball_thumb);
		faces.add(new Face("[啤酒]", R.drawable.default_face_beer, R.drawable.default_face_beer_thumb));
		addPattern(patternMap, "[啤酒]", R.drawable.default_face_beer_thumb);
		faces.add(new Face("[米饭]", R.drawable.default_face_rice, R.drawable.default_face_rice_thumb));
		addPattern(patternMap, "[米饭]", R.drawable.default_face_rice_thumb);
		faces.add(new Face("[水果]", R.drawable.default_face_fruit, R.drawable.default_face_fruit_thumb));
		addPattern(patternMap, "[水果]", R.drawable.default_face_fruit_thumb);
		faces.add(new Face("[蛋糕]", R.drawable.default_face_cookie, R.drawable.default_face_cookie_thumb));
		addPattern(patternMap, "[蛋糕]", R.drawable.default_face_cookie_thumb);
		faces.add(new Face("[礼物]", R.drawable.default_face_gift, R.drawable.default_face_gift_thumb));
		addPattern(patternMap, "[礼物]", R.drawable.default_face_gift_thumb);
		faces.add(new Face("emoji_delete", R.drawable.face_del, R.drawable.face_del_thumb));
		addPattern(patternMap, "emoji_delete", R.drawable.face_del_thumb);

		faces.add(new Face("[鲜花]", R.drawable.default_face_flower, R.drawable.default_face_flower_thumb));
		addPattern(patternMap, "[鲜花]", R.drawable.default_face_flower_thumb);
		faces.add(new Face("[凋谢]", R.drawable.default_face_fade, R.drawable.default_face_fade_thumb));
		addPattern(patternMap, "[凋谢]", R.drawable.default_face_fade_thumb);
		faces.add(new Face("[太阳]", R.drawable.default_face_sunlight, R.drawable.default_face_sunlight_thumb));
		addPattern(patternMap, "[太阳]", R.drawable.default_face_sunlight_thumb);
		faces.add(new Face("[月亮]", R.drawable.default_face_moon, R.drawable.default_face_moon_thumb));
		addPattern(patternMap, "[月亮]", R.drawable.default_face_moon_thumb);
		faces.add(new Face("[闪电]", R.drawable.default_face_lightning, R.drawable.default_face_lightning_thumb));
		addPattern(patternMap, "[闪电]", R.drawable.default_face_lightning_thumb);
		faces.add(new Face("[菜刀]", R.drawable.default_face_kitchenknife, R.drawable.default_face_kitchenknife_thumb));
		addPattern(patternMap, "[菜刀]", R.drawable.default_face_kitchenknife_thumb);
		faces.add(new Face("[刀]", R.drawable.default_face_knife, R.drawable.default_face_knife_thumb));
		addPattern(patternMap, "[刀]", R.drawable.default_face_knife_thumb);
		faces.add(new Face("[便便]", R.drawable.default_face_shit, R.drawable.default_face_shit_thumb));
		addPattern(patternMap, "[便便]", R.drawable.default_face_shit_thumb);
		faces.add(new Face("[咖啡]", R.drawable.default_face_coffee, R.drawable.default_face_coffee_thumb));
		addPattern(patternMap, "[咖啡]", R.drawable.default_face_coffee_thumb);
		faces.add(new Face("[骷髅]", R.drawable.default_face_humanskeleton, R.drawable.default_face_humanskeleton_thumb));
		addPattern(patternMap, "[骷髅]", R.drawable.default_face_humanskeleton_thumb);

		// These three fillers go only into faces and never into patternMap, and both of their ids
		// are zero. They fill positions 95 to 97 so the last delete entry lands at 98.
		// replaceFaces still matches "[空]" but skips it because of the zero id.
		faces.add(new Face("[空]", 0, 0));
		faces.add(new Face("[空]", 0, 0));
		faces.add(new Face("[空]", 0, 0));

		faces.add(new Face("emoji_delete", R.drawable.face_del, R.drawable.face_del_thumb));
		addPattern(patternMap, "emoji_delete", R.drawable.face_del_thumb);

		// The pattern must be built after the last faces.add, or the names added later would never
		// be matched.
		pattern = buildPattern();
	}

	/**
	 * Quoting makes the brackets literal. Unquoted, "[微笑]" would be a character class matching a
	 * single 微 or 笑 anywhere in the text. Each call compiles a fresh Pattern key.
	 */
	private static void addPattern(Map<Pattern, Integer> map, String emoji, int resource) {
		map.put(Pattern.compile(Pattern.quote(emoji)), resource);
	}

	// Builds one alternation "(name1|name2|...)" over all face names.
	private Pattern buildPattern() {
		// The capacity is only a starting size. Each quoted name adds \Q and \E plus its own
		// length, so the builder grows as needed.
		StringBuilder patternString = new StringBuilder(this.faces.size() * 3);
		patternString.append('(');

		// Each name is wrapped by Pattern.quote and followed by a separator. Duplicate names just
		// repeat an alternative, and findFace resolves them to the first entry anyway.
		for (Face f : this.faces) {
			patternString.append(Pattern.quote(f.getName()));
			patternString.append('|');
		}

		// This swaps the trailing '|' for ')'. For example, "(\Q[微笑]\E|\Q[撇嘴]\E|" becomes
		// "(\Q[微笑]\E|\Q[撇嘴]\E)". It relies on the list holding at least one name, which the
		// constructor always provides.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * A linear scan that returns the first face whose name equals res exactly, or null if none
	 * does. For duplicated names the earlier entry wins.
	 */
	private Face findFace(String res) {
		for (Face f : this.faces)
			if (f.getName().equals(res))
				return f;
		return null;
	}

	public CharSequence replaceFaces(Context context, CharSequence text) {
		if (text != null) {
			// The builder copies the characters of text, and no characters are inserted or removed
			// afterwards. Offsets the matcher finds in text therefore stay valid in the builder.
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			if (this.pattern != null) {
				Matcher matcher = this.pattern.matcher(text);
				// Matches do not overlap, and each find resumes after the previous match. Every
				// bracketed name ends in ']', so a short name such as "[色]" can never match inside
				// a longer one such as "[色色]".
				while (matcher.find()) {
					// Every match is the quoted text of some name in faces, so this lookup finds
					// an entry for any match the pattern produces.
					Face face = findFace(matcher.group());
					// Placeholder entries have no drawable
					if (face.getResId() == 0) {
						continue;
					}
					// The drawable is loaded again for every match, so ten identical faces create
					// ten Drawable objects, each sized on its own.
					Drawable d = context.getResources().getDrawable(face.getResId());
					// Width and height both come from the face_size dimension, so every face is
					// drawn as a square in pixels, whatever the drawable's own shape.
					d.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.face_size), context.getResources().getDimensionPixelSize(R.dimen.face_size));
					// The span covers the whole name, for example 4 characters for "[微笑]", so the
					// name's text is replaced on screen by the image. Exclusive on both ends means
					// text typed right before or after the image does not join the span.
					builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The returned value is a new SpannableStringBuilder, even when nothing matched,
				// and any spans already on the input text carry over.
				return builder;
			} else {
				return text;
			}
		}
		// A null input is returned as null without touching the pattern.
		return text;
	}

	/**
	 * With the entries added in the constructor, this returns 98.
	 */
	public int getFaceCount() {
		return faces.size();
	}

	/**
	 * subList returns a view backed by faces rather than a copy. It throws
	 * IndexOutOfBoundsException when start is below 0, end is past the size, or start is greater
	 * than end. For example, getFaces(84, 98) returns the final 14 entries.
	 */
	public List<Face> getFaces(int start, int end) {
		return this.faces.subList(start, end);
	}

}
