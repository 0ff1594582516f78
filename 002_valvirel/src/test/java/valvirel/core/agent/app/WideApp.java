package valvirel.core.agent.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** A program using the JDK widely; run as is and rewritten, it must give the same answer. */
public class WideApp {
    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        final List<Integer> values;

        Data(String name, List<Integer> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static String run() throws Exception {
        StringBuilder out = new StringBuilder();
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (String word : "b a c a b a".split(" ")) {
            counts.merge(word, 1, Integer::sum);
        }
        List<Integer> list = new ArrayList<Integer>(Arrays.asList(5, 3, 9, 1));
        Collections.sort(list);
        out.append(counts).append(';').append(list).append(';');
        Matcher matcher = Pattern.compile("(\\w+)@(\\w+)").matcher("x a@b c@d");
        while (matcher.find()) {
            out.append(matcher.group(2).toUpperCase());
        }
        Method trim = String.class.getMethod("trim");
        Method concat = String.class.getMethod("concat", String.class);
        out.append(';').append(trim.invoke("  r  ")).append(concat.invoke("a", "b")).append(';');
        out.append(IntStream.rangeClosed(1, 5).map(i -> i * i).filter(i -> i % 2 == 1).boxed()
                .map(String::valueOf).collect(Collectors.joining(","))).append(';');
        Class<?> data = Class.forName(WideApp.class.getName() + "$Data", true, WideApp.class.getClassLoader());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(new Data(data.getSimpleName(), list));
        }
        Data back = (Data) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        out.append(back.name).append(back.values).append(';');
        try {
            Integer.parseInt("x" + list.size());
        } catch (Throwable t) {
            out.append(t.getClass().getSimpleName());
        }
        return out + String.format("|%d|", out.length()) + new StringBuffer("ok").reverse();
    }
}
