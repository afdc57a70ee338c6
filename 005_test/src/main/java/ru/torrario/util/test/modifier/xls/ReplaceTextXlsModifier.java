/*
 * Replaces, in every sheet, each text cell whose whole value equals findWhat with replacement.
 * Partial matches and non-text cells are left alone. A workbook is rewritten only if at least one
 * cell matched. main takes directory, file-name regex, search text and replacement.
 */
package ru.torrario.util.test.modifier.xls;

import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Утилита для текстовой замены в ячейках xls, значение которых совпадает с искомым.
 */
public class ReplaceTextXlsModifier extends AbstractXlsModifier {

    /**
     * Compared with equals, so matching is exact and case-sensitive.
     */
    private final String findWhat;
    private final String replacement;

    /**
     * Private, so instances come only from main.
     */
    private ReplaceTextXlsModifier(String dir, String filenamePattern, String findWhat, String replacement) {
        super(dir, filenamePattern);
        this.findWhat = findWhat;
        this.replacement = replacement;
    }

    @Override
    protected boolean modify(HSSFWorkbook book) {
        boolean changed = false;
        for (int sheetNum = 0; sheetNum<book.getNumberOfSheets(); sheetNum++) {
            HSSFSheet sheet = book.getSheetAt(sheetNum);
            Iterator rowIt = sheet.rowIterator();
            while (rowIt.hasNext()) {
                HSSFRow row = (HSSFRow) rowIt.next();
                Iterator cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    HSSFCell cell = (HSSFCell) cellIt.next();
                    // A numeric cell showing 5 is not matched even when findWhat is "5".
                    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                        String value = cell.getStringCellValue();
                        // Whole-value match: with findWhat "abc", a cell "xabc" is unchanged.
                        if (value.equals(findWhat)) {
                            changed = true;
                            cell.setCellValue(replacement);
                        }
                    }
                }
            }
        }
        return changed;
    }

    public static void main(String... args) {
        if (args == null || args.length < 4) {
            System.out.println("Please supply args: directory filenamePattern findWhat replacement");
        } else {
            new ReplaceTextXlsModifier(args[0], args[1], args[2], args[3]).execute();
        }
    }

}
