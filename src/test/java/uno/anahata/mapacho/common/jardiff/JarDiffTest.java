/*
 * Builds two jars that cover kept, changed, removed, added and renamed entries, then creates a
 * minimal patch. It checks that the sample patcher turns the old jar into the new one, and that
 * only new and changed entries travel in the patch.
 */
package uno.anahata.mapacho.common.jardiff;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarDiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchTurnsOldJarIntoNewJarAndIndexListsRemoveAndMove() throws Exception {
        File oldJar = TestJars.write(tmp.newFile("old.jar"), "same.txt", "same", "changed.txt", "old",
                "removed.txt", "gone", "old name.txt", "renamed");
        File newJar = TestJars.write(tmp.newFile("new.jar"), "same.txt", "same", "changed.txt", "new",
                "added.txt", "added", "new name.txt", "renamed");
        File diff = tmp.newFile("diff.jardiff");
        try (OutputStream out = new FileOutputStream(diff)) {
            JarDiff.createPatch(oldJar, newJar, out, true);
        }

        assertEquals(TestJars.read(newJar), TestJars.patch(oldJar, diff));
        Map<String, String> diffEntries = TestJars.read(diff);
        // removed.txt has no match in the new jar, so it is removed; old name.txt holds the same
        // bytes as new name.txt, so it is moved, with spaces escaped.
        assertEquals("version 1.0\nremove removed.txt\nmove old\\ name.txt new\\ name.txt\n", diffEntries.get("META-INF/INDEX.JD"));
        // TestJars.read keeps names in a TreeMap, so this order is alphabetical.
        assertEquals("[META-INF/INDEX.JD, added.txt, changed.txt]", diffEntries.keySet().toString());
    }
}
