// Stand-in for beldetia.formats.documents.jchemexcel.StructureToJC4XL, the writer of structures for a spreadsheet
// add-in (absent): it puts the structure source text in the cell and writes the workbook on finish().
package beldetia.formats.documents.jchemexcel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class StructureToJC4XL {

    private final SXSSFWorkbook workbook;
    private final OutputStream os;
    private String sheetName;
    private int startRow;
    private int startColumn;

    public StructureToJC4XL(SXSSFWorkbook workbook, OutputStream os) {
        this.workbook = workbook;
        this.os = os;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** The stand-in writes no header. */
    public void showHeader(boolean show) {
    }

    public void setStartRow(int row) {
        startRow = row;
    }

    public void setStartColumn(int column) {
        startColumn = column;
    }

    /**
     * Puts the structure source (UTF-8 text in the given format) in the cell at the start row and column.
     */
    public void addStructure(byte[] data, String format) {
        Sheet sheet = workbook.getSheet(sheetName);
        Row row = sheet.getRow(startRow);
        if (row == null) {
            row = sheet.createRow(startRow);
        }
        row.createCell(startColumn).setCellValue(new String(data, StandardCharsets.UTF_8));
    }

    /** Writes the workbook to the stream. */
    public void finish() throws IOException {
        workbook.write(os);
    }
}
