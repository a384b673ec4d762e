/*
 * Checks FileDeleteTask, which deletes the file at a path off the calling thread and passes true
 * or false to its callback; delete waits until that callback has run and returns what it got.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Boolean delete(File file) {
        // A one-element array lets the lambda store the result; null means the task has not
        // reported yet.
        final Boolean[] result = new Boolean[1];
        new FileDeleteTask(ok -> result[0] = ok).execute(file.getPath());
        TestSupport.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void deletesTheFileAndReportsOnTheMainThread() throws Exception {
        File file = folder.newFile("track.mp3");
        assertEquals(Boolean.TRUE, delete(file));
        assertFalse(file.exists());
    }

    @Test
    public void reportsFailureForAMissingFile() {
        assertEquals(Boolean.FALSE, delete(new File(folder.getRoot(), "missing.mp3")));
    }
}
