/*
 * Removes the STAGING sheet from every matching workbook that has one, reporting a change only
 * then so other files are not rewritten. main takes the directory and file-name regex.
 */
package ru.torrario.util.test.modifier.xls;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DeleteStagingTableXlsModifier extends AbstractXlsModifier {

    public DeleteStagingTableXlsModifier(String directory, String filenamePattern) {
        super(directory, filenamePattern);
    }

    @Override
    protected boolean modify(HSSFWorkbook book) {
        if (book.getSheet("STAGING") != null) {
            // Removal is by index, so the name is first turned into its sheet index.
            book.removeSheetAt(book.getSheetIndex("STAGING"));
            return true;
        }
        return false;
    }

    public static void main(String... args) {
        if (args == null || args.length < 2) {
            System.out.println("Please supply args: directory filenamePattern");
        } else {
            new DeleteStagingTableXlsModifier(args[0], args[1]).execute();
        }
    }

}
