/*
 * Turns the app's stored settings into what the widgets draw. The constructor opens the shared
 * preferences, loads the quote helper for the stored language and fixes today at local midnight.
 * getWidgetData then reads the settings into one reused WidgetData, computes the day count and
 * picks the daily quote. getQuote, the color getters and getStyleName read that data afterwards.
 * Every value is read as a string: booleans as the text true, dates as dd-MM-yyyy.
 */
package com.selrerex.weselezklasapl;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WidgetHelper {

    private final SharedPreferences sharedPref;
    private QuotesHelper quotesHelper;
    /**
     * Text colors indexed by styleId, with quoteColors read at the same index. A style id outside
     * the array makes the lookup throw.
     */
    private int[] baseColors = new int[]{ 0, -3862174, -1, -11718630, -268003, -13203642, -1, -7584850, -1216654, -7428028,
            -6908985, -611443, -9850487, -1216654, -11114680, -6908984, -3971719, -15506615, -1285329, -1555405,
            -7127718, -879997, -1878149, -14982483, -14208662, -6001060, -7455468, -4026067, -1878149, -4712424,
            -4712424, -9466282, -9408657, -4410457, -1, -5887402, -2673879, -1, -14405019, -2676891, -16423116,
            -10921641, -1, -1, -15002324, -14468800, -12763845, -1, -2160590, -10987433, -12566463, -1, -12763845, -1,
            -1625033, -3157269, -6108565, -11325142, -2409153, -1, -13979773, -413418, -2882722, -5612924, -10000325 };
    private int[] quoteColors = new int[]{ 0, -7431761, -1, -6198708, -1, -6370164, -5058457, -2980870, -743256, -730826,
            -5126766, -4793929, -3743028, -7879547, -7750530, -3030305, -4735108, -7093962, -13077575, -13194783,
            -12227427, -9193049, -14510191, -15288605, -6971439, -803978, -932538, -341720, -6592738, -13802453,
            -13802453, -5256576, -6447716, -2606315, -11423403, -1, -16287811, -1, -12271641, -15622341, -14869221,
            -1821397, -1, -1, -9277328, -14509897, -4319197, -5066062, -13537402, -12763845, -1822137, -1, -9277328,
            -798427, -16686489, -1822678, -1, -6785962, -1, -1, -11619648, -1416062, -3234931, -11645585, -6710439 };
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Reused and overwritten by each getWidgetData call; the getters below read whatever it last
     * filled.
     */
    private WidgetData data = new WidgetData();
    private Date today;
    private String language = "pl";

    public WidgetHelper(Context context) throws ParseException {
        sharedPref = context.getSharedPreferences(
                "CapacitorStorage", Context.MODE_PRIVATE);
        refreshQuotesLanguage(context, true);
        today = new Date();
        // Formatting and then parsing with a day-only pattern drops the time of day. This leaves
        // local midnight, so dates compare by day.
        today = dateFormat.parse(dateFormat.format(today));
    }

    /**
     * Forcing rebuilds the quote helper for the stored language, which defaults to pl. The
     * language field also selects the texts of weddingDayQuote and afterWeddingDayQuote.
     */
    public void refreshQuotesLanguage(Context context, boolean force) {
        String newLanguage = sharedPref.getString("language", "pl");
        if (force || newLanguage != this.language) {
            language = newLanguage;
            quotesHelper = new QuotesHelper(context, language);
        }
    }

    /**
     * Order matters: the dates must be read before getDaysToWedding, and the day count before
     * selectQuoteId, which uses both. Non-numeric styleId or quoteId text makes Integer.parseInt
     * throw a NumberFormatException.
     */
    public WidgetData getWidgetData() {
        data.brideName = sharedPref.getString("brideName", "");
        data.groomName = sharedPref.getString("groomName", "");
        data.role = sharedPref.getString("role", "");
        data.showNames = sharedPref.getString("names", "true").equals("true");
        data.showQuote = sharedPref.getString("quote", "true").equals("true");
        data.showWeddingFlag = sharedPref.getString("weddingFlag", "true").equals("true");
        data.styleId = Integer.parseInt(sharedPref.getString("styleId", "1"));
        data.quoteId = Integer.parseInt(sharedPref.getString("quoteId", "0"));
        data.weddingDate = getDateVar("weddingDate");
        data.quoteDate = getDateVar("quoteDate");
        data.daysToWedding = getDaysToWedding();
        selectQuoteId();
        return data;
    }

    /**
     * A missing or unparseable date falls back to today, so an unset wedding date yields a day
     * count of zero.
     */
    public Date getDateVar(String key) {
        String value = sharedPref.getString(key, "");
        Date tDate;
        try {
            tDate = dateFormat.parse(value);
        } catch (Exception e) {
            tDate = today;
        }
        return tDate;
    }

    /**
     * Both dates sit at local midnight, so the gap divided by one day's 86,400,000 ms is near a
     * whole number. Rounding absorbs daylight-saving days; for example, a 239-hour gap gives 9.96
     * and returns 10.
     */
    public int getDaysToWedding() {
        Calendar weddingCalendar = Calendar.getInstance();
        weddingCalendar.setTime(data.weddingDate);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(today);
        long difference = weddingCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
        double differenceInDays = (double) difference / (1000 * 60 * 60 * 24);
        return (int)Math.round(differenceInDays);
    }

    /**
     * Picks a new quote when no id is stored yet or the stored quote date is not today. The id and
     * date are then written back synchronously with commit, so later calls on the same day keep
     * that quote.
     */
    public void selectQuoteId() {
        boolean newQuoteDay = data.quoteId.equals(0) || !data.quoteDate.equals(today);
        if (newQuoteDay) {
            data.quoteId = quotesHelper.getNextQuoteId(today, data.daysToWedding);
            quotesHelper.getQuoteById(data.quoteId);
            data.quoteDate = today;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("quoteId", data.quoteId.toString());
            editor.putString("quoteDate", dateFormat.format(data.quoteDate));
            editor.commit();
        }
    }

    public Quote getQuote() {
        return quotesHelper.getQuoteById(data.quoteId);
    }

    public int getBaseColor() {
        return baseColors[data.styleId];
    }

    public int getQuoteColor() {
        return quoteColors[data.styleId];
    }

    /**
     * Builds the drawable name from the style id; for example, style 3 with the flag setting on
     * gives style3_flag, and with it off gives style3.
     */
    public String getStyleName() {
        return "style"+data.styleId+(data.showWeddingFlag ? "_flag" : "");
    }

    /**
     * Only en gets English; pl and any other language code fall through to the Polish text.
     */
    public String weddingDayQuote() {
        switch(language) {
            case "en":
                return "It's today!";
            case "pl":
            default:
                return "To już dziś!";
        }
    }

    /**
     * Same language rule as weddingDayQuote; the Polish text spans two lines.
     */
    public String afterWeddingDayQuote() {
        switch(language) {
            case "en":
                return "Happy new life!";
            case "pl":
            default:
                return "Wszystkiego najlepszego\nna nowej drodze życia!";
        }
    }
}
