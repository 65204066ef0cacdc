/*
 * Runs UpdateWorker against local files reached through file: URIs and records what reaches its
 * hooks and result callback. check starts the worker and pumps the main looper until the hooks
 * report finish or message. Two JSON shapes must yield the same UpdateInfo. The flat shape uses
 * update, new_version, target_size, constraint and new_md5. The wrapped shape nests canUpdate,
 * version, isForce and md5 under data. Text that is not JSON still yields an UpdateInfo with no
 * update, while an unreadable source calls only onMessage and gives no result.
 */
package com.pelronor;

import static com.pelronor.PageTestSupport.waitOnMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateWorkerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The hook calls in order; fields live for one test, so they are cleared between checks.
     */
    private final List<String> steps = new ArrayList<>();
    private UpdateInfo info;

    private final UpdateBase hooks = new UpdateBase() {
        @Override
        protected void onBegin() {
            steps.add("begin");
        }

        @Override
        protected void onFinish() {
            steps.add("finish");
        }

        @Override
        protected void onMessage(String msg) {
            steps.add("message");
        }
    };

    private void check(File file) throws Exception {
        // The file URI serves as the update address; the callback stores the parsed result in
        // info.
        new UpdateWorker(hooks, file.toURI().toString(), result -> info = result).start();
        // Waits on either hook, because a failed read ends with onMessage and never reaches
        // onFinish.
        waitOnMainLooper(() -> steps.contains("finish") || steps.contains("message"));
    }

    private File text(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void parsesBothResponseShapes() throws Exception {
        check(text("{\"update\":true,\"new_version\":\"2.1.0\",\"client_file_url\":\"https://example.org/a.apk\","
                + "\"target_size\":1048576,\"update_title\":\"新版本\",\"update_message\":\"修复问题\",\"constraint\":true,\"new_md5\":\"abc\"}"));
        // Exactly begin then finish, with no message in between.
        assertEquals("[begin, finish]", steps.toString());
        assertTrue(info.isHasUpdate());
        assertEquals("2.1.0", info.getVersion());
        assertEquals(1048576, info.getTargetSize());
        assertTrue(info.isForce());
        assertEquals("abc", info.getMd5());

        steps.clear();
        check(text("{\"success\":true,\"data\":{\"canUpdate\":false,\"version\":\"1.0.1\",\"downloadUrl\":\"u\","
                + "\"update_title\":\"t\",\"message\":\"m\",\"isForce\":false,\"md5\":\"d\"}}"));
        assertFalse(info.isHasUpdate());
        assertEquals("1.0.1", info.getVersion());
        assertEquals("m", info.getMessage());
        // The wrapped shape carries no size, which reads as 0.
        assertEquals(0, info.getTargetSize());
    }

    @Test
    public void unparsableOrUnreachableText() throws Exception {
        check(text("<html>503</html>"));
        // An HTML body is not treated as a failure: a result still arrives, with no update and a
        // null version.
        assertFalse(info.isHasUpdate());
        assertNull(info.getVersion());

        steps.clear();
        // Reset so that assertNull below proves the callback never ran for the missing file.
        info = null;
        check(new File(folder.getRoot(), "missing.json"));
        assertEquals("[message]", steps.toString());
        assertNull(info);
    }
}
