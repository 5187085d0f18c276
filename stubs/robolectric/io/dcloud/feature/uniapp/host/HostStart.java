// Part of the uni-app runtime stand-in: the start (README). It lays the files of the folder named
// by -Ddocs into the app's _doc area, then runs the calls file named by -Dcalls, a call a line as
// "<module>.<method> <JSON options or text>", and prints each callback, toast and log line. The
// app's files are kept in target/app-files.
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UniHost host = new UniHost(app);
        String docs = System.getProperty("docs", "");
        if (!docs.isEmpty()) {
            File doc = UniHost.docDir(app);
            doc.mkdirs();
            for (File file : new File(docs).listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(doc, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("_doc/" + file.getName());
            }
        }
        int toasts = 0;
        int logs = ShadowLog.getLogs().size();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            String options = space < 0 ? "" : line.substring(space + 1).trim();
            int dot = target.lastIndexOf('.');
            try {
                host.call(target.substring(0, dot), target.substring(dot + 1), options,
                        data -> System.out.println("callback: " + JSON.toJSONString(data)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("host: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                System.out.println("log " + "VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
        // Robolectric deletes the app's folders after the run; a device keeps them.
        Path data = app.getExternalFilesDir("").getParentFile().toPath();
        Path kept = Paths.get("target", "app-files");
        if (Files.exists(kept)) {
            try (Stream<Path> old = Files.walk(kept)) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = kept.resolve(data.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.out.println("the app's files are kept in " + kept.toAbsolutePath());
    }
}
