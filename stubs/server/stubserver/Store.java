/*
 * Part of the stand-in for the app's web service (see StubServer): the in-memory store, seeded
 * from seed.txt (sections "[table]", a header line of columns, then rows; cells split by "|").
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    /** Session token to the profile row it was opened with (or the user row for profile-less logins). */
    final Map<String, Map<String, String>> sessions = new HashMap<>();
    Path uploads;
    private int next = 1000;

    static Store load(Path seed) throws IOException {
        Store s = new Store();
        s.uploads = Files.createTempDirectory("stubserver-uploads").toAbsolutePath().normalize();
        List<Map<String, String>> rows = null;
        String[] head = null;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            if (l.startsWith("[") && l.endsWith("]")) {
                rows = s.t(l.substring(1, l.length() - 1).trim());
                head = null;
            } else if (rows != null && head == null) {
                head = l.split("\\|", -1);
                for (int i = 0; i < head.length; i++) {
                    head[i] = Engine.norm(head[i].trim());
                }
            } else if (rows != null) {
                String[] cells = l.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < head.length; i++) {
                    row.put(head[i], i < cells.length ? cells[i].trim() : "");
                }
                rows.add(row);
                try {
                    s.next = Math.max(s.next, Integer.parseInt(row.getOrDefault("id", "0")) + 1);
                } catch (NumberFormatException ignored) {
                    // ids need not be numbers
                }
            }
        }
        return s;
    }

    List<Map<String, String>> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    synchronized String nextId() {
        return String.valueOf(next++);
    }

    Map<String, String> byId(String table, String id) {
        if (id == null || id.isEmpty() || !tables.containsKey(table)) {
            return null;
        }
        for (Map<String, String> r : tables.get(table)) {
            if (id.equals(r.get("id"))) {
                return r;
            }
        }
        return null;
    }

    Map<String, String> find(String table, String col, String val) {
        for (Map<String, String> r : t(table)) {
            if (val != null && val.equalsIgnoreCase(r.get(col))) {
                return r;
            }
        }
        return null;
    }
}
