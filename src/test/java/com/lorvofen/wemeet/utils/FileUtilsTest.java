/*
 * Checks that FileUtils puts both sides of a conversation in one parent folder, and that
 * removeDataDir(100) deletes only the files touch made in that user's first-argument-2 folder.
 */
package com.lorvofen.wemeet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Chat media is kept per conversation: what a user sends and what the friend sends land in one
 * folder, and clearing a user's data removes only that user's conversations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

    @Test
    public void conversationFolderIsTheSameBothWays() {
        File sent = new File(FileUtils.newImagePath(2, 100, 200));
        File received = new File(FileUtils.getFilePath(2, 200, 100, "Tabc"));
        // With first argument 2, swapping the two ids (100,200 and 200,100) still gives the same
        // folder.
        assertEquals(sent.getParentFile(), received.getParentFile());
        File group = new File(FileUtils.getFilePath(1, 100, 900, "Tabc"));
        assertNotEquals(sent.getParentFile(), group.getParentFile());
        // With first argument 1, only the third id picks the folder: 100 and 300 with 900 share
        // one.
        assertEquals(new File(FileUtils.getFilePath(1, 300, 900, "x")).getParentFile(), group.getParentFile());
    }

    @Test
    public void clearingAUserKeepsOtherConversations() throws IOException {
        File mine = touch(FileUtils.getFilePath(2, 100, 200, "a.jpg"));
        File others = touch(FileUtils.getFilePath(2, 300, 400, "b.jpg"));
        File group = touch(FileUtils.getFilePath(1, 100, 900, "c.jpg"));

        // The folder built from 2, 100, 200 goes; the first-argument-1 folder holding id 100
        // stays.
        FileUtils.removeDataDir(100);

        assertFalse(mine.exists());
        assertTrue(others.exists());
        assertTrue(group.exists());
    }

    private static File touch(String path) throws IOException {
        File file = new File(path);
        // FileOutputStream creates no folders, so this passes only if the path's folder already
        // exists.
        new FileOutputStream(file).close();
        return file;
    }
}
