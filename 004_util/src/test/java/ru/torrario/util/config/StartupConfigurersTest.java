/*
 * Each test starts a Spring context from a classpath XML file, and system properties tell that
 * file where its folders are. The tests check an external properties copy that survives edits,
 * placeholders resolved only on request, a converter from properties to a reverse map, and a
 * processor that zips a folder and deletes it.
 */
package ru.torrario.util.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.testng.annotations.Test;

import ru.torrario.util.spring.beans.factory.RuntimePropertyPlaceholderConfigurer;
import ru.torrario.util.spring.core.convert.converter.PropertiesToReverseMapConverter;

public class StartupConfigurersTest {

    @Test
    public void externalFileConfigurerKeepsValuesEditedInItsDirectory() throws Exception {
        File directory = Files.createTempDirectory("config").toFile();
        // The context file reads this system property to find the directory for the external copy.
        System.setProperty("test.config.dir", directory.getPath());
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config/external-file-context.xml")) {
            assertEquals(context.getBean("message"), "hello, world");
        }
        File copy = new File(directory, "app.properties");
        assertTrue(copy.isFile());
        // ISO-8859-1 is the encoding that java.util.Properties uses for files, so rewriting one
        // line this way keeps the rest byte for byte.
        String edited = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1).replace("who=world", "who=everyone");
        Files.write(copy.toPath(), edited.getBytes(StandardCharsets.ISO_8859_1));
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config/external-file-context.xml")) {
            // The second start must read the edited copy rather than overwrite it with the
            // classpath defaults.
            assertEquals(context.getBean("message"), "hello, everyone");
        }
    }

    @Test
    public void runtimeConfigurerResolvesRuntimePlaceholdersOnRequest() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config/runtime-context.xml")) {
            // The $runtime{...} syntax is left untouched when the context starts and is resolved
            // only by an explicit resolveStringValue call.
            assertEquals(context.getBean("message"), "hello $runtime{who}");
            RuntimePropertyPlaceholderConfigurer configurer = context.getBean(RuntimePropertyPlaceholderConfigurer.class);
            assertEquals(configurer.resolveStringValue(context.getBean("message", String.class)), "hello world");
        }
    }

    @Test
    public void propertiesToReverseMap() {
        Properties roles = new Properties();
        // Values are split on commas and trimmed, and the repeated "ann" counts once.
        roles.setProperty("admin", "ann, bob,ann");
        roles.setProperty("user", "bob");
        roles.setProperty("empty", " ");
        Map<String, Set<String>> byUser = new PropertiesToReverseMapConverter().convert(roles);
        assertEquals(byUser.get("ann"), new LinkedHashSet<>(Arrays.asList("admin")));
        assertEquals(byUser.get("bob"), new LinkedHashSet<>(Arrays.asList("admin", "user")));
        // The blank "empty" value adds no key, so only ann and bob remain.
        assertEquals(byUser.size(), 2);
    }

    @Test
    public void backupProcessorZipsAndDeletesTheFolder() throws Exception {
        File target = Files.createTempDirectory("backups").toFile();
        File backup = new File(Files.createTempDirectory("work").toFile(), "logs");
        backup.mkdirs();
        Files.write(new File(backup, "app.log").toPath(), "line".getBytes(StandardCharsets.UTF_8));
        System.setProperty("test.backup.dir", backup.getPath());
        System.setProperty("test.backup.target", target.getPath());
        // After the context starts and closes, the folder must be gone and "logs.zip", named after
        // it, must hold app.log.
        new ClassPathXmlApplicationContext("config/backup-context.xml").close();
        assertFalse(backup.exists());
        try (ZipFile zip = new ZipFile(new File(target, "logs.zip"))) {
            assertTrue(zip.getEntry("app.log") != null);
        }
    }
}
