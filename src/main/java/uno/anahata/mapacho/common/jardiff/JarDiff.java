package uno.anahata.mapacho.common.jardiff;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Creates JarDiffs as the JNLP specification defines them: a jar whose META-INF/INDEX.JD lists
 * the entries to remove and to move, followed by the entries that are new or changed. Entries are
 * STORED with size and CRC so that a Pack200 packer reading a JarInputStream gets their bytes.
 */
public final class JarDiff {

    private JarDiff() {
    }

    /**
     * Writes to out a JarDiff that turns oldJar into newJar. When minimal, an entry of the new jar
     * only that holds the bytes of an entry of the old jar only is moved rather than sent.
     */
    public static void createPatch(File oldJar, File newJar, OutputStream out, boolean minimal) throws IOException {
        Map<String, byte[]> oldEntries = readEntries(oldJar);
        Map<String, byte[]> newEntries = readEntries(newJar);
        Set<String> removed = new LinkedHashSet<>(oldEntries.keySet());
        removed.removeAll(newEntries.keySet());
        StringBuilder moves = new StringBuilder();
        Map<String, byte[]> sent = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : newEntries.entrySet()) {
            String name = entry.getKey();
            byte[] bytes = entry.getValue();
            String source = !minimal || oldEntries.containsKey(name) ? null
                    : removed.stream().filter(r -> Arrays.equals(oldEntries.get(r), bytes)).findFirst().orElse(null);
            if (source != null) {
                removed.remove(source);
                moves.append("move ").append(escape(source)).append(' ').append(escape(name)).append('\n');
            } else if (!Arrays.equals(oldEntries.get(name), bytes)) {
                sent.put(name, bytes);
            }
        }
        StringBuilder index = new StringBuilder("version 1.0\n");
        for (String name : removed) {
            index.append("remove ").append(escape(name)).append('\n');
        }
        index.append(moves);

        JarOutputStream jar = new JarOutputStream(out);
        putStored(jar, "META-INF/INDEX.JD", index.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> entry : sent.entrySet()) {
            putStored(jar, entry.getKey(), entry.getValue());
        }
        jar.finish();
    }

    private static String escape(String name) {
        return name.replace(" ", "\\ ");
    }

    static Map<String, byte[]> readEntries(File jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), IOUtils.toByteArray(zip.getInputStream(entry)));
            }
        }
        return entries;
    }

    static void putStored(JarOutputStream jar, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        jar.putNextEntry(entry);
        jar.write(bytes);
        jar.closeEntry();
    }
}
