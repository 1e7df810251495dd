/*
 * Fetches a headers page from the server on a background thread and writes what comes back to the
 * log. The URL is built from the billing server host and the configServerContext config value.
 * Each response header is logged at debug level. The body, with every <br/>, <p> and </p> turned
 * into a newline, is then logged as one warning. Any exception is caught and logged, so the thread
 * ends without throwing.
 */
package se.pridatra.android.client.util;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.request.BillingHelper;

public final class HeaderTestThread extends Thread
{
  public HeaderTestThread()
  {
    super();
  }

  // Runs the header test in a new thread.
  public static void startTest()
  {
    // Returns at once; the results appear only in the log.
    new HeaderTestThread().start();
  }

  public final void run()
  {
    String tag = "HttpHeaderTester";

    try {
      String host = BillingHelper.getServerHost();
      String appName = AppContext.getInstance().config.get("configServerContext");
      String url = "http://" + host + "/" + appName + "/ota/headers.jsp";

      HttpURLConnection connection;
      Log.d(tag, "Opening " + url);
      connection = (HttpURLConnection)(new URL(url)).openConnection();
      // Only this connection stops following redirects; other connections keep the default.
      connection.setInstanceFollowRedirects(false);

      InputStream inputStream = null;
      StringBuffer myBuffer = new StringBuffer();
      try {
      inputStream = connection.getInputStream();

      int data;

      // Reads one byte at a time and casts each to a char, so a multi-byte character turns into
      // several chars.
      while ((data = inputStream.read()) != -1) {
        myBuffer.append((char) data);
      }

      // Per HttpURLConnection, the status line appears under a null key.
      Map headers = connection.getHeaderFields();
      Iterator iterator = headers.keySet().iterator();
      for (;iterator.hasNext(); ) {
        Object theKey = iterator.next();
        Log.d(tag, theKey + ": " + headers.get(theKey));
      }

      }
      finally {
        // Closing in finally releases the stream and the connection even when reading fails; the
        // exception then reaches the outer catch.
        if (inputStream != null) {
          inputStream.close();
        }
        connection.disconnect();
      }

      String tmp = myBuffer.toString();

      int startIndex;

      // Each pass replaces the first remaining tag, so a<br/>b<br/> becomes a, newline, b, newline
      // after two passes. The text before and after each pass is printed to standard output.
      while((startIndex = tmp.indexOf("<br/>")) != -1) {
        System.out.println("before=" + tmp);
        tmp = tmp.substring(0, startIndex) + "\n" + tmp.substring(startIndex + "<br/>".length());
        System.out.println("After=" + tmp);
      }

      while((startIndex = tmp.indexOf("<p>")) != -1) {
        tmp = tmp.substring(0, startIndex) + "\n" + tmp.substring(startIndex + "<p>".length());
      }

      while((startIndex = tmp.indexOf("</p>")) != -1) {
        tmp = tmp.substring(0, startIndex) + "\n" + tmp.substring(startIndex + "</p>".length());
      }

      Log.w(tag, "HTTP Header" + tmp);
    }
    catch (Exception e) {
      Log.w(tag, e);
    }
  }

}
