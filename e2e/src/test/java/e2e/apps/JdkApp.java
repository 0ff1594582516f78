package e2e.apps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A program that uses the JDK widely; under the agent it must print exactly what it prints without it.
 */
public final class JdkApp {

    public static void main(final String[] args) throws Exception {
        final List<String> words = new ArrayList<>(List.of("delta", "alpha", "charlie", "bravo"));
        final Map<Integer, List<String>> byLength = words.stream().sorted()
                .collect(Collectors.groupingBy(String::length, TreeMap::new, Collectors.toList()));
        final String joined = Pattern.compile("a").matcher(String.join("-", words)).replaceAll("A");
        final String reflected = (String) String.class.getMethod("toUpperCase").invoke("reflect");
        final Class<?> loaded = Class.forName("java.util.concurrent.ConcurrentHashMap", true, JdkApp.class.getClassLoader());

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new TreeMap<>(byLength));
        }
        final Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        final StringBuilder sb = new StringBuilder();
        sb.append(byLength).append('|').append(joined).append('|').append(reflected).append('|').append(loaded.getSimpleName());
        sb.append('|').append(copy.equals(byLength)).append('|').append(words.stream().mapToInt(String::length).sum());
        System.out.println("result " + sb);
    }
}
