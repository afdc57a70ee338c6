package org.dbunit.dataset.excel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes a data set like {@link XlsDataSetWriter}, every value as a text cell.
 */
public class XlsDataSetTextFormatWriter extends XlsDataSetWriter {

    @Override
    protected void setDateCell(Cell cell, Date value, Workbook workbook) {
        cell.setCellValue(new Timestamp(value.getTime()).toString());
    }

    @Override
    protected void setNumericCell(Cell cell, BigDecimal value, Workbook workbook) {
        cell.setCellValue(value.toPlainString());
    }
}
