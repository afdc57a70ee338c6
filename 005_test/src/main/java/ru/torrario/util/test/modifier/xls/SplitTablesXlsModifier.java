/*
 * Splits each sheet that has a VERSION header column into current and historical rows. A first
 * pass only reads: it sorts data rows with VERSION "0" or empty as current and all others as
 * historical. The second pass copies the header and historical rows into a new <SHEET>_HIST sheet.
 * It then removes those rows from the source sheet, shifting later rows up, and drops the VERSION
 * column by moving cells one column left. The copy must run before the removal, since both use the
 * same Row objects.
 */
package ru.torrario.util.test.modifier.xls;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

import ru.torrario.util.core.Pair;

/**
 * Утилита для разделение таблиц на актуальные и исторические записи на основе версии (столбец VERSION).
 * Обрабатывает xls-файлы в указанном каталоге (включая подкаталоги), для каждой таблицы которая содержит редактируемые
 * данные имеющие историю (столбец VERSION) создаёт <имя таблицы>_HIST для всех не актуальных записей.
 */
public class SplitTablesXlsModifier extends AbstractXlsModifier {

    protected SplitTablesXlsModifier(String directory, String filenamePattern) {
        super(directory, filenamePattern);
    }

    @Override
    protected boolean modify(HSSFWorkbook book) {
        List<ActualTableData> actualTables = new ArrayList<>();
        List<Pair<String, List<Row>>> historicalTables = new ArrayList<>();
        for (int i=0; i < book.getNumberOfSheets(); i++) {
            HSSFSheet sheet = book.getSheetAt(i);
            // Sheets already ending in _HIST are never split again.
            if (sheet.getSheetName().toUpperCase().endsWith("_HIST")) {
                continue;
            }
            Iterator<Row> rows = sheet.rowIterator();
            if (rows.hasNext()) {
                Row header = rows.next();
                // The header is searched for "VERSION" after trimming and upper-casing; without it
                // the sheet is skipped.
                int versionIdx = findVersionIndex(header);
                if (versionIdx < 0) {
                    continue;
                }
                List<Row> historicalRows = new ArrayList<>();
                List<Row> zeroVersionRows = new ArrayList<>();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // getValue cuts numbers to int, so 0.0 gives "0" and counts as current while
                    // 2.0 gives "2" and counts as historical.
                    String versionVal = getValue(row.getCell(versionIdx));
                    // Rows with an empty version are kept in the source sheet, like current ones.
                    if (versionVal == null) {
                        zeroVersionRows.add(row);
                        continue;
                    }
                    if ("0".equals(versionVal)) {
                        zeroVersionRows.add(row);
                    } else {
                        historicalRows.add(row);
                    }
                }
                if (!historicalRows.isEmpty()) {
                    // Копируем также шапку
                    historicalRows.add(0, header);
                    historicalTables.add(new Pair<String, List<Row>>(sheet.getSheetName().toUpperCase()+"_HIST", historicalRows));
                }
                // A sheet with a header but no data rows is not recorded, so its VERSION column
                // stays.
                if (!zeroVersionRows.isEmpty() || !historicalRows.isEmpty()) {
                    actualTables.add(new ActualTableData(sheet, header.getRowNum(), zeroVersionRows, versionIdx));
                }
            }
        }
        for (Pair<String, List<Row>> histSheetData : historicalTables) {
            // The new sheet name is the upper-cased source name plus _HIST, e.g. "Party" gives
            // "PARTY_HIST".
            HSSFSheet histSheet = book.createSheet(histSheetData.first);
            for (int rowIdx=0; rowIdx < histSheetData.second.size(); rowIdx++) {
                Row donor = histSheetData.second.get(rowIdx);
                Row newRow = histSheet.createRow(rowIdx);
                // Each row goes to the next index, so gaps between source rows close up in the
                // _HIST sheet.
                copyData(donor, newRow);
            }
            int cellsCount = histSheet.getRow(0).getPhysicalNumberOfCells();
            // Widths are fitted for columns 0 through the header cell count.
            for (int i=0; i<=cellsCount; i++) {
                histSheet.autoSizeColumn(i);
            }
        }
        for (ActualTableData data : actualTables) {
            List<Row> toRemove = new ArrayList<>();
            // Rows are collected first and removed afterwards, not while iterating the sheet.
            for (Row someRow : data.sheet) {
                if (!data.isActualRow(someRow)) {
                    toRemove.add(someRow);
                }
            }
            // Removing from the bottom up means each shift moves only rows below the removed one.
            // E.g. with rows 2 and 4 historical, row 4 goes first, then row 2, and no pending row
            // has moved.
            for (Row rowToRemove : Lists.reverse(toRemove)) {
                data.sheet.removeRow(rowToRemove);
                int toRemoveRowNum = rowToRemove.getRowNum();
                // No shift when the removed row was the last one.
                if (data.sheet.getLastRowNum() > toRemoveRowNum) {
                    data.sheet.shiftRows(toRemoveRowNum+1, data.sheet.getLastRowNum(), -1);
                }
            }
            for (Row row : data.sheet) {
                // Each cell from the VERSION column on is replaced by a copy of its right
                // neighbour. E.g. header A,VERSION,B becomes A,B: at i=1 VERSION is replaced by B,
                // at i=2 B is removed, and the loop ends as the last cell number falls.
                for (int i=data.versionColumnIndex; i<row.getLastCellNum(); i++) {
                    Cell oldCell = row.getCell(i);
                    if (oldCell != null) {
                        row.removeCell(oldCell);
                    }
                    Cell nextCell = row.getCell(i+1);
                    if (nextCell != null) {
                        // Values pass through getValue, so a shifted 2.5 is written as the text
                        // "2".
                        Cell newCell = row.createCell(i, nextCell.getCellType());
                        cloneCell(nextCell, newCell);
                    }
                }
            }
        }
        // True whenever any sheet was split or had its VERSION column dropped.
        return !actualTables.isEmpty() || !historicalTables.isEmpty();
    }

    /**
     * Cells keep their column index, so empty columns stay in place.
     */
    private static void copyData(Row donor, Row recipient) {
        Iterator<Cell> cells = donor.cellIterator();
        while (cells.hasNext()) {
            Cell donorCell = cells.next();
            Cell recipientCell = recipient.createCell(donorCell.getColumnIndex(), donorCell.getCellType());
            cloneCell(donorCell, recipientCell);
        }
    }

    private static void cloneCell(Cell donorCell, Cell recipientCell) {
        // Reuses the donor's style object; both cells are in the same workbook.
        recipientCell.setCellStyle(donorCell.getCellStyle());
        recipientCell.setCellValue(getValue(donorCell));
    }

    private static int findVersionIndex(Row headerRow) {
        Iterator cells = headerRow.cellIterator();
        while (cells.hasNext()) {
            HSSFCell cell = (HSSFCell) cells.next();
            String cellValue = cell.getStringCellValue();
            if (cellValue != null) {
                cellValue = cellValue.trim().toUpperCase();
            }
            if ("VERSION".equals(cellValue)) {
                return cell.getColumnIndex();
            }
        }
        return -1;
    }

    /**
     * Source sheet to clean, with the row numbers to keep and the column to drop.
     */
    private static class ActualTableData {
        private final HSSFSheet sheet;
        private final int headerRowIdx;
        private final List<Row> zeroVersionRows;
        private final int versionColumnIndex;

        /**
         * Membership is checked by row number with a linear scan. This holds because it runs
         * before any rows are shifted.
         */
        public boolean isActualRow(Row someRow) {
            int rowNum = someRow.getRowNum();
            if (headerRowIdx == rowNum) {
                return true;
            }
            for (Row zeroRow : zeroVersionRows) {
                if (zeroRow.getRowNum() == rowNum) {
                    return true;
                }
            }
            return false;
        }

        public ActualTableData(HSSFSheet sheet, int headerRowIdx, List<Row> zeroVersionRows, int versionColumnIndex) {
            this.sheet = sheet;
            this.headerRowIdx = headerRowIdx;
            this.zeroVersionRows = zeroVersionRows;
            this.versionColumnIndex = versionColumnIndex;
        }
    }

    /**
     * Prints usage instead of running when fewer than two arguments are given.
     */
    public static void main(String... args) {
        if (args == null || args.length < 2) {
            System.out.println("Please supply args: directory filenamePattern");
        } else {
            new SplitTablesXlsModifier(args[0], args[1]).execute();
        }
    }

}
