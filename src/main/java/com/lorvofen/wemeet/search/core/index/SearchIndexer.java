/*
 * Builds and queries the meet_search full-text index. Indexing runs from indexDocs to indexDoc to
 * splitDoc, which turns one document into single-character docs plus the whole text.
 * indexDocsLocked then writes these through insertDocIfAbsent inside a transaction, skipping rows
 * that are already present. Searches match a term against both the original and the pinyin content
 * and collapse hits per document and type. Each doc id is then resolved to a friend or group
 * entity through the application's core client. The offset methods return the highest numeric doc
 * id stored for friends or for groups.
 */
package com.lorvofen.wemeet.search.core.index;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PinyinUtils;
import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.DbHandle;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.search.core.entity.Doc;
import com.lorvofen.wemeet.search.core.entity.SearchResult;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 索引器
 */
public class SearchIndexer {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorvofen.wemeet.search.core.result");

    /**
     * Every method opens its own handle from this shared database instead of keeping one.
     */
    private SearchDatabase db;
    private Context context;
    private WeMeetApplication app;

    public SearchIndexer(SearchDatabase db) {
        this.db = db;
        this.context = db.getContext();
        // Throws ClassCastException unless the application context is a WeMeetApplication. app is
        // later used to turn search hits into entities.
        this.app = (WeMeetApplication) context.getApplicationContext();
    }

    /**
     * 创建一个索引
     *
     * @param userId
     * @param td
     */
    private void insertDocIfAbsent(long userId, DbHandle dbHandle, Doc td) {
        // The row values are built before the existence check. s_doc_len is the content length in
        // UTF-16 chars, and s_addtime stores the current epoch milliseconds. Content must be
        // non-null here.
        ContentValues values = new ContentValues();
        values.put("s_my_uid", userId);
        values.put("s_content", td.getContent());
        values.put("s_doc_len", td.getContent().length());
        values.put("s_content_en", td.getEnContent());
        values.put("s_addtime", System.currentTimeMillis());
        values.put("s_doc_id", td.getDocId());
        values.put("s_type", td.getType());
        values.put("s_channel", td.getChannel());

        // A row counts as already present when doc id, content, type, channel and owner uid all
        // match. s_content_en is not compared, so a doc that differs only in its pinyin is not
        // inserted again.
        Cursor cursor = dbHandle.getDb().query(
                "meet_search",
                new String[]{"s_doc_id"},
                "s_doc_id = ? AND  s_content = ? AND s_type = ? AND s_channel = ? AND s_my_uid = ?", new String[]{
                        String.valueOf(td.getDocId()),
                        td.getContent(),
                        String.valueOf(td.getType()),
                        String.valueOf(td.getChannel()),
                        String.valueOf(userId)
                }, null, null, null);
        if (!cursor.moveToNext()) {
            dbHandle.getDb().insert("meet_search", null, values);
        }
        cursor.close();
    }


    /**
     * 处理doc
     * 按字符拆分生成对应的doc
     *
     * @return
     */
    private List<Doc> splitDoc(Doc td) {
        List<Doc> res = new ArrayList<Doc>();

        //  按字符边界拆分
        List<String> cutWordList = this.segmentText(td.getContent());

        // A null segment list means the content was null or empty. The method then returns an
        // empty list, so nothing is indexed.
        if (cutWordList != null) {
            // Gathers the kept characters in order, but only when the text has at most 10
            // segments.
            StringBuilder wordBuilder = new StringBuilder(cutWordList.size());
            for (String string : cutWordList) {
                // A segment is kept only when it is not blank and is made solely of ASCII letters,
                // digits, '_', '-', '+', '!', '@', space, or CJK ideographs U+4E00–U+9FA5. Other
                // punctuation and symbols are dropped.
                if (null != string && !string.trim().equals("") && string.matches("^[a-z0-9A-Z\u4e00-\u9fa5_\\-\\+\\!\\@ ]+$")) {
                    Doc doc = new Doc();
                    doc.setDocId(td.getDocId());
                    doc.setType(td.getType());
                    doc.setContent(string);
                    doc.setChannel(td.getChannel());
                    doc.setEnContent(PinyinUtils.toPinyin(string));
                    res.add(doc);
                    if (cutWordList.size() <= 10) {
                        wordBuilder.append(string);
                    }
                }
            }

            // The original doc is indexed as well, with its pinyin filled in here.
            td.setEnContent(PinyinUtils.toPinyin(td.getContent()));
            //优先为完整句子匹配
            res.add(td);

            //当前分割词条不超过10， 且与之前的原句不同时，新增一个词条doc
            if (cutWordList.size() <= 10 && !(td.getContent().equals(wordBuilder.toString()))) {
                // For example, "a,b" splits into "a", ",", "b", and the comma is dropped, so
                // wordBuilder holds "ab". That differs from the original, so it becomes an extra
                // doc. For "ab" the joined text equals the original, so no extra doc is added.
                Doc doc = new Doc();
                doc.setDocId(td.getDocId());
                doc.setType(td.getType());
                doc.setChannel(td.getChannel());
                doc.setContent(wordBuilder.toString());
                doc.setEnContent(PinyinUtils.toPinyin(wordBuilder.toString()));
                res.add(doc);
            }
            // Reversing puts the docs added last first, so the joined doc and the full sentence
            // are inserted before the single characters. "a,b" ends as ["ab", "a,b", "b", "a"].
            Collections.reverse(res);
        }
        return res;
    }

    /**
     * 使用 BreakIterator 按字符边界拆分文本
     * 中文英文混合 可以支持
     *
     * @param text
     * @return
     */
    private List<String> segmentText(String text) {
        List<String> wordList = null;
        if (text != null && !text.equals("")) {
            wordList = new ArrayList<String>();
            // A character instance splits on user-perceived character boundaries, so "你好a" yields
            // "你", "好", "a". A surrogate pair or a combining sequence stays in one segment.
            BreakIterator it = BreakIterator.getCharacterInstance(Locale.CHINA);
            it.setText(text);
            int start = it.first();
            // Each pair of neighbouring boundaries [start, end) becomes one segment, and DONE ends
            // the walk after the last boundary.
            for (int end = it.next();
                 end != BreakIterator.DONE;
                 start = end, end = it.next()) {
                String word = text.substring(start, end);
                wordList.add(word);
            }
        } else {
            wordList = null;
        }
        return wordList;
    }

    /**
     * Returns the largest numeric doc id among type 4097 rows owned by uid, or 0 when there are
     * none. uid is a long, so concatenating it puts a plain number into the SQL.
     */
    public long getOffsetDocId(long uid) {
        DbHandle dbHandle = db.openReadable();
        long offset = 0;
        // The column is declared TEXT, so ids are cast to integers for ordering; as strings "9" would
        // rank above "10".
        String sql = "SELECT s_doc_id FROM meet_search WHERE s_type = 4097 AND s_my_uid = " + uid + " ORDER BY CAST(s_doc_id AS INTEGER) DESC LIMIT 1";
        Cursor cursor = dbHandle.getDb().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            offset = cursor.getLong(cursor.getColumnIndex("s_doc_id"));
        }
        Logger.logInfo( "---> get offset doc id :" + offset);
        return offset;
    }

    /**
     * Works like getOffsetDocId but for rows of type 8195 or 8196. The whole result is sorted, but
     * only its first row, the largest id, is read.
     */
    public long getGroupOffsetDocId(long uid) {
        DbHandle dbHandle = db.openReadable();
        long offset = 0;
        String sql = "SELECT s_doc_id FROM meet_search WHERE s_type " +
                "IN(8196, 8195) " +
                "  AND s_my_uid = " + uid + " ORDER BY CAST(s_doc_id AS INTEGER) DESC";
        Cursor cursor = dbHandle.getDb().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            offset = cursor.getLong(cursor.getColumnIndex("s_doc_id"));
        }
        Logger.logInfo( "---> get group offset doc id :" + offset);
        return offset;
    }

    /**
     * Runs one full-text query for owner uId and turns each hit into a SearchResult that holds the
     * resolved entity. Any exception is printed and the results gathered so far are returned. An
     * empty list can therefore mean either no match or a failure.
     */
    public List<SearchResult> searchAll(long uId, String query) {

        List<SearchResult> results = new ArrayList<SearchResult>();
        try {
            DbHandle dbHandle = db.openReadable();
            SearchResult result = null;
            AbstractEntity entity = null;
            // Matches whole tokens and prefixes in both the original and pinyin columns; spaces
            // and FTS syntax characters in the query text become '_', which the tokenizer treats
            // as a separator, so they cannot change the match.
            String term = query.trim().replaceAll("[\\s\"*():^-]", "_");
            // For example, the query " li " gives the term "li" and the match "s_content:li OR
            // s_content:li* OR s_content_en:li OR s_content_en:li*", which is bound as the MATCH
            // argument.
            String match = "s_content:" + term + " OR s_content:" + term + "* OR " +
                    "s_content_en:" + term + " OR s_content_en:" + term + "*";
            // GROUP BY collapses the several split rows of one document into a single hit, so
            // s_content and s_content_en come from one of that document's matching rows. Hits are
            // ordered by type, then by longer content first.
            String sql = "SELECT s_doc_id, s_type, s_channel," +
                    "s_content,s_content_en FROM meet_search WHERE " +
                    " s_my_uid = " + uId +
                    " AND meet_search MATCH ? " +
                    "GROUP BY s_doc_id , s_type ORDER BY s_type ASC, s_doc_len DESC";
            Logger.logInfo("--> execute query sql:" + sql);
            Cursor cursor = dbHandle.getDb().rawQuery(sql, new String[]{match});
            while (cursor.moveToNext()) {
                entity = null;
                int type = cursor.getInt(cursor.getColumnIndex("s_type"));
                int channel = cursor.getInt(cursor.getColumnIndex("s_channel"));

                long docId = cursor.getLong(cursor.getColumnIndex("s_doc_id"));
                String doc = cursor.getString(cursor.getColumnIndex("s_content"));
                String docEn = cursor.getString(cursor.getColumnIndex("s_content_en"));

                Logger.logInfo( "--> search match doc:" + doc + ", en doc:" + docEn + ", doc id:" + docId + ", " +
                        "channel:" + channel);

                // Type 4097 ids are looked up as friends of the logged-in user, not of the uId
                // argument, and types 8195/8196 are looked up as groups by local id. Other types,
                // and ids with no entity, produce no result.
                switch (type) {
                    case 4097:
                        entity = app.getCoreClient().getRosterStore().findFriend(app.getLoginUser().getUid(), docId);
                        break;
                    case 8195:
                    case 8196:
                        entity = app.getCoreClient().getGroupDao().getGroupByLocalId(docId);
                        break;
                }
                if (entity != null) {
                    result = new SearchResult();
                    result.setResult(entity);
                    result.setResultType(type);
                    result.setMatchDoc(doc);
                    result.setMatchEnDoc(docEn);
                    result.setResultChannel(channel);
                    result.setResultLocalId(docId);
                    results.add(result);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Runs the same query as searchAll, limited in SQL to type 4097, so it returns only friend
     * hits. Failures are printed, and the results collected up to that point are returned.
     */
    public List<SearchResult> searchUsers(long uId, String query) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        try {
            DbHandle dbHandle = db.openReadable();
            SearchResult result = null;
            User user = null;
            String term = query.trim().replaceAll("[\\s\"*():^-]", "_");
            String match = "s_content:" + term + " OR s_content:" + term + "* OR " +
                    "s_content_en:" + term + " OR s_content_en:" + term + "*";
            String sql = "SELECT s_doc_id, s_type, s_channel," +
                    "s_content,s_content_en FROM meet_search WHERE " +
                    " s_my_uid = " + uId + " AND s_type = 4097" +
                    " AND meet_search MATCH ? " +
                    "GROUP BY s_doc_id , s_type ORDER BY s_type ASC, s_doc_len DESC";
            Logger.logInfo("--> execute query sql:" + sql);
            Cursor cursor = dbHandle.getDb().rawQuery(sql, new String[]{match});
            while (cursor.moveToNext()) {
                user = null;
                int type = cursor.getInt(cursor.getColumnIndex("s_type"));
                int channel = cursor.getInt(cursor.getColumnIndex("s_channel"));

                long docId = cursor.getLong(cursor.getColumnIndex("s_doc_id"));
                String doc = cursor.getString(cursor.getColumnIndex("s_content"));
                String docEn = cursor.getString(cursor.getColumnIndex("s_content_en"));

                Logger.logInfo( "--> search match doc:" + doc + ", en doc:" + docEn + ", doc id:" + docId + ", " +
                        "channel:" + channel);

                switch (type) {
                    case 4097:
                        user = app.getCoreClient().getRosterStore().findFriend(app.getLoginUser().getUid(), docId);
                        break;
                }
                if (user != null) {
                    result = new SearchResult();
                    result.setResult(user);
                    result.setResultType(type);
                    result.setMatchDoc(doc);
                    result.setMatchEnDoc(docEn);
                    result.setResultChannel(channel);
                    result.setResultLocalId(docId);
                    results.add(result);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }


    /**
     * 批量操作索引
     *
     * @param uid
     * @param docList
     */
    public void indexDocs(long uid, List<Doc> docList) {
        // Does nothing when the database opens read-only.
        DbHandle dbHandle = db.openWritable();
        if(!dbHandle.getDb().isReadOnly()){
            try {
                // All documents share one outer transaction, and each indexDoc call opens a nested
                // one inside it. Under Android's nested-transaction rule, a nested transaction
                // that ends without being marked successful makes the whole batch roll back at the
                // final endTransaction.
                dbHandle.getDb().beginTransaction();
                for(Doc doc : docList){
                    this.indexDoc(uid, doc);
                }
                dbHandle.getDb().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Always ends the transaction, and commits only if setTransactionSuccessful was
                // reached.
                dbHandle.getDb().endTransaction();
            }
        }
    }

    /**
     * 索引单条
     *
     * @param uid
     * @param td
     */
    public void indexDoc(long uid, Doc td) {
        // For a single document, splitDoc runs outside any transaction and indexDocsLocked then
        // writes the pieces. Exceptions are printed and not rethrown, so callers never see a
        // failure.
        DbHandle dbHandle = db.openWritable();
        if(!dbHandle.getDb().isReadOnly()){
            try {
                List<Doc> res = splitDoc(td);
                this.indexDocsLocked(uid, res);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在单个事务中写入（期间关闭锁）
     * @param res
     */
    private void indexDocsLocked(long uid, List<Doc> res) {
        // Writes all the split docs in one transaction. An exception skips
        // setTransactionSuccessful, so none of them are committed.
        DbHandle dbHandle = db.openWritable();
        if(!dbHandle.getDb().isReadOnly()){
            try {
                // Locking is switched off before the transaction begins. It is switched back on in
                // finally before the transaction ends, so it is restored even when an insert
                // throws.
                dbHandle.getDb().setLockingEnabled(false);
                dbHandle.getDb().beginTransaction();
                for(Doc dic : res){
                    insertDocIfAbsent(uid, dbHandle, dic);
                }
                dbHandle.getDb().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                dbHandle.getDb().setLockingEnabled(true);
                dbHandle.getDb().endTransaction();

            }
        }
    }
}
