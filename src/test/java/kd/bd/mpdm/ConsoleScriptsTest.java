package kd.bd.mpdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import kd.bos.host.Console;

/**
 * Each src/test/resources/scripts/<folder>/<job>.txt is a console transcript: "> " lines are the
 * commands, the lines after each are what it must print (all of them, in order; "#" lines are notes).
 */
class ConsoleScriptsTest {
    private static final Path SCRIPTS = Path.of("src/test/resources/scripts");

    @TestFactory
    Stream<DynamicTest> scripts() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SCRIPTS)) {
            files = walk.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        return files.stream().map(f -> DynamicTest.dynamicTest(SCRIPTS.relativize(f).toString(), () -> {
            List<String> expected = Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
            List<String> actual = Console.run(expected, f.getParent());
            assertEquals(String.join("\n", expected), String.join("\n", actual));
        }));
    }
}
