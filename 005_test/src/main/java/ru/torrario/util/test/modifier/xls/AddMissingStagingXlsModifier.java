/*
 * Builds a STAGING sheet from the MOCK_PARTY sheet, only in workbooks that have MOCK_PARTY and no
 * STAGING yet, so a second run leaves them alone. The MOCK_PARTY header row locates five named
 * columns. Each later row with VERSION "0" and MERGED_STATUS other than "2" or "3" becomes a
 * StagingRecord. The records then fill a new sheet with a fixed 11-column header. main takes the
 * directory and file-name regex.
 */
package ru.torrario.util.test.modifier.xls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

import ru.torrario.util.spring.Assert;

/**
 * Утилита для генерации staging-таблицы для тестов на основе майнинга MOCK_PARTY-таблицы. Обрабатывает xls-файлы в указанном каталоге
 * (включая подкаталоги), создаёт для каждой STAGING таблицу используя критерий 'версия=0'. Заодно не трогает записи
 * со статусом MERGED_STATUS 2 или 3 и соответсвено не добавляет их в staging
 */
public class AddMissingStagingXlsModifier extends AbstractXlsModifier {

    public AddMissingStagingXlsModifier(String directory, String filenamePattern) {
        super(directory, filenamePattern);
    }

    @Override
    protected boolean modify(HSSFWorkbook book) {
        boolean changed = false;

        // An existing STAGING sheet is never replaced or merged into.
        if (book.getSheet("STAGING") == null && book.getSheet("MOCK_PARTY") != null) {
            HSSFSheet party = book.getSheet("MOCK_PARTY");

            List<StagingRecord> stagingRecords = new ArrayList<>();

            Iterator<Row> rows = party.rowIterator();
            if (rows.hasNext()) {
                Row firstRow = rows.next();

                // -1 marks a column not found in the header.
                int hidIdx = -1; int authorIdx = -1; int dateIdx = -1;
                int versionIdx = -1; int mergedStatusIdx = -1;
                int idx = 0;
                Iterator cells = firstRow.cellIterator();
                while (cells.hasNext()) {
                    HSSFCell cell = (HSSFCell) cells.next();
                    // Header names must match exactly; the last duplicate header wins because
                    // later matches overwrite the index.
                    if ("STARTDATE".equals(cell.getStringCellValue())) {
                        dateIdx = idx;
                    } else if ("HID_STAGING".equals(cell.getStringCellValue())) {
                        hidIdx = idx;
                    } else if ("MERGE_AUTHOR".equals(cell.getStringCellValue())) {
                        authorIdx = idx;
                    } else if ("VERSION".equals(cell.getStringCellValue())) {
                        versionIdx = idx;
                    } else if ("MERGED_STATUS".equals(cell.getStringCellValue())) {
                        mergedStatusIdx = idx;
                    }
                    idx++;
                }

                // All five columns must be found.
                Assert.isTrue(hidIdx >= 0 && authorIdx >= 0 && dateIdx >= 0 && versionIdx >= 0 && mergedStatusIdx >= 0);

                while (rows.hasNext()) {
                    Row row = rows.next();
                    // getValue turns a numeric 0.0 into "0", so numeric and text versions match
                    // alike.
                    String version = getValue(row.getCell(versionIdx));
                    String status = getValue(row.getCell(mergedStatusIdx));
                    // A blank MERGED_STATUS yields null, which passes the filter; only "2" and "3"
                    // exclude a row.
                    if ("0".equals(version) && !"2".equals(status) && !"3".equals(status)) {
                        String hid = getValue(row.getCell(hidIdx));
                        String author = getValue(row.getCell(authorIdx));
                        String date = getValue(row.getCell(dateIdx));
                        // MERGE_AUTHOR is read as "system:id", e.g. "SYS:42" gives system "SYS"
                        // and record id "42". A null author fails here with NullPointerException,
                        // and one without a colon fails on index 1.
                        String[] systemAndId = author.split(":");
                        Assert.isTrue(hid != null && author != null && systemAndId[0] != null && systemAndId[1] != null);
                        stagingRecords.add(new StagingRecord(hid, date, systemAndId[0], systemAndId[1]));
                    }
                }
            }

            // With no qualifying rows no sheet is created, changed stays false and the file is not
            // rewritten.
            if (!stagingRecords.isEmpty()) {
                changed = true;
                HSSFSheet staging = book.createSheet("STAGING");
                HSSFRow header = staging.createRow(0);
                header.createCell(0, HSSFCell.CELL_TYPE_STRING).setCellValue("ID_STAGING");
                header.createCell(1, HSSFCell.CELL_TYPE_STRING).setCellValue("HID_STAGING");
                header.createCell(2, HSSFCell.CELL_TYPE_STRING).setCellValue("VERSION");
                header.createCell(3, HSSFCell.CELL_TYPE_STRING).setCellValue("STARTDATE");
                header.createCell(4, HSSFCell.CELL_TYPE_STRING).setCellValue("ENDDATE");
                header.createCell(5, HSSFCell.CELL_TYPE_STRING).setCellValue("AUTHOR");
                header.createCell(6, HSSFCell.CELL_TYPE_STRING).setCellValue("ID_RECORD");
                header.createCell(7, HSSFCell.CELL_TYPE_STRING).setCellValue("PARTY_TYPE");
                header.createCell(8, HSSFCell.CELL_TYPE_STRING).setCellValue("STAGING_STATUS");
                header.createCell(9, HSSFCell.CELL_TYPE_STRING).setCellValue("HASHCODE");
                header.createCell(10, HSSFCell.CELL_TYPE_STRING).setCellValue("HASHCODE_CLEANED");
                // Data rows follow the header in the same order as their MOCK_PARTY rows.
                int rowNum = 1;
                for (StagingRecord rec : stagingRecords) {
                    HSSFRow row = staging.createRow(rowNum++);
                    // The hid fills both ID_STAGING and HID_STAGING.
                    row.createCell(0, HSSFCell.CELL_TYPE_STRING).setCellValue(rec.hid);
                    row.createCell(1, HSSFCell.CELL_TYPE_STRING).setCellValue(rec.hid);
                    // VERSION is "0", ENDDATE stays blank, PARTY_TYPE is "MOCK", STAGING_STATUS is
                    // "1" and both hash columns are "0", all written as text.
                    row.createCell(2, HSSFCell.CELL_TYPE_STRING).setCellValue("0");
                    row.createCell(3, HSSFCell.CELL_TYPE_STRING).setCellValue(rec.date);
                    row.createCell(4, HSSFCell.CELL_TYPE_BLANK);
                    row.createCell(5, HSSFCell.CELL_TYPE_STRING).setCellValue(rec.system);
                    row.createCell(6, HSSFCell.CELL_TYPE_STRING).setCellValue(rec.recId);
                    row.createCell(7, HSSFCell.CELL_TYPE_STRING).setCellValue("MOCK");
                    row.createCell(8, HSSFCell.CELL_TYPE_STRING).setCellValue("1");
                    row.createCell(9, HSSFCell.CELL_TYPE_STRING).setCellValue("0");
                    row.createCell(10, HSSFCell.CELL_TYPE_STRING).setCellValue("0");
                }
                // Sizing runs after all rows exist so widths fit the data; 11 matches the header
                // columns.
                for (short i=0; i<11; i++) {
                    staging.autoSizeColumn(i);
                }
            }
        }
        return changed;
    }

    /**
     * Values kept from one qualifying MOCK_PARTY row until the sheet is written.
     */
    private static class StagingRecord {
        public final String hid;
        public final String date;
        public final String system;
        public final String recId;

        private StagingRecord(String hid, String date, String system, String recId) {
            this.hid = hid;
            this.date = date;
            this.system = system;
            this.recId = recId;
        }
    }

    /**
     * Prints usage instead of running when fewer than two arguments are given.
     */
    public static void main(String... args) {
        if (args == null || args.length < 2) {
            System.out.println("Please supply args: directory filenamePattern");
        } else {
            new AddMissingStagingXlsModifier(args[0], args[1]).execute();
        }
    }

}
