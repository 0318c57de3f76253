/*
 * Builds the import template for production calendars and fills it with exported calendar data.
 * beforeQueryOfExport chooses the fields to load. afterQueryOfExport keeps each query batch in a
 * per-thread list. afterExportFile then takes that list and overwrites the export file with a
 * fresh template plus one row per calendar. That row holds the weekly rest days, holidays, extra
 * rest dates and the first and last entry dates. Separately, the importdownload operation builds
 * the same template with no data rows and offers it as a download through the temp file cache.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.calendar.CalendarWeekEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @Description 生产日历导入模板
 */
public class ProductCalendarerImportList extends AbstractListPlugin {

    /**
     * Used only by afterDoOperation, to log failures while closing its streams and workbook
     * instead of rethrowing them.
     */
    private static final Log logger = LogFactory.getLog(ProductCalendarerImportList.class);

    /**
     * Field keys written into the third template row, index 2; their order must match both
     * attrNameList and the column order of the rows that writeSheet builds.
     */
    private static final List<String> attrList = new ArrayList<>();

    /**
     * Display names for the fourth template row, index 3; addLineCell shows names containing '*'
     * in red to mark required fields.
     */
    private static final List<String> attrNameList = new ArrayList<>();

    /**
     * Collects query batches on the current thread between afterQueryOfExport and afterExportFile.
     * It is cleared in afterExportFile as soon as the batches are taken.
     */
    private static final ThreadLocal<List<DynamicObject>> threadLocalData = new ThreadLocal<>();

    static {
        // Seven columns in all: code, Chinese name, org code, org name, date type, start date and
        // end date; createExcelTemp sizes exactly columns 0 to 6.
        attrList.add("number");
        attrList.add("name.zh_CN");
        attrList.add("createorg.number");
        attrList.add("createorg.name");
        attrList.add("datetype");
        attrList.add("startdate");
        attrList.add("enddate");

        // The leading '*' in a name is what addLineCell tests to pick the red style, so adding or
        // removing it changes which headers look required.
        attrNameList.add(ResManager.loadKDString("*日历编码", "ProductCalendarerImportList_1", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("*日历名称.简体中文", "ProductCalendarerImportList_2", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("*创建组织.编码", "ProductCalendarerImportList_3", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("创建组织.名称", "ProductCalendarerImportList_4", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("*休息日类型", "ProductCalendarerImportList_5", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("*开始日期", "ProductCalendarerImportList_6", "bd-mpdm-formplugin", new Object[0]));
        attrNameList.add(ResManager.loadKDString("*结束日期", "ProductCalendarerImportList_7", "bd-mpdm-formplugin", new Object[0]));
    }

    /**
     * 过滤要导出的字段
     * 过滤选中的字段
     *
     * @param e e
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // writeSheet reads the seven weekday rest flags, createorg, and the workdate and datetype
        // of each dateentry entry, so these keys must stay selected.
        String selectfield = "expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto,"
                + "number,name,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest,issatrest,createorg,"
                + "dateentry.workdate,dateentry.datetype";
        e.setSelectFields(selectfield);
    }



    /**
     * 预存到threadlocal
     * 获取数据
     *
     * @param e e
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Query results can arrive in several batches for one export, so each call appends to the
        // list and never replaces it.
        DynamicObject[] datas = e.getQueryValues();

        // The list is created lazily, on the first batch this thread sees after the last
        // afterExportFile cleared it.
        List<DynamicObject> list = threadLocalData.get();
        if (list == null) {
            list = new LinkedList<>();
            threadLocalData.set(list);
        }
        for (DynamicObject data : datas) {
            list.add(data);
        }
    }

    /**
     * 写入并关闭生成的文件
     */
    public void afterExportFile(ExportFileEvent e) {
        // Removing the thread-local before the early return means the next export on this pooled
        // thread starts empty, even when nothing is written here.
        File file = e.getFile();
        List<DynamicObject> datas = threadLocalData.get();
        threadLocalData.remove();

        // With no file or no collected rows, the file the platform produced is left as it is.
        if (file == null || datas == null || datas.isEmpty()) {
            return;
        }
        // Try-with-resources closes both the workbook and the stream, including on failure;
        // opening the stream truncates the export file, which is then replaced by the template and
        // data rows.
        try (
                SXSSFWorkbook newExcel = createExcelTemp();
                FileOutputStream out = new FileOutputStream(file)) {
            writeSheet(newExcel, datas);
            newExcel.write(out);
        } catch (Exception ex) {
            // Any failure becomes a business exception whose error code carries the full stack
            // trace text.
            throw new KDBizException(ex, new ErrorCode("ProductCalendarerImportList", ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }


    /**
     * 将datas 里的信息 读入到 新的SXSSFWorkbook newExcel
     *
     * @param newExcel 新的 工作表
     * @param datas    数据是 一行 一行的
     */
    public void writeSheet(SXSSFWorkbook newExcel, List<DynamicObject> datas) {
        // Each inner list is one output row of seven strings, in attrList column order.
        List<List<String>> overrideList = new ArrayList<>(datas.size());
        // Sheet 0 is the one createExcelTemp made; its four header rows occupy indexes 0 to 3, so
        // data starts at row 4.
        SXSSFSheet sheetAt = newExcel.getSheetAt(0);

        // The yyyy-MM-dd format makes plain string comparison follow date order, which the start
        // and end date search below depends on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject data : datas) {
            List<String> overridedata = new ArrayList<>(7);
            String number = data.getString("number");
            overridedata.add(number);

            // Only the zh_CN value of the name is written, matching the 'name.zh_CN' column key.
            String name = data.getLocaleString("name").getLocaleValue_zh_CN();
            overridedata.add(name);

            DynamicObject createorg = data.getDynamicObject("createorg");
            String orgnumber = createorg.getString("number");
            overridedata.add(orgnumber);
            // Maps the integer parsed from each CalendarWeekEnum name to that weekday's rest flag;
            // it is looked up below by Calendar.DAY_OF_WEEK.
            Map<Integer, Boolean> weekFreeday = Maps.newHashMapWithExpectedSize(7);


            String orgname = createorg.getLocaleString("name").getLocaleValue_zh_CN();
            overridedata.add(orgname);
            /* 休息日类型 */
            StringBuilder datetype = new StringBuilder(ResManager.loadKDString("休息日=", "ProductCalendarerImportList_8", "bd-mpdm-formplugin", new Object[0]));

            // getDattype appends each rest weekday's enum value, comma-separated, checking Sunday
            // first and Saturday last; with Saturday and Sunday resting the text becomes the
            // prefix, then Sunday's value, a comma and Saturday's value.
            boolean issun = data.getBoolean("issunrest");
            datetype = getDattype(issun, datetype, CalendarWeekEnum.ISSUNREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISSUNREST.getName()), issun);

            boolean ismon = data.getBoolean("ismonrest");
            datetype = getDattype(ismon, datetype, CalendarWeekEnum.ISMONREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISMONREST.getName()), ismon);

            boolean istue = data.getBoolean("istuerest");
            datetype = getDattype(istue, datetype, CalendarWeekEnum.ISTUEREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISTUEREST.getName()), istue);

            boolean iswed = data.getBoolean("iswedrest");
            datetype = getDattype(iswed, datetype, CalendarWeekEnum.ISWEDREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISWEDREST.getName()), iswed);

            boolean isthu = data.getBoolean("isthurest");
            datetype = getDattype(isthu, datetype, CalendarWeekEnum.ISTHUREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISTHUREST.getName()), isthu);

            boolean isfri = data.getBoolean("isfrirest");
            datetype = getDattype(isfri, datetype, CalendarWeekEnum.ISFRIREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISFRIREST.getName()), isfri);

            boolean issat = data.getBoolean("issatrest");
            datetype = getDattype(issat, datetype, CalendarWeekEnum.ISSATREST.getValue());
            weekFreeday.put(Integer.valueOf(CalendarWeekEnum.ISSATREST.getName()), issat);


            /* 日期类型 = 节假日 */
            StringBuilder holiday = new StringBuilder(ResManager.loadKDString("节假日=", "ProductCalendarerImportList_9", "bd-mpdm-formplugin", new Object[0]));
            /* 日期类型 = 休息日 */
            StringBuilder freeday = new StringBuilder(ResManager.loadKDString("休息日=", "ProductCalendarerImportList_8", "bd-mpdm-formplugin", new Object[0]));

            /*读分录*/
            DynamicObjectCollection dateentrys = data.getDynamicObjectCollection("dateentry");
            // Both stay empty when the calendar has no entries, and then the start and end cells
            // are blank.
            String startdate = "";
            String enddate = "";
            for (DynamicObject dateentry : dateentrys) {
                Date date = dateentry.getDate("workdate");
                String entrydatetype = dateentry.getString("datetype");

                String dateStr = sdf.format(date);

                // The calendar uses the default time zone and locale; DAY_OF_WEEK gives 1 for
                // Sunday through 7 for Saturday.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int i = calendar.get(Calendar.DAY_OF_WEEK);
                // 3：节假日
                if ("3".equals(entrydatetype)) {
                    // The builder ends with '=' only until its first date is added, so a comma
                    // goes only between dates.
                    if (!holiday.toString().endsWith("=")) {
                        holiday.append(',');
                    }
                    holiday.append(dateStr);
                }
                // 4：休息日，仅记录不属于每周固定休息日的日期
                if ("4".equals(entrydatetype)
                        && weekFreeday.get(i) != null && !weekFreeday.get(i)
                ) {
                    if (!freeday.toString().endsWith("=")) {
                        freeday.append(',');
                    }
                    freeday.append(dateStr);
                }
                // Keeps the smallest and largest date string; for entries 2020-10-05 then
                // 2020-10-01, startdate ends as 2020-10-01 and enddate as 2020-10-05.
                if (StringUtils.isBlank(startdate) || startdate.compareTo(dateStr) > 0) {
                    startdate = dateStr;
                }
                if (StringUtils.isBlank(enddate) || enddate.compareTo(dateStr) < 0) {
                    enddate = dateStr;
                }
            }

            // 重新赋值休息日类型
            StringBuilder datetypeStr = getDatetype(datetype, holiday);
            // The second call treats the first result as its base; segments that still end in '='
            // are dropped. With no weekly rest days, a single holiday and no extra rest dates, the
            // cell is just the holiday prefix followed by that date.
            datetypeStr = getDatetype(datetypeStr, freeday);
            overridedata.add(datetypeStr.toString());
            overridedata.add(startdate);
            overridedata.add(enddate);

            overrideList.add(overridedata);
        }

        // 导覆写行方式导入
        for (int i = 0; i < overrideList.size(); i++) {
            // Each row goes after the current last row, so the output keeps the order of the
            // collected batches.
            int num = sheetAt.getLastRowNum() + 1;
            Row newRow = sheetAt.createRow(num);
            List<String> sub_list = overrideList.get(i);
            for (int j = 0; j < sub_list.size(); j++) {
                String data = sub_list.get(j);
                newRow.createCell(j).setCellValue(data);
                // Multi-segment cells joined by CRLF need wrap text to show on separate lines; a
                // new style object is created for each such cell.
                if (data != null && data.contains("\r\n")) {
                    CellStyle wrapTextstyle = newExcel.createCellStyle();
                    wrapTextstyle.setWrapText(true);
                    newRow.getCell(j).setCellStyle(wrapTextstyle);
                }
            }

        }
    }


    /**
     * 返回休息日类型
     *
     * @param datetype 休息日来源
     * @param holiday  节假日 来源
     * @return 休息日
     */
    public StringBuilder getDatetype(StringBuilder datetype, StringBuilder holiday) {
        // Returns a new builder and leaves both inputs unchanged. An input ending in '=' has no
        // values and is omitted. CRLF is added only when both parts have content, so two empty
        // parts give an empty string.
        StringBuilder result = new StringBuilder();
        if (!datetype.toString().endsWith("=")) {
            result.append(datetype);
        }
        if (StringUtils.isNotBlank(result.toString()) && !holiday.toString().endsWith("=")) {
            result.append("\r\n");
        }
        if (!holiday.toString().endsWith("=")) {
            result.append(holiday);
        }
        return result;
    }


    /**
     * Mutates and returns the same builder, so reassigning the result at the call site changes
     * nothing.
     */
    public StringBuilder getDattype(boolean isRestDay,
                                    StringBuilder datetype,
                                    String week) {
        if (isRestDay) {
            if (!datetype.toString().endsWith("=")) {
                datetype.append(',');
            }
            datetype.append(week);
        }
        return datetype;
    }

    /**
     * 创建excel workbook
     * 标题行
     * 赋值 提示信息
     *
     * @return 导入模板工作簿
     */
    public SXSSFWorkbook createExcelTemp() {
        // POI column widths are in 1/256 of a character: 10240 makes column 0 forty characters
        // wide, and 5120 makes columns 1 to 6 twenty each.
        SXSSFWorkbook newExcel = new SXSSFWorkbook();
        SXSSFSheet newExcelSheet = newExcel.createSheet();
        newExcelSheet.setColumnWidth(0, 10240);
        for (int i = 1; i < 7; i++) {
            newExcelSheet.setColumnWidth(i, 5120);
        }

        // Four header rows: row 0 holds the form title and key, row 1 the instructions, row 2 the
        // field keys, row 3 the display names.
        Row row1 = newExcelSheet.createRow(0);
        Row row2 = newExcelSheet.createRow(1);
        Row row3 = newExcelSheet.createRow(2);
        Row row4 = newExcelSheet.createRow(3);
        row1.createCell(0).setCellValue(ResManager.loadKDString("生产日历 # mpdm_calendar", "ProductCalendarerImportList_10", "bd-mpdm-formplugin", new Object[0]));
        // The three %n$s placeholders in the instruction text are each filled with CRLF, so the
        // wrap style set below is needed for them to show as lines.
        row2.createCell(0)
                .setCellValue(
                        String.format(
                        ResManager
                        .loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求%1$s2、红色带星号（*）的字段为必录字段%2$s3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段%3$s#OverrideEntry",
                                    "ProductCalendarerImportList_11", "bd-mpdm-formplugin", new Object[0]),
                                "\r\n", "\r\n", "\r\n"));

        CellStyle wrapTextstyle = newExcel.createCellStyle();
        wrapTextstyle.setWrapText(true);
        row2.getCell(0).setCellStyle(wrapTextstyle);

        // Both styles use a solid 25% grey fill and differ only in font colour: red marks required
        // fields, black the others.
        CellStyle redstyle = getFontStyle(newExcel, IndexedColors.RED.getIndex());

        CellStyle blackstyle = getFontStyle(newExcel, IndexedColors.BLACK.getIndex());


        DataFormat format = newExcel.createDataFormat();
        CellStyle columnStyle = newExcel.createCellStyle();

        SXSSFDrawing drawing = newExcelSheet.createDrawingPatriarch();

        columnStyle.setDataFormat(format.getFormat("@"));

        // 字段标识行与字段名称行
        addLineCell(row3, attrList, null, null);
        // The key row gets no styles because null styles make addLineCell skip styling; the name
        // row is coloured by the '*' marker.
        addLineCell(row4, attrNameList, redstyle, blackstyle);


        // 标题单元格批注提示
        Comment temp = getCellComment(drawing, new XSSFRichTextString(
                        String.format(ResManager.loadKDString("示例：%1$s休息日=周六，周日%2$s节假日=2020-10-10，2020-10-16%3$s同一条生产日历可以添加多行休息日类型",
                                        "ProductCalendarerImportList_12", "bd-mpdm-formplugin", new Object[0]),
                                "\r\n", "\r\n", "\r\n")),
                (short) 4,
                3,
                (short) 7,
                9
        );
        // The anchor places this note's box from column 4, row 3 to column 7, row 9, because
        // getCellComment passes its arguments on as the anchor's first and second column and row.
        row4.getCell(4).setCellComment(temp);
        // This cell's style is the shared red style, since its name starts with '*', so turning on
        // wrap here affects every required-field header cell.
        CellStyle cellStyle = row4.getCell(4).getCellStyle();
        cellStyle.setWrapText(true);
        row4.getCell(4).setCellStyle(cellStyle);

        // Box spans columns 5 to 6 and rows 3 to 6; the start date must be the first day of a
        // month.
        Comment temp2 = getCellComment(drawing,
                new XSSFRichTextString(ResManager.loadKDString("示例：2020-10-1（必须是当月第一天）",
                                "ProductCalendarerImportList_13", "bd-mpdm-formplugin", new Object[0])),
                (short) 5,
                3,
                (short) 6,
                6);
        row4.getCell(5).setCellComment(temp2);


        // Box spans columns 6 to 7 and rows 3 to 6; the end date must be the last day of a month.
        Comment temp3 = getCellComment(drawing,
                new XSSFRichTextString(ResManager.loadKDString("示例：2020-10-31（必须是当月最后一天）",
                                "ProductCalendarerImportList_15", "bd-mpdm-formplugin", new Object[0])),
                (short) 6,
                3,
                (short) 7,
                6);
        row4.getCell(6).setCellComment(temp3);
        return newExcel;
    }


    /**
     * 设置单元格字体颜色 样式
     */
    private CellStyle getFontStyle(SXSSFWorkbook newExcel, short index) {
        // Each call creates a new style and font in the workbook, so callers create it once and
        // reuse it.
        CellStyle style = newExcel.createCellStyle();
        Font font = newExcel.createFont();
        font.setColor(index);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /**
     * 设置单元格提示信息
     */
    private Comment getCellComment(SXSSFDrawing drawing,
                                   XSSFRichTextString xssfRichTextString,
                                   short line,
                                   int column,
                                   short width,
                                   int height) {
        // All four offsets are zero, so the box edges fall exactly on cell borders; the four later
        // arguments are, in order, the anchor's first column, first row, second column and second
        // row, whatever the parameter names say.
        Comment temp
                = drawing
                .createCellComment(new XSSFClientAnchor(
                        0,
                        0,
                        0,
                        0,
                        line,
                        column,
                        width,
                        height
                ));
        temp.setString(xssfRichTextString);
        return temp;
    }


    private void addLineCell(Row row,
                             List<String> attrlist,
                             CellStyle redstyle,
                             CellStyle blackstyle) {
        for (int i = 0; i < attrlist.size(); i++) {
            String attr = attrlist.get(i);
            row.createCell(i).setCellValue(attr);
            // Styling happens only when both styles are given; otherwise cells get the workbook
            // default.
            if (redstyle != null && blackstyle != null) {
                if (attr.contains("*")) {
                    row.getCell(i).setCellStyle(redstyle);
                } else {
                    row.getCell(i).setCellStyle(blackstyle);
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The template download has no data rows: the workbook is written into memory and then
        // stored in the shared temp file cache.
        if ("importdownload".equals(operateKey)) {
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            SXSSFWorkbook newExcel = null;
            try {
                newExcel = createExcelTemp();
                outStream = new ByteArrayOutputStream();
                newExcel.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // Two hours in seconds (7200), the time the cached file stays reachable through
                // the returned URL.
                int timeout = 2 * 60 * 60;
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("生产日历引入模板.xlsx", "ProductCalendarerImportList_14", "bd-mpdm-formplugin", new Object[0]), inStream, timeout);
                this.getView().download(tempUrl);

            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            } finally {
                // Close failures in this block are logged and not rethrown, so a failed close
                // cannot hide the download or an earlier exception.
                try {
                    if(outStream != null){
                        outStream.close();
                    }
                    if(newExcel != null){
                        newExcel.close();
                    }
                    if(inStream != null){
                        inStream.close();
                    }

                } catch (IOException ioe) {
                    logger.error(ioe);

                }
            }

        }

    }

}
