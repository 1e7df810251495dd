/*
 * Runs one local-search query over HTTP and hands the parsed places to a ShareFactory listener.
 * buildRequest forms a GET URL from a base address plus optional language, coordinates and the
 * encoded query. parseResponse walks responseData.results in the JSON reply and turns each entry
 * into a SearchResult. onComplete passes the list to the listener, or null if any JSON level was
 * missing; onAbort always passes null. A reply counts as valid only with status 200 and a
 * non-empty body.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GJson;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonUtil;

class LocalSearchRequest extends HttpTask
{
    public LocalSearchRequest(ShareFactory listener, String query, String language, GLatLng location)
    {
        this.listener = listener;
        this.query = query;
        this.language = language;
        this.location = location;
    }

    @Override
    public void buildRequest()
    {
        StringBuilder url = new StringBuilder(256);
        // The base can be overridden by a system property and must already hold a query string,
        // because every parameter after it begins with '&'.
        url.append(System.getProperty(SEARCH_URL_SETTING, "https://ajax.googleapis.com/ajax/services/search/local?v=1.0&rsz=large"));
        // A null or empty language leaves out the hl parameter; "en" adds "&hl=en".
        if (!StringUtils.isEmpty(this.language))
        {
            url.append("&hl=");
            url.append(StringUtils.urlEncode(this.language));
        }
        // Coordinates are added unencoded as latitude, then a comma, then longitude; 48.85 and
        // 2.35 give "&sll=48.85,2.35".
        if (null != this.location && this.location.hasLocation())
        {
            url.append("&sll=");
            url.append(this.location.getLatitude());
            url.append(',');
            url.append(this.location.getLongitude());
        }
        // The query is always added last, URL-encoded.
        url.append("&q=").append(StringUtils.urlEncode(this.query));
        this.httpConnection.setUrl(url.toString());
    }

    @Override
    public void parseResponse()
    {
        if (this.isSucceeded())
        {
            String response = this.httpConnection.getResponseBody();
            // If the reply does not parse or any level is missing, results stays null; an empty
            // results array gives an empty vector.
            GJson json = JsonUtil.parse(response);
            if (null != json)
            {
                GJson data = json.getObject("responseData");
                if (null != data)
                {
                    GJson results = data.getObject("results");
                    if (null != results)
                    {
                        int count = results.size();
                        this.results = new HalVector(count);
                        for (int i=0; i<count; ++i)
                        {
                            int k;

                            GJson result = results.getObjectAt(i);
                            // Coordinates arrive as strings; an empty one becomes 0.0 when the
                            // SearchResult is built.
                            String sLatitude = result.getString("lat");
                            String sLongitude = result.getString("lng");

                            // Types and numbers are filled in step, so index k in one matches
                            // index k in the other; both stay null when there are no phone
                            // entries.
                            HalVector types = null;
                            HalVector numbers = null;
                            GJson phone_numbers = result.getObject("phoneNumbers");
                            if (null != phone_numbers)
                            {
                                int phones_count = phone_numbers.size();
                                if (phones_count > 0)
                                {
                                    types = new HalVector(phones_count);
                                    numbers = new HalVector(phones_count);
                                    for (k=0; k<phones_count; ++k)
                                    {
                                        GJson phone = phone_numbers.getObjectAt(k);
                                        types.addElement(phone.getString("type"));
                                        numbers.addElement(phone.getString("number"));
                                    }
                                }
                            }

                            // Stays null when the reply has no address lines, so SearchResult
                            // later builds them from the separate fields.
                            HalVector lines = null;
                            GJson address_lines = result.getObject("addressLines");
                            if (null != address_lines)
                            {
                                int lines_count = address_lines.size();
                                if (lines_count > 0)
                                {
                                    lines = new HalVector(lines_count);
                                    for (k=0; k<lines_count; ++k)
                                    {
                                        lines.addElement(address_lines.getString(k));
                                    }
                                }
                            }

                            // Missing coordinates become 0.0, which SearchResult.getTitle reads as
                            // having no position.
                            SearchResult sr = new SearchResult(StringUtils.isEmpty(sLatitude)  ? 0.0 : StringUtils.toDouble(sLatitude),
                                                               StringUtils.isEmpty(sLongitude) ? 0.0 : StringUtils.toDouble(sLongitude),
                                                               result.getString("titleNoFormatting"),
                                                               result.getString("streetAddress"),
                                                               result.getString("city"),
                                                               result.getString("region"),
                                                               result.getString("postalCode"),
                                                               result.getString("country"),
                                                               result.getString("url"),
                                                               types,
                                                               numbers,
                                                               lines);
                            this.results.addElement(sr);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isValidResponse(int code, int size)
    {
        // A 200 reply with an empty body is rejected.
        return ((200 == code) && (0 != size));
    }

    @Override
    public int getMaxRetries(int already_tried)
    {
        // Returns -1 whatever the number of earlier tries.
        return -1;
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        // results can be null here when the reply lacked the expected structure.
        this.listener.onSearchComplete((GCommon)this, this.results);
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        // An abort reports null, just as a completion with no results array does.
        this.listener.onSearchComplete((GCommon)this, null);
    }

    /** System property that sets the search service's address, query string included. */
    static final String SEARCH_URL_SETTING = "briroto.localSearchUrl";

    private ShareFactory listener;

    private HalVector results;

    private String query;
    private String language;
    private GLatLng location;
}
