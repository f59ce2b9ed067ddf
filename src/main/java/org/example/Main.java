/*
 * Generates two CSV files of fake data, suppliers.csv and products.csv, in a directory taken from
 * the first argument or else the working directory. For each entity, handleInput shows a
 * ten-second countdown and returns either a typed count or the default. generateData then passes
 * that count and a file path to a DataGenerator method reference, which writes rows with Faker and
 * Commons CSV. Suppliers must be handled first, because the product generator reads the static
 * suppliersQuantity to pick supplier ids.
 */
package org.example;

import com.github.javafaker.Faker;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class Main {

    private static final Logger logger = Logger.getLogger(Main.class.getName());
    private static final Faker faker = new Faker();
    /**
     * Read by generateProducts as the upper bound for supId, so it must hold the final supplier
     * count before products are generated.
     */
    private static int suppliersQuantity = 1000;
    private static int productsQuantity = 100_000;
    // A read still waiting on System.in after a prompt timed out; the next prompt takes it over.
    private static Future<String> pendingInput;

    /**
     * ANSI escape codes; each coloured string ends with RESET so later output returns to the
     * terminal's default style.
     */
    private static final String RESET = "\u001B[0m";
    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String BLUE = "\u001B[34m";
    private static final String BOLD = "\u001b[1m";
    private static final int TIMEOUT_SECONDS = 10;
    private static final String CREATED_MESSAGE = "File %s with %d records generated successfully%n";

    /**
     * Placeholders fill in order: colour, default count, reset, colour, entity name, reset.
     */
    private static final String QUESTION_TEMPLATE = "By default will be generated %s%d%s of records with %s%s%s";

    public static void main(String[] args) {
        System.out.println(generateBorder("DATA GENERATOR"));

        String outputDir = System.getProperty("user.dir");


        if (args.length > 0) {
            outputDir = args[0];
            // An unwritable directory falls back to the working directory instead of stopping the
            // run.
            if (!Files.isWritable(Path.of(outputDir))) {
                System.out.println(RED + "Insufficient permissions to write to the specified directory.\n" +
                        "Files will be created if the directory does where this program is run." + RESET);
                outputDir = System.getProperty("user.dir");
            }
        }

        // A single reader is shared by the main thread and by background reads, so both prompts
        // draw from the same System.in buffer.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            suppliersQuantity = handleInput("SUPPLIERS", suppliersQuantity, reader);
            generateData("suppliers", suppliersQuantity, Path.of(outputDir, "suppliers.csv").toString(), Main::generateSuppliers);

            productsQuantity = handleInput("PRODUCTS", productsQuantity, reader);
            generateData("products", productsQuantity, Path.of(outputDir, "products.csv").toString(), Main::generateProducts);
            System.out.println(generateBorder("END"));

            System.out.println("SUPPLIERS_QUANTITY=" + suppliersQuantity);
            System.out.println("PRODUCTS_QUANTITY=" + productsQuantity);
            // The executor's default thread is non-daemon, so a read still blocked on System.in
            // would keep the JVM alive; exit ends the process anyway.
            System.exit(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the typed number if ENTER is pressed within the countdown, otherwise
     * defaultQuantity; non-numeric input or an interrupt also yields the default.
     */
    private static int handleInput(String entity, int defaultQuantity, BufferedReader reader) throws IOException {
        String question = String.format(QUESTION_TEMPLATE, RED, defaultQuantity, RESET, RED, entity, RESET);
        System.out.println(question);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Waits for ENTER in the background while the countdown runs
        Future<String> futureInput = pendingInput != null ? pendingInput : executor.submit(reader::readLine);
        // Cleared at once, so a read that is taken over is never reused by a later call.
        pendingInput = null;

        try {
            // Counts from 10 down to 0, which is eleven one-second ticks; the \r in the format
            // redraws the same console line.
            for (int i = TIMEOUT_SECONDS; i >= 0; i--) {
                System.out.printf("After %s%d%s seconds program will be executed with default values. Press %s%sENTER%s%s to set up\r",
                        RED, i, RESET, BOLD, GREEN, RESET, RESET);
                System.out.flush();
                TimeUnit.SECONDS.sleep(1);

                // A finished future means the ENTER line was read and its text is discarded; the
                // number itself is read from the next line on this thread.
                if (futureInput.isDone()) {
                    System.out.println(YELLOW + "Insert value from 1 to 2_000_000: " + RESET);
                    String result = reader.readLine();
                    try {
                        // For example, "500" returns 500 and bypasses the default; the finally
                        // block still shuts the executor down.
                        return Integer.parseInt(result);
                    } catch (NumberFormatException e) {
                        System.out.println(RED + "Invalid input. Continue with default values." + RESET);
                        // The future is already done here, so it is not kept as pending and the
                        // default is returned below.
                        break;
                    }
                }
            }

            if (!futureInput.isDone()) {
                System.out.println("\nTimeout reached. Using default value.");
                // The read stays blocked in the old executor's thread; storing it stops the next
                // prompt from starting a second competing read.
                pendingInput = futureInput;
            }
        } catch (InterruptedException e) {
            logger.warning(e.getMessage());
        } finally {
            // Runs on every exit path, including the early return; the executor ends once a read
            // it still runs returns.
            executor.shutdown();
        }
        return defaultQuantity;
    }

    private static void generateData(String entityName, int quantity, String filePath, DataGenerator generator) {
        System.out.printf("Generating %d records for %s...%n", quantity, entityName);
        // Each generator handles its own IOException, so a failed file never stops the next
        // entity.
        generator.generate(quantity, filePath);
    }

    /**
     * Matches the (count, file) signature of generateSuppliers and generateProducts, so main can
     * pass them as method references.
     */
    @FunctionalInterface
    private interface DataGenerator {
        void generate(int count, String file);
    }

    private static void generateSuppliers(int count, String file) {
        String csvHeader = "name, street_address, city, country";

        // FileWriter replaces any existing file, and CSVPrinter writes the header row before the
        // first record; resources close in reverse order, printer first.
        try (FileWriter writer = new FileWriter(file);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT
                     .builder()
                     .setHeader(csvHeader.split(", "))
                     .get())) {

            for (int i = 0; i < count; i++) {
                printer.printRecord(
                        faker.company().name(),
                        faker.address().streetAddress(),
                        faker.address().city(),
                        faker.address().country()
                );
            }
            System.out.printf(GREEN + CREATED_MESSAGE + RESET, file, count);

        } catch (IOException e) {
            // On a write failure only a warning is logged and the success message is skipped.
            logger.warning(e.getMessage());
        }
    }

    private static void generateProducts(int count, String file) {
        String csvHeader = "nameEN, nameFR, nameDE, nameCN, nameRO, priceUSD, priceEUR, priceCNY, priceRON, supId";

        try (FileWriter writer = new FileWriter(file);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT
                     .builder()
                     .setHeader(csvHeader.split(", "))
                     .get())) {

            for (int i = 0; i < count; i++) {
                printer.printRecord(
                        faker.commerce().productName(), // NAME_EN
                        faker.commerce().productName(), // NAME_FR
                        faker.commerce().productName(), // NAME_DE
                        faker.commerce().productName(), // NAME_CN
                        faker.commerce().productName(), // NAME_RO
                        faker.number().randomDouble(2, 10, 1000), // PRICE_USD
                        faker.number().randomDouble(2, 10, 1000), // PRICE_EUR
                        faker.number().randomDouble(2, 10, 1000), // PRICE_CNY
                        faker.number().randomDouble(2, 10, 1000), // PRICE_RON
                        faker.number().numberBetween(1, suppliersQuantity + 1) // SUP_ID
                );
            }

            System.out.printf(GREEN + CREATED_MESSAGE + RESET, file, count);
        } catch (IOException e) {
            logger.warning(e.getMessage());
        }
    }

    private static String generateBorder(String title) {
        StringBuilder builder = new StringBuilder(BLUE);
        // For "DATA GENERATOR" (14 chars), count is 121 and each side gets 60 arrows, giving 134
        // chars because odd counts lose one; titles over 135 chars make count negative and repeat
        // throws.
        int count = 135 - title.length();
        builder.append("\n".repeat(2));
        builder.append("<".repeat(count / 2)).append(title).append(">".repeat(count / 2));
        builder.append(RESET);
        builder.append("\n".repeat(2));
        return builder.toString();
    }
}
