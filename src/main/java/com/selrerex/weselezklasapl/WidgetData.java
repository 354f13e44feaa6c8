/*
 * Plain holder that WidgetHelper.getWidgetData fills from stored settings. daysToWedding is
 * positive before the wedding, zero on the day and negative after.
 */
package com.selrerex.weselezklasapl;

import java.util.Date;

public class WidgetData {
    public String brideName;
    public String groomName;
    public String role;
    public Date weddingDate;
    public Date quoteDate;
    public Integer styleId;
    public Integer quoteId;
    public boolean showQuote;
    public boolean showNames;
    public boolean showWeddingFlag;
    public boolean showSmallWeddingFlag;
    public int daysToWedding;

}
