/*
 * Keeps the process-wide cookie store: a static table keyed by "domain;path" whose values are
 * newline-separated records of the form "name=value;expires=...;flag". setCookies parses one
 * Set-Cookie value against a request's effective URL and merges it into that table, and getCookies
 * builds the outgoing cookie string by walking the host, then its parent domains, and each path
 * prefix from deepest to root. For image-pack and jsevent requests, getEffectiveURL can swap in an
 * embedded or posted target URL, and getCookies then adds attributes and a cacheflag prefix.
 * initCookie loads the table from a binary file, saveCookie writes it back, and clearCookie
 * empties both.
 */
package com.cynovik.downloader.network;

import com.cynovik.downloader.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class CookieMgr {

    /**
     * Sentinel stored when a cookie has neither expires nor max-age, or has an expires value
     * without "GMT"; parseCookie compares against the same literal and leaves it out of image-pack
     * output.
     */
    public static final String COOKIESEXPIRES = "Sat,1-Jan-00 00:00:00 GMT";
    public static final String PROXY_COOKIE_FILE = "proxycookies.txt";
    public static final String COOKIE_PATH = "/sdcard/kustore";

    /**
     * Shared by every request thread; key is a dot-prefixed domain plus a path ending in '/', e.g.
     * ".example.com;/a/", and the value holds one record per line. Writers in setCookies,
     * clearCookie and saveProxyCookie lock on this object.
     */
    private final static Hashtable<String, String> proxyCookies = new Hashtable();
    private static boolean stop = false;
    /**
     * Set by every store in setCookies and reset once saveProxyCookie has written the file.
     */
    private static boolean cookieUpdated = false;

    public static void initCookie()
    {
        initProxyCookie();
    }

    public static void clearCookie()
    {
        stop = true;
        // The lock keeps the clear from interleaving with a save or a cookie merge running on
        // another thread.
        synchronized(proxyCookies) {
            proxyCookies.clear();
        }
        // Removing the file as well means the next initCookie starts with an empty table instead
        // of reloading the old cookies.
        File proxyCookieFile = new File(COOKIE_PATH, PROXY_COOKIE_FILE);
        if (proxyCookieFile.exists()) {
            proxyCookieFile.delete();
        }
    }

    public static void saveCookie()
    {
        saveProxyCookie();
    }

    public static void delExpiredCookie()
    {
        delOldProxyCookie();
    }

    private static void initProxyCookie()
    {
        try
        {
            // Emptied first so that loading replaces the table rather than merging into it.
            proxyCookies.clear();

            File proxyCookieFile = new File(COOKIE_PATH, PROXY_COOKIE_FILE);
            // With no file, the table stays empty and no exception is raised.
            if (!proxyCookieFile.exists())
                return;
            FileInputStream fis = new FileInputStream(proxyCookieFile);
            DataInputStream dis = new DataInputStream(fis);

            // The file layout matches saveProxyCookie: an int count, then that many key/value
            // pairs as modified UTF strings.
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                String key = dis.readUTF();
                String value = dis.readUTF();
                proxyCookies.put(key, value);
            }
            dis.close();
        } catch (Exception ex) {
            // A read failure is only printed, so the pairs read before the failure stay in the
            // table.
            ex.printStackTrace();
        }
    }

    private static void saveProxyCookie()
    {
        try
        {
            File proxyCookieFile = new File(COOKIE_PATH, PROXY_COOKIE_FILE);
            // Truncates and rewrites the whole file; if the directory does not exist the open
            // throws, and the error is only printed.
            FileOutputStream fos = new FileOutputStream(proxyCookieFile);
            DataOutputStream dos = new DataOutputStream(fos);
            // The lock is held from the size write to the last pair, so the count always matches
            // the number of pairs that follow.
            synchronized(proxyCookies) {
                Enumeration<String> enumerate = proxyCookies.keys();

                dos.writeInt(proxyCookies.size());
                while (enumerate.hasMoreElements())
                {
                    String key = enumerate.nextElement().toString();
                    String value = proxyCookies.get(key).toString();

                    dos.writeUTF(key);
                    dos.writeUTF(value);
                }
                // This trailer follows the pairs, but initProxyCookie reads exactly count pairs
                // and never reaches it.
                dos.writeUTF("end");
                dos.flush();
                dos.close();

                // Stays set if any write above throws, because the exception skips this line.
                cookieUpdated = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the cookie from a Set-Cookie header value for the request's URL.
     * Records are kept per "domain;path" key, one cookie per line as
     * "name=value;expires=...;flag".
     * @param cookieSet the Set-Cookie header value
     */
    public static void setCookies(HttpConn.Request request, String cookieSet)
    {
        // The one-element arrays act as out parameters that getEffectiveURL fills in.
        boolean[] urlInPostData = new boolean[1];
        String[] url = new String[1];
        boolean[] isImagePack = new boolean[1];

        getEffectiveURL(request, url, urlInPostData, isImagePack);

        StringBuffer sbCookie = new StringBuffer();
        char[] lineCks = cookieSet.toCharArray();
        String name = null;
        String value = null;
        String domain = null;
        String path = null;
        String expires = null;
        String maxAge = null;

        // Splits the header on ';'. The last character closes the final item even without a
        // trailing ';', so "a=1; path=/x" gives the items "a=1" and " path=/x".
        for (int i = 0; i < lineCks.length; i++)
        {
            char ch = lineCks[i];
            String item = null;

            if (ch == ';')
            {
                item = sbCookie.toString();
                sbCookie.setLength(0);
            }
            else if (i == lineCks.length - 1)
            {
                sbCookie.append(ch);
                item = sbCookie.toString();
                sbCookie.setLength(0);

            }
            else
            {
                sbCookie.append(ch);
                continue;
            }

            int index = item.indexOf('=');

            // Items with no '=' or with '=' first, such as "secure" or "HttpOnly", are skipped.
            if (index <= 0 || index > item.length() - 1)
                continue;

            String tmpName = item.substring(0, index).trim();
            String tmpValue;

            // A trailing '=' with nothing after it, as in "a=", gives an empty value.
            if (item.length() <= index + 1)
                tmpValue = "";
            else
                tmpValue = item.substring(index + 1).trim();

            if (tmpName.equalsIgnoreCase("domain"))
                domain = tmpValue;
            else if (tmpName.equalsIgnoreCase("path"))
                path = tmpValue;
            else if (tmpName.equalsIgnoreCase("expires"))
                expires = tmpValue;
            else if (tmpName.equalsIgnoreCase("max-age")) {
                maxAge = tmpValue;
            }
            else if (name == null) {
				// Only the first pair that is not domain, path, expires or max-age becomes the
				// cookie; any later pairs are ignored.
				name = tmpName;
				value = tmpValue;
			}
        }

        // A header that has only attributes stores nothing.
        if (name == null) {
            return;
        }

        String host = getHostFromURL(url[0]);
        // Without a domain attribute, the request host is used. An explicit domain must equal the
        // host or be a dot-suffix of it, otherwise the cookie is dropped.
        if (domain == null || domain.length() == 0){
            if (host == null)
                return;
            domain = host;
        } else if (!domainMatches(host, domain)) {
            return;
        }

        // The default path is the directory of the URL path; for example "/a/b/c.html" gives
        // "/a/b/", and a path with no '/' gives "/".
        if (path == null) {
            String tempPath = getPathFromURL(url[0]);

            int nTemp = tempPath.lastIndexOf('/');
            if (nTemp == -1) {
                path = "/";
            } else {
                path = tempPath.substring(0, nTemp + 1);
            }
        }
        // Keys always end in '/' because getCookies only looks up paths that end in '/'.
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // The expiry comes from expires if present, otherwise from max-age added to the current
        // GMT time, otherwise from the session sentinel.
        if (expires == null)
        {
            if (maxAge == null) {
                expires = COOKIESEXPIRES;
            }
            else {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Date d = c.getTime();
                long time = d.getTime();
                // Max-age is in seconds, so "3600" adds 3,600,000 ms. A non-numeric value throws
                // NumberFormatException out of this method.
                time += Long.parseLong(maxAge) * 1000L;
                d.setTime(time);
                c.setTime(d);
                String[] weekDays = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
                String[] Months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
                int weekDay = c.get(Calendar.DAY_OF_WEEK);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);
                String strYear = Integer.toString(year);
                // Built as "Www, d-Mon-yy h:m:s GMT" with no zero padding and only the last two
                // digits of the year.
                expires = weekDays[weekDay - 1] + ", " + day + "-" +
                        Months[month] + "-" +
                        strYear.substring(2) + " " +
                        hour + ":" + min + ":" + sec
                        + " GMT";
            }
        }
        else
        {
            // Any expires value without "GMT" is treated as a session cookie.
            if (!expires.contains("GMT")) {
                expires = COOKIESEXPIRES;
            }
        }

        // Forcing a leading dot lets host cookies and domain cookies share one key, for example
        // ".example.com".
        if (!domain.startsWith("."))
            domain = "." + domain;

        // For example ".example.com;/a/b/", the same form that getCookies builds while walking
        // domains and paths.
        String key = domain + ";" + path;
        String oldCk;

        synchronized(proxyCookies) {
            oldCk = proxyCookies.get(key);
        }

        // The first record under a key has no trailing newline; the line split below handles both
        // that form and the newline-terminated form.
        if (oldCk == null)
        {
            String item = name + "=" + value + ";expires=" + expires
                    + (urlInPostData[0] ? ";1" : ";0");
            synchronized(proxyCookies) {
                proxyCookies.put(key, item);
                cookieUpdated = true;
            }
        }
        else
        {
            boolean oldFlag = false;
            boolean flag = false;
            StringBuffer sbNewCookie = new StringBuffer();
            StringBuffer sbTmpCkPar = new StringBuffer();
            String tmpCk = oldCk.toString();
            char[] oldCookies = tmpCk.toCharArray();
            // Rebuilds the record list line by line. Lines that fail the format checks below are
            // not copied, so merging also discards malformed records.
            for (int i = 0; i < oldCookies.length; ++i)
            {
                char ch = oldCookies[i];
                String item = null;
                if (ch == '\n')
                {
                    item = sbTmpCkPar.toString();
                    sbTmpCkPar.setLength(0);
                }
                else if (i == oldCookies.length - 1)
                {
                    sbTmpCkPar.append(ch);
                    item = sbTmpCkPar.toString();
                    sbTmpCkPar.setLength(0);
                }
                else
                {
                    sbTmpCkPar.append(ch);
                    continue;
                }

                item.trim();

                int i_key = item.indexOf(';');
                if ((i_key < 0) || (i_key == item.length() - 1)) {
                    continue;
                }
                String curCK = item.substring(0, i_key);
                String curPara = item.substring(i_key + 1);
                int ckEqual = curCK.indexOf('=');
                int parEqual = curPara.indexOf('=');
                if (ckEqual < 0 || parEqual < 0) {
                    continue;
                }
                if (!curPara.contains("expires")) {
                    continue;
                }
                // Requires the first ';' in the expires part to be the second-to-last character,
                // so the part must end in ";" plus a single flag digit.
                if (curPara.indexOf(";") != curPara.length() - 2) {
                    continue;
                }

                // once any stored cookie carries flag 1, the flag sticks
                if (!oldFlag)
                {
                    String digInput = curPara.substring(curPara.length() - 1);
                    oldFlag = digInput.equalsIgnoreCase("1");
                }
                String cname = curCK.substring(0, ckEqual);
                // Names match case-insensitively. The replacement gets flag 1 if this request came
                // from post data or if any valid record up to and including this one had flag 1.
                if (cname.equalsIgnoreCase(name))
                {
                    String item2 = name + "=" + value + ";expires=" + expires + (urlInPostData[0] || oldFlag ? ";1" : ";0");
                    sbNewCookie.append(item2 + "\n");
                    flag = true;
                }
                else
                {
                    sbNewCookie.append(item + "\n");
                }
            }

            synchronized(proxyCookies) {
                // With no match, the new cookie is appended as a newline-terminated record; it
                // takes flag 1 if any valid stored record had 1.
                if (flag)
                    proxyCookies.put(key, sbNewCookie.toString());
                else
                    proxyCookies.put(key, sbNewCookie.toString() + name + "=" + value + ";expires=" + expires + (urlInPostData[0] || oldFlag ? ";1" : ";0") + "\n");
                cookieUpdated = true;
            }
        }
    }

    /**
     * Builds the cookie string to send for the request's URL.
     * @return the cookies, "" if none, or null if the URL has no host
     */
    public static String getCookies(HttpConn.Request request)
    {
        StringBuffer cookiePara = new StringBuffer();
        boolean[] urlInPostData = new boolean[1];
        String[] url = new String[1];
        boolean[] isImagePack = new boolean[1];

        getEffectiveURL(request, url, urlInPostData, isImagePack);

        // A URL with no parsable host gives null, unlike the "" returned when no cookies match.
        String domain = getHostFromURL(url[0]);
        if(domain == null){
            return null;
        }

        String path = getPathFromURL(url[0]);

        if (!domain.startsWith(".", 0))
        {
            domain = "." + domain;
        }

        if (path == null)
        {
            path = "/";
        }
        else
        {
            // Reduces the request path to its directory, e.g. "/a/b/c.cgi" becomes "/a/b/", so
            // that it matches the stored keys.
            int index = path.lastIndexOf("/");
            if (index < 0)
                path = "/";
            else
            {
                path = path.substring(0, index + 1);
            }
        }

        // Cookie names already emitted, lower-cased and shared across every parseCookie call.
        // Because lookups go from the full host and deepest path outward, the most specific cookie
        // of each name wins.
        Vector visitName = new Vector();
        String tmpDomain = domain;
        boolean bforceUrlInPostData = false;
        // walk from the full domain up to its parent domains, and for each
        // from the full path up to the root path
        while (true) {
            if ((tmpDomain.indexOf('.') != 0) || (tmpDomain.substring(1).indexOf('.') <= 0))
                break;
            String tmpPath = path;
            while (true) {
                String key;
                String value;
                int index = tmpPath.lastIndexOf('/');
                if (index < 0)
                    break;
                // The path always ends in '/', and each step keeps that true. "/a/b/" looks up
                // "/a/b/", then "/a/", then "/" through the root branch below.
                if ((index <= 0) || (tmpPath.endsWith("/")))
                {
                    if (index > 0) {
                        int nIndex = tmpPath.substring(0, index).lastIndexOf('/');
                        if (nIndex < 0)
                            break;
                        key = tmpDomain + ";" + tmpPath;

                        synchronized(proxyCookies) {
                            value = (String)proxyCookies.get(key);
                        }

                        if (value != null) {
                            String[] valueTmp = new String[1];

                            boolean bforceUrl = parseCookie(value.toString(), valueTmp, isImagePack[0], tmpDomain.trim(), tmpPath.trim(), visitName);

                            if (bforceUrl)
                                bforceUrlInPostData = true;

                            if ((valueTmp[0] != null) && (valueTmp[0].length() > 0)) {
                                cookiePara.append(valueTmp[0]);
                            }
                        }
                        // Drops the last segment: "/a/b/" becomes "/a/".
                        tmpPath = tmpPath.substring(0, nIndex + 1);
                    } else {
                        if (index != 0)
                            break;
                        // Root path reached; after this lookup the walk moves on to the parent
                        // domain.
                        key = tmpDomain + ";" + "/";

                        synchronized(proxyCookies) {
                            value = (String)proxyCookies.get(key);
                        }

                        if (value != null) {
                            String[] valueTmp = new String[1];

                            boolean bforceUrl = parseCookie(value.toString(), valueTmp, isImagePack[0], tmpDomain.trim(), tmpPath.trim(), visitName);

                            if (bforceUrl)
                                bforceUrlInPostData = true;

                            if ((valueTmp[0] != null) && (valueTmp[0].length() > 0)) {
                                cookiePara.append(valueTmp[0]);
                            }
                        }
                        break;
                    }
                }
            }
            int iTmp = tmpDomain.substring(1).indexOf('.');
            tmpDomain = tmpDomain.substring(iTmp + 1);
        }

        if (isImagePack[0])
        {
            // Image-pack requests get prefix "cacheflag=1" only when the URL did not come from
            // post data and no emitted cookie had flag 1; otherwise they get "cacheflag=0".
            // Nothing is prefixed when no cookies matched.
            if ((cookiePara.length() > 0) && (!urlInPostData[0]) && (!bforceUrlInPostData)) {
                cookiePara.insert(0, "cacheflag=1--cookie--");
            }
            else if (cookiePara.length() > 0) {
                cookiePara.insert(0, "cacheflag=0--cookie--");
            }
        }

        if (cookiePara.length() == 0)
            return "";

        return cookiePara.toString();
    }

    private static boolean parseCookie(String cookieRecord, String[] outCkPara, boolean is_xgi, String domain, String path, Vector visitName)
    {
        // Becomes true if any record this call actually emits has flag 1; records skipped as
        // duplicate names do not count.
        boolean flag = false;
        if ((cookieRecord != null) && (cookieRecord.length() != 0))
        {
            StringBuffer sbCookies = new StringBuffer();
            StringBuffer sbRecord = new StringBuffer();
            String curCK = "";
            String curPara = "";
            char[] ckParArray = cookieRecord.toCharArray();
            for (int i = 0; i < ckParArray.length; i++)
            {
                char word = ckParArray[i];
                String item0 = null;
                if (word == '\n')
                {
                    item0 = sbRecord.toString();
                    sbRecord.setLength(0);
                }
                else if (i == ckParArray.length - 1)
                {
                    sbRecord.append(word);
                    item0 = sbRecord.toString();
                    sbRecord.setLength(0);
                }
                else
                {
                    sbRecord.append(word);
                    continue;
                }

                item0.trim();
                int i_key = item0.indexOf(';');
                if ((i_key < 0) || (i_key == item0.length() - 1)) {
                    continue;
                }
                curCK = item0.substring(0, i_key);
                curPara = item0.substring(i_key + 1);
                int ckEqual = curCK.indexOf('=');
                int parEqual = curPara.indexOf('=');
                if (ckEqual < 0 || parEqual < 0) {
                    continue;
                }
                if (!curPara.contains("expires")) {
                    continue;
                }

                // Applies the same format checks as the merge in setCookies, so the two stay in
                // agreement on what a valid record is.
                if (curPara.indexOf(";") != curPara.length() - 2) {
                    continue;
                }

                String cName = curCK.substring(0, ckEqual);
                cName = cName.trim();
                // A name already emitted from a deeper path or a more specific domain hides this
                // one.
                if (visitName.indexOf(cName.toLowerCase()) != -1) {
                    continue;
                }
                visitName.addElement(cName.toLowerCase());

                // From "expires=Sat,1-Jan-00 00:00:00 GMT;0", dropping the text through '=' and
                // the final ";0" leaves the bare date.
                String expirTime = curPara.substring(parEqual + 1);
                expirTime = expirTime.substring(0, expirTime.length() - 2);
                String visitCacheFlag = curPara.substring(curPara.length() - 1);

                if (visitCacheFlag.equalsIgnoreCase("1"))
                {
                    flag = true;
                }
                // Plain requests get "name=value;". Image-pack requests get each cookie as
                // "name=value;[expires=...;]domain=D;path=P--cookie--", with "--cookie--"
                // separating the entries.
                if (!is_xgi)
                {
                    sbCookies.append(curCK);
                    sbCookies.append(";");
                }
                else {
                    sbCookies.append(curCK);
                    sbCookies.append(';');
                    // The session sentinel is left out, so a session cookie carries no expires
                    // attribute.
                    if (!expirTime.equalsIgnoreCase("Sat,1-Jan-00 00:00:00 GMT"))
                    {
                        sbCookies.append(curPara.substring(0, curPara.length() - 2));
                        sbCookies.append(';');
                    }
                    sbCookies.append("domain=" + domain + ";");
                    sbCookies.append("path=" + path + "--cookie--");
                }
            }
            // When the record text is empty, outCkPara[0] stays untouched, and getCookies checks
            // it for null.
            outCkPara[0] = (sbCookies.length() == 0 ? "" : sbCookies.toString());
        }
        return flag;
    }

    private static boolean domainMatches(String host, String domain)
    {
        if (host == null)
            return false;
        String h = host.toLowerCase();
        String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
        return d.length() > 0 && (h.equals(d) || h.endsWith("." + d));
    }

    public static void getEffectiveURL(HttpConn.Request request, String[] outURL, boolean[] outIsUrlInPostData, boolean[] outIsImagePack)
    {
        boolean urlInPostData = false;
        String url = request.url;
        boolean isImagePack = false;
        // "imagepack.cgi" is matched case-sensitively, while "jsevent.cgi" is matched in any case.
        if ((url.contains("imagepack.cgi")) || (request.url.toLowerCase().contains("jsevent.cgi"))) {
            isImagePack = true;
        }

        if (isImagePack)
        {
            int index = url.indexOf("convert.cgi?url=http");
            if (index > 0)
            {
                int nIndex = url.indexOf("convert.cgi?url=https");
                if (nIndex > 0)
                    url = "http://" + url.substring(index + 30);
                else
                    url = "http://" + url.substring(index + 29);
            }
            else if (((url.indexOf("submit.cgi") > 0) || (url.indexOf("jsevent.cgi") > 0)) && (request.method.equalsIgnoreCase("POST"))
                    && (request.urlInPostData.length() > 0))
            {
                // For a POST to submit.cgi or jsevent.cgi, the cookie URL is the one carried in
                // the post data, and the caller is told so.
                urlInPostData = true;
                url = request.urlInPostData;
            }

            // Runs only on the image-pack path; ordinary request URLs are used as given.
            url = Util.urlDecode(url);
        }
        int endPos = 0;

        if ((endPos = url.indexOf('?')) > 0)
        {
            url = url.substring(0, endPos);
        }
        if ((endPos = url.indexOf('&')) > 0)
        {
            url = url.substring(0, endPos);
        }

        if ((endPos = url.indexOf('#')) > 0)
        {
            url = url.substring(0, endPos);
        }

        outURL[0] = url;
        outIsUrlInPostData[0] = urlInPostData;
        outIsImagePack[0] = isImagePack;
    }

    public static String getHostFromURL(String url)
    {
        String host = null;
        try {
            URI uri = new URI(url);

            // URI.getHost gives null for relative or hostless URLs, and a syntax error also leaves
            // null after printing the trace.
            host = uri.getHost();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return host;
    }

    public static int getPortFromURL(String url) {
        // Defaults to 443 for https and 80 otherwise when no port is given or the URL fails to
        // parse.
        int port = url.regionMatches(true, 0, "https://", 0, 8) ? 443 : 80;
        try {
            URI uri = new URI(url);

            int _port = uri.getPort();
            if (_port != -1)
                port = _port;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return port;
    }

    public static String getPathFromURL(String url) {
        String path = "/";
        try {
            URI uri = new URI(url);

            String _path = uri.getPath();
            if (_path != null)
                path = _path;

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return path;
    }

    private static void delOldProxyCookie()
    {
    }

    private static boolean isExpire(String times)
    {
        String timesTemp = times;
        try
        {
            // Every parse failure, including exceptions, counts as expired, so only a fully
            // readable GMT date in the future returns false.
            if (!timesTemp.endsWith("GMT"))
            {
                return true;
            }
            if (timesTemp.indexOf(',') != -1)
                timesTemp = timesTemp.substring(timesTemp.indexOf(',') + 1);
            timesTemp = timesTemp.trim();
            int dayEnd = timesTemp.indexOf('-');
            if (dayEnd == -1)
                dayEnd = timesTemp.indexOf(' ');
            // The day ends at the first '-' or, failing that, at the first space, which covers
            // both "1-Jan-00" and "1 Jan 2000".
            if ((dayEnd <= 0) || (dayEnd + 1 >= timesTemp.length()))
                return true;
            int monthStart = dayEnd + 1;
            int monthEnd = timesTemp.substring(monthStart).indexOf('-');
            if (monthEnd == -1)
                monthEnd = timesTemp.substring(monthStart).indexOf(' ');
            if (monthEnd <= 0)
                return true;
            monthEnd += monthStart;
            int yearStart = monthEnd + 1;
            if (yearStart >= timesTemp.length())
                return true;
            int yearEnd = timesTemp.substring(yearStart).indexOf(' ');
            if (yearEnd <= 0)
                return true;
            yearEnd += yearStart;
            int hourStart = yearEnd + 1;
            if (hourStart >= timesTemp.length())
                return true;
            int hourEnd = timesTemp.substring(hourStart).indexOf(':');
            if (hourEnd <= 0)
                return true;
            hourEnd += hourStart;
            int minStart = hourEnd + 1;
            if (minStart >= timesTemp.length())
                return true;
            int minEnd = timesTemp.substring(minStart).indexOf(':') + minStart;
            int secStart = minEnd + 1;
            if (secStart >= timesTemp.length())
                return true;
            int secEnd = timesTemp.substring(secStart).indexOf(' ') + secStart;

            int key1_1 = timesTemp.substring(0, dayEnd).indexOf(',');
            int date = 0;
            if (key1_1 > 0)
                date = Integer.parseInt(timesTemp.substring(key1_1 + 1, dayEnd).trim());
            else {
                date = Integer.parseInt(timesTemp.substring(0, dayEnd).trim());
            }
            String[] Months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

            int month = -1;
            String monthTmp = timesTemp.substring(monthStart, monthEnd).trim();
            for (int i = 0; i < Months.length; ++i) {
                if (monthTmp.startsWith(Months[i])) {
                    month = i;
                    break;
                }
            }

            if (month < 0) {
                return true;
            }

            String TmpYear = timesTemp.substring(yearStart, yearEnd).trim();
            int year;
            // Two-digit years are placed in 2000–2099, so the sentinel's "00" is year 2000 and the
            // sentinel always reads as expired.
            if (TmpYear.length() == 2)
                year = Integer.parseInt(TmpYear) + 2000;
            else if (TmpYear.length() == 4)
                year = Integer.parseInt(TmpYear);
            else
            {
                return true;
            }

            int hour = Integer.parseInt(timesTemp.substring(hourStart, hourEnd).trim());

            int min = Integer.parseInt(timesTemp.substring(minStart, minEnd).trim());

            int sec = Integer.parseInt(timesTemp.substring(secStart, secEnd).trim());

            TimeZone tz = TimeZone.getTimeZone("GMT");
            Calendar c2 = Calendar.getInstance(tz);
            Date d2 = c2.getTime();

            long t1 = d2.getTime();
            // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
            // MINUTE and SECOND; milliseconds stay at the current time's value.
            c2.set(1, year);
            c2.set(2, month);
            c2.set(5, date);
            c2.set(11, hour);
            c2.set(12, min);
            c2.set(13, sec);
            d2 = c2.getTime();
            long t2 = d2.getTime();
            // Only a time strictly earlier than now counts as expired.
            if (t2 < t1)
            {
                return true;
            }

            return false;
        }
        catch (Exception ex)
        {
        }
        return true;
    }
}
