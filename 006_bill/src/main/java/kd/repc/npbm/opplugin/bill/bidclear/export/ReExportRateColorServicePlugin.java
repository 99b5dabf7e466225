/*
 * Colours exported rate cells by where a deviation rate falls among up to four optional bounds,
 * and builds the Apache POI cell styles for rate, price, non-price and header cells.
 * setRowForeColor checks which of the four bounds are non-null and hands off to one of sixteen
 * helpers, one per null pattern. Each helper compares the rate only against the bounds it received
 * and calls setBGColor with one of five indexed colours. The colour is written into the caller's
 * style object, so that style must exist before the call, and the fill shows on whatever cells use
 * it. All members are static and no state is kept between calls.
 */
package kd.repc.npbm.opplugin.bill.bidclear.export;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReExportRateColorServicePlugin {
  /**
   * 根据各区间值是否存在来设置单元格背景颜色
   *
   * @param reaBiasLowLow 评标基准价下限值
   * @param reaSonableLow 合理值下限值
   * @param reaSonableHigh 合理值上限值
   * @param reaBiasHighHigh 评标基准价上限值
   * @param deviRate 偏差率
   * @param style style
   */
  public static void setRowForeColor(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow,
      BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, XSSFCellStyle style) {
    // The sixteen branches cover every null/non-null pattern of the four bounds exactly once, so
    // exactly one helper runs per call. Every helper except allNull calls compareTo on deviRate,
    // so deviRate must be non-null whenever at least one bound is present; with all four bounds
    // null it is never read.
    if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh != null
        && reaBiasHighHigh != null) {
      // Example with bounds -0.10, -0.05, 0.05 and 0.10: a rate of 0.07 lands in allExist's third
      // band and gets TAN, 0.10 gets ORANGE, -0.10 gets SEA_GREEN, and 0.00 lies between the inner
      // bounds and stays WHITE.
      allExist(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
    } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh != null
        && reaBiasHighHigh != null) {
      nullExitsExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh != null
        && reaBiasHighHigh != null) {
      exitsNullExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh == null
        && reaBiasHighHigh != null) {
      exitsExitsNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh != null
        && reaBiasHighHigh == null) {
      exitsExitsExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh == null
        && reaBiasHighHigh != null) {
      exitsNullNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh != null
        && reaBiasHighHigh == null) {
      nullExitsExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh != null
        && reaBiasHighHigh == null) {
      exitsNullExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh != null
        && reaBiasHighHigh != null) {
      nullNullExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh == null
        && reaBiasHighHigh == null) {
      exitsExitsNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh == null
        && reaBiasHighHigh != null) {
      nullExitsNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh == null
        && reaBiasHighHigh == null) {
      exitsNullNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh == null
        && reaBiasHighHigh == null) {
      nullExitsNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh != null
        && reaBiasHighHigh == null) {
      nullNullExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh == null
        && reaBiasHighHigh != null) {
      nullNullNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate,style);
    }else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh == null
        && reaBiasHighHigh == null) {
      // This is the only branch that ignores deviRate; the fill is set to white rather than left
      // at whatever the style already had.
      allNull(style);
    }
  }

  protected static void allNull(XSSFCellStyle style){
    setBGColor(style,getBlankColorValue());
  }

  /**
   * With only the outer upper bound, a rate at or above it gets ORANGE; the test is inclusive, so
   * a rate equal to the bound counts as above it.
   */
  protected static void nullNullNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    } else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * With only the inner upper bound, rates at or above it get TAN, and there is no ORANGE band
   * because no outer bound separates it.
   */
  protected static void nullNullExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaSonableHigh) >= 0) {
      setBGColor(style,getReaSonableHighColorValue());
    } else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * This is the low-side mirror of the previous case: rates at or below the inner lower bound get
   * LIGHT_GREEN, and everything above is WHITE.
   */
  protected static void nullExitsNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    } else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * With only the outer lower bound, a rate at or below it gets SEA_GREEN; otherwise the fill is
   * WHITE.
   */
  protected static void exitsNullNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * The low test runs first, so if the inner lower bound is at or above the outer upper bound, a
   * rate meeting both tests gets LIGHT_GREEN, not ORANGE.
   */
  protected static void nullExitsNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  protected static void exitsExitsNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  protected static void nullNullExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    // The two upper bounds form the half-open band [inner, outer) for TAN and [outer, ∞) for
    // ORANGE; with 0.05 and 0.10, a rate of 0.07 is TAN and 0.10 is ORANGE.
    if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0) {
      setBGColor(style,getReaSonableHighColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * Without an outer upper bound, every rate at or above the inner upper bound gets TAN, however
   * large it is.
   */
  protected static void exitsNullExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaSonableHigh) >= 0) {
      setBGColor(style,getReaSonableHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * Only the inner bounds are given: LIGHT_GREEN at or below the lower one, TAN at or above the
   * upper one, and WHITE strictly between. The low test wins if the two bounds cross.
   */
  protected static void nullExitsExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    } else if (deviRate.compareTo(reaSonableHigh) >= 0) {
      setBGColor(style,getReaSonableHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * Only the outer bounds are given: SEA_GREEN at or below the lower one, ORANGE at or above the
   * upper one. The two inner bands merge into WHITE.
   */
  protected static void exitsNullNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * Every bound except the outer upper one is present, so the TAN band has no ceiling.
   */
  protected static void exitsExitsExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    }else if (deviRate.compareTo(reaSonableHigh) >= 0) {
      setBGColor(style,getReaSonableHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * The inner upper bound is missing, so rates between the inner lower bound and the outer upper
   * bound stay WHITE and no TAN band exists.
   */
  protected static void exitsExitsNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    }else if(deviRate.compareTo(reaBiasHighHigh) >= 0){
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * The inner lower bound is missing, so rates above the outer lower bound but below the inner
   * upper bound stay WHITE, with no LIGHT_GREEN band.
   */
  protected static void exitsNullExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    }else if(deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0){
      setBGColor(style,getReaSonableHighColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * The outer lower bound is missing, so every rate at or below the inner lower bound gets
   * LIGHT_GREEN and no SEA_GREEN band exists.
   */
  protected static void nullExitsExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    } else if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0) {
      setBGColor(style,getReaSonableHighColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * Bands are tested from the lowest upward, and the first match wins. SEA_GREEN covers rates at
   * or below the outer lower bound, and LIGHT_GREEN runs up to and including the inner lower
   * bound. TAN runs from the inner upper bound up to but excluding the outer upper bound, ORANGE
   * covers rates at or above the outer upper bound, and WHITE covers rates strictly between the
   * inner bounds.
   */
  protected static void allExist(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate,XSSFCellStyle style){
    if (deviRate.compareTo(reaBiasLowLow) <= 0) {
      setBGColor(style,getReaBiasLowLowColorValue());
    } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0) {
      setBGColor(style,getReaSonableLowColorValue());
    } else if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0) {
      setBGColor(style,getReaSonableHighColorValue());
    } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
      setBGColor(style,getReaBiasHighHighColorValue());
    }else {
      setBGColor(style,getBlankColorValue());
    }
  }

  /**
   * This changes the style object itself, so every cell already using this style shows the new
   * fill. The solid pattern is needed because a foreground fill colour is not displayed while the
   * fill pattern is none.
   */
  protected static void setBGColor(XSSFCellStyle style,short color){
    style.setFillForegroundColor(color);
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
  }

  /**
   * The colour getters return boxed Short palette indexes that unbox when passed to setBGColor, so
   * changing one band's colour touches only its getter.
   */
  protected static Short getReaBiasHighHighColorValue() {
		return IndexedColors.ORANGE.getIndex();
	}

	protected static Short getReaSonableHighColorValue() {
		return IndexedColors.TAN.getIndex();
	}

	protected static Short getReaSonableLowColorValue() {
		return IndexedColors.LIGHT_GREEN.getIndex();
	}

	protected static Short getBlankColorValue() {
		return IndexedColors.WHITE.getIndex();
	}

	protected static Short getReaBiasLowLowColorValue() {
		return IndexedColors.SEA_GREEN.getIndex();
	}

  /**
   * A new style is created on each call: right-aligned and wrapped, with a percent format so a
   * stored 0.0523 shows as 5.23%, and thin light-grey borders on all four sides.
   */
  protected static XSSFCellStyle getRateStyle(XSSFWorkbook workbook) {
      XSSFCellStyle style = workbook.createCellStyle();
      style.setAlignment(HorizontalAlignment.RIGHT);
      style.setVerticalAlignment(VerticalAlignment.CENTER);
      style.setWrapText(true);
      // createDataFormat returns the workbook's format table, and getFormat looks up the pattern's
      // index and adds it only if absent, so repeated calls reuse one entry.
      XSSFDataFormat df = workbook.createDataFormat();
      style.setDataFormat(df.getFormat("0.00%"));
      style.setBorderLeft(BorderStyle.THIN);
      style.setBorderBottom(BorderStyle.THIN);
      style.setBorderRight(BorderStyle.THIN);
      style.setBorderTop(BorderStyle.THIN);
      style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
      style.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
      style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
      style.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
      return style;
  }

  /**
   * This style is right-aligned with a two-decimal number format and has no borders or fill; a
   * stored 1234.5 shows as 1234.50.
   */
  protected static XSSFCellStyle getPriceStyle(XSSFWorkbook workbook) {
      XSSFCellStyle style = workbook.createCellStyle();
      style.setAlignment(HorizontalAlignment.RIGHT);
      style.setVerticalAlignment(VerticalAlignment.CENTER);
      style.setWrapText(true);
      XSSFDataFormat df = workbook.createDataFormat();
      style.setDataFormat(df.getFormat("0.00"));
      return style;
  }

  /**
   * It uses the same two-decimal format as getPriceStyle but is left-aligned; text values show as
   * entered because the numeric pattern applies only to numbers.
   */
  protected static XSSFCellStyle getNonPriceStyle(XSSFWorkbook workbook) {
      XSSFCellStyle style = workbook.createCellStyle();
      style.setAlignment(HorizontalAlignment.LEFT);// 水平向左
      style.setVerticalAlignment(VerticalAlignment.CENTER);// 上下居中
      style.setWrapText(true);
      XSSFDataFormat df = workbook.createDataFormat();// 此处设置数据格式
      style.setDataFormat(df.getFormat("0.00"));
      return style;
  }

  /**
   * The header style is centred, wrapped and bold, with no number format or borders. Each call
   * adds both a new style and a new font object to the workbook.
   */
  protected static XSSFCellStyle getHeaderStyle(XSSFWorkbook workbook) {
      XSSFCellStyle style = workbook.createCellStyle();
      style.setAlignment(HorizontalAlignment.CENTER);// 水平居中
      style.setVerticalAlignment(VerticalAlignment.CENTER);// 上下居中
      style.setWrapText(true);
      XSSFFont font = workbook.createFont();// 创建字体
      font.setFontName("宋体");
      font.setBold(true);
      style.setFont(font);
      return style;
  }
}
