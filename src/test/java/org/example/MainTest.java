/*
 * Runs org.example.Main end to end in a child JVM, feeding it scripted standard input and checking
 * the CSV files it writes and the quantities it prints. Each test starts the program through start
 * or run, using the temporary folder as its working directory, and then reads the resulting files
 * back. Each script pairs an ENTER line with a number line for the supplier count, then for the
 * product count.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * JUnit supplies a fresh empty folder for each test, so file counts never mix between tests.
     */
    @TempDir
    Path dir;

    // Starts org.example.Main in a child JVM as a user would.
    private Process start(Path workDir, String outputDir) throws IOException {
        // Reusing the current JVM's java binary and classpath lets the child load the same
        // compiled classes, and merging stderr into stdout lets assertions see error messages too.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.example.Main", outputDir)
                .directory(workDir.toFile()).redirectErrorStream(true).start();
    }

    // A null input leaves standard input open.
    private String run(Path workDir, String input, String outputDir) throws IOException {
        Process process = start(workDir, outputDir);
        OutputStream stdin = process.getOutputStream();
        if (input != null) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
            stdin.close();
        }
        // readAllBytes returns only once the child closes its output, so this waits for the
        // program to finish, which with null input means waiting out its timeouts.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private List<CSVRecord> read(Path file) throws IOException {
        try (FileReader reader = new FileReader(file.toFile())) {
            // The first record is the header row, so data rows start at index 1.
            return CSVFormat.DEFAULT.parse(reader).getRecords();
        }
    }

    @Test
    void writesTheQuantitiesEnteredAfterEnter() throws IOException {
        // Three suppliers and four products are chosen, giving four and five records with the
        // headers.
        String output = run(dir, "\n3\n\n4\n", dir.toString());

        List<CSVRecord> suppliers = read(dir.resolve("suppliers.csv"));
        List<CSVRecord> products = read(dir.resolve("products.csv"));
        assertEquals(List.of("name", "street_address", "city", "country"), suppliers.get(0).toList());
        assertEquals(List.of("nameEN", "nameFR", "nameDE", "nameCN", "nameRO",
                "priceUSD", "priceEUR", "priceCNY", "priceRON", "supId"), products.get(0).toList());
        assertEquals(4, suppliers.size());
        assertEquals(5, products.size());
        suppliers.forEach(row -> assertEquals(4, row.size()));
        for (CSVRecord row : products.subList(1, products.size())) {
            assertEquals(10, row.size());
            // Column 9 must name one of the three written suppliers, numbered from 1.
            int supId = Integer.parseInt(row.get(9));
            assertTrue(supId >= 1 && supId <= 3, "supId " + supId);
        }
        assertTrue(output.contains("SUPPLIERS_QUANTITY=3\nPRODUCTS_QUANTITY=4"), output);
    }

    @Test
    void invalidOrEmptyInputKeepsTheDefaults() throws IOException {
        // "many" is not a number and the second answer is blank, so both counts keep their
        // defaults of 1000 and 100000, plus one header line per file.
        String output = run(dir, "\nmany\n\n\n", dir.toString());

        assertTrue(output.contains("Invalid input"), output);
        assertEquals(1001, Files.readAllLines(dir.resolve("suppliers.csv")).size());
        assertEquals(100_001, Files.readAllLines(dir.resolve("products.csv")).size());
        assertTrue(output.contains("SUPPLIERS_QUANTITY=1000\nPRODUCTS_QUANTITY=100000"), output);
    }

    @Test
    void missingFolderFallsBackToTheWorkingDirectory() throws IOException {
        // The folder does not exist, and the program then reports the permissions message and
        // writes into its working directory instead.
        String output = run(dir, "\n1\n\n2\n", dir.resolve("missing").toString());

        assertTrue(output.contains("Insufficient permissions to write to the specified directory."), output);
        // One supplier plus header gives 2 lines, and two products plus header gives 3.
        assertEquals(2, Files.readAllLines(dir.resolve("suppliers.csv")).size());
        assertEquals(3, Files.readAllLines(dir.resolve("products.csv")).size());
    }

    @Test
    void countdownRunsOutWithoutEnter() throws IOException {
        String output = run(dir, null, dir.toString());

        // With limit -1, trailing empty pieces are kept, so the piece count minus one equals the
        // number of occurrences: one timeout per prompt.
        assertEquals(2, output.split("Timeout reached", -1).length - 1, output);
        assertEquals(1001, Files.readAllLines(dir.resolve("suppliers.csv")).size());
        assertTrue(output.contains("SUPPLIERS_QUANTITY=1000\nPRODUCTS_QUANTITY=100000"), output);

        // ENTER at the second prompt, after the first one timed out, still counts.
        Path second = Files.createDirectory(dir.resolve("second"));
        Process process = start(second, second.toString());
        BufferedReader stdout = process.inputReader();
        // Lines are discarded until the first prompt has timed out.
        while (!stdout.readLine().contains("Timeout reached")) {
        }
        process.getOutputStream().write("\n2\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        output = stdout.lines().collect(Collectors.joining("\n"));
        assertEquals(3, Files.readAllLines(second.resolve("products.csv")).size());
        assertTrue(output.contains("SUPPLIERS_QUANTITY=1000\nPRODUCTS_QUANTITY=2"), output);
    }
}
