package ru.torrario.util.test.modifier;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.csv.CsvDataSet;
import org.dbunit.dataset.csv.CsvDataSetWriter;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.excel.XlsDataSet;
import org.dbunit.dataset.excel.XlsDataSetTextFormatWriter;
import org.dbunit.dataset.xml.XmlDataSet;
import org.dbunit.dataset.xml.XmlDataSetClearWriter;
import org.testng.annotations.Test;

import ru.torrario.util.test.modifier.xls.AddMissingStagingXlsModifier;
import ru.torrario.util.test.modifier.xls.DataSetFormatConverter;
import ru.torrario.util.test.modifier.xls.DeleteStagingTableXlsModifier;
import ru.torrario.util.test.modifier.xls.ReplaceTextXlsModifier;
import ru.torrario.util.test.modifier.xls.SplitTablesXlsModifier;

/**
 * Runs each command-line program in its own JVM, as its README command does, on data sets made
 * here, and reads the result back.
 */
public class ProgramsTest {

    static DefaultTable table(String name, String[] columns, String[]... rows) throws Exception {
        DefaultTable table = new DefaultTable(name, Arrays.stream(columns).map(c -> new Column(c, DataType.VARCHAR)).toArray(Column[]::new));
        for (String[] row : rows) table.addRow(row);
        return table;
    }

    static String[] row(String... values) {
        return values;
    }

    static void xml(File file, ITable... tables) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            new XmlDataSetClearWriter(out, "UTF-8").write(new DefaultDataSet(tables));
        }
    }

    static void xls(File file, ITable... tables) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            new XlsDataSetTextFormatWriter().write(new DefaultDataSet(tables), out);
        }
    }

    static String run(Class<?> program, File workDirectory, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(workDirectory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + ":" + output;
    }

    private static File fixtures() throws Exception {
        File root = Files.createTempDirectory("datasets").toFile();
        xml(new File(root, "a/dbStart.xml"),
                table("MOCK_PARTY", new String[]{"ID_PARTY", "HID_PARTY", "VERSION", "NAME"}, row("10", "7", "1", "old name"), row("11", "11", "0", "other")),
                table("OLD", new String[]{"X"}, row("keep\u0001me")),
                table("GONE", new String[]{"X"}, row("1")),
                table("TRUNC", new String[]{"X"}, row("1")));
        xls(new File(root, "b/dbEnd.xls"), table("PEOPLE", new String[]{"ID", "NAME", "AGE"}, row("1", "ann", "30")));
        File csv = new File(root, "c/dbStart");
        CsvDataSetWriter.write(new DefaultDataSet(table("PETS", new String[]{"ID", "KIND"}, row("1", "cat"))), csv);
        return root;
    }

    private static void assertModified(File root, boolean truncated) throws Exception {
        IDataSet xml = new XmlDataSet(new FileInputStream(new File(root, "a/dbStart.xml")));
        assertEquals(Arrays.asList(xml.getTableNames()), Arrays.asList("MOCK_PARTY", "NEWT", "TRUNC"));
        ITable party = xml.getTable("MOCK_PARTY");
        assertEquals(party.getValue(0, "VERSION"), "4");
        assertEquals(party.getValue(0, "NAME"), "new name");
        assertEquals(xml.getTable("NEWT").getValue(0, "X"), "keep[\\u0001]me");
        assertEquals(xml.getTable("TRUNC").getRowCount(), truncated ? 0 : 1);

        ITable people = new XlsDataSet(new File(root, "b/dbEnd.xls")).getTable("PEOPLE");
        assertEquals(Arrays.stream(people.getTableMetaData().getColumns()).map(Column::getColumnName).toArray(), new Object[]{"ID", "TITLE"});
        assertEquals(people.getValue(0, "TITLE"), "ann");
        assertEquals(new CsvDataSet(new File(root, "c/dbStart")).getTable("PETS").getValue(0, "FLAG"), "Y");
    }

    @Test
    public void massDataSetModifierEditsEveryFormatInPlace() throws Exception {
        File root = fixtures();
        String output = run(MassDataSetModifier.class, root, "-dir", root.getPath(), "-p", "dbStart.*", "dbEnd.*", "-rt", "OLD", "NEWT", "-dt", "GONE",
                "-tt", "TRUNC", "-dc", "PEOPLE", "AGE", "-rc", "PEOPLE", "NAME", "TITLE", "-cc", "ANY", "NAME", "old", "new", "-ac", "PETS", "FLAG", "Y", "-cv", "ANY");
        assertTrue(output.startsWith("0:"), output);
        assertModified(root, true);

        String usage = run(MassDataSetModifier.class, root, "-dir", root.getPath(), "-rt", "OLD");
        assertTrue(usage.startsWith("1:Illegal arguments: ") && usage.contains("usage: main [options]"), usage);
    }

    @Test
    public void legacyMassDataSetModifierDoesTheSameJob() throws Exception {
        File root = fixtures();
        String output = run(ru.torrario.util.test.MassDataSetModifier.class, root, "-dir", root.getPath(), "-p", "dbStart.*", "dbEnd.*", "-rt", "OLD", "NEWT",
                "-dt", "GONE", "-dc", "PEOPLE", "AGE", "-rc", "PEOPLE", "NAME", "TITLE", "-cc", "ANY", "NAME", "old name", "new name", "-ac", "PETS", "FLAG", "Y", "-cv", "ANY");
        assertTrue(output.startsWith("0:"), output);
        assertModified(root, false);
        assertTrue(run(ru.torrario.util.test.MassDataSetModifier.class, root, "-p", "x").contains("usage: main [options]"));
    }

    private static Sheet sheet(File file, String name) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return new HSSFWorkbook(in).getSheet(name);
        }
    }

    @Test
    public void xlsModifiersAddDeleteReplaceAndSplit() throws Exception {
        File root = Files.createTempDirectory("xls").toFile();
        File party = new File(root, "case/dbStart.xls");
        xls(party, table("MOCK_PARTY", new String[]{"ID_PARTY", "HID_STAGING", "MERGE_AUTHOR", "STARTDATE", "VERSION", "MERGED_STATUS"},
                row("1", "H1", "SYS:42", "01.01.2024", "0", "1"), row("2", "H2", "SYS:43", "01.01.2024", "1", "1"), row("3", "H3", "SYS:44", "01.01.2024", "0", "2")),
                table("MOCK_OLD", new String[]{"ID", "VERSION", "NAME"}, row("5", "2", "gone")));

        assertTrue(run(AddMissingStagingXlsModifier.class, root, root.getPath(), "dbStart\\.xls").startsWith("0:Modifying file"));
        Sheet staging = sheet(party, "STAGING");
        assertEquals(staging.getLastRowNum(), 1);
        assertEquals(staging.getRow(1).getCell(1).getStringCellValue(), "H1");
        assertEquals(staging.getRow(1).getCell(5).getStringCellValue(), "SYS");
        assertEquals(staging.getRow(1).getCell(6).getStringCellValue(), "42");
        assertEquals(run(AddMissingStagingXlsModifier.class, root, root.getPath()), "0:Please supply args: directory filenamePattern\n");

        assertTrue(run(ReplaceTextXlsModifier.class, root, root.getPath(), ".*\\.xls", "SYS:43", "SYS:99").startsWith("0:Modifying file"));
        assertEquals(sheet(party, "MOCK_PARTY").getRow(2).getCell(2).getStringCellValue(), "SYS:99");

        assertTrue(run(DeleteStagingTableXlsModifier.class, root, root.getPath(), ".*\\.xls").startsWith("0:Modifying file"));
        assertNull(sheet(party, "STAGING"));

        try (FileInputStream in = new FileInputStream(party); HSSFWorkbook book = new HSSFWorkbook(in)) {
            Sheet gap = book.createSheet("MOCK_GAP");
            gap.createRow(0).createCell(0).setCellValue("ID");
            gap.getRow(0).createCell(2).setCellValue("VERSION");
            gap.getRow(0).createCell(3).setCellValue("NAME");
            gap.createRow(1).createCell(0).setCellValue("6");
            gap.getRow(1).createCell(2).setCellValue("1");
            gap.createRow(2).createCell(0).setCellValue("7");
            gap.getRow(2).createCell(3).setCellValue("kept");
            try (OutputStream out = new FileOutputStream(party)) {
                book.write(out);
            }
        }
        assertTrue(run(SplitTablesXlsModifier.class, root, root.getPath(), ".*\\.xls").startsWith("0:Modifying file"));
        Sheet actual = sheet(party, "MOCK_PARTY");
        Sheet history = sheet(party, "MOCK_PARTY_HIST");
        assertEquals(actual.getRow(1).getCell(1).getStringCellValue(), "H1");
        assertTrue(actual.getRow(3) == null || actual.getRow(3).getPhysicalNumberOfCells() == 0);
        assertEquals(actual.getRow(0).getCell(4).getStringCellValue(), "MERGED_STATUS");
        assertEquals(actual.getRow(2).getCell(1).getStringCellValue(), "H3");
        assertEquals(history.getLastRowNum(), 1);
        assertEquals(history.getRow(1).getCell(1).getStringCellValue(), "H2");
        Sheet emptied = sheet(party, "MOCK_OLD");
        assertEquals(emptied.getLastRowNum(), 0);
        assertEquals(emptied.getRow(0).getCell(1).getStringCellValue(), "NAME");
        assertEquals(sheet(party, "MOCK_OLD_HIST").getRow(1).getCell(0).getStringCellValue(), "5");
        assertEquals(sheet(party, "MOCK_GAP_HIST").getRow(1).getCell(0).getStringCellValue(), "6");
        assertEquals(sheet(party, "MOCK_GAP").getRow(1).getCell(2).getStringCellValue(), "kept");
    }

    @Test
    public void formatConverterWritesXlsBesideEachSource() throws Exception {
        File work = Files.createTempDirectory("converter").toFile();
        File root = new File(work, "C:\\Projects\\cdi-civ\\cdi-mats\\src\\test\\resources\\soap-partner");
        xml(new File(root, "case1/dbStart.xml"), table("PEOPLE", new String[]{"ID"}, row("1")));
        xls(new File(root, "case2/dbStart.xls"), table("PEOPLE", new String[]{"ID"}, row("2")));
        CsvDataSetWriter.write(new DefaultDataSet(table("PEOPLE", new String[]{"ID"}, row("3"))), new File(root, "case3/dbStart"));
        xml(new File(root, "case4/dbStart.xml"), table("A/B", new String[]{"ID"}, row("4")));
        assertTrue(run(DataSetFormatConverter.class, work).startsWith("0:Convert"));
        assertFalse(new File(root, "case1/dbStart.xml").exists());
        assertEquals(new XlsDataSet(new File(root, "case1/dbStart.xls")).getTable("PEOPLE").getValue(0, "ID"), "1");
        assertEquals(new XlsDataSet(new File(root, "case2/dbStart.xls")).getTable("PEOPLE").getValue(0, "ID"), "2");
        assertFalse(new File(root, "case3/dbStart").exists());
        assertEquals(new XlsDataSet(new File(root, "case3/dbStart.xls")).getTable("PEOPLE").getValue(0, "ID"), "3");
        assertTrue(new File(root, "case4/dbStart.xml").exists());
        assertEquals(root.list().length, 4);
    }
}
