/*
 * Parses command-line arguments for the batch dataset modifier with Apache Commons CLI and turns
 * them into the root directory, the file-name patterns and an ordered array of table modifiers.
 * The constructor declares every option, parses once and keeps the result, and the getters read
 * from that parsed command line. On bad input the constructor prints the error and the usage text,
 * then exits the JVM with status 1, so a constructed instance always holds a parsed command line.
 */
package ru.torrario.util.test.modifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

import ru.torrario.util.test.modifier.dbunit.AddColumnModifier;
import ru.torrario.util.test.modifier.dbunit.ConvertColumnModifier;
import ru.torrario.util.test.modifier.dbunit.ConvertVersionModifier;
import ru.torrario.util.test.modifier.dbunit.DeleteColumnModifier;
import ru.torrario.util.test.modifier.dbunit.DeleteTableModifier;
import ru.torrario.util.test.modifier.dbunit.RenameColumnModifier;
import ru.torrario.util.test.modifier.dbunit.RenameTableModifier;
import ru.torrario.util.test.modifier.dbunit.TruncateTableModifier;

/**
 * Опции запуска {@link MassDataSetModifier}
 * @see MassDataSetModifier#main(String[])
 */
@SuppressWarnings("unused")
public class ModifierOptions {

    /** Настройки файлового поиска */
    private static final String OPTION_ROOT_DIRECTORY = "dir";
    /**
     * Key for the file-name patterns: one or more regular expressions after a single -p.
     */
    private static final String OPTION_DATA_SET_FILE_PATTERNS = "p";

    /** {@link RenameTableModifier} */
    private static final String OPTION_RENAME_TABLE = "rt";
    /** {@link DeleteTableModifier} */
    private static final String OPTION_DELETE_TABLE = "dt";
    /** {@link RenameColumnModifier} */
    private static final String OPTION_RENAME_COLUMN = "rc";
    /** {@link DeleteColumnModifier} */
    private static final String OPTION_DELETE_COLUMN = "dc";
    /** {@link ConvertColumnModifier} */
    private static final String OPTION_CONVERT_COLUMN = "cc";
    /** {@link AddColumnModifier} */
    private static final String OPTION_ADD_COLUMN = "ac";
    /** {@link ConvertVersionModifier} */
    private static final String OPTION_CONVERT_VERSION = "cv";
    /** {@link TruncateTableModifier} */
    private static final String OPTION_TRUNCATE_TABLE = "tt";


    /**
     * Set once by the constructor and read by every getter.
     */
    private CommandLine commandLine;

    public ModifierOptions(String[] args) {
        Options options = new Options();

        // Файлы и папки, для которых проверяются изменения
        Option rootDirectoryOption = Option.builder(OPTION_ROOT_DIRECTORY).required().argName("rootDirectory").hasArg().desc("root directory to search data sets").build();
        options.addOption(rootDirectoryOption);
        // hasArgs takes every following token that is not an option, so -p may list several
        // patterns at once; for example, -p .*\.xml .*\.xls gives two.
        Option dataSetFilePatternsOption = Option.builder(OPTION_DATA_SET_FILE_PATTERNS).required().argName("pattern1 pattern2 ...").hasArgs().desc("dataset file patterns").build();
        options.addOption(dataSetFilePatternsOption);

        // Multi-value options use numberOfArgs so a fixed count of tokens is consumed; giving
        // fewer makes parsing fail, which keeps the params indices in getDataTableModifiers within
        // range.
        Option renameTableOption = Option.builder(OPTION_RENAME_TABLE).argName("oldname newname").numberOfArgs(2).desc("rename table").build();
        options.addOption(renameTableOption);

        Option deleteTableOption = Option.builder(OPTION_DELETE_TABLE).argName("name").hasArg().desc("delete table").build();
        options.addOption(deleteTableOption);

        Option truncateTableOption = Option.builder(OPTION_TRUNCATE_TABLE).argName("tablename").hasArg().desc("truncate table").build();
        options.addOption(truncateTableOption);

        Option renameColumnOption = Option.builder(OPTION_RENAME_COLUMN).argName("tablename oldcolumnname newcolumnname").numberOfArgs(3).desc("rename column").build();
        options.addOption(renameColumnOption);

        // Delete-column takes exactly two tokens, the table and a comma-separated column list, so
        // several columns are named without spaces, as in users a,b.
        Option deleteColumnOption = Option.builder(OPTION_DELETE_COLUMN).argName("tablename columnname1,columnname2,..").numberOfArgs(2).desc("delete column").build();
        options.addOption(deleteColumnOption);

        Option convertColumnOption = Option.builder(OPTION_CONVERT_COLUMN).argName("tablename columnname oldvalue newvalue").numberOfArgs(4).desc("convert column").build();
        options.addOption(convertColumnOption);

        Option addColumnOption = Option.builder(OPTION_ADD_COLUMN).argName("tablename columnname defaultvalue").numberOfArgs(3).desc("add column").build();
        options.addOption(addColumnOption);

        Option convertVersionOption = Option.builder(OPTION_CONVERT_VERSION).argName("tablename").hasArg().desc("convert version column").build();
        options.addOption(convertVersionOption);

        try {
            // A missing -dir or -p, an unknown option or too few values all raise ParseException
            // here.
            commandLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println("Illegal arguments: " + e.getMessage());
            new HelpFormatter().printHelp("main [options]", "Options:", options, "");
            // The process exits instead of throwing, so callers never see an instance whose
            // command line is null.
            System.exit(1);
        }
    }

    public File getRootDirectory() {
        // -dir is required, so the value is present; a relative path is resolved against the
        // working directory when the file is used.
        return new File(commandLine.getOptionValue(OPTION_ROOT_DIRECTORY));
    }

    public String[] getDataSetFilePatterns() {
        // Returns every token given after -p, in command-line order.
        return commandLine.getOptionValues(OPTION_DATA_SET_FILE_PATTERNS);
    }

    /**
     * Builds new modifier objects on each call, one per option given and several for
     * delete-column. They come in a fixed order that ignores the command-line order: rename table,
     * delete table, truncate, delete columns, rename column, convert column, add column, convert
     * version. The array is empty when no modifier option is given.
     */
    public ITableModifier[] getDataTableModifiers() {
        List<ITableModifier> dataTableModifiers = new ArrayList<ITableModifier>();

        if (commandLine.hasOption(OPTION_RENAME_TABLE)) {
            // If an option is repeated, its values pile up in one array and only the first ones
            // are read here.
            String[] params = commandLine.getOptionValues(OPTION_RENAME_TABLE);
            dataTableModifiers.add(new RenameTableModifier(params[0], params[1]));
        }

        if (commandLine.hasOption(OPTION_DELETE_TABLE)) {
            dataTableModifiers.add(new DeleteTableModifier(commandLine.getOptionValue(OPTION_DELETE_TABLE)));
        }

        if (commandLine.hasOption(OPTION_TRUNCATE_TABLE)) {
            dataTableModifiers.add(new TruncateTableModifier(commandLine.getOptionValue(OPTION_TRUNCATE_TABLE)));
        }

        if (commandLine.hasOption(OPTION_DELETE_COLUMN)) {
            String[] params = commandLine.getOptionValues(OPTION_DELETE_COLUMN);

            String columnsNamesStr = params[1];
            // Empty pieces are kept and then skipped below, and each name is trimmed; for users
            // a,,b, this yields two modifiers, for a and b.
            String[] columnsNames = StringUtils.splitPreserveAllTokens(columnsNamesStr, ",");
            for (String columnName : columnsNames) {
                if (!StringUtils.isBlank(columnName)) {
                    dataTableModifiers.add(new DeleteColumnModifier(params[0], columnName.trim()));
                }
            }
        }

        if (commandLine.hasOption(OPTION_RENAME_COLUMN)) {
            String[] params = commandLine.getOptionValues(OPTION_RENAME_COLUMN);
            dataTableModifiers.add(new RenameColumnModifier(params[0], params[1], params[2]));
        }

        if (commandLine.hasOption(OPTION_CONVERT_COLUMN)) {
            String[] params = commandLine.getOptionValues(OPTION_CONVERT_COLUMN);
            dataTableModifiers.add(new ConvertColumnModifier(params[0], params[1], params[2], params[3]));
        }

        if (commandLine.hasOption(OPTION_ADD_COLUMN)) {
            String[] params = commandLine.getOptionValues(OPTION_ADD_COLUMN);
            dataTableModifiers.add(new AddColumnModifier(params[0], params[1], params[2]));
        }

        if (commandLine.hasOption(OPTION_CONVERT_VERSION)) {
            String[] params = commandLine.getOptionValues(OPTION_CONVERT_VERSION);
            dataTableModifiers.add(new ConvertVersionModifier(params[0]));
        }

        // A sized array is passed, so toArray fills it in place instead of allocating another.
        return dataTableModifiers.toArray(new ITableModifier[dataTableModifiers.size()]);
    }
}
