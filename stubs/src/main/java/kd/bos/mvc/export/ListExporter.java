// Stand-in for the host platform's ListExporter (writes list rows to a workbook), with only the members that this project calls.
// flush writes an .xlsx (a header row of the captions, then the rows, every cell as text) into the
// temp file cache and gives its URL.
package kd.bos.mvc.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.KeyValue;

public class ListExporter {

    private final JSONArray captions;
    private final List<List<Object>> rows = new ArrayList<>();

    public ListExporter(String fileName, JSONArray captions) {
        this.captions = captions;
    }

    public void write(List<List<Object>> data) {
        rows.addAll(data);
    }

    public String flush(String fileName, int timeout) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < captions.size(); c++) {
                head.createCell(c).setCellValue(((KeyValue) captions.get(c)).getValue());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    Object v = rows.get(r).get(c);
                    row.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(fileName, new ByteArrayInputStream(out.toByteArray()), timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
