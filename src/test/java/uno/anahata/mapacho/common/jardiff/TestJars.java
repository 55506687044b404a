package uno.anahata.mapacho.common.jardiff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;

import jnlp.sample.jardiff.JarDiffPatcher;

/**
 * Writes, reads and patches the small jars of the tests.
 */
public final class TestJars {

    private TestJars() {
    }

    /**
     * Writes a jar of STORED entries, which the Pack200 packer can read.
     */
    public static File write(File jar, String... namesAndTexts) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                JarDiff.putStored(out, namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    public static Map<String, String> read(File jar) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        JarDiff.readEntries(jar).forEach((name, bytes) -> entries.put(name, new String(bytes, StandardCharsets.UTF_8)));
        return entries;
    }

    /**
     * Applies a JarDiff to a jar as a Web Start client does.
     */
    public static Map<String, String> patch(File oldJar, File diff) throws IOException {
        File patched = new File(diff.getPath() + ".patched.jar");
        try (OutputStream out = new FileOutputStream(patched)) {
            new JarDiffPatcher().applyPatch(null, oldJar.getPath(), diff.getPath(), out);
        }
        return read(patched);
    }
}
