/*
 * Unit checks of the support helpers, one test per area. These cover value comparators with their
 * ${...} placeholders, XML assertions, data-set reshaping and replacement, file, property and bean
 * lookup by folder depth, and the table modifiers. Each test builds its own tables or temporary
 * files, so the tests share no state and can run in any order.
 */
package ru.torrario.util.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.datatype.DataType;
import org.springframework.context.support.StaticApplicationContext;
import org.testng.annotations.Test;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.test.compare.BlobValueComparator;
import ru.torrario.util.test.compare.DefaultValueComparator;
import ru.torrario.util.test.compare.ICompareResult;
import ru.torrario.util.test.compare.UnknownTypeComparator;
import ru.torrario.util.test.compare.VarcharValueComparator;
import ru.torrario.util.test.definition.TestCaseDefinition;
import ru.torrario.util.test.modifier.ITableModifier;
import ru.torrario.util.test.modifier.dbunit.AddColumnModifier;
import ru.torrario.util.test.modifier.dbunit.ConvertColumnModifier;
import ru.torrario.util.test.modifier.dbunit.ConvertVersionModifier;
import ru.torrario.util.test.modifier.dbunit.DeleteColumnModifier;
import ru.torrario.util.test.modifier.dbunit.DeleteTableModifier;
import ru.torrario.util.test.modifier.dbunit.RenameColumnModifier;
import ru.torrario.util.test.modifier.dbunit.RenameTableModifier;
import ru.torrario.util.test.modifier.dbunit.TruncateTableModifier;
import ru.torrario.util.test.support.DataSetHelper;
import ru.torrario.util.test.support.TestHelper;
import ru.torrario.util.test.support.XmlHelper;

public class SupportTest {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Both BLOB operands are compressed, some by compressByteArray and some by LZF. A mixed pair
     * holding equal XML is identical, so the comparison is on content, not on compressed bytes.
     */
    @Test
    public void valueComparators() throws Exception {
        BlobValueComparator blobs = new BlobValueComparator(null, Files.createTempDirectory("blobs").toFile());
        assertTrue(blobs.compare(DataType.BLOB, IOUtils.compressByteArray(utf8("<a><b>1</b></a>")), IOUtils.compressByteArrayLZF(utf8("<a><b>1</b></a>"))).isIdentical());
        ICompareResult xmlDiff = blobs.compare(DataType.BLOB, IOUtils.compressByteArray(utf8("<a><b>1</b></a>")), IOUtils.compressByteArray(utf8("<a><b>2</b></a>")));
        assertFalse(xmlDiff.isIdentical());
        // One changed text node, 1 to 2, is reported as "Values has 1 differences" in the
        // description.
        assertTrue(xmlDiff.describeDifference().contains("Values has 1 differences"), xmlDiff.describeDifference());
        // JSON with the same members in another order is identical, so member order is ignored.
        assertTrue(blobs.compare(DataType.BLOB, IOUtils.compressByteArrayLZF(utf8("{\"a\":1,\"b\":[1,2]}")), IOUtils.compressByteArrayLZF(utf8("{\"b\":[1,2],\"a\":1}"))).isIdentical());
        assertFalse(blobs.compare(DataType.BLOB, IOUtils.compressByteArrayLZF(utf8("{\"a\":1}")), IOUtils.compressByteArrayLZF(utf8("{\"a\":2}"))).isIdentical());
        // The expected value "${any}" matches any actual bytes. A real expected value against a
        // null actual does not match.
        assertTrue(blobs.compare(DataType.BLOB, "${any}", utf8("whatever")).isIdentical());
        assertFalse(blobs.compare(DataType.BLOB, utf8("<a/>"), null).isIdentical());

        VarcharValueComparator varchar = new VarcharValueComparator();
        // For VARCHAR, an empty expected string counts as equal to a null actual.
        assertTrue(varchar.compare(DataType.VARCHAR, "", null).isIdentical());
        assertFalse(varchar.compare(DataType.VARCHAR, "a", "b").isIdentical());
        assertEquals(varchar.compare(DataType.VARCHAR, "a", "b").describeDifference(), "expected: <a> but was: <b>");
        // "5" matches the integer 5 both for an unknown type and for INTEGER, so the values are
        // compared after conversion, not by Java type.
        assertTrue(new UnknownTypeComparator().compare(DataType.UNKNOWN, "5", 5).isIdentical());
        DefaultValueComparator comparator = new DefaultValueComparator();
        assertTrue(comparator.compare(DataType.INTEGER, "5", 5).isIdentical());
        // "${ne}" needs a non-null actual. "${reg:...}" must match the whole value, so \d{3}
        // accepts "123" but not "1234".
        assertTrue(comparator.compare(DataType.VARCHAR, "${ne}", "x").isIdentical());
        assertFalse(comparator.compare(DataType.VARCHAR, "${ne}", null).isIdentical());
        assertTrue(comparator.compare(DataType.VARCHAR, "${reg:\\d{3}}", "123").isIdentical());
        assertFalse(comparator.compare(DataType.VARCHAR, "${reg:\\d{3}}", "1234").isIdentical());
        assertTrue(comparator.compare(DataType.INTEGER, "${any}", 5).isIdentical());
    }

    @Test
    public void xmlComparisonWithPlaceholders() throws Exception {
        // The current time in DateUtil's date-time format matches the ${ts} placeholder.
        String now = ru.torrario.util.core.date.DateUtil.formatDateTime(new java.util.Date());
        XmlHelper.assertXML("<a><t>" + now + "</t></a>", "<a><t>${ts}</t></a>", false, "differs");
        // With the third argument true, the expected text is read as a regular expression. With
        // false, the same pair fails.
        XmlHelper.assertXML("<a><n>abc-42</n></a>", "<a><n>abc-\\d+</n></a>", true, "differs");
        expectThrows(AssertionError.class, () -> XmlHelper.assertXML("<a><n>abc-42</n></a>", "<a><n>abc-\\d+</n></a>", false, "differs"));
        File expected = File.createTempFile("expected", ".xml");
        Files.write(expected.toPath(), utf8("<a><b>1</b></a>"));
        // The expected XML comes from a file, and indentation and line breaks in the actual text
        // do not count as a difference.
        XmlHelper.xmlComparator("<a>\n <b>1</b>\n</a>", expected, null).compare();
        expectThrows(AssertionError.class, () -> XmlHelper.xmlComparator("<a><b>2</b></a>", expected, null).compare());
    }

    /**
     * Row 0 holds the "${x}" placeholder used by the replacement check below.
     */
    private static DefaultTable people() throws Exception {
        DefaultTable table = new DefaultTable("PEOPLE", new Column[]{new Column("ID", DataType.VARCHAR), new Column("NAME", DataType.VARCHAR)});
        table.addRow(new Object[]{"1", "ann ${x}"});
        table.addRow(new Object[]{"2", "bob"});
        return table;
    }

    @Test
    public void dataSetHelperReshapesTables() throws Exception {
        ITable renamed = DataSetHelper.renameColumns(people(), ImmutableMap.of("NAME", "TITLE"));
        assertEquals(renamed.getValue(1, "TITLE"), "bob");
        // The function gets the row index, so row 1 gets "r1".
        ITable added = DataSetHelper.addColumn(people(), "ROW", row -> "r" + row);
        assertEquals(added.getValue(1, "ROW"), "r1");
        ITable removed = DataSetHelper.removeColumn(people(), "NAME");
        assertEquals(removed.getTableMetaData().getColumns().length, 1);
        IDataSet dataSet = new DefaultDataSet(people());
        // The table is matched by name. dataSet still has NAME afterwards, so
        // fillReplacementObjects below sees two columns, meaning the call returned a new data set.
        IDataSet replaced = DataSetHelper.replaceTableInDataSet(dataSet, removed);
        assertEquals(replaced.getTable("PEOPLE").getTableMetaData().getColumns().length, 1);
        // "${x}" is replaced inside "ann ${x}", giving "ann X". The whole value "bob" is replaced
        // by the Integer 7, so a replacement need not be a string.
        IDataSet filled = DataSetHelper.fillReplacementObjects(dataSet, ImmutableMap.of("${x}", "X", "bob", 7));
        assertEquals(filled.getTable("PEOPLE").getValue(0, "NAME"), "ann X");
        assertEquals(filled.getTable("PEOPLE").getValue(1, "NAME"), 7);
        List<Map<String, Object>> rows = DataSetHelper.readFully(people());
        assertEquals(rows.get(1), ImmutableMap.of("ID", "2", "NAME", "bob"));
        File blobs = new File(Files.createTempDirectory("case").toFile(), "blobs");
        blobs.mkdirs();
        Files.write(new File(blobs, "doc.json").toPath(), utf8("{}"));
        // The case folder's blobs/doc.json becomes the key ${blob:doc}, named by the file name
        // without its extension. Its value is the compressed file bytes.
        assertEquals(IOUtils.deCompressByteArrayAnyAlg((byte[]) DataSetHelper.createBlobsReplacements(blobs.getParentFile()).get("${blob:doc}")), utf8("{}"));
        // A .txt file matches no data-set type, so the call throws UnsupportedOperationException.
        expectThrows(UnsupportedOperationException.class, () -> DataSetHelper.DataSetType.createDataSet(new File("data.txt")));
    }

    @Test
    public void testHelperFindsFilesPropertiesAndBeans() throws Exception {
        File deep = new File(getClass().getClassLoader().getResource("helpers/a/b").getFile());
        assertEquals(TestHelper.findCommonTestFile(deep, "settings.properties"), new File(deep, "settings.properties"));
        // With a limit of 5, two settings.properties files are found, the one in helpers/a/b and
        // one higher up.
        assertEquals(TestHelper.findAllCommonTestFiles(deep, "settings.properties", 5).size(), 2);
        Properties merged = TestHelper.loadProperties(TestHelper.findAllCommonTestFiles(deep, "settings.properties", 5));
        // The deeper file wins on the shared "key", and a key found only in the upper file is
        // kept.
        assertEquals(merged.getProperty("key"), "deep");
        assertEquals(merged.getProperty("only.top"), "1");

        // The case filter accepts the folder three levels above helpers/a/b but rejects
        // helpers/a/b itself.
        assertTrue(TestHelper.buildTestCasesFilter().accept(deep.getParentFile().getParentFile().getParentFile()));
        assertFalse(TestHelper.buildTestCasesFilter().accept(deep));
        assertTrue(TestHelper.buildDataSetStartFilter().accept(new File("dbStart.xml")));
        assertFalse(TestHelper.buildDataSetEndFilter().accept(new File("dbStart.xml")));

        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("definition.b", TestCaseDefinition.class);
        context.registerSingleton("definition.a", TestCaseDefinition.class);
        // Both definition.a and definition.b exist and the suffixes are given as a, b, yet
        // definition.b is returned. An absent suffix gives null.
        assertTrue(TestHelper.loadBean(context, TestCaseDefinition.class, "definition", new String[]{"a", "b"}) == context.getBean("definition.b"));
        assertNull(TestHelper.loadBean(context, TestCaseDefinition.class, "definition", new String[]{"c"}));
    }

    @Test
    public void tableModifiers() throws Exception {
        // Row 0 has HID_PARTY 7, unlike its ID_PARTY 10; row 1 has equal IDs. The version check
        // below depends on this difference.
        DefaultTable party = new DefaultTable("MOCK_PARTY", new Column[]{new Column("ID_PARTY", DataType.VARCHAR), new Column("HID_PARTY", DataType.VARCHAR),
                new Column("VERSION", DataType.VARCHAR), new Column("NAME", DataType.VARCHAR)});
        party.addRow(new Object[]{"10", "7", "1", "old name"});
        party.addRow(new Object[]{"11", "11", "0", "other"});

        // The VERSION of row 0 goes from "1" to "4", while row 1 keeps "0".
        ITable version = apply(new ConvertVersionModifier("ANY"), party);
        assertEquals(version.getValue(0, "VERSION"), "4");
        assertEquals(version.getValue(1, "VERSION"), "0");
        // The table name matches regardless of case. The column is a pattern, "NAM." matching
        // NAME, and "old" within the value is replaced, giving "new name".
        ITable converted = apply(new ConvertColumnModifier("mock_party", "NAM.", "old", "new"), party);
        assertEquals(converted.getValue(0, "NAME"), "new name");
        // The pattern n\w+ still matches NAME. The replacement "$1" is taken literally, not as a
        // group reference, giving "$1 name".
        assertEquals(apply(new ConvertColumnModifier("mock_party", "n\\w+", "old", "$1"), party).getValue(0, "NAME"), "$1 name");
        // Added columns and renamed tables come out upper-cased: "flag" becomes FLAG and "party"
        // becomes PARTY.
        assertEquals(apply(new AddColumnModifier("mock_party", "flag", "Y"), party).getValue(1, "FLAG"), "Y");
        assertEquals(apply(new DeleteColumnModifier("mock_party", "name"), party).getTableMetaData().getColumns().length, 3);
        assertEquals(apply(new RenameColumnModifier("mock_party", "NAME", "TITLE"), party).getValue(0, "TITLE"), "old name");
        assertEquals(apply(new RenameTableModifier("mock_party", "party"), party).getTableMetaData().getTableName(), "PARTY");
        assertEquals(apply(new TruncateTableModifier("mock_party"), party).getRowCount(), 0);
        // Deleting a table gives null in place of a table.
        assertNull(apply(new DeleteTableModifier("mock_party"), party));

        // isApplied is false when there is nothing to change: absent text, an absent column,
        // another table, or versions already converted.
        assertFalse(new ConvertColumnModifier("mock_party", "NAME", "absent", "x").isApplied(party));
        assertFalse(new DeleteColumnModifier("mock_party", "absent").isApplied(party));
        assertFalse(new RenameTableModifier("other", "x").isApplied(party));
        assertFalse(new ConvertVersionModifier("ANY").isApplied(version));
    }

    /**
     * Fails with the modifier's class name if it would not apply, so every positive check above
     * also proves isApplied.
     */
    private static ITable apply(ITableModifier modifier, ITable table) throws Exception {
        assertTrue(modifier.isApplied(table), modifier.getClass().getSimpleName());
        return modifier.modifyTable(table);
    }
}
